/*
 * Tests the path from an event to its content screen against the test server. An event is fetched
 * with the same list request the app sends and handed to DownloadAllDataActivity; once that
 * activity finishes, the intent it started opens EventContent, whose agenda, attendee, document
 * and other sections are then checked. The static helpers are also used by DocumentFunTest.
 * PlaceFinder replaces Geocoder for every test in the class, and its static found field is shared
 * state that open resets, so a place given in one test does not carry into the next.
 */
package tw.com.ralvavel.its.android.eventlite.view.download_alldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import tw.com.ralvavel.its.android.eventlite.AppTest;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.dao.EventData;
import tw.com.ralvavel.its.android.eventlite.domain.Event;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.http.request.InfoRequest;
import tw.com.ralvavel.its.android.eventlite.util.DrawableUtils;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.view.event.EventContent;
import tw.com.ralvavel.its.android.eventlite.view.event.EventListActivity;
import tw.com.ralvavel.its.android.eventlite.view.participate.ParticipateActivity;

@Config(shadows = EventContentTest.PlaceFinder.class)
public class EventContentTest extends AppTest {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The device's geocoder: finds the place given (none when null) for any address. */
	@Implements(Geocoder.class)
	public static class PlaceFinder {
		/**
		 * Read on every lookup; while it is null every lookup returns an empty list, which the
		 * screen reports with the label_error_find_address toast.
		 */
		static Address found;

		@Implementation
		protected List<Address> getFromLocationName(String name, int max, double a, double b, double c, double d) {
			List<Address> list = new ArrayList<>();
			if (found != null) list.add(found);
			return list;
		}
	}

	/**
	 * Sets the place that every later lookup returns; map intents built from it carry these
	 * coordinates, as the geo assertions check.
	 */
	static void givePlace(double lat, double lng) {
		PlaceFinder.found = new Address(Locale.US);
		PlaceFinder.found.setLatitude(lat);
		PlaceFinder.found.setLongitude(lng);
	}

	/** device-alice's event as the list gives it, opened as a tap on its card does. */
	public static EventContent open(int iid) throws Exception {
		// Clearing the shared place first keeps lookups failing until a test calls givePlace.
		PlaceFinder.found = null;
		// The device uuid and user email are static state in EventShareUtils, set before the
		// request is built so the list request carries them.
		EventShareUtils.device.setUuid("device-alice");
		EventShareUtils.device.setMember(EventShareUtils.userEmail = "alice@example.com");
		InfoRequest request = new InfoRequest();
		request.setDevice(EventShareUtils.device);
		// All four parts of the reply, events, organizers, payments and signups, are loaded into
		// EventData before getEvents is read.
		JSONObject list = new JSONObject(HttpClient.doPost(HttpClient.getPATH_event(), new Gson().toJson(request)));
		EventData data = new EventData(app());
		data.setEvents(list.getJSONArray("events"));
		data.setOrganizer(list.getJSONObject("organizers"));
		data.setPayment(list.getJSONObject("payments"));
		data.setSignup(list.getJSONObject("signups"));
		for (Event event : data.getEvents())
			if (event.getIid() == iid) {
				// The event image address is static state, filled in for the chosen iid before the
				// download activity starts.
				EventShareUtils.eventImgUrl = String.format(HttpClient.getEventImgUrl("event"), iid);
				return follow(start(DownloadAllDataActivity.class, new Intent(app(), DownloadAllDataActivity.class).putExtra("event", event)));
			}
		// Reached only when the server's list has no event with this iid.
		throw new AssertionError("not listed: " + iid);
	}

	/**
	 * Robolectric records started activities instead of launching them, so the test waits for the
	 * download activity to finish and then starts the recorded EventContent intent itself.
	 */
	static EventContent follow(DownloadAllDataActivity download) {
		waitFor(download::isFinishing);
		return start(EventContent.class, shadowOf(download).getNextStartedActivity());
	}

