/*
 * Runs the second step of changing the account email. It reads the current device and email from
 * the shared static fields of EventShareUtils, checks the two typed new addresses, and posts a
 * change request. On send, both fields must pass ShareUtils.isEmail, must differ from the current
 * email, and must match each other. Only then is the old email put into the device, wrapped with
 * the new address in a ChangeEmailRequest, turned into JSON by Gson and handed to
 * ChangeEmailAsynctask. The task posts in the background, reads the "header" object of the JSON
 * reply and shows its message; code 0 counts as success and closes the screen once the dialog is
 * confirmed.
 */
package tw.com.ralvavel.its.android.eventlite.view.email;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.BaseActivity;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.Header;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.http.request.ChangeEmailRequest;
import tw.com.ralvavel.its.android.eventlite.http.request.Device;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;

/**
 * 修改Email設定的第二個頁面
 *
 */
public class ChangeEmailContent2 extends BaseActivity {
    /**
     * Taken from EventShareUtils in onCreate; its member value is overwritten with the old email
     * before each send.
     */
    private Device device;//外部來的
    private String userEmail;//外部來的
    private EditText et_email;
    private EditText et_email_check;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_content);
        initToolbar(true);
        // Both values must be read before initView runs, because initView shows userEmail in
        // tv_userEmail.
        device = EventShareUtils.device;
        userEmail = EventShareUtils.userEmail;
        initView();
    }

    private void initView() {
        RelativeLayout lay_content = findViewById(R.id.lay_content);
        // The email form is inflated without a parent and added so it fills the whole container.
        RelativeLayout lay_content2 = (RelativeLayout) RelativeLayout.inflate(this, R.layout.lay_email_change, null);
        lay_content.addView(lay_content2, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        ((TextView) findViewById(R.id.tv_userEmail)).setText(userEmail);
        et_email = findViewById(R.id.et_email);
        et_email.setBackgroundResource(R.drawable.bg_corners_white);
        et_email_check = findViewById(R.id.et_email_check);
        et_email_check.setBackgroundResource(R.drawable.bg_corners_white);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ShareUtils.isEmail(et_email.getText().toString())
                        &&ShareUtils.isEmail(et_email_check.getText().toString())){

                    // Either field equal to the current address rejects the send, even if the
                    // other field holds a new one.
                    if(et_email.getText().toString().equals(userEmail)
                            ||et_email_check.getText().toString().equals(userEmail)){
                        ShareUtils.addAlertDialog(ChangeEmailContent2.this,getString(R.string.label_prompt),
                                getString(R.string.label_email_error_same),getString(android.R.string.ok));
                        return;
                    }
                    if (!et_email.getText().toString().equals(et_email_check.getText().toString())){
                        ShareUtils.addAlertDialog(ChangeEmailContent2.this,getString(R.string.label_prompt),
                                getString(R.string.label_email_error_different),getString(android.R.string.ok));
                        return;
                    }
                    device.setMember(userEmail);//將原本Email值 帶給Device中的 Member

                    ChangeEmailRequest requestData = new ChangeEmailRequest();//ChangeEmail()內容
                    requestData.setDevice(device);
                    requestData.setNewEmail(et_email.getText().toString());
                    Gson gson = new Gson();
                    String jsonString = gson.toJson(requestData);
                    // Each click creates a new task, because one AsyncTask instance can be
                    // executed only once.
                    new ChangeEmailAsynctask().execute(jsonString);

                }else{
                    ShareUtils.addAlertDialog(ChangeEmailContent2.this,getString(R.string.label_prompt),
                            getString(R.string.label_email_error_format),getString(android.R.string.ok));
                }
            }
        });
    }

    private class ChangeEmailAsynctask extends AsyncTask<String, Void, String> {
        private String url = "";
        ProgressDialog progressDialog;
        public ChangeEmailAsynctask() {
            // The target URL is fixed when the task is built, before anything is posted.
            this.url = HttpClient.getPATH_member_change();
        }

        @Override
        protected void onPreExecute() {
            // The dialog is cancelable, but no cancel listener is set, so dismissing it leaves the
            // request running.
            progressDialog = ProgressDialog.show(ChangeEmailContent2.this, "", getString(R.string.label_wait), false, true);
        }

        @Override
        protected String doInBackground(String... param) {
            return HttpClient.doPost(this.url,param[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // A null or empty reply only closes the progress dialog; nothing else is shown.
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only the "header" object is read. A reply without it throws, and the catch
                    // shows the generic error instead.
                    Header header = new Gson().fromJson(jsonObject.getJSONObject("header").toString(), Header.class);
                    final int code = header.getCode();
                    String showMsg ;
                    if(code==0){
                        // The success text is formatted with userEmail, the address read in
                        // onCreate, not with the typed one.
                        showMsg = String.format(getString(R.string.label_email_verification), userEmail);
                    }else{
                        showMsg = header.getMessage();
                    }
                    new AlertDialog.Builder(ChangeEmailContent2.this)
                            .setTitle(getString(R.string.label_prompt))
                            .setMessage(showMsg)
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The shared flag is set whatever code came back; only code 0
                                    // also closes the screen.
                                    EventShareUtils.getUserEmail = true;
                                    if (code == 0) {
                                        ChangeEmailContent2.this.finish();
                                    }
                                }
                            }).show();

                } catch (Exception e) {
                    ShareUtils.addAlertDialog(ChangeEmailContent2.this,getString(R.string.label_prompt),
                            getString(R.string.label_error),getString(android.R.string.ok));
                    e.getStackTrace();
                }
            }
        }
    }

}
