/*
 * Reads a system setting with a GET on the fixed search-parameter path and, if the first array
 * element's "sys_value" is the exact string "true", sets EventShareUtils.isQuickVerification to
 * true. Nothing here sets the flag back to false, so any other reply leaves an earlier true in
 * place.
 */
package tw.com.ralvavel.its.android.eventlite.view.event;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;

public class SearchParmAsynctask extends AsyncTask<String, Void, String> {
    String url = HttpClient.getPATH_search_parm();
    Context context;

    public SearchParmAsynctask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... url) {
        // The URL comes from the field set when the task was created, not from the arguments given
        // to execute.
        return HttpClient.doGet(this.url);
    }

    @Override
    protected void onPostExecute(String str) {
        Log.e("是否開啟快速驗證", "" + str);
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONArray dataList = new JSONArray(str);
                // Only element 0 is read; an empty array throws here and goes to the catch, so the
                // flag stays as it was.
                JSONObject data = (JSONObject) dataList.get(0);
                String value = data.getString("sys_value");
                if (value.equals("true")) {
                    EventShareUtils.isQuickVerification = true;
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
       
    }
}
