/*
 * Builds the agenda section of the download-all-data screen from the shared
 * EventShareUtils.agendaInfos list and the current EventContent.event. The constructor stores the
 * containers it is given and then calls initView. With one agenda entry, initView shows only a
 * vote button; with more, it fills a horizontal strip with one card per entry. Tapping a card
 * fills the single shared detail overlay through setDetail, whose date, place and vote controls
 * open the calendar, a map or setVoteBtnEvent. While the strip is built, isHappeningNow finds the
 * first entry whose time window contains the current moment, and the strip scrolls to centre it.
 */
package tw.com.ralvavel.its.android.eventlite.view.download_alldata;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.Agenda;
import tw.com.ralvavel.its.android.eventlite.domain.AgendaDetail;
import tw.com.ralvavel.its.android.eventlite.domain.AgendaInfo;
import tw.com.ralvavel.its.android.eventlite.domain.Event;
import tw.com.ralvavel.its.android.eventlite.util.DrawableUtils;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.IntentUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;
import tw.com.ralvavel.its.android.eventlite.view.event.EventContent;
import tw.com.ralvavel.its.android.eventlite.view.vote.VoteScoreActivity;

public class AgendaFun {

    private Context context;
    private ArrayList<AgendaInfo> agendaInfos = new ArrayList<>();

    private LinearLayout platform_content;

    private LinearLayout layout_vote;
    private LinearLayout layout_platform;
    private RelativeLayout detail_agenda;

    private HorizontalScrollView hScrollView_platform;

    /**
     * Index of the first card found to be happening now. It stays -1 until a match is found, which
     * also stops later matches from replacing it, and the posted scroll runnable reads it later.
     */
    int event_index = -1;
    /**
     * Used only when calling EventShareUtils.check_Participate for a user who is not signed up.
     */
    int dateType;
    Event event;

    public AgendaFun(Context c, LinearLayout layout_vote, LinearLayout layout_platform, RelativeLayout detail_agenda, int dateType) {
        // The shared list is used directly in place of the field's initial empty list, so the
        // entries are whatever EventShareUtils holds when this object is built.
        agendaInfos = EventShareUtils.agendaInfos;

        context = c;
        this.layout_vote = layout_vote;
        this.layout_platform = layout_platform;
        this.detail_agenda = detail_agenda;
        this.dateType = dateType;
        platform_content = layout_platform.findViewById(R.id.platform_content);
        hScrollView_platform = layout_platform.findViewById(R.id.hScrollView_platform);

        // A click listener that does nothing still makes the overlay clickable, so taps on it are
        // consumed instead of reaching the cards underneath.
        this.detail_agenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // The event is read once here, and setVoteBtnEvent later calls getSignup on it, so
        // EventContent.event must be set before this object is built.
        event = EventContent.event;

        // initView runs last because it needs platform_content and hScrollView_platform, which are
        // looked up just above.
        initView();
    }

