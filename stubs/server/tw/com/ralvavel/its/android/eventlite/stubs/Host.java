// Stand-in for the device that hosts the app: under Robolectric it runs the main looper the way a phone does.
package tw.com.ralvavel.its.android.eventlite.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the app's main looper while its background work (AsyncTask, OkHttp) answers. */
public final class Host {
    private Host() {
    }

    /** Runs the main looper until condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // A device's main looper runs by itself; here main-thread work runs only at each
                // idle() call.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in 10 s");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
