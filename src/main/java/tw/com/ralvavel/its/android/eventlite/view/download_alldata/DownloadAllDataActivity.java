/*
 * Downloads one event's agenda, attendees, documents and info items, then opens EventContent for
 * that event. Four background POSTs share one request body, and each result is parsed into a
 * shared static list on EventShareUtils. Attendee and info images are then loaded through Glide
 * into two static maps. Each completion point sets a flag and calls initNext. Once all six flags
 * are set, initNext moves on and closes this screen. The back key and the back button both cancel
 * the requests and leave.
 */
package tw.com.ralvavel.its.android.eventlite.view.download_alldata;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.BaseActivity;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.dao.AgendaData;
import tw.com.ralvavel.its.android.eventlite.dao.AttendeeData;
import tw.com.ralvavel.its.android.eventlite.dao.DocumentData;
import tw.com.ralvavel.its.android.eventlite.dao.InfoData;
import tw.com.ralvavel.its.android.eventlite.domain.Agenda;
import tw.com.ralvavel.its.android.eventlite.domain.AgendaDetail;
import tw.com.ralvavel.its.android.eventlite.domain.AgendaInfo;
import tw.com.ralvavel.its.android.eventlite.domain.Attendee;
import tw.com.ralvavel.its.android.eventlite.domain.Event;
import tw.com.ralvavel.its.android.eventlite.domain.InfoDetail;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.http.request.InfoRequest;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;
import tw.com.ralvavel.its.android.eventlite.view.event.EventContent;

public class DownloadAllDataActivity extends BaseActivity {
	private Context context;
	private Event event;
	
	/**
	 * Static so other screens, such as OtherFun, can read the images after this activity has
	 * finished. Attendee images are keyed by the parsed member number and info images by info iid.
	 */
	public static HashMap<Integer, Bitmap> attendeeBitmaps = new HashMap<>();
	public static HashMap<Integer, Bitmap> otherBitmaps = new HashMap<>();
	private Bitmap bitmap_Default_kpmg;
	private Bitmap bitmap_Default_attendee;
	/**
	 * These six flags gate initNext. The four list flags are set as soon as their request returns,
	 * even when it failed or came back empty. The two image flags are set when every image of
	 * their list has answered, or at once when the list is empty.
	 */
	private boolean finish_Agenda = false;
	private boolean finish_Attendee = false;
	private boolean finish_Document = false;
	private boolean finish_Other = false;
	private boolean finish_Attendee_img = false;
	private boolean finish_Other_img = false;
	
	DocumentAsynctask documentAsynctask;
	OtherAsynctask otherAsynctask;
	AgendaAsynctask agendaAsynctask;
	AttendeeAsynctask attendeeAsynctask;
	
