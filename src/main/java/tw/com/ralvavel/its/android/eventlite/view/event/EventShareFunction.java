/*
 * Only holds the Context given to its constructor; no method here reads it.
 */
package tw.com.ralvavel.its.android.eventlite.view.event;

import android.content.Context;

/**
 * Shared helper of the event adapters, which only construct it.
 */
public class EventShareFunction {
    private Context context;

    public EventShareFunction(Context context) {
        this.context = context;
    }
}
