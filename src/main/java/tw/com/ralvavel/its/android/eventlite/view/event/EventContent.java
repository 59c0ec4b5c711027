/*
 * Shows one event. onCreate reads the Event from the launching intent into the static event, then
 * initView fills the header card, works out once from the end date whether the event is over, and
 * hands the section views to AgendaFun, AttendeeFun, DocumentFun and OtherFun. That single
 * ended-or-not value both hides the signup button and goes to AgendaFun. The picture comes from
 * EventShareUtils.eventImgUrl, not from the Event, so that static must be set before this screen
 * starts.
 */
package tw.com.ralvavel.its.android.eventlite.view.event;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;

import tw.com.ralvavel.its.android.eventlite.BaseActivity;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.Event;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.SharedFeatures;
import tw.com.ralvavel.its.android.eventlite.view.download_alldata.AgendaFun;
import tw.com.ralvavel.its.android.eventlite.view.download_alldata.AttendeeFun;
import tw.com.ralvavel.its.android.eventlite.view.download_alldata.DocumentFun;
import tw.com.ralvavel.its.android.eventlite.view.download_alldata.OtherFun;
import tw.com.ralvavel.its.android.eventlite.view.participate.ParticipateActivity;

/**
 * The event's screen: its card, a signup entry and the agenda, attendee, document and info
 * sections built from what DownloadAllDataActivity downloaded.
 */
public class EventContent extends BaseActivity {
    /**
     * Set before the sections are built: AgendaFun and ParticipateActivity read it.
     */
    public static Event event;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_content);
        initToolbar(true);
        // Must come before initView, which reads event for every field; the static outlives this
        // activity, so VoteScoreActivity reads whichever event was opened last.
        event = (Event) getIntent().getSerializableExtra("event");
        initView();
    }

    private void initView() {
        // Inflated with no parent and then added, so the root gets MATCH_PARENT in both directions
        // here instead of its XML layout params.
        RelativeLayout view = (RelativeLayout) RelativeLayout.inflate(this, R.layout.lay_event_content, null);
        ((RelativeLayout) findViewById(R.id.lay_content)).addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ((TextView) findViewById(R.id.tv_event_category)).setText(event.getCategory());
        ((TextView) findViewById(R.id.tv_event_name)).setText(event.getName());
        ((TextView) findViewById(R.id.tv_event_date)).setText(SharedFeatures.check_Date(event.getSdate(), event.getEdate()));
        // Organizer and payment lines disappear when empty, while category, name and date are set
        // even when blank.
        setLine(R.id.tv_event_organizer, R.string.screen_organizer, event.getOrganizer());
        setLine(R.id.tv_event_payment, R.string.screen_payment, event.getPayment());
        // Glide loads the picture off the main thread and shows default_kpmg until it arrives.
        Glide.with(this).load(EventShareUtils.eventImgUrl).placeholder(R.drawable.default_kpmg)
                .into((ImageView) findViewById(R.id.img_event));

        // Computed once; a screen left open past the end of the event keeps the value it had when
        // it opened.
        int dateType = getDateType();
        View btn_signup = findViewById(R.id.btn_signup);
        // GONE rather than INVISIBLE, so the button also gives up its space once the event has
        // ended.
        btn_signup.setVisibility(dateType == EventShareUtils.DATE_TYPE_ENDED ? View.GONE : View.VISIBLE);
        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EventContent.this, ParticipateActivity.class));
            }
        });

        // The section helpers are built only for what they do to the views passed in; no reference
        // to them is kept here.
        new AgendaFun(this, findViewById(R.id.layout_vote), findViewById(R.id.layout_platform),
                findViewById(R.id.detail_agenda), dateType);
        new AttendeeFun(this, findViewById(R.id.layout_attendee), findViewById(R.id.detail_attendee));
        // DocumentFun gets this activity twice, as the context and as its third argument.
        new DocumentFun(this, findViewById(R.id.layout_document), this);
        new OtherFun(this, findViewById(R.id.layout_other), findViewById(R.id.detail_other));
    }

    private void setLine(int id, int format, String value) {
        TextView textView = findViewById(id);
        if (TextUtils.isEmpty(value)) {
            textView.setVisibility(View.GONE);
        } else {
            // The string resource must hold one %s, which receives value.
            textView.setText(String.format(getString(format), value));
        }
    }

    /**
     * DATE_TYPE_ENDED once the event's end day ("yyyy/MM/dd" or "yyyy-MM-dd") is over, else 0
     * (also when the date can't be read).
     */
    private int getDateType() {
        try {
            // substring(0, 10) keeps the day and drops any time, and '-' becomes '/' so both date
            // styles fit one pattern; a null or shorter edate throws and falls to the catch.
            String edate = event.getEdate().substring(0, 10).replace('-', '/');
            // Adding one day of 86,400,000 ms turns the end day's midnight into the next midnight,
            // in the device's time zone, so the event still counts as running for all of its last
            // day.
            long end = new SimpleDateFormat("yyyy/MM/dd").parse(edate).getTime() + 24 * 60 * 60 * 1000L;
            // With >=, the first millisecond of the following day already counts as ended.
            return System.currentTimeMillis() >= end ? EventShareUtils.DATE_TYPE_ENDED : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