	/**
	 * One entry per attendee image that arrived. A repeated member shares its map entry, so the
	 * download completes on this count, not on the map's size.
	 */
	ArrayList<String> memberList = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_content);
		initToolbar(true);
		context = this;
		// The event extra is required, because initView reads its iid straight away.
		event = (Event) getIntent().getSerializableExtra("event");
		initView();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back goes through initBack so the list requests are cancelled before the screen closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			initBack();
            return true; 
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initView() {
		RelativeLayout dView = (RelativeLayout) RelativeLayout.inflate(this,
				R.layout.lay_download, null);
		RelativeLayout lay_content = findViewById(R.id.lay_content);
		lay_content.addView(dView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// These fallbacks are stored in place of any image that fails to load, so a failed load
		// still counts toward completion.
		bitmap_Default_kpmg = ShareUtils.getBitmap(this, R.drawable.default_kpmg);
		bitmap_Default_attendee = ShareUtils.getBitmap(this, R.drawable.default_attendee);
		// The maps are static and outlive the activity, so fresh ones drop any images left from an
		// earlier download.
		attendeeBitmaps = new HashMap<>();
		otherBitmaps = new HashMap<>();
		// One request (event iid, device, type 2) is serialised again for each of the four
		// endpoints. Completion order does not matter, because initNext checks every flag.
		InfoRequest infoRequest = new InfoRequest();
		infoRequest.setEvent(event.getIid());
		infoRequest.setDevice(EventShareUtils.device);
		infoRequest.setType(2L);
		
		agendaAsynctask = new AgendaAsynctask();
		agendaAsynctask.execute(new Gson().toJson(infoRequest));
		
		attendeeAsynctask = new AttendeeAsynctask();
		attendeeAsynctask.execute(new Gson().toJson(infoRequest));
		documentAsynctask = new DocumentAsynctask();
		documentAsynctask.execute(new Gson().toJson(infoRequest));
		otherAsynctask = new OtherAsynctask();
		otherAsynctask.execute(new Gson().toJson(infoRequest));
		
		//========================================================================================
		//	返回
		//========================================================================================
		LinearLayout btn_back = findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initBack();
			}
		});
	}

	private class AgendaAsynctask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urls) {
			return HttpClient.doPost(HttpClient.getPATH_agenda(), urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// The flag is set before parsing, so an empty or broken response still lets the
			// download move on, with an empty or partial list.
			finish_Agenda = true;
			
			AgendaData agendaData = new AgendaData(context);
			if (!TextUtils.isEmpty(result)) {
				try {
					// The shared list is replaced only when a response arrived; otherwise it stays
					// as it was. If parsing fails partway, entries added before the failure
					// remain.
					EventShareUtils.agendaInfos = new ArrayList<>();
					JSONObject jsonObj = new JSONObject(result);
					agendaData.setHeader(jsonObj.getJSONObject("header"));
					agendaData.setAgendas(jsonObj.getJSONArray("agendas"));
					agendaData.setAgendaDetails(jsonObj.getJSONObject("details"));
					ArrayList<Agenda> agendas = agendaData.getAgendas();
					HashMap<Integer, ArrayList<AgendaDetail>> agendaDetails = agendaData.getAgendaDetails();
					// Flattens the data into one AgendaInfo per (agenda, detail) pair, in agenda
					// order and then detail order. For example, two agendas with 3 and 1 details
					// give 4 entries.
					for (Agenda agenda : agendas) {
						// An agenda with no entry in details gives null here and adds nothing.
						ArrayList<AgendaDetail> details = agendaDetails.get(agenda.getIid());
						if (details == null) continue;
						for (AgendaDetail detail : details) {
							AgendaInfo agendaInfo = new AgendaInfo();
							agendaInfo.setAgenda(agenda);
							agendaInfo.setAgendaDetail(detail);
							EventShareUtils.agendaInfos.add(agendaInfo);
						}
					}
				} catch (Exception ex) {
					ex.getStackTrace();
				}
			}
			initNext();
		}
	}
	
	private class AttendeeAsynctask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urls) {
			return HttpClient.doPost(HttpClient.getPATH_attendee(), urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			finish_Attendee = true;
			
			AttendeeData attendeeData = new AttendeeData(context);
			if (!TextUtils.isEmpty(result)) {
				try {
					EventShareUtils.attendees = new ArrayList<>();
					JSONObject jsonObj = new JSONObject(result);
					attendeeData.setHeader(jsonObj.getJSONObject("header"));
					attendeeData.setAttendees(jsonObj.getJSONArray("attendees"));
				} catch (Exception ex) {
					ex.getStackTrace();
				}
			}
			// Unlike the agenda list, this list is taken from attendeeData even when the response
			// was empty or failed to parse.
			EventShareUtils.attendees = attendeeData.getAttendees();
			//========================================================================================
			//	照片
			//========================================================================================
			String[] imgUrls = new String[EventShareUtils.attendees.size()];
			// With no attendees no image callback will ever fire, so the flag has to be set here.
			if (EventShareUtils.attendees.size() == 0) {
				finish_Attendee_img = true;
			}
			for (int i=0; i<EventShareUtils.attendees.size(); i++) {
				final Attendee attendee = EventShareUtils.attendees.get(i);
				// The attendee's member value is formatted into the image URL template.
				imgUrls[i] = String.format(HttpClient.getEventImgUrl("attendee"),
						attendee.getMember());
				
				// Every load answers exactly once, with an image or a failure, and each answer
				// records one bitmap. This is how the count in setAttendeeBitmaps reaches the
				// attendee total.
				Glide.with(context)
					.load(imgUrls[i])
					.asBitmap()
					.into(new SimpleTarget<Bitmap>() {
						@Override
						public void onLoadFailed(Exception e, Drawable errorDrawable) {
							super.onLoadFailed(e, errorDrawable);
							setAttendeeBitmaps(attendee.getMember(), bitmap_Default_attendee);
						}

						@Override
						public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
							setAttendeeBitmaps(attendee.getMember(), resource);
						}
					});
			}
			// This call can only complete the download if the image flag was just set for an empty
			// list. Otherwise the last image callback completes it.
			initNext();
		}
	}
	
	private class DocumentAsynctask extends AsyncTask<String, Void, String> {
		String path = "/doc/list";

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urls) {
			return HttpClient.doPost(HttpClient.getPATH_doc(), urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			finish_Document = true;
			
			DocumentData documentData = new DocumentData(context);
			if (!TextUtils.isEmpty(result)) {
				try {
					EventShareUtils.documents = new ArrayList<>();
					JSONObject jsonObj = new JSONObject(result);
					// set
					documentData.setHeader(jsonObj.getJSONObject("header"));
					documentData.setDocuments(jsonObj.getJSONArray("docs"));
				} catch (Exception ex) {
					ex.getStackTrace();
				}
			}
			// As with attendees, the document list comes from documentData even when the response
			// was empty.
			EventShareUtils.documents = documentData.getDocuments();
			initNext();
		}
	}
	
	private class OtherAsynctask extends AsyncTask<String, Void, String> {
		String path = "/info/list";

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urls) {
			return HttpClient.doPost(HttpClient.getPATH_info(), urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			finish_Other = true;
			
			InfoData infoData = new InfoData(context);
			if (!TextUtils.isEmpty(result)) {
				try {
					EventShareUtils.infoDetails = new ArrayList<>();
					JSONObject jsonObj = new JSONObject(result);
					// The info response is read only for its "infos" object; unlike the other
					// three, no header is parsed.
					infoData.setInfoDetails(jsonObj.getJSONObject("infos"));
				} catch (Exception ex) {
					ex.getStackTrace();
				}
			}
			EventShareUtils.infoDetails = infoData.getInfoDetails();
			//========================================================================================
			//	照片
			//========================================================================================
			String[] imgUrls = new String[EventShareUtils.infoDetails.size()];
			// An empty info list fires no image callbacks, so its image flag is set here.
			if (EventShareUtils.infoDetails.size() == 0) {
				finish_Other_img = true;
			}
			for (int i=0; i<EventShareUtils.infoDetails.size(); i++) {
				final InfoDetail infoDetail = EventShareUtils.infoDetails.get(i);
				// Info images are addressed by the item's iid, which also becomes the key in
				// otherBitmaps.
				imgUrls[i] = String.format(HttpClient.getEventImgUrl("info"),
						infoDetail.getIid());
				
				Glide.with(context)
					.load(imgUrls[i])
					.asBitmap()
					.into(new SimpleTarget<Bitmap>() {
						@Override
						public void onLoadFailed(Exception e, Drawable errorDrawable) {
							super.onLoadFailed(e, errorDrawable);
							// A failed info image stores the default bitmap under that iid, so it
							// still counts toward completion.
							setOtherBitmaps(infoDetail.getIid(), bitmap_Default_kpmg);
						}

						@Override
						public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
							setOtherBitmaps(infoDetail.getIid(), resource);
						}
					});
			}
			initNext();
		}
	}
	
	private void setAttendeeBitmaps(String member, Bitmap bitmap) {
		// The key is parsed with Integer.valueOf, so a member that is not numeric throws and is
		// caught below.
		try {
			memberList.add(member);
			attendeeBitmaps.put(Integer.valueOf(member), bitmap);
			// Completion counts the images that arrived, one per attendee.
			if (memberList.size() == EventShareUtils.attendees.size()) {
				finish_Attendee_img = true;
				initNext();
			}
		} catch (Exception ex) {
			ex.getStackTrace();
		}
	}
	
	/**
	 * Completion here is judged by the map's size, so each info item has to put its own distinct
	 * iid key. For example, four items with iids 1 to 4 complete on the fourth put.
	 */
	private void setOtherBitmaps(int iid, Bitmap bitmap) {
		try {
			otherBitmaps.put(iid, bitmap);
			if (otherBitmaps.size() == EventShareUtils.infoDetails.size()) {
				finish_Other_img = true;
				initNext();
			}
		} catch (Exception ex) {
			ex.getStackTrace();
		}
	}
	
	/**
	 * This runs at every completion point, but only when all six flags are true does it start
	 * EventContent with the same event. The finish() that follows keeps back navigation from
	 * returning to this loading screen.
	 */
	private void initNext() {
		if (finish_Agenda && finish_Attendee && finish_Document && finish_Other
				&& finish_Attendee_img && finish_Other_img) {
			Intent intent = new Intent(this, EventContent.class);
			intent.putExtra("event", event);
			startActivity(intent);
			finish();
		}
	}
	
	private void initBack() {
		// cancel(false) lets a running request finish but stops its onPostExecute from running, so
		// no flag is set and initNext is not reached after leaving.
		agendaAsynctask.cancel(false);
		attendeeAsynctask.cancel(false);
		documentAsynctask.cancel(false);
		otherAsynctask.cancel(false);
		// go back
		finish();
	}
}
