/*
 * Shows the attendee section, with one card per entry in EventShareUtils.attendees. Each card
 * shows the attendee's name and a round photo taken from DownloadAllDataActivity.attendeeBitmaps.
 * initView builds the cards, and setDetail wires each one so that a tap fills the single shared
 * detail overlay with that attendee's title, bio, photo and an email button. The close button
 * hides the overlay again, and with no attendees the whole section is hidden.
 */
package tw.com.ralvavel.its.android.eventlite.view.download_alldata;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.Attendee;
import tw.com.ralvavel.its.android.eventlite.myself.ExtendsElement.RoundImageView;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.IntentUtils;

public class AttendeeFun{

    Context context;

    LinearLayout layout_attendee;
    RelativeLayout detail_attendee;
    LinearLayout attendee_content;

    private ArrayList<Attendee> attendees = new ArrayList<>();
    /**
     * The constructor replaces both collections with shared static data, so their initial empty
     * instances are never read.
     */
    private HashMap<Integer,Bitmap>  attendeeBitmaps = new HashMap<>();

    String path = "/attendee/list";

    public AttendeeFun(Context c, LinearLayout layout_attendee,RelativeLayout detail_attendee)
    {
        attendees = EventShareUtils.attendees;
        attendeeBitmaps = DownloadAllDataActivity.attendeeBitmaps;

        context = c;
        this.layout_attendee = layout_attendee;
        this.detail_attendee = detail_attendee;

        attendee_content = layout_attendee.findViewById(R.id.attendee_content);

        // The empty listener makes the overlay clickable, so taps on it stop there rather than
        // reaching the cards underneath.
        detail_attendee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        initView();
    }
    private void initView(){
        // Hiding the section and returning early leaves attendee_content with no cards.
        if(attendees.size() == 0){
            layout_attendee.setVisibility(View.GONE);
            return;
        }

        for(int i=0; i<attendees.size(); i++){
            // The card is inflated without a parent, so the WRAP_CONTENT params passed to addView
            // set its size.
            LinearLayout item  = (LinearLayout)View.inflate(context, R.layout.item_attendee, null);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(16,16,16,16);

            attendee_content.addView(item,lp);

            Attendee attendee = attendees.get(i);

            TextView tv_name = item.findViewById(R.id.tv_name);
            tv_name.setText(attendee.getName());

            RoundImageView img_attendee = item.findViewById(R.id.img_round);
            // Bitmaps are keyed by the member's number, as DownloadAllDataActivity stores them.
            img_attendee.setImageBitmap(attendeeBitmaps.get(Integer.valueOf(attendee.getMember())));

            setDetail(item, attendee);
        }
    }

    /**
     * Every card shares the same overlay views, so each tap overwrites the text, photo and email
     * listener left by the last tapped attendee. The close listener is set once per card, each
     * time to the same hide action.
     */
    private void setDetail(LinearLayout item, final Attendee attendee) {

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                detail_attendee.setVisibility(View.VISIBLE);

                TextView tv_name = detail_attendee.findViewById(R.id.tv_name);
                tv_name.setText(attendee.getName());

                TextView tv_nickname = detail_attendee.findViewById(R.id.tv_nickname);
                tv_nickname.setText(attendee.getTitle());

                TextView tv_content = detail_attendee.findViewById(R.id.tv_content);
                tv_content.setText(attendee.getBio());

                RoundImageView img_attendee = detail_attendee.findViewById(R.id.img_round);
                img_attendee.setImageBitmap(attendeeBitmaps.get(Integer.valueOf(attendee.getMember())));

                ImageView btn_email = detail_attendee.findViewById(R.id.btn_email);

                btn_email.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only the address is filled in; the subject and body are empty strings.
                        Intent intentEmail = IntentUtils.getIntentEmail(attendee.getEmail(), "", "");
                        context.startActivity(intentEmail);
                    }
                });

                //没有职位、所在公司
                if(attendee.getTitle().equals(""))
                    tv_nickname.setVisibility(View.GONE);
                else
                    tv_nickname.setVisibility(View.VISIBLE);

                // Title and email are compared with the empty string, so a blank title hides the
                // subtitle and a blank email hides the button. Each is set back to visible
                // otherwise, because the overlay is reused across attendees.
                if(attendee.getEmail().equals(""))
                    btn_email.setVisibility(View.GONE);
                else
                    btn_email.setVisibility(View.VISIBLE);

            }
        });

        ImageView btn_close = detail_attendee.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detail_attendee.setVisibility(View.GONE);
            }
        });
    }

}
