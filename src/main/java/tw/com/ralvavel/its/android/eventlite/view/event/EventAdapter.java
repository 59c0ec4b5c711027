/*
 * Feeds a list of events into item_event cards for an AdapterView, and opens the download screen
 * when a card is tapped. A parallel imgUrls array holds one picture URL per position, built from
 * each event's iid. That array must stay the same length as the event list, and updateEventData
 * keeps the two in step. Pictures are fetched with Glide into a map keyed by iid. Each arrival
 * triggers notifyDataSetChanged, so the next bind of that event shows the cached bitmap instead of
 * the fallback.
 */
package tw.com.ralvavel.its.android.eventlite.view.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.Event;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.http.request.Device;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.SharedFeatures;
import tw.com.ralvavel.its.android.eventlite.view.download_alldata.DownloadAllDataActivity;

public class EventAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private ArrayList<Event> events;
    private Context context;

    /**
     * Downloaded pictures are keyed by event iid, not by position or view, so a recycled card or a
     * reordered list still finds the right picture. No entry is ever removed.
     */
    HashMap<Integer, Bitmap> eventBitmaps;
    EventShareFunction eventShareFunction;

    Device device;
    /**
     * Entry i is the picture URL for events.get(i); getView indexes it by its position argument.
     */
    private String[] imgUrls;

    /**
     * Decoded once, this fallback bitmap is shared by every card whose picture has not arrived
     * yet.
     */
    private Bitmap bitmap_default_kpmg;

    public EventAdapter(Context context, ArrayList<Event> events) {
        this.context = context;
        this.events = events;
        eventBitmaps = new HashMap<>();
        eventShareFunction = new EventShareFunction(context);
        device = EventShareUtils.device;
        imgUrls = new String[events.size()];
        for (int i = 0; i < events.size(); i++) {
            // Each iid is passed to String.format with the template from
            // HttpClient.getEventImgUrl("event"), so the template's placeholder receives that
            // event's iid.
            imgUrls[i] = String.format(HttpClient.getEventImgUrl("event"), events.get(i).getIid());
        }
        bitmap_default_kpmg = ShareUtils.getBitmap(context, R.drawable.default_kpmg);
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same event gets a different id when updateEventData
        // replaces the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A convertView handed back by the list is reused. Every field below is set again on each
        // bind, so nothing from the card's earlier event remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_event, null);
        }

        final Event event = events.get(position);

        final TextView tv_category = convertView.findViewById(R.id.tv_category);
        TextView tv_title = convertView.findViewById(R.id.tv_title);
        final TextView tv_date = convertView.findViewById(R.id.tv_date);

        tv_category.setText(event.getCategory());
        tv_title.setText(event.getName());
        tv_date.setText(SharedFeatures.check_Date(event.getSdate(), event.getEdate()));

        ImageView img_type = convertView.findViewById(R.id.img_type);
        // type 2: 隱密活動
        if (event.getType() == 2) {
            img_type.setImageResource(R.drawable.ic_type_unlock);
            img_type.setVisibility(View.VISIBLE);
        } else if (event.getIsNew() == 1) {
            img_type.setImageResource(R.drawable.ic_type_new);
            img_type.setVisibility(View.VISIBLE);
        } else img_type.setVisibility(View.GONE);

        // signup 1: 有報名
        ImageView img_default_report = convertView.findViewById(R.id.img_default_report);
        if (event.getSignup() == 1) img_default_report.setVisibility(View.VISIBLE);
        else img_default_report.setVisibility(View.GONE);

        final RelativeLayout img_content = convertView.findViewById(R.id.img_content);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // A reused card drops the picture of its earlier bind.
        img_content.removeAllViews();
        img_content.addView(imageView, LinearLayout.LayoutParams.MATCH_PARENT, ShareUtils.imgHeight);

        // Example: for iid 7 with no map entry, the card shows the fallback and a request starts.
        // When it lands, entry 7 is stored and the refresh rebinds the card, which now takes this
        // branch.
        if (eventBitmaps.get(event.getIid()) != null) {
            imageView.setImageBitmap(eventBitmaps.get(event.getIid()));
        } else {
            imageView.setImageBitmap(bitmap_default_kpmg);

            if (img_content.getChildCount() != 0) {
                // The target is not tied to the ImageView, so the bitmap is stored under the
                // captured event's iid whatever the card shows by then. The URL is trimmed of
                // surrounding whitespace before loading.
                Glide.with(context).load(imgUrls[position].trim()).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> arg1) {
                        Log.e("抓到", "抓到");
                        eventBitmaps.put(event.getIid(), resource);
                        update();
                    }
                });
            }
        }

        return convertView;
    }

    private void update() {
        notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Event event = events.get(position);

        Intent intent = new Intent(context, DownloadAllDataActivity.class);
        // Putting an Event into an Intent compiles only if Event is Parcelable or Serializable; it
        // travels under the key "event".
        intent.putExtra("event", event);

        context.startActivity(intent);
    }

    public void updateEventData(ArrayList<Event> events) {
        // Rebuilding imgUrls together with the list keeps their lengths equal. The bitmap map is
        // kept, so events whose iid was already downloaded show their picture at once.
        this.events = events;
        imgUrls = new String[events.size()];
        for (int i = 0; i < events.size(); i++) {
            imgUrls[i] = String.format(HttpClient.getEventImgUrl("event"), events.get(i).getIid());
        }
        notifyDataSetChanged();
    }
}
