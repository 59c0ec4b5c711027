/*
 * Flattens an info reply, an object of arrays keyed by card type, into one list the screen can
 * show. Each card's type is filled in from its key when the card lacks one.
 */
package tw.com.ralvavel.its.android.eventlite.dao;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.domain.InfoDetail;

/**
 * The info/list reply: the info cards keyed by their type, read into one list in reply order.
 */
public class InfoData {
    private Context context;
    private ArrayList<InfoDetail> infoDetails = new ArrayList<>();

    public InfoData(Context context) {
        this.context = context;
    }

    public void setInfoDetails(JSONObject infos) throws JSONException {
        // Replaced on each call, so cards from an earlier reply don't pile up.
        infoDetails = new ArrayList<>();
        Gson gson = new Gson();
        Iterator<String> keys = infos.keys();
        while (keys.hasNext()) {
            String type = keys.next();
            ArrayList<InfoDetail> list = gson.fromJson(infos.getJSONArray(type).toString(),
                    new TypeToken<ArrayList<InfoDetail>>() {
                    }.getType());
            // An array that Gson reads as null is skipped. getJSONArray throws JSONException when
            // a key holds something other than an array.
            if (list == null) continue;
            // For {"hotel":[a,b]} where a has no type, a becomes type "hotel" while b keeps its
            // own.
            for (InfoDetail infoDetail : list) {
                // The key names the type when the entry itself does not.
                if (infoDetail.getType() == null) infoDetail.setType(type);
                infoDetails.add(infoDetail);
            }
        }
    }

    public ArrayList<InfoDetail> getInfoDetails() {
        return infoDetails;
    }
}
