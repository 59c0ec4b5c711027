/*
 * Gson fills the parsed fields of one event, and int fields missing from the reply stay 0.
 * EventData later overwrites organizer, payment and signup from separate objects keyed by iid.
 * Those three, along with isNew, are the only fields with setters. Serializable, so an event can
 * be handed to another screen in an Intent.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

import java.io.Serializable;

/**
 * An event of the list. type 1 is public, 2 hidden until unlocked; signup 1 when this device signed up.
 */
public class Event implements Serializable {
    private int iid;
    private int type;
    private String category;
    private String name;
    private String sdate;
    private String edate;
    /**
     * Read by EventData.setJoin_events, which keeps only the events whose value is 1.
     */
    private int signup;
    private int isNew;
    private String organizer;
    private String payment;

    public int getIid() {
        return iid;
    }

    public int getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getSdate() {
        return sdate;
    }

    public String getEdate() {
        return edate;
    }

    public int getSignup() {
        return signup;
    }

    public void setSignup(int signup) {
        this.signup = signup;
    }

    public int getIsNew() {
        return isNew;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }
}
