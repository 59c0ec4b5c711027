/*
 * Shows the signed-in user's push messages. On creation it adds the push-data layout to the base
 * content area and sets up the list and its no-data text, then fetches the messages in the
 * background. The request path is built from the user's email, which is read once in onCreate. The
 * reply's data array is parsed with Gson into PushData items and handed to a new PushDataAdapter.
 * Until an adapter is set, and while the parsed list is empty, the list shows the no-data text
 * instead.
 */
package tw.com.ralvavel.its.android.eventlite.view.pushdata;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.BaseActivity;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.PushData;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;

public class PushDataContent extends BaseActivity {

    private String member = "";
    private ArrayList<PushData> pushDatas = new ArrayList<>();
    private ListView listView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_content);
        initToolbar(true);
        // Read before initView, because initView starts the request that uses it.
        member = EventShareUtils.userEmail;
        initView();
    }

    private void initView() {
        LinearLayout linearLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.lay_content_pushdata, null);
        RelativeLayout lay_content = findViewById(R.id.lay_content);
        lay_content.addView(linearLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        progressBar = findViewById(R.id.progressBar);
        TextView tv_empty = findViewById(R.id.tv_empty);
        tv_empty.setTextColor(Color.WHITE);
        tv_empty.setText(getString(R.string.label_noData));

        listView = findViewById(R.id.listView);
        // The empty view stays visible while the list has no adapter, so an empty reply or a
        // failed parse leaves the no-data text showing.
        listView.setEmptyView(tv_empty);
        listView.setDivider(new ColorDrawable(Color.WHITE));
        listView.setDividerHeight(1);

        // A trailing slash is appended to this user's push path before the GET is issued.
        new PushDataAsynctask().execute(HttpClient.getPATH_push(member) + "/");
    }

    private class PushDataAsynctask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            return HttpClient.doGet(params[0]);
        }

        @Override
        protected void onPostExecute(String json) {
            progressBar.setVisibility(View.GONE);
            // An empty or null reply skips parsing entirely: no adapter is set, no error message
            // is shown, and only the spinner is hidden.
            if (!TextUtils.isEmpty(json)) {
                // The field is replaced with a fresh list, so any earlier result is dropped before
                // parsing.
                pushDatas = new ArrayList<PushData>();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic type ArrayList<PushData>,
                    // so Gson builds PushData objects rather than maps.
                    Type listType = new TypeToken<ArrayList<PushData>>() {
                    }.getType();
                    // Only the "data" array is read; other keys are ignored. A response without
                    // "data" throws here, no adapter is set and the user is told.
                    pushDatas = gson.fromJson(jsonObject.getJSONArray("data").toString(), listType);
                    PushDataAdapter adapter = new PushDataAdapter(PushDataContent.this, pushDatas);
                    listView.setAdapter(adapter);
                } catch (Exception e) {
                    ShareUtils.showMessage(PushDataContent.this, getString(R.string.label_error));
                    e.getStackTrace();
                }
            }
        }
    }
}
