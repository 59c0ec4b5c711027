/*
 * Sign-up questionnaire for the current event. onCreate takes the shared email, device and event,
 * then initView adds the layout, wires the privacy-statement link and starts JsonAsynctask to
 * fetch the questions for this event and device. When the reply arrives, the questions are sorted
 * by their order and one row is inflated for each. Style 1 questions are typed in; all other
 * styles open a pick-list dialog. Each row's EditText is kept in mInformations. The send button is
 * wired only after that, and it checks consent, email format and empty answers. It then posts a
 * ParticipateRequest as JSON and shows the result in a dialog whose OK closes the screen.
 */
package tw.com.ralvavel.its.android.eventlite.view.participate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.BaseActivity;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.Default_answers;
import tw.com.ralvavel.its.android.eventlite.domain.Event;
import tw.com.ralvavel.its.android.eventlite.domain.Header;
import tw.com.ralvavel.its.android.eventlite.domain.Participate;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.http.request.Answer;
import tw.com.ralvavel.its.android.eventlite.http.request.Device;
import tw.com.ralvavel.its.android.eventlite.http.request.ParticipateRequest;
import tw.com.ralvavel.its.android.eventlite.myself.DownloadAsynctask.DownloadAsynctask_File;
import tw.com.ralvavel.its.android.eventlite.myself.DownloadAsynctask.HttpDownloadSdCard;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;
import tw.com.ralvavel.its.android.eventlite.view.event.EventContent;

public class ParticipateActivity extends BaseActivity {

    private ProgressBar progressBar;
    private LinearLayout lay_item;
    private Button btn_send;
    private CheckBox checkBox;

    private ArrayList<Participate> mParticipate;
    /**
     * Entries are appended in the sorted question order, so index i here matches the i-th row and
     * the i-th answer sent.
     */
    private ArrayList<Information> mInformations = new ArrayList<>();

    private Context context;
    private String userEmail = "";
    private Device device;
    private Event event;
    /**
     * Stays -1 when no question has id 1, and then no email format check runs on send.
     */
    private int indexEmail = -1;


    @Override
    protected void onStart() {
        super.onStart();
        ShareUtils.isOnline(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_content);
        initToolbar(true);

        // The string reference is taken once, so a later change to EventShareUtils.userEmail does
        // not reach this screen. device, by contrast, refers to the same object as
        // EventShareUtils.device.
        userEmail = EventShareUtils.userEmail;
        device = EventShareUtils.device;
        // initView calls event.getIid(), so EventContent.event must be set before this screen is
        // created.
        event = EventContent.event;
        context = this;
        initView();
    }

