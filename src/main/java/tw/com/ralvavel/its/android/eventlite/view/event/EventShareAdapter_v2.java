/*
 * Fills item_event cards for an AdapterView with each event's texts, type icon and sign-up badge,
 * and opens the download screen when a card is tapped. Unlike the Glide-based adapters, it starts
 * no picture download. Each card gets the default drawable, and its ImageView is tagged with the
 * picture URL from imgUrls. That array is rebuilt with the list in updateEventData, so index i
 * always matches events.get(i).
 */
package tw.com.ralvavel.its.android.eventlite.view.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class EventShareAdapter_v2 extends BaseAdapter implements AdapterView.OnItemClickListener {

    private ArrayList<Event> events;
    private Context context;

    HashMap<Long, Bitmap> eventBitmaps;
    EventShareFunction eventShareFunction;

    Device device;
    /**
     * Entry i is the picture URL for events.get(i); getView reads it by position to set the image
     * view's tag.
     */
    private String[] imgUrls;

    public EventShareAdapter_v2(Context context, ArrayList<Event> events) {
        this.context = context;
        this.events = events;
        eventBitmaps = new HashMap<>();
        eventShareFunction = new EventShareFunction(context);
        device = EventShareUtils.device;
        imgUrls = new String[events.size()];
        for (int i = 0; i < events.size(); i++) {
            // The event's iid fills the placeholder of the "event" image template from HttpClient.
            imgUrls[i] = String.format(HttpClient.getEventImgUrl("event"), events.get(i).getIid());
        }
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
        // Ids are positions, so they shift whenever updateEventData replaces the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // A reused convertView is refilled field by field below, so nothing from its earlier
            // event stays visible.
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

        RelativeLayout img_content = convertView.findViewById(R.id.img_content);
        // A fresh ImageView replaces whatever the container held, so neither a picture nor a tag
        // from an earlier bind survives on a reused card.
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // A reused card drops the picture of its earlier bind.
        img_content.removeAllViews();
        img_content.addView(imageView, LinearLayout.LayoutParams.MATCH_PARENT, ShareUtils.imgHeight);

        imageView.setImageResource(R.drawable.default_kpmg);
        // The tag is the only place the picture URL is attached to the card; this adapter itself
        // never downloads it.
        imageView.setTag(imgUrls[position]);

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Event event = events.get(position);

        Intent intent = new Intent(context, DownloadAllDataActivity.class);
        // Putting an Event into an Intent compiles only if Event is Parcelable or Serializable.
        intent.putExtra("event", event);

        context.startActivity(intent);
    }

    public void updateEventData(ArrayList<Event> events) {
        this.events = events;
        // Rebuilding imgUrls along with the list keeps both the same length, so getView never
        // indexes past the array after an update.
        imgUrls = new String[events.size()];
        for (int i = 0; i < events.size(); i++) {
            imgUrls[i] = String.format(HttpClient.getEventImgUrl("event"), events.get(i).getIid());
        }
        notifyDataSetChanged();

    }

    private int height_img_report = 0;


}
