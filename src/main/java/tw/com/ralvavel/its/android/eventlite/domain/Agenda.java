/*
 * Gson fills iid and name from the agenda array; with no setters they stay as parsed.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

/**
 * An agenda of an event.
 */
public class Agenda {
    private int iid;
    private String name;

    public int getIid() {
        return iid;
    }

    public String getName() {
        return name;
    }
}