	/**
	 * Each section adds its rows as direct children of its container, so the i-th row is the i-th
	 * child.
	 */
	public static View item(EventContent screen, int list, int i) {
		return ((ViewGroup) screen.findViewById(list)).getChildAt(i);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static Bitmap bitmap(View parent, int id) {
		return ((BitmapDrawable) ((ImageView) parent.findViewById(id)).getDrawable()).getBitmap();
	}

	static int drawn(View view) {
		return drawn(view.getBackground());
	}

	/**
	 * Gives the resource id a drawable was created from, which is how backgrounds and icons are
	 * compared with the expected resources.
	 */
	static int drawn(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	static Intent next(EventContent screen) {
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void tapOnAnEventCardDownloadsItsDataAndOpensItsContent() {
		// commit() writes the uuid synchronously, so it is stored before the list screen is
		// created.
		app().getSharedPreferences("eventlite", Context.MODE_PRIVATE).edit().putString("uuid", "device-alice").commit();
		EventListActivity list = start(EventListActivity.class, new Intent(app(), EventListActivity.class));
		RecyclerView cards = list.findViewById(R.id.recyclerView);
		waitFor(() -> cards.getChildCount() > 0);
		cards.getChildAt(0).performClick();
		DownloadAllDataActivity download = start(DownloadAllDataActivity.class, shadowOf(list).getNextStartedActivity());
		EventContent screen = follow(download);
		// All four section lists must have been requested, along with one attendee image and one
		// info image.
		assertTrue(server.getRequestLog().containsAll(List.of("POST /event/phone/agenda/list", "POST /event/phone/attendee/list",
				"POST /event/phone/doc/list", "POST /event/phone/info/list", "GET /event/download/image/attendee/1003/png",
				"GET /event/download/image/info/604/png")));
		assertEquals("Annual Technology Conference", text(screen.getWindow().getDecorView(), R.id.tv_event_name));
		assertEquals("Organizer: Northwind Events", text(screen.getWindow().getDecorView(), R.id.tv_event_organizer));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_signup).getVisibility());
		// Event 101 gives three agenda cards, three attendees, four documents and four other
		// items.
		int[] counts = {3, 3, 4, 4}, lists = {R.id.platform_content, R.id.attendee_content, R.id.document_content, R.id.other_content};
		for (int i = 0; i < 4; i++) assertEquals(counts[i], ((ViewGroup) screen.findViewById(lists[i])).getChildCount());
	}

	@Test
	public void backDuringTheDownloadCancelsItAndStaysOnTheList() {
		List<Runnable> held = new ArrayList<>();
		// Tasks are held instead of run, so the download is still pending when back is pressed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		DownloadAllDataActivity download = start(DownloadAllDataActivity.class,
				new Intent(app(), DownloadAllDataActivity.class).putExtra("event", new Gson().fromJson("{iid:101}", Event.class)));
		// Back must both finish the activity and cancel all four section tasks.
		download.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(download.isFinishing());
		for (AsyncTask<?, ?, ?> task : new AsyncTask<?, ?, ?>[]{download.agendaAsynctask, download.attendeeAsynctask,
				download.documentAsynctask, download.otherAsynctask}) assertTrue(task.isCancelled());
		// The held tasks run only after cancellation; being cancelled, they must neither send a
		// request nor start EventContent.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
		waitFor(() -> true);
		assertNull(shadowOf(download).getNextStartedActivity());
		assertTrue(server.getRequestLog().isEmpty());
	}

	@Test
	public void sectionsWithoutDataAreHidden() throws Exception {
		// Event 102 has no attendees or other items, so those sections are hidden; event 100 has
		// no documents and no signup button.
		EventContent run = open(102);
		assertEquals(View.GONE, run.findViewById(R.id.layout_attendee).getVisibility());
		assertEquals(View.GONE, run.findViewById(R.id.layout_other).getVisibility());
		assertEquals(View.VISIBLE, run.findViewById(R.id.layout_document).getVisibility());
		EventContent ended = open(100);
		assertEquals(View.GONE, ended.findViewById(R.id.layout_document).getVisibility());
		assertEquals(View.GONE, ended.findViewById(R.id.btn_signup).getVisibility());
	}

