/*
 * Lets the user register an email for this device. The send button checks the address format,
 * writes the address into the app-wide device object, wraps that device in an InfoRequest
 * serialized to JSON, and posts it on a background task. When the reply arrives, the task reads
 * the header code and shows either a confirmation built from the entered address or the server's
 * own message. The screen closes only when a successful reply's dialog is acknowledged.
 */
package tw.com.ralvavel.its.android.eventlite.view.email;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.BaseActivity;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.Header;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.http.request.InfoRequest;
import tw.com.ralvavel.its.android.eventlite.myself.ResizeRelativeLayout;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;

public class VerificationEmailContent2 extends BaseActivity {

    private EditText et_email;
    private ResizeRelativeLayout lay_resize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_content);
        initToolbar(true);
        initView();
    }

    private void initView() {
        // The form is inflated without a parent and then added at full size to the lay_content
        // container, so setContentView in onCreate must run before this or the container lookup
        // finds nothing.
        RelativeLayout main = (RelativeLayout) RelativeLayout.inflate(this, R.layout.lay_email_verification, null);
        ((RelativeLayout) findViewById(R.id.lay_content)).addView(main, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        et_email = findViewById(R.id.et_email);
        et_email.setBackgroundResource(R.drawable.bg_corners_white);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An address that fails ShareUtils.isEmail only raises an alert; nothing is stored
                // or sent.
                if (!ShareUtils.isEmail(et_email.getText().toString())) {
                    ShareUtils.addAlertDialog(VerificationEmailContent2.this, getString(R.string.label_prompt), getString(R.string.label_email_error_format), getString(android.R.string.ok));
                } else {
                    // The address goes into the shared EventShareUtils.device before sending, so
                    // it stays there even if the request later fails.
                    EventShareUtils.device.setMember(et_email.getText().toString());
                    InfoRequest ir = new InfoRequest();
                    ir.setDevice(EventShareUtils.device);
                    // The whole InfoRequest, carrying the shared device, is sent as JSON in the
                    // task's single parameter; each valid click starts a new task.
                    new VerificationAsynctask().execute(new Gson().toJson(ir));
                }
            }
        });
    }


    // posts the device registration request
    private class VerificationAsynctask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        String url = "";

        public VerificationAsynctask() {
            // The endpoint is read once, when the task is built on the calling thread, before
            // execute runs.
            url = HttpClient.getPATH_device_register();
        }

        @Override
        protected void onPreExecute() {
            // The last argument makes the wait dialog cancelable with Back; closing it that way
            // does not stop the request, and onPostExecute still runs.
            progressDialog = ProgressDialog.show(VerificationEmailContent2.this, "", getString(R.string.label_wait), false, true);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread; params[0] is the JSON body built in the click handler.
            return HttpClient.doPost(url, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // TextUtils.isEmpty covers both null and "", so a failed or empty reply only removes
            // the wait dialog and shows the user nothing.
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jobj = new JSONObject(result);
                    // The body must hold a "header" object. If it is missing or the JSON is
                    // malformed, the exception is caught and label_error is shown.
                    Header header = new Gson().fromJson(jobj.getJSONObject("header").toString(), Header.class);
                    final int code = header.getCode();
                    String msg;
                    // Code 1 is the only success value. It sets the app-wide isVerificationEmail
                    // flag and puts the address into the success text. The address is read from
                    // the field now, so it is whatever the field holds when the reply arrives. Any
                    // other code shows the header's message unchanged.
                    if (code == 1) {
                        EventShareUtils.isVerificationEmail = true;
                        msg = String.format(getString(R.string.label_email_verification), et_email.getText().toString());
                    } else {
                        msg = header.getMessage();
                    }
                    new AlertDialog.Builder(VerificationEmailContent2.this).setTitle(getString(R.string.label_prompt)).setMessage(msg).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener can use code because it is final. Pressing OK finishes
                            // the activity only on success; otherwise the form stays open for
                            // another try.
                            if (code == 1) finish();
                        }
                    }).show();
                } catch (Exception e) {
                    ShareUtils.addAlertDialog(VerificationEmailContent2.this, getString(R.string.label_prompt), getString(R.string.label_error), getString(android.R.string.ok));
                    e.getStackTrace();
                }
            }
        }

    }
}