    private void initView() {        //初始化视图！

        // With no entries, both layouts keep their current visibility and nothing is built.
        if (agendaInfos.size() == 0)
            return;

        if (agendaInfos.size() == 1)        //如果议程模块只有一个子项，则与议程列表不同
        {
            layout_vote.setVisibility(View.VISIBLE);
            layout_platform.setVisibility(View.GONE);

            ImageView btn_vote = layout_vote.findViewById(R.id.btn_vote);
            btn_vote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The single entry is looked up when the button is tapped, not when the
                    // listener is set.
                    setVoteBtnEvent(agendaInfos.get(0).getAgendaDetail());

                }
            });
        } else {

            layout_vote.setVisibility(View.GONE);
            layout_platform.setVisibility(View.VISIBLE);

            for (int i = 0; i < agendaInfos.size(); i++) {
                // The card is inflated with a null parent, so the layout params passed to addView
                // below set its size.
                LinearLayout item = (LinearLayout) LinearLayout.inflate(context, R.layout.item_agenda, null);
                // Colours cycle through DrawableUtils.bg_color_kpmg by position. With four
                // colours, for example, the fifth card (i = 4) gets colour 0.
                item.setBackgroundResource(DrawableUtils.bg_color_kpmg[i % DrawableUtils.bg_color_kpmg.length]);

                // Cards are 236 dp wide, converted to pixels, and their height wraps the content.
                // The 16 margins are raw pixels.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) ShareUtils.getRawSize(context, TypedValue.COMPLEX_UNIT_DIP, 236), ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(16, 16, 16, 16);

                platform_content.addView(item, lp);

                AgendaInfo agendaInfo = agendaInfos.get(i);
                Agenda agenda = agendaInfo.getAgenda();
                AgendaDetail agendaDetail = agendaInfo.getAgendaDetail();

                TextView tv_title = item.findViewById(R.id.tv_title);
                tv_title.setText(agendaDetail.getName());

                TextView tv_subtitle = item.findViewById(R.id.tv_subtitle);
                tv_subtitle.setText(agenda.getName());

                TextView tv_date = item.findViewById(R.id.tv_date);
                tv_date.setText(agendaDetail.getDate() + " " + agendaDetail.getStime());

                TextView tv_place = item.findViewById(R.id.tv_place);
                tv_place.setText(agendaDetail.getAddress());

                // The same modulo index is passed on, so the detail overlay uses the card's own
                // colour.
                setDetail(item, agendaInfo, i % DrawableUtils.bg_color_kpmg.length);

                // Only the first card whose window includes now is chosen. Once event_index is
                // set, later cards are not checked.
                if (event_index == -1) {
                    if (isHappeningNow(agendaDetail.getDate(), agendaDetail.getStime(), agendaDetail.getEtime())) {
                        event_index = i;
                        // The scroll is posted so that it runs after the strip has been laid out
                        // and can actually scroll.
                        hScrollView_platform.post(new Runnable() {
                            @Override
                            public void run() {
                                // A 252 dp step per card is converted to pixels, and the offset
                                // puts the chosen card near the middle of a screen
                                // ShareUtils.vWidth pixels wide. Example: density 2, event_index 3
                                // and vWidth 1080 give w = 504 and xl = 1512 - 288 + 24 = 1248.
                                float sw = 252 * context.getResources().getDisplayMetrics().density;
                                int w = Math.round(sw);
                                int xl = w * event_index - (ShareUtils.vWidth - w) / 2 + 24;

                                hScrollView_platform.smoothScrollTo(xl, 0);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Wires a card so that a tap fills the shared detail overlay with this entry and rebinds its
     * date, place and vote listeners. index is the colour slot, already reduced modulo the colour
     * array length. The close-button listener is set again for every card, each time to the same
     * hide action.
     */
    private void setDetail(LinearLayout item, final AgendaInfo agendaInfo, final int index) {

        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Agenda agenda = agendaInfo.getAgenda();
                final AgendaDetail agendaDetail = agendaInfo.getAgendaDetail();

                // Every card writes into the same overlay views, so the last tapped card's data
                // and listeners replace those of the previous one.
                detail_agenda.setVisibility(View.VISIBLE);

                LinearLayout btn_agenda = detail_agenda.findViewById(R.id.item_bg);
                btn_agenda.setBackgroundResource(DrawableUtils.bg_color_kpmg[index]);

                TextView tv_title = detail_agenda.findViewById(R.id.tv_title);
                // The overlay's title and subtitle are the reverse of the card's: the agenda name
                // goes on top and the detail name below it.
                tv_title.setText(agenda.getName());

                TextView tv_subtitle = detail_agenda.findViewById(R.id.tv_subtitle);
                tv_subtitle.setText(agendaDetail.getName());

                TextView tv_content = detail_agenda.findViewById(R.id.tv_content);
                tv_content.setText(agendaDetail.getContent());

                final TextView tv_date = detail_agenda.findViewById(R.id.tv_date);
                final TextView tv_place = detail_agenda.findViewById(R.id.tv_place);

                // Unlike the card, the overlay also shows the end time.
                tv_date.setText(agendaDetail.getDate() + " " + agendaDetail.getStime() + " - " + agendaDetail.getEtime());
                tv_place.setText(agendaDetail.getAddress());

                tv_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The date is passed as both the start day and the end day, so the
                        // calendar entry runs within one day, from the start time to the end time.
                        IntentUtils.setIntentCalendar(context, agendaDetail.getDate(), agendaDetail.getDate(), agendaDetail.getStime(), agendaDetail.getEtime(), agendaDetail.getName(), agendaDetail.getLocation(), agendaDetail.getAddress());
                    }
                });

                tv_place.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double latLng[] = ShareUtils.keywordToLocation(context, agendaDetail.getAddress());
                        // The geocoding result is used only if both coordinates are non-zero. A
                        // zero in either one shows the address-not-found message instead.
                        if (latLng[0] != 0 && latLng[1] != 0)
                            ShareUtils.openMapPlan(context, latLng[0], latLng[1]);
                        else {
                            ShareUtils.showMessage(context, context.getString(R.string.label_error_find_address));
                        }
                    }
                });

                ImageView btn_vote = detail_agenda.findViewById(R.id.btn_vote);
                btn_vote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setVoteBtnEvent(agendaDetail);
                    }
                });

            }
        });

        ImageView btn_close = detail_agenda.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detail_agenda.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns true when now lies between the start and end time on the given day, with both ends
     * included. The date and each time are joined with no separator to match the pattern, so a
     * yyyy/MM/dd date followed by HH:mm parses as one value. A parse failure lands in the catch,
     * and the method returns false.
     */
    private boolean isHappeningNow(String date, String sTime, String eTime) {
        boolean check = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/ddHH:mm");
            Date startTime = sdf.parse(date + sTime);
            Date endTime = sdf.parse(date + eTime);

            Date current = new Date(System.currentTimeMillis());

            long current_l = current.getTime();
            long startTime_l = startTime.getTime();
            long endTime_l = endTime.getTime();

            if (current_l < startTime_l)
                check = false;
            else if (current_l > endTime_l)
                check = false;
            else
                check = true;

        } catch (Exception e) {
            e.getStackTrace();
        }

        return check;
    }


    /**
     * Users whose event signup flag is not 1 are sent through EventShareUtils.check_Participate.
     * Signed-up users open VoteScoreActivity with the chosen detail under the "detail" extra.
     */
    private void setVoteBtnEvent(AgendaDetail agendaDetail) {
            if (event.getSignup() != 1) {
                EventShareUtils.check_Participate(context, dateType);

            } else {
               Intent intent = new Intent(context, VoteScoreActivity.class);
               intent.putExtra("detail", agendaDetail);
               context.startActivity(intent);
            }
    }

}