	@Test
	public void agendaCardsShowTheirDetailWithCalendarAndMap() throws Exception {
		EventContent screen = open(101);
		View detail = screen.findViewById(R.id.detail_agenda);
		// Agenda cards take their backgrounds from DrawableUtils' colour table by position, and
		// opening card 1 gives the detail panel that same colour.
		for (int i = 0; i < 3; i++) assertEquals(DrawableUtils.bg_color_kpmg[i], drawn(item(screen, R.id.platform_content, i)));
		item(screen, R.id.platform_content, 1).performClick();
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals(DrawableUtils.bg_color_kpmg[1], drawn(detail.findViewById(R.id.item_bg)));
		assertEquals("Day 1", text(detail, R.id.tv_title));
		assertEquals("Cloud workshop", text(detail, R.id.tv_subtitle));
		assertEquals("Hands-on session on moving services to the cloud.", text(detail, R.id.tv_content));
		detail.findViewById(R.id.tv_date).performClick();
		Intent calendar = next(screen);
		assertEquals(Intent.ACTION_INSERT, calendar.getAction());
		long begin = calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
		// The calendar insert spans 90 minutes: end minus begin must be 90 × 60000 = 5,400,000 ms.
		assertEquals(90 * 60000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin);
		// The begin time is formatted in the test JVM's default time zone.
		assertEquals("2030/05/20 10:30", new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm").format(begin));
		detail.findViewById(R.id.tv_place).performClick();
		// No place has been given yet, so the lookup returns nothing and a toast says the address
		// can't be found.
		assertEquals(screen.getString(R.string.label_error_find_address), ShadowToast.getTextOfLatestToast());
		givePlace(25.04, 121.51);
		detail.findViewById(R.id.tv_place).performClick();
		assertEquals("geo:25.04,121.51?q=25.04,121.51", next(screen).getDataString());
		detail.findViewById(R.id.btn_close).performClick();
		assertEquals(View.GONE, detail.getVisibility());
	}

	@Test
	public void aSingleAgendaItemOnlyVotesAndAsksForTheSignupFirst() throws Exception {
		// Event 102 has a single agenda item: the agenda cards are hidden and only the vote panel
		// shows.
		EventContent screen = open(102);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_vote).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.layout_platform).getVisibility());
		// Voting before signing up brings a dialog asking for the signup, and confirming it starts
		// ParticipateActivity.
		screen.findViewById(R.id.btn_vote).performClick();
		assertEquals(screen.getString(R.string.label_vote_need_signup), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ParticipateActivity.class.getName(), next(screen).getComponent().getClassName());
	}

	@Test
	public void attendeesShowTheirPhotoAndDetail() throws Exception {
		// Grace is listed three times (she speaks in two more sessions, say).
		server.addAttendee(101, "1001");
		server.addAttendee(101, "1001");
		EventContent screen = open(101);
		// The two added entries raise the attendee rows from three to five, and the last row must
		// still show the 96-pixel photo.
		assertEquals(5, ((ViewGroup) screen.findViewById(R.id.attendee_content)).getChildCount());
		assertEquals(96, bitmap(item(screen, R.id.attendee_content, 4), R.id.img_round).getWidth());
		View detail = screen.findViewById(R.id.detail_attendee);
		View grace = item(screen, R.id.attendee_content, 0);
		assertEquals("Grace Wu", text(grace, R.id.tv_name));
		assertEquals(96, bitmap(grace, R.id.img_round).getWidth());
		// The third attendee's row falls back to the default_attendee drawable.
		assertEquals(R.drawable.default_attendee, drawn(((ImageView) item(screen, R.id.attendee_content, 2).findViewById(R.id.img_round)).getDrawable()));
		grace.performClick();
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals("CTO, Northwind Traders", text(detail, R.id.tv_nickname));
		assertEquals("Twenty years of building networks.", text(detail, R.id.tv_content));
		assertEquals(96, bitmap(detail, R.id.img_round).getWidth());
		detail.findViewById(R.id.btn_email).performClick();
		Intent mail = next(screen);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:grace@example.com", mail.getDataString());
		// Opening the second attendee reuses the same detail panel and must hide the title and
		// email button, so the first attendee's values are not left showing.
		item(screen, R.id.attendee_content, 1).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.tv_nickname).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.btn_email).getVisibility());
		detail.findViewById(R.id.btn_close).performClick();
		assertEquals(View.GONE, detail.getVisibility());
	}

	@Test
	public void infoCardsShowTheirTypeAndDetail() throws Exception {
		EventContent screen = open(101);
		View detail = screen.findViewById(R.id.detail_other);
		View shuttle = item(screen, R.id.other_content, 0), lunch = item(screen, R.id.other_content, 2);
		// Info cards take their background and icon from their type: the first card uses colour
		// index 4 and bg_other_img_3, the third uses index 2.
		assertEquals(DrawableUtils.bg_color_kpmg[4], drawn(shuttle));
		assertEquals(R.drawable.bg_other_img_3, drawn(((ImageView) shuttle.findViewById(R.id.img_type)).getDrawable()));
		assertEquals(DrawableUtils.bg_color_kpmg[2], drawn(lunch));
		shuttle.performClick();
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals("A shuttle leaves every 20 minutes from 08:00.", text(detail, R.id.tv_content));
		// The detail's image container is reused between cards, so after the third card is opened
		// the same image view must hold the default image resource.
		ImageView image = (ImageView) ((ViewGroup) detail.findViewById(R.id.img_content)).getChildAt(0);
		assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		givePlace(25.05, 121.52);
		detail.findViewById(R.id.tv_place).performClick();
		assertEquals("geo:25.05,121.52?q=25.05,121.52", next(screen).getDataString());
		lunch.performClick();
		assertEquals("Lunch is served on the second floor.", text(detail, R.id.tv_content));
		assertEquals(R.drawable.default_kpmg, drawn(image.getDrawable()));
	}
}
