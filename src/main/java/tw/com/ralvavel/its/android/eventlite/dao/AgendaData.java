/*
 * Holds one parsed agenda reply. The caller hands in the header object, the agenda array and the
 * details object, and each is turned into typed objects with Gson. Screens then read the results
 * through the getters. The setters do not depend on one another, so their order does not matter,
 * and each call replaces what an earlier call stored.
 */
package tw.com.ralvavel.its.android.eventlite.dao;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.domain.Agenda;
import tw.com.ralvavel.its.android.eventlite.domain.AgendaDetail;
import tw.com.ralvavel.its.android.eventlite.domain.Header;

/**
 * The agenda/list reply: the agendas, and their details keyed by agenda iid.
 */
public class AgendaData {
    private Context context;
    private Header header;
    private ArrayList<Agenda> agendas = new ArrayList<>();
    private HashMap<Integer, ArrayList<AgendaDetail>> agendaDetails = new HashMap<>();

    public AgendaData(Context context) {
        this.context = context;
    }

    public void setHeader(JSONObject jsonObject) {
        header = new Gson().fromJson(jsonObject.toString(), Header.class);
    }

    public void setAgendas(JSONArray jsonArray) {
        ArrayList<Agenda> list = new Gson().fromJson(jsonArray.toString(), new TypeToken<ArrayList<Agenda>>() {
        }.getType());
        // A null parse is swapped for an empty list, so getAgendas never hands back null.
        agendas = list != null ? list : new ArrayList<Agenda>();
    }

    public void setAgendaDetails(JSONObject details) throws JSONException {
        // Starts a fresh map, so keys from an earlier reply don't linger.
        agendaDetails = new HashMap<>();
        Gson gson = new Gson();
        Iterator<String> keys = details.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            ArrayList<AgendaDetail> list = gson.fromJson(details.getJSONArray(key).toString(),
                    new TypeToken<ArrayList<AgendaDetail>>() {
                    }.getType());
            // Keys are numeric strings turned into agenda iids; {"5":[a,b]} puts 5 → [a, b]. A
            // non-numeric key throws NumberFormatException, and a value that is not an array
            // throws JSONException at getJSONArray.
            agendaDetails.put(Integer.valueOf(key), list != null ? list : new ArrayList<AgendaDetail>());
        }
    }

    public ArrayList<Agenda> getAgendas() {
        return agendas;
    }

    public HashMap<Integer, ArrayList<AgendaDetail>> getAgendaDetails() {
        return agendaDetails;
    }
}
