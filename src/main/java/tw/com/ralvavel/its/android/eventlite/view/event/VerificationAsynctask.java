/*
 * Asks the server for this device's verification state with a GET, then updates the shared email
 * and the email button and label to match. The URL is built once in the constructor. onPostExecute
 * runs on the main thread, reads the "header" object into Header through Gson, and branches on its
 * code. Code 2 stores the reply's "email" both in EventShareUtils.userEmail and as the shared
 * device's member, and shows the change icon with the update label. Any other code clears the
 * stored email and restores the plain icon and label. An empty reply or a parse error changes
 * neither state nor views.
 */
package tw.com.ralvavel.its.android.eventlite.view.event;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.Header;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;

public class VerificationAsynctask extends AsyncTask<String, Void, String> {

    String url;
    Context context;
    ImageView btn_email;
    TextView tv_email;

    public VerificationAsynctask(Context context, String url, ImageView btn_email, TextView tv_email) {
        // The stored URL is whatever HttpClient.getPATH_device derives from the argument, and
        // doInBackground uses only this field.
        this.url = HttpClient.getPATH_device(url);
        this.context = context;
        this.btn_email = btn_email;
        this.tv_email = tv_email;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... url) {
        return HttpClient.doGet(this.url);
    }

    @Override
    protected void onPostExecute(String str) {

        if (!TextUtils.isEmpty(str)) {
            try {

                JSONObject json = new JSONObject(str);
                JSONObject jsonHeader = json.getJSONObject("header");
                Gson gson = new Gson();
                Header header = gson.fromJson(jsonHeader.toString(), Header.class);

                if (header.getCode() == 2) {

                    // If "email" is absent, getString throws before anything is assigned, and the
                    // catch leaves state and views as they were.
                    EventShareUtils.userEmail = json.getString("email");
                    EventShareUtils.device.setMember(json.getString("email"));
                    btn_email.setImageResource(R.drawable.btn_email_change);
                    tv_email.setText(R.string.label_verification_update);
                } else {

                    EventShareUtils.userEmail = "";
                    btn_email.setImageResource(R.drawable.btn_email);
                    tv_email.setText(R.string.label_verification);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }
}
