/*
 * Builds the event list from one reply in steps. setEvents parses the event array. setOrganizer,
 * setPayment and setSignup then copy per-event values from objects keyed by the event iid as text.
 * Last, setJoin_events picks out the signed-up events. The order matters: each later step walks
 * the events that setEvents stored, and setJoin_events reads the signup values that setSignup
 * wrote.
 */
package tw.com.ralvavel.its.android.eventlite.dao;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.domain.Event;
import tw.com.ralvavel.its.android.eventlite.domain.Header;

/**
 * The event/list (and event/unlock) reply: the events, and the organizers, payments and signups
 * keyed by event iid.
 */
public class EventData {
    private Context context;
    private Header header;
    private ArrayList<Event> events = new ArrayList<>();
    private ArrayList<Event> join_events = new ArrayList<>();

    public EventData(Context context) {
        this.context = context;
    }

    public void setHeader(JSONObject jsonObject) {
        header = new Gson().fromJson(jsonObject.toString(), Header.class);
    }

    public void setEvents(JSONArray jsonArray) {
        ArrayList<Event> list = new Gson().fromJson(jsonArray.toString(), new TypeToken<ArrayList<Event>>() {
        }.getType());
        events = list != null ? list : new ArrayList<Event>();
    }

    public void setOrganizer(JSONObject organizers) {
        for (Event event : events) {
            // Looks the iid up as text, so event 12 reads key "12"; a missing key gives an empty
            // organizer rather than null.
            event.setOrganizer(organizers.optString(String.valueOf(event.getIid()), ""));
        }
    }

    public void setPayment(JSONObject payments) {
        for (Event event : events) {
            event.setPayment(payments.optString(String.valueOf(event.getIid()), ""));
        }
    }

    /** A value of 1 (or true) under an event's iid marks it signed up. */
    public void setSignup(JSONObject signups) {
        for (Event event : events) {
            // Traced: "12":1 or "12":true gives 1. "12":0, a missing key (read as "0") or any
            // other value gives 0.
            String value = signups.optString(String.valueOf(event.getIid()), "0");
            event.setSignup(value.equals("1") || value.equals("true") ? 1 : 0);
        }
    }

    public void setJoin_events() {
        // Rebuilt on each call. It holds the same Event objects as events, so a change to one
        // shows in both lists.
        join_events = new ArrayList<>();
        for (Event event : events) {
            if (event.getSignup() == 1) {
                join_events.add(event);
            }
        }
    }

    public ArrayList<Event> getEvents() {
        return events;
    }

    public ArrayList<Event> getJoin_events() {
        return join_events;
    }

    /** The iid of the first event listed, 0 when there is none. */
    public int getFirstEventId() {
        return events.size() == 0 ? 0 : events.get(0).getIid();
    }
}