    private void initView() {

        // The questionnaire layout is inflated and added to the base screen's lay_content
        // container, filling it in both directions.
        ViewGroup view = (ViewGroup) RelativeLayout.inflate(this, R.layout.lay_participate, null);
        RelativeLayout lay_content = findViewById(R.id.lay_content);
        lay_content.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        progressBar = findViewById(R.id.progressBar);
        lay_item = findViewById(R.id.lay_item);
        btn_send = findViewById(R.id.btn_send);

        checkBox = findViewById(R.id.checkBox);

        TextView tv_policy = findViewById(R.id.tv_policy);
        tv_policy.setText(Html.fromHtml("<u>" + getString(R.string.label_privacy_statement) + "</u>"));
        tv_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String openUrl = HttpClient.getPolicyUrl();
                new HttpDownloadSdCard(context);
                HttpDownloadSdCard.checkSDPath();
                String fileName = getString(R.string.label_consent);
                // The file name comes from a string resource, so the saved path follows the app's
                // language.
                String filePath = HttpDownloadSdCard.ALBUM_PATH + "/" + fileName;
                File downloadFile = new File(filePath);
                // Any earlier copy is deleted before the download starts, so an old file is not
                // reused.
                if (downloadFile.exists()) {
                    downloadFile.delete();
                }
                new DownloadAsynctask_File(context, openUrl, filePath, fileName, "pdf").execute();
            }
        });
        // The question URL is built from the event id and the shared device's uuid.
        new JsonAsynctask().execute(
                HttpClient.getPATH_signup_question(String.valueOf(event.getIid()), EventShareUtils.device.getUuid()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home arrow closes the screen. super is still called for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private class JsonAsynctask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... str) {
            // GET on the first execute argument, which is the question URL built in initView.
            return HttpClient.doGet(str[0]);
        }

        @Override
        protected void onPostExecute(String str) {
            // The spinner is hidden before parsing. On an empty reply nothing else happens, so no
            // rows are added and the send button gets no listener.
            progressBar.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(str)) {

                mParticipate = new ArrayList<>();

                try {
                    JSONObject jParticipate = new JSONObject(str);
                    JSONArray jQuestions = jParticipate.getJSONArray("questions");

                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic ArrayList<Participate>
                    // type that Gson needs to build Participate elements.
                    Type listType = new TypeToken<ArrayList<Participate>>() {
                    }.getType();
                    mParticipate = gson.fromJson(jQuestions.toString(), listType);
//                  排序

                    Collections.sort(mParticipate, new Comparator<Participate>() {
                        @Override
                        public int compare(Participate lhs, Participate rhs) {

                            // Sorts ascending by question order by subtraction. For example,
                            // orders 3 and 1 give 2, so order 1 comes first.
                            return lhs.getQuesstion_order() - rhs.getQuesstion_order();
                        }
                    });
                    for (int i = 0; i < mParticipate.size(); i++) {
                        final Participate participate = mParticipate.get(i);

                        ViewGroup view = (ViewGroup) LinearLayout.inflate(context, R.layout.item_question, null);
                        // Rows are added to lay_item in sorted order, the same order as
                        // mInformations.
                        lay_item.addView(view);

                        TextView tv_question = view.findViewById(R.id.tv_question);
                        tv_question.setText(participate.getQuestion_name());

                        final EditText editText = view.findViewById(R.id.editText);
                        editText.setBackgroundResource(R.drawable.bg_corners_white);

                        // Prefills the field with the answer the server sent, when there is one.
                        if (participate.getPre_ans() != null)
                            editText.setText(participate.getPre_ans());

                        // Style 1 is free text: its hint is the input label followed by the
                        // question name, on a single line with a Done action.
                        if (participate.getQuestion_style() == 1) {

                            editText.setHint(getString(R.string.label_input) + participate.getQuestion_name());
                            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            editText.setSingleLine(true);

                        } else {

                            // Other styles show no keyboard or cursor. The answer can only be set
                            // by picking from the dialog.
                            editText.setInputType(InputType.TYPE_NULL);
                            editText.setCursorVisible(false);
                            editText.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    // Opens the dialog only on ACTION_UP, so one tap opens one
                                    // dialog. Returning false still lets the EditText handle the
                                    // touch.
                                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                        showAlertDialog(participate.getQuestion_id(), participate.getQuestion_style(), participate.getQuestion_name(), participate.getDefault_answers(), editText, "");
                                    }
                                    return false;
                                }
                            });
                        }


                        // Keeps the question id, style, name and the field itself, so the send
                        // handler can read the current text later.
                        Information information = new Information(participate.getQuestion_id(),
                                participate.getQuestion_style(),
                                participate.getQuestion_name(),
                                editText);
                        mInformations.add(information);

                        // Question id 1 is treated as the email row: its index is stored for the
                        // format check. If it is prefilled, it cannot take focus for typing. Its
                        // text color is changed either way.
                        if (participate.getQuestion_id() == 1) {
                            indexEmail = i;
                            if (!editText.getText().toString().equals(""))
                                editText.setFocusable(false);

                            editText.setTextColor(getResources().getColorStateList(R.color.color_kpmg_gray3));
                        }
                    }

                    // The send listener is attached only after every row exists.
                    setSendBtnEvent();

                } catch (Exception e) {
                    // Any parse failure shows the generic error message. Rows added before the
                    // failure stay on screen.
                    ShareUtils.showMessage(context, getString(R.string.label_error));
                    e.printStackTrace();
                }
            }
        }
    }


    private void showAlertDialog(int id, int style, String name, Default_answers arrayParticipate[], EditText editText, String keepOption) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(ParticipateActivity.this);
        LinearLayout layout = (LinearLayout) LinearLayout.inflate(ParticipateActivity.this, R.layout.alertdialog_participate_list, null);
        dialog.setView(layout);
        // The dialog is shown before the list is filled. This works because layout is the same
        // view instance that was passed to setView.
        final AlertDialog alertDialog = dialog.show();


        AnswerAdapter answerAdapter = new AnswerAdapter(context, arrayParticipate, keepOption);

        TextView tv_title = layout.findViewById(R.id.tv_title);
        tv_title.setText(name);
        ListView listView = layout.findViewById(R.id.listView);


        listView.setAdapter(answerAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a row closes the dialog and copies that answer's text into the
                // question's field.
                alertDialog.dismiss();
                editText.setText(arrayParticipate[position].getAnswer());
            }
        });

    }

    private class SendParticipateAsynctask extends AsyncTask<String, Void, String> {
        String url;
        /**
         * Stays -1 unless a header is parsed from the reply.
         */
        int code = -1;
        boolean isSignup = false;

        public SendParticipateAsynctask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... str) {
            // Posts the JSON body passed as the first execute argument to the URL given at
            // construction.
            return HttpClient.doPost(url, str[0]);
        }

        @Override
        protected void onPostExecute(String str) {
            progressBar.setVisibility(View.GONE);

            String message = "";
            if (!TextUtils.isEmpty(str)) {
                try {

                    JSONObject jResult = new JSONObject(str);
                    Gson gson = new Gson();
                    Header header = gson.fromJson(jResult.getJSONObject("header").toString(), Header.class);

                    code = header.getCode();

                    // Code 0 sets the shared isParticipate flag. The server's message is shown
                    // whatever the code is.
                    if (code == 0) {
                        EventShareUtils.isParticipate = true;

                    }
                    message = header.getMessage();

                } catch (Exception e) {
                    // A reply that cannot be parsed is a failed send too.
                    message = getString(R.string.label_send_fail);
                    e.getStackTrace();
                }
            } else {
                // The local failure text is used when there is no response at all.
                message = getString(R.string.label_send_fail);
            }

            // OK finishes the activity in every case, whether the send succeeded or failed.
            AlertDialog.Builder dialog = new AlertDialog.Builder(ParticipateActivity.this)
                    .setTitle(getString(R.string.label_prompt))
                    .setMessage(message)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();

                        }
                    });
            dialog.show();
        }
    }

    private void setSendBtnEvent() {

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //確認同意個資
                if (!checkBox.isChecked()) {
                    ShareUtils.addAlertDialog(context
                            , getString(R.string.label_prompt)
                            , getString(R.string.label_must_agree_personal)
                            , getString(android.R.string.ok));
                } else {
                    // Answers are filled in mInformations order, and validation runs inside the
                    // same loop. The first failing row shows its own dialog and returns, so no
                    // request is sent.
                    Answer answer[] = new Answer[mInformations.size()];

                    for (int i = 0; i < mInformations.size(); i++) {
                        Answer tmp = new Answer();

                        Information info = mInformations.get(i);
                        EditText editText = info.editText;

                        tmp.setQuestion(info.id);
                        tmp.setAnswer(editText.getText().toString());
                        answer[i] = tmp;

                        // The email row gets the format check before the empty check. For that
                        // row, a failed format check shows the format message instead of the
                        // not-completed one.
                        if (indexEmail == i) {
                            if (!ShareUtils.isEmail(editText.getText().toString())) {
                                ShareUtils.addAlertDialog(context,
                                        getString(R.string.label_error),
                                        getString(R.string.label_email_error_format),
                                        getString(android.R.string.ok));
                                return;
                            }
                        }

                        // Any empty field stops the send. The message is the question name
                        // followed by the not-completed label.
                        if (editText.getText().toString().length() == 0) {
                            ShareUtils.addAlertDialog(context,
                                    getString(R.string.label_prompt),
                                    String.format("%s %s", info.name, getString(R.string.label_not_completed)),
                                    getString(android.R.string.ok));
                            return;
                        }
                    }

                    ParticipateRequest participateRequest = new ParticipateRequest();
                    // Sets the member to the userEmail taken in onCreate, not to the text typed in
                    // the email row. Because device is the shared EventShareUtils.device, that
                    // object changes too.
                    device.setMember(userEmail);
                    participateRequest.setDevice(device);
                    participateRequest.setEvent(event.getIid());
                    participateRequest.setAnswers(answer);


                    // The request, with device, event id and answers, is serialized by Gson and
                    // posted to the signup path.
                    new SendParticipateAsynctask(HttpClient.getPATH_signup()).
                            execute(
                                    new Gson().toJson(participateRequest));
                }


            }
        });
    }

    /**
     * Holds one question's id, style, name and its EditText, so the send handler can gather the
     * answers.
     */
    public class Information {

        int id;
        int style;
        String name;
        EditText editText;

        public Information(int id, int style, String name, EditText editText) {
            this.id = id;
            this.style = style;
            this.name = name;
            this.editText = editText;
        }
    }

}
