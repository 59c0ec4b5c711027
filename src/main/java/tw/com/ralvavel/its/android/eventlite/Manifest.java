/*
 * Holds the name of the app's own C2D_MESSAGE permission as a constant that code can refer to.
 */
package tw.com.ralvavel.its.android.eventlite;

public final class Manifest {
    public static final class permission {
        /**
         * Permission to use C2DM
         */
        public static final java.lang.String C2D_MESSAGE = "tw.com.ralvavel.its.android.eventlite.permission.C2D_MESSAGE";
    }
}
