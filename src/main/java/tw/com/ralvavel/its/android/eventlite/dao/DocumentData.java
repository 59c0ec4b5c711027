/*
 * Holds one parsed document reply. setHeader and setDocuments turn the reply's parts into typed
 * objects with Gson, and getDocuments hands the list to the screen.
 */
package tw.com.ralvavel.its.android.eventlite.dao;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.domain.Document;
import tw.com.ralvavel.its.android.eventlite.domain.Header;

/**
 * The doc/list reply: the event's documents.
 */
public class DocumentData {
    private Context context;
    private Header header;
    private ArrayList<Document> documents = new ArrayList<>();

    public DocumentData(Context context) {
        this.context = context;
    }

    public void setHeader(JSONObject jsonObject) {
        header = new Gson().fromJson(jsonObject.toString(), Header.class);
    }

    public void setDocuments(JSONArray jsonArray) {
        ArrayList<Document> list = new Gson().fromJson(jsonArray.toString(), new TypeToken<ArrayList<Document>>() {
        }.getType());
        // Each call replaces the whole list. A null parse becomes an empty list, so getDocuments
        // never returns null.
        documents = list != null ? list : new ArrayList<Document>();
    }

    public ArrayList<Document> getDocuments() {
        return documents;
    }
}
