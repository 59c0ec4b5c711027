/*
 * Builds the "other" info section from the info list and image map filled by
 * DownloadAllDataActivity. Both are captured by reference when the object is constructed, so it
 * must be created after that download finishes. Each item becomes a card whose icon and background
 * are chosen by matching its type against the first four titles of document_title_list. Tapping a
 * card fills a single shared detail panel with that item's text, a tappable address and its image.
 */
package tw.com.ralvavel.its.android.eventlite.view.download_alldata;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.InfoDetail;
import tw.com.ralvavel.its.android.eventlite.util.DrawableUtils;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;

public class OtherFun {
	Context context;
	
	LinearLayout layout_other;
	RelativeLayout detail_other;
	LinearLayout other_content;
	ImageView img_other;

	/**
	 * These initial values are replaced in the constructor by the shared list and map.
	 */
	ArrayList<InfoDetail> infoDetails = new ArrayList<>();
	HashMap<Integer, Bitmap> otherBitmaps = new HashMap<>();
	String[] arrayDocument;
	/**
	 * Positions here match the first four entries of arrayDocument: the icon for title i is
	 * img_types[i].
	 */
	Integer[] img_types = {
			R.drawable.bg_other_img_1,
			R.drawable.bg_other_img_2,
			R.drawable.bg_other_img_3,
			R.drawable.bg_other_img_4};

	public OtherFun(Context context, LinearLayout layout_other, RelativeLayout detail_other) {
		this.infoDetails = EventShareUtils.infoDetails;
		this.otherBitmaps = DownloadAllDataActivity.otherBitmaps;
		this.context = context;
		this.layout_other = layout_other;
		this.detail_other = detail_other;
		// The empty listener makes the detail panel clickable, so it absorbs taps instead of
		// letting them reach the cards beneath it.
		detail_other.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	}
		});

		other_content = layout_other.findViewById(R.id.other_content);

		// This array needs at least four entries, because type matching reads indexes 0 to 3.
		arrayDocument = context.getResources().getStringArray(R.array.document_title_list);

		// kpmg image
		img_other = new ImageView(context);
		// A single ImageView serves the detail panel for every card; each tap swaps in that card's
		// bitmap.
		img_other.setScaleType(ImageView.ScaleType.CENTER_CROP);
		RelativeLayout img_content = detail_other.findViewById(R.id.img_content);
		img_content.addView(img_other, ShareUtils.imgWidth, ShareUtils.imgHeight);
		initView();
	}

	private void initView() {
		// With no info items the whole section is hidden and no cards are built.
		if (infoDetails.size() == 0) {
			layout_other.setVisibility(View.GONE);
			return;
		}

		for (int i = 0; i < infoDetails.size(); i++) {
			RelativeLayout view = (RelativeLayout) RelativeLayout.inflate(context, R.layout.item_other, null);
			// The width is 228dp converted to pixels, but the 16 margins are raw pixels.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) ShareUtils.getRawSize(context,
					TypedValue.COMPLEX_UNIT_DIP, 228), LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(16, 16, 16, 16);
			other_content.addView(view, params);
			final InfoDetail infoDetail = infoDetails.get(i);
			((TextView) view.findViewById(R.id.tv_title)).setText(infoDetail.getName());
			((TextView) view.findViewById(R.id.tv_place)).setText(infoDetail.getAddress());
			ImageView img_type = view.findViewById(R.id.img_type);
			// A type matching none of the four titles leaves this at 0, and
			// setBackgroundResource(0) removes the background. Titles 0, 1, 2 and 3 map to colours
			// 2, 8, 4 and 5 of bg_color_kpmg.
			Integer bg_color = 0x000;
			// The type must be non-null, because equals is called on it here and again in the tap
			// handler.
			final String type = infoDetail.getType();
			if (type.equals(arrayDocument[0])) {
				bg_color = DrawableUtils.bg_color_kpmg[2];
				img_type.setImageResource(img_types[0]);
			} else if (type.equals(arrayDocument[1])) {
				bg_color = DrawableUtils.bg_color_kpmg[8];
				img_type.setImageResource(img_types[1]);
			} else if (type.equals(arrayDocument[2])) {
				bg_color = DrawableUtils.bg_color_kpmg[4];
				img_type.setImageResource(img_types[2]);
			} else if (type.equals(arrayDocument[3])) {
				bg_color = DrawableUtils.bg_color_kpmg[5];
				img_type.setImageResource(img_types[3]);
			}
			view.setBackgroundResource(bg_color);
			//========================================================================================
			//	內容
			//========================================================================================
			setDetail(view, infoDetail, type);
		}
	}

	private void setDetail(RelativeLayout view, final InfoDetail infoDetail,
						   final String type) {
		// Each card gets its own listener, but all of them write into the one detail_other panel,
		// so the last tap decides what it shows.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detail_other.setVisibility(View.VISIBLE);

				Integer bg_color;
				LinearLayout item_bg = detail_other.findViewById(R.id.item_bg);
				if (type.equals(arrayDocument[0])) {
					bg_color = DrawableUtils.bg_color_kpmg[2];
					item_bg.setBackgroundResource(bg_color);
				} else if (type.equals(arrayDocument[1])) {
					bg_color = DrawableUtils.bg_color_kpmg[8];
					item_bg.setBackgroundResource(bg_color);
				} else if (type.equals(arrayDocument[2])) {
					bg_color = DrawableUtils.bg_color_kpmg[4];
					item_bg.setBackgroundResource(bg_color);
				} else if (type.equals(arrayDocument[3])) {
					bg_color = DrawableUtils.bg_color_kpmg[5];
					item_bg.setBackgroundResource(bg_color);
				} else {
					item_bg.setBackgroundResource(0);
				}
				//========================================================================================
				//	內容
				//========================================================================================
				((TextView) detail_other.findViewById(R.id.tv_title)).setText(infoDetail.getName());
				((TextView) detail_other.findViewById(R.id.tv_content)).setText(infoDetail.getContent());
				TextView tv_place = detail_other.findViewById(R.id.tv_place);
				tv_place.setText(infoDetail.getAddress());
				tv_place.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The lookup counts as failed when either coordinate is exactly zero, and
						// then an error message is shown instead of the map.
						double[] mapCoordinate = ShareUtils.keywordToLocation(context, infoDetail.getAddress());
						if (mapCoordinate[0] != 0 && mapCoordinate[1] != 0) {
							ShareUtils.openMapPlan(context, mapCoordinate[0], mapCoordinate[1]);
						} else {
							ShareUtils.showMessage(context, context.getString(R.string.label_error_find_address));
						}
					}
				});

				// An item with no bitmap in the shared map shows the default drawable.
				if (otherBitmaps.get(infoDetail.getIid()) != null) {
					img_other.setImageBitmap(otherBitmaps.get(infoDetail.getIid()));
				} else {
					img_other.setImageResource(R.drawable.default_kpmg);
				}
			}
		});
		ImageView btn_close = detail_other.findViewById(R.id.btn_close);
		// This close listener is set again for each card; every one only hides the panel, so the
		// last one set behaves the same.
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detail_other.setVisibility(View.GONE);
			}
		});
	}
}
