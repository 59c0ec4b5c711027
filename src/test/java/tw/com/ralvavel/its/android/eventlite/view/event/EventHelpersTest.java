/*
 * Tests the event list's two list adapters and two background tasks against the server that
 * AppTest provides. Each adapter test passes the adapter to show, which mounts it in a ListView on
 * a bare host activity. The test then checks the card's picture, a rebind of a reused card, and
 * that an item click starts DownloadAllDataActivity with the clicked Event. The task tests run
 * SearchParmAsynctask and VerificationAsynctask and check the static EventShareUtils fields they
 * set. Because show assigns list, it has to run before rebindKeepsOnePicture or
 * clickOpensTheEvent.
 */
package tw.com.ralvavel.its.android.eventlite.view.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.ralvavel.its.android.eventlite.AppTest;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.Event;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.view.download_alldata.DownloadAllDataActivity;

public class EventHelpersTest extends AppTest {
	/**
	 * A host built through the whole lifecycle can take a content view and record the activities
	 * started from it, which clickOpensTheEvent reads.
	 */
	private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * The tests rely on this order: index 0 is event 101 and index 1 is event 103, and positions
	 * map straight to these iids.
	 */
	private final ArrayList<Event> events = new Gson().fromJson("[{iid:101,type:1,category:'Conference',name:'Annual Technology Conference',sdate:'2030/05/20',edate:'2030/05/21'},"
			+ "{iid:103,type:2,category:'Workshop',name:'Partner Workshop',sdate:'2030/06/02',edate:'2030/06/02'}]", new TypeToken<ArrayList<Event>>() {}.getType());
	private ListView list;

	/**
	 * The type bound needs one object that is both the adapter and the click listener.
	 * populateItems lays out the rows so getChildAt works, and the title check on row 1 confirms
	 * that both rows were bound before the caller goes on.
	 */
	private <A extends BaseAdapter & android.widget.AdapterView.OnItemClickListener> A show(A adapter) {
		list = new ListView(host);
		host.setContentView(list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);
		shadowOf(list).populateItems();
		assertEquals("Partner Workshop", ((TextView) list.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
		return adapter;
	}

	private static ImageView picture(View card) {
		ViewGroup content = card.findViewById(R.id.img_content);
		// Takes the last child of img_content, which is where the adapter's picture is expected to
		// be; any other kind of view there makes the cast fail.
		return (ImageView) content.getChildAt(content.getChildCount() - 1);
	}

	/** Binds the first card again, as a scrolled list does with a reused card: it keeps one picture. */
	private void rebindKeepsOnePicture(BaseAdapter adapter) {
		View card = list.getChildAt(0);
		// Passing the existing card as the convert view makes the adapter bind into it again; the
		// count check then fails if the rebind added a second picture.
		adapter.getView(0, card, list);
		assertEquals(1, ((ViewGroup) card.findViewById(R.id.img_content)).getChildCount());
	}

	private void clickOpensTheEvent(int position) {
		// The position is passed as both the position and the row id.
		list.performItemClick(list.getChildAt(position), position, position);
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(DownloadAllDataActivity.class.getName(), next.getComponent().getClassName());
		// Compares iids rather than objects, because the Event arrives as a serializable extra of
		// the started intent.
		assertEquals(events.get(position).getIid(), ((Event) next.getSerializableExtra("event")).getIid());
	}

	@Test
	public void eventAdapterLoadsEachCardsPictureFromTheServer() {
		EventAdapter adapter = show(new EventAdapter(host, events));
		// A fresh card is built with no convert view, and the test waits until its picture holds a
		// bitmap 160 pixels wide, which shows the downloaded image was decoded and set; the log
		// then shows the URL used iid 101.
		waitFor(() -> ((BitmapDrawable) picture(adapter.getView(0, null, list)).getDrawable()).getBitmap().getWidth() == 160);
		assertTrue(server.getRequestLog().contains("GET /event/download/image/event/101/png"));
		rebindKeepsOnePicture(adapter);
		clickOpensTheEvent(1);
	}

	@Test
	public void eventShareAdapterTagsEachCardWithItsPictureUrl() {
		EventShareAdapter_v2 adapter = show(new EventShareAdapter_v2(host, events));
		// This adapter stores the picture URL in the ImageView's tag; for row 1 it is the server
		// base URL plus the path for iid 103, and nothing is downloaded here.
		assertEquals(server.getBaseUrl() + "/event/download/image/event/103/png", picture(list.getChildAt(1)).getTag());
		rebindKeepsOnePicture(adapter);
		clickOpensTheEvent(0);
	}

	@Test
	public void searchParmSetsTheQuickVerificationFlag() {
		new SearchParmAsynctask(host).execute();
		waitFor(() -> EventShareUtils.isQuickVerification);
	}

	@Test
	public void verificationTakesTheRegisteredEmailOrClearsIt() {
		ImageView icon = new ImageView(host);
		TextView label = new TextView(host);
		// "device-alice" is a device the server knows with an email; "device-unknown" below has
		// none, so the same task takes the opposite branch.
		new VerificationAsynctask(host, "device-alice", icon, label).execute();
		waitFor(() -> label.getText().toString().equals(host.getString(R.string.label_verification_update)));
		assertEquals("alice@example.com", EventShareUtils.userEmail);
		// getCreatedFromResId tells which drawable resource the task set on the icon.
		assertEquals(R.drawable.btn_email_change, shadowOf(icon.getDrawable()).getCreatedFromResId());
		new VerificationAsynctask(host, "device-unknown", icon, label).execute();
		waitFor(() -> label.getText().toString().equals(host.getString(R.string.label_verification)));
		// An unknown device leaves the email as an empty string.
		assertEquals("", EventShareUtils.userEmail);
		assertEquals(R.drawable.btn_email, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
