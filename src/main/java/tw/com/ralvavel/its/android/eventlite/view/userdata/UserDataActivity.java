/*
 * Lets the signed-in user view and edit their member profile. On creation it posts the device UUID
 * and the user email to the member search endpoint. Each entry in the reply's info array becomes
 * one question row with an editable answer, and each row's field key and EditText are kept in
 * mInformations. Only after that succeeds is the send button wired: it requires the consent
 * checkbox, collects the current answers in row order and posts them to the update endpoint. A
 * successful update also pushes any new name into EventShareUtils, and tapping the policy text
 * downloads a PDF consent document.
 */
package tw.com.ralvavel.its.android.eventlite.view.userdata;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.BaseActivity;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.dao.MemberData;
import tw.com.ralvavel.its.android.eventlite.domain.Header;
import tw.com.ralvavel.its.android.eventlite.domain.Member;
import tw.com.ralvavel.its.android.eventlite.domain.UserMember;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.http.request.MemberRequest;
import tw.com.ralvavel.its.android.eventlite.http.request.MemberUpdateRequest;
import tw.com.ralvavel.its.android.eventlite.myself.DownloadAsynctask.DownloadAsynctask_File;
import tw.com.ralvavel.its.android.eventlite.myself.DownloadAsynctask.HttpDownloadSdCard;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;

public class UserDataActivity extends BaseActivity {

    /**
     * Held so the inner listeners and tasks can use the activity as a Context.
     */
    private Context context;
    /**
     * Holds one entry per question row, in the order the rows were added; both the send handler
     * and the success handler walk this list.
     */
    private ArrayList<Information> mInformations = new ArrayList<>();

