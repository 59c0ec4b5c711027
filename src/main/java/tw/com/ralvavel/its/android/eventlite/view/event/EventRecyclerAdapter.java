/*
 * Binds events to item_event cards in a RecyclerView. Each ViewHolder looks up its card's views
 * once, and every bind refills them. Pictures come from the per-position imgUrls array, which
 * updateEventData rebuilds together with the list, and Glide loads them straight into a fresh
 * ImageView with both caches bypassed. Taps reach the listener given to setOnItemClickListener.
 * getItemCount also shows the supplied empty-state image whenever the list has no events.
 */
package tw.com.ralvavel.its.android.eventlite.view.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.Event;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.http.request.Device;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.SharedFeatures;

/**
 * RecyclerView adapter for event cards. Clicks are passed to an optional OnItemClickListener and
 * not handled here.
 */
public class EventRecyclerAdapter extends RecyclerView.Adapter<EventRecyclerAdapter.ViewHolder> {

    private ArrayList<Event> events;
    private Context context;

    EventShareFunction eventShareFunction;

    Device device;
    private String[] imgUrls;

    /**
     * This view belongs to the host screen; the adapter only switches its visibility, from
     * getItemCount.
     */
    private ImageView img_empty;

    private Bitmap bitmap_default_kpmg;

    public EventRecyclerAdapter(Context context, ArrayList<Event> events, ImageView img_empty) {
        this.context = context;
        this.events = events;
        this.img_empty = img_empty;
        eventShareFunction = new EventShareFunction(context);
        device = EventShareUtils.device;
        imgUrls = new String[events.size()];
        for (int i = 0; i < events.size(); i++) {
            // Same URL scheme as the list adapters: each event's iid fills the placeholder of the
            // "event" image template, so entry i belongs to events.get(i).
            imgUrls[i] = String.format(HttpClient.getEventImgUrl("event"), events.get(i).getIid());
        }
        bitmap_default_kpmg = ShareUtils.getBitmap(context, R.drawable.default_kpmg);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Event event = events.get(position);

        holder.tv_category.setText(event.getCategory());
        holder.tv_title.setText(event.getName());
        holder.tv_date.setText(SharedFeatures.check_Date(event.getSdate(), event.getEdate()));

        ImageView img_type = holder.img_type;
        // type 2: 隱密活動
        if (event.getType() == 2) {
            img_type.setImageResource(R.drawable.ic_type_unlock);
            img_type.setVisibility(View.VISIBLE);
        } else if (event.getIsNew() == 1) {
            img_type.setImageResource(R.drawable.ic_type_new);
            img_type.setVisibility(View.VISIBLE);
        } else img_type.setVisibility(View.GONE);

        // signup 1: 有報名
        ImageView img_default_report = holder.img_default_report;
        if (event.getSignup() == 1) img_default_report.setVisibility(View.VISIBLE);
        else img_default_report.setVisibility(View.GONE);

        RelativeLayout img_content = holder.img_content;
        // A new ImageView is made on every bind, and removeAllViews below drops the one Glide
        // loaded into last time, so an old picture cannot reappear on a reused holder.
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // A reused card drops the picture of its earlier bind.
        img_content.removeAllViews();
        img_content.addView(imageView, LinearLayout.LayoutParams.MATCH_PARENT, ShareUtils.imgHeight);

        imageView.setImageResource(R.drawable.default_kpmg);
        // With DiskCacheStrategy.NONE and skipMemoryCache(true), every bind downloads the picture
        // again, even when a card scrolls back into view. The default drawable stays as the
        // placeholder until the image arrives and cross-fades in.
        Glide.with(context).load(imgUrls[position]).placeholder(R.drawable.default_kpmg).crossFade().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);

        // 如果设置了回调，则设置点击事件
        if (mOnItemClickListener != null) {
            // The handler is attached only while a listener is set; holders bound before
            // setOnItemClickListener get one on their next bind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reading getLayoutPosition at click time, rather than the captured position,
                    // makes the reported index follow later inserts or moves.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView, pos);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // RecyclerView queries the count often, so the empty image tracks the list size on each
        // query. For example, after updateEventData passes an empty list, it becomes VISIBLE.
        if (events.size() == 0) {
            img_empty.setVisibility(View.VISIBLE);
        } else {
            img_empty.setVisibility(View.GONE);
        }
        return events.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false gives the card the parent's layout
        // params; RecyclerView attaches it itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Holds the card's child views found once at creation, so binds avoid repeated findViewById
     * calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_category;
        TextView tv_title;
        TextView tv_date;
        ImageView img_type;
        ImageView img_default_report;
        RelativeLayout img_content;

        public ViewHolder(View view) {
            super(view);
            tv_category = view.findViewById(R.id.tv_category);
            tv_title = view.findViewById(R.id.tv_title);
            tv_date = view.findViewById(R.id.tv_date);
            img_type = view.findViewById(R.id.img_type);
            img_default_report = view.findViewById(R.id.img_default_report);
            img_content = view.findViewById(R.id.img_content);
        }
    }

    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    /**
     * Set this before the first bind; only binds after this call attach the click handler.
     */
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void updateEventData(ArrayList<Event> events) {
        // The list and imgUrls are replaced together so that indexes stay aligned;
        // notifyDataSetChanged then rebinds every visible holder.
        this.events = events;
        imgUrls = new String[events.size()];
        for (int i = 0; i < events.size(); i++) {
            imgUrls[i] = String.format(HttpClient.getEventImgUrl("event"), events.get(i).getIid());
        }
        notifyDataSetChanged();
    }
}
