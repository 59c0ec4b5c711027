/*
 * Holds one parsed attendee reply. setHeader and setAttendees turn the reply's parts into typed
 * objects with Gson, and getAttendees hands the list to the screen.
 */
package tw.com.ralvavel.its.android.eventlite.dao;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.domain.Attendee;
import tw.com.ralvavel.its.android.eventlite.domain.Header;

/**
 * The attendee/list reply: the event's attendees.
 */
public class AttendeeData {
    private Context context;
    private Header header;
    private ArrayList<Attendee> attendees = new ArrayList<>();

    public AttendeeData(Context context) {
        this.context = context;
    }

    public void setHeader(JSONObject jsonObject) {
        header = new Gson().fromJson(jsonObject.toString(), Header.class);
    }

    public void setAttendees(JSONArray jsonArray) {
        ArrayList<Attendee> list = new Gson().fromJson(jsonArray.toString(), new TypeToken<ArrayList<Attendee>>() {
        }.getType());
        // Each call replaces the whole list. A null parse becomes an empty list, so getAttendees
        // never returns null.
        attendees = list != null ? list : new ArrayList<Attendee>();
    }

    public ArrayList<Attendee> getAttendees() {
        return attendees;
    }
}