    private ProgressBar progressBar;
    private LinearLayout lay_item;
    private Button btn_send;
    private CheckBox checkBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_content);
        initToolbar(true);
        // Set before initView, whose listeners and tasks use it.
        context = this;
        initView();
    }

    private void initView() {
        RelativeLayout linearLayout = (RelativeLayout) RelativeLayout.inflate(this, R.layout.lay_userdata, null);
        RelativeLayout lay_content = findViewById(R.id.lay_content);
        lay_content.addView(linearLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        progressBar = findViewById(R.id.progressBar);
        lay_item = findViewById(R.id.lay_item);
        btn_send = findViewById(R.id.btn_send);
        checkBox = findViewById(R.id.checkBox);

        // The policy label is underlined through HTML so it reads as a link.
        TextView tv_policy = findViewById(R.id.tv_policy);
        tv_policy.setText(Html.fromHtml("<u>" + getString(R.string.label_privacy_statement) + "</u>"));
        tv_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String downloadUrl = HttpClient.getPolicyUrl();
                new HttpDownloadSdCard(context);
                // Called before ALBUM_PATH is read to build the destination path.
                HttpDownloadSdCard.checkSDPath();
                String fileName = getString(R.string.label_consent);
                // The file is named after the localized consent label, so the path differs by
                // language; the pdf extension is passed separately to the download task.
                String destinationFile = HttpDownloadSdCard.ALBUM_PATH + "/" + fileName;
                String extension = "pdf";
                File file = new File(destinationFile);
                // An earlier copy at the same path is deleted before the download starts.
                if (file.exists()) {
                    file.delete();
                }
                new DownloadAsynctask_File(context, downloadUrl, destinationFile, fileName, extension).execute();
            }
        });

        // The search request body is the JSON of a UserMember holding the device UUID and the user
        // email.
        UserMember userMember = new UserMember();
        userMember.setUuid(EventShareUtils.device.getUuid());
        userMember.setMember(EventShareUtils.userEmail);
        Gson gson = new Gson();
        // The search starts right away, and its rows are added to lay_item when it returns.
        new SearchMemberAsynctask().execute(gson.toJson(userMember));
    }

    private class SearchMemberAsynctask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            return HttpClient.doPost(HttpClient.getPATH_member_search(), params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // An empty or null reply leaves the form empty and the send button unwired, with no
            // message shown.
            if (!TextUtils.isEmpty(result)) {
                try {
                    Gson gson = new Gson();
                    MemberData memberData = gson.fromJson(result, MemberData.class);
                    // Each Member becomes one item_question row appended to lay_item. If parsing
                    // or a field access throws partway, the rows already added stay, the send
                    // listener is not set and the user is told.
                    Member[] members = memberData.getInfo();
                    for (int i = 0; i < members.length; i++) {
                        Member member = members[i];
                        LinearLayout linearLayout = (LinearLayout) LinearLayout.inflate(context, R.layout.item_question, null);
                        lay_item.addView(linearLayout);
                        TextView tv_question = linearLayout.findViewById(R.id.tv_question);
                        tv_question.setText(member.getQuestion());
                        final EditText editText = linearLayout.findViewById(R.id.editText);
                        editText.setBackgroundResource(R.drawable.bg_corners_white);
                        // An empty name answer falls back to the signed-in user's name
                        if (member.getField().equals("name") && member.getAns().equals("")) {
                            editText.setText(EventShareUtils.userName);
                        } else {
                            editText.setText(member.getAns());
                        }
                        // The EditText itself is stored rather than its text, so edits made later
                        // are read when send is tapped.
                        Information information = new Information(member.getQuestion(), member.getField(), editText);
                        mInformations.add(information);
                    }
                    // Wiring the button here means it does nothing until the questions have loaded
                    // and been parsed.
                    setSendBtnEvent();
                } catch (Exception e) {
                    ShareUtils.showMessage(context, getString(R.string.label_error));
                    e.getStackTrace();
                }
            }
        }
    }

    /**
     * Installs the send handler, which builds the update request from mInformations at the moment
     * of the tap.
     */
    private void setSendBtnEvent() {
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without consent, the user gets a prompt and nothing is sent.
                if (!checkBox.isChecked()) {
                    ShareUtils.addAlertDialog(context, getString(R.string.label_prompt), getString(R.string.label_must_agree_personal), getString(android.R.string.ok));
                    return;
                }

                // Builds one MemberRequest per row at the same index, holding the field key and
                // the current answer; for rows name and phone, the array has two entries in that
                // order.
                MemberRequest[] memberRequests = new MemberRequest[mInformations.size()];
                for (int i = 0; i < mInformations.size(); i++) {
                    Information information = mInformations.get(i);
                    MemberRequest memberRequest = new MemberRequest();
                    memberRequest.setField(information.field);
                    memberRequest.setNewValue(information.editText.getText().toString());
                    memberRequests[i] = memberRequest;
                }

                // The update is keyed by the user's email, not by the device UUID used for the
                // search.
                MemberUpdateRequest memberUpdateRequest = new MemberUpdateRequest();
                memberUpdateRequest.setMember(EventShareUtils.userEmail);
                memberUpdateRequest.setInfomation(memberRequests);
                Gson gson = new Gson();
                new UpdateMemberAsynctask().execute(gson.toJson(memberUpdateRequest));
            }
        });
    }

    private class UpdateMemberAsynctask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            return HttpClient.doPost(HttpClient.getPATH_member_update(), params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("result", "" + result);
            progressBar.setVisibility(View.GONE);
            // An empty or null reply hides the spinner and shows nothing.
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String msg = "";
                    Gson gson = new Gson();
                    Header header = gson.fromJson(jsonObject.getJSONObject("header").toString(), Header.class);
                    // A header code of 0 means success; any other code shows the failure message.
                    // A response without "header" throws, and the failure message is shown.
                    if (header.getCode() == 0) {
                        msg = getString(R.string.label_success);
                        // On success, only a row whose field is name changes local state: its text
                        // becomes the user's stored name through updateName, and other fields are
                        // not stored locally here.
                        for (int i = 0; i < mInformations.size(); i++) {
                            Information information = mInformations.get(i);
                            Log.e("fieldfield", "" + information.field);
                            if (information.field.equals("name")) {
                                EventShareUtils.updateName(information.editText.getText().toString());
                            }
                        }
                    } else {
                        msg = getString(R.string.label_send_fail);
                    }

                    // The same dialog shows either message, and its OK button only closes it.
                    new AlertDialog.Builder(UserDataActivity.this)
                            .setTitle(getString(R.string.label_prompt))
                            .setMessage(msg)
                            .setPositiveButton(getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();

                } catch (Exception e) {
                    ShareUtils.addAlertDialog(context, getString(R.string.label_prompt), getString(R.string.label_send_fail), getString(android.R.string.ok));
                    e.getStackTrace();
                }
            }
        }
    }

    /**
     * Pairs a question's title and field key with the EditText holding its answer, so the send
     * handler can read the answers by field.
     */
    public class Information {

        String title, field;
        EditText editText;

        public Information(String title, String field, EditText editText) {
            this.title = title;
            this.field = field;
            this.editText = editText;
        }
    }

}
