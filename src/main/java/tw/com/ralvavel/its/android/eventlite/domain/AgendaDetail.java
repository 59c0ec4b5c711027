/*
 * Gson fills every field of one agenda item from the reply, and there are no setters. Because it
 * is Serializable, an item can be put whole into an Intent or Bundle extra and read back on
 * another screen.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

import java.io.Serializable;

/**
 * One item of an agenda: date "yyyy/MM/dd", stime and etime "HH:mm".
 */
public class AgendaDetail implements Serializable {
    private int iid;
    private String name;
    private String date;
    private String stime;
    private String etime;
    private String address;
    private String location;
    private String content;

    public int getIid() {
        return iid;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getStime() {
        return stime;
    }

    public String getEtime() {
        return etime;
    }

    public String getAddress() {
        return address;
    }

    public String getLocation() {
        return location;
    }

    public String getContent() {
        return content;
    }
}
