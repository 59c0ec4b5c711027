/*
 * Runs one agenda item's vote in two network steps. onCreate fetches the item's questions;
 * JsonAsynctask adds one row with a RatingBar per question and only then wires the send button. A
 * click checks every rating and builds a ParticipateRequest with the shared device and the current
 * event id, and SendAsynctask posts it and shows the server's message. questions and ratingBars
 * are filled in the same loop, so index i in one matches index i in the other, and until the
 * questions arrive a tap on send does nothing.
 */
package tw.com.ralvavel.its.android.eventlite.view.vote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.BaseActivity;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.AgendaDetail;
import tw.com.ralvavel.its.android.eventlite.domain.Header;
import tw.com.ralvavel.its.android.eventlite.domain.Question;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.http.request.Answer;
import tw.com.ralvavel.its.android.eventlite.http.request.ParticipateRequest;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;
import tw.com.ralvavel.its.android.eventlite.view.event.EventContent;

/**
 * Scores the questions of one agenda item's vote (1 to 5 stars each) and sends the answers.
 */
public class VoteScoreActivity extends BaseActivity {
    /**
     * Kept so the AsyncTask callbacks and click listeners can inflate rows and build dialogs
     * against this activity.
     */
    private Context context;
    private ProgressBar progressBar;
    private LinearLayout lay_item;
    private Button btn_send;
    private AgendaDetail detail;
    /**
     * Replaced whole by the parsed list; starting empty keeps size() usable before any reply.
     */
    private ArrayList<Question> questions = new ArrayList<>();
    /**
     * Parallel to questions: entry i is the bar in the row of question i.
     */
    private ArrayList<RatingBar> ratingBars = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_content);
        initToolbar(true);
        context = this;
        // The AgendaDetail arrives serialized under "detail"; its iid picks which vote to fetch
        // and its name becomes the title.
        detail = (AgendaDetail) getIntent().getSerializableExtra("detail");
        ViewGroup view = (ViewGroup) RelativeLayout.inflate(this, R.layout.lay_vote, null);
        ((RelativeLayout) findViewById(R.id.lay_content)).addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressBar = findViewById(R.id.progressBar);
        lay_item = findViewById(R.id.lay_item);
        btn_send = findViewById(R.id.btn_send);
        ((TextView) findViewById(R.id.tv_title)).setText(detail.getName());
        // The GET runs on a background thread, and its text is handled in onPostExecute on the
        // main thread.
        new JsonAsynctask().execute(HttpClient.getPATH_vote(String.valueOf(detail.getIid())));
    }

    private class JsonAsynctask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... str) {
            return HttpClient.doGet(str[0]);
        }

        @Override
        protected void onPostExecute(String str) {
            progressBar.setVisibility(View.GONE);
            // An empty reply leaves the list blank and the send button without a listener, and
            // tells the user nothing.
            if (TextUtils.isEmpty(str)) return;
            try {
                JSONObject jVote = new JSONObject(str);
                // Only the reply's questions array is read; the TypeToken keeps the generic list
                // type at run time so Gson builds Question objects.
                questions = new Gson().fromJson(jVote.getJSONArray("questions").toString(),
                        new TypeToken<ArrayList<Question>>() {
                        }.getType());
                for (Question question : questions) {
                    ViewGroup row = (ViewGroup) LinearLayout.inflate(context, R.layout.item_vote, null);
                    lay_item.addView(row);
                    ((TextView) row.findViewById(R.id.tv_question)).setText(question.getQuestion());
                    // Rows are added in reply order, which keeps ratingBars and questions aligned
                    // by index.
                    ratingBars.add(row.findViewById(R.id.ratingBar));
                }
                // Wired only after every row exists, so the click handler can index ratingBars by
                // question.
                setSendBtnEvent();
            } catch (Exception e) {
                // Any parse failure is only logged, and since it comes before setSendBtnEvent the
                // send button stays without a listener.
                e.printStackTrace();
            }
        }
    }

    private void setSendBtnEvent() {
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One Answer per question; the array is sent only once every entry is filled.
                Answer[] answers = new Answer[questions.size()];
                for (int i = 0; i < questions.size(); i++) {
                    // getRating gives a float and the cast drops any fraction, so a rating of 3.5
                    // sends 3 and one of 0.5 counts as unscored.
                    int score = (int) ratingBars.get(i).getRating();
                    // The first question left unscored stops the send with a prompt naming it.
                    if (score == 0) {
                        ShareUtils.addAlertDialog(context, getString(R.string.label_prompt),
                                String.format("%s %s", questions.get(i).getQuestion(), getString(R.string.label_not_completed)),
                                getString(android.R.string.ok));
                        return;
                    }
                    answers[i] = new Answer();
                    // The question's id is cast to int for Answer.
                    answers[i].setQuestion((int) questions.get(i).getIid());
                    // The score goes as text, e.g. 4 stars becomes "4".
                    answers[i].setAnswer(String.valueOf(score));
                }
                ParticipateRequest request = new ParticipateRequest();
                request.setDevice(EventShareUtils.device);
                // With no event opened in EventContent, the event id sent is 0.
                request.setEvent(EventContent.event == null ? 0 : EventContent.event.getIid());
                request.setAnswers(answers);
                // The whole request goes out as one JSON body that Gson builds from the request
                // object.
                new SendAsynctask().execute(new Gson().toJson(request));
            }
        });
    }

    private class SendAsynctask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... str) {
            // Posts the JSON to the vote-answer path; an empty result counts as a failed send.
            return HttpClient.doPost(HttpClient.getPATH_vote_answer(), str[0]);
        }

        @Override
        protected void onPostExecute(String str) {
            progressBar.setVisibility(View.GONE);
            String message = "";
            if (!TextUtils.isEmpty(str)) {
                // The reply's header.message is what the dialog shows; if parsing fails, the
                // message stays empty.
                try {
                    Header header = new Gson().fromJson(new JSONObject(str).getJSONObject("header").toString(), Header.class);
                    message = header.getMessage();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else {
                // No reply at all shows the send-failed label instead.
                message = getString(R.string.label_send_fail);
            }
            // OK closes the screen, whether the send succeeded or not.
            new AlertDialog.Builder(context)
                    .setTitle(getString(R.string.label_prompt))
                    .setMessage(message)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }
}
