/*
 * Drives EventListActivity from the app's splash screen against the AppTest server. The tests
 * cover the first and second run's device verification, pull to refresh, search filtering, the
 * unlock dialog, and the side menu's targets for a guest and a member. They also cover message
 * center binding and push registration, starting the message center's installer, the signed-up
 * filter, and the confirmation on back. The helpers read cards by creating and binding a new view
 * holder from the recycler's adapter, so titles covers every item the adapter holds, not just the
 * rows laid out on screen. Every helper uses the controller, list and recycler that open sets, so
 * each test calls open or openAndWait first.
 */
package tw.com.ralvavel.its.android.eventlite.view.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.com.ralvavel.its.android.eventlite.AppTest;
import tw.com.ralvavel.its.android.eventlite.MainActivity;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.stubs.MessageCenterStub;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.view.email.ChangeEmailContent2;
import tw.com.ralvavel.its.android.eventlite.view.email.VerificationEmailContent;
import tw.com.ralvavel.its.android.eventlite.view.pushdata.PushDataContent;
import tw.com.ralvavel.its.android.eventlite.view.qrcode.QRcodeContent;
import tw.com.ralvavel.its.android.eventlite.view.userdata.UserDataActivity;

public class EventListActivityTest extends AppTest {
	/**
	 * The titles in the order the first load is expected to show them.
	 */
	private static final List<String> ALL = Arrays.asList("Annual Technology Conference", "Spring Fun Run", "Autumn Networking Night");
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<EventListActivity> controller;
	private EventListActivity list;
	private RecyclerView recycler;

	/** Starts the app at its splash and follows it to the event list. */
	private void open() {
		MainActivity splash = start(MainActivity.class, new Intent(app, MainActivity.class));
		// Advances the main looper two seconds of fake time so the splash's delayed start of the
		// next screen runs and is recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Robolectric only records the intent the splash started, so the list is built from that
		// intent here.
		controller = Robolectric.buildActivity(EventListActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		list = controller.get();
		recycler = list.findViewById(R.id.recyclerView);
	}

	private void openAndWait(List<String> titles) {
		open();
		waitFor(() -> titles().equals(titles));
	}

	private View card(int i) {
		RecyclerView.Adapter a = recycler.getAdapter();
		// Always uses view type 0, and the holder is never attached to the recycler.
		RecyclerView.ViewHolder h = a.createViewHolder(recycler, 0);
		a.bindViewHolder(h, i);
		return h.itemView;
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private List<String> titles() {
		List<String> t = new ArrayList<>();
		// A null adapter, as when the first load failed, gives an empty list instead of an
		// exception.
		for (int i = 0; recycler.getAdapter() != null && i < recycler.getAdapter().getItemCount(); i++) t.add(text(card(i), R.id.tv_title));
		return t;
	}

	/** The drawable of a card's badge, 0 when hidden. */
	private int badge(int i, int id) {
		ImageView v = card(i).findViewById(id);
		// For example, a hidden badge gives 0 and a visible signed-up badge gives
		// R.drawable.ic_signed_up.
		return v.getVisibility() == View.VISIBLE ? shadowOf(v.getDrawable()).getCreatedFromResId() : 0;
	}

	private static int drawable(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private void menu(int label) {
		list.findViewById(R.id.btn_menu).performClick();
		// Opens the drawer and then clicks the first view under drawerLayout whose text equals the
		// label.
		find(list.findViewById(R.id.drawerLayout), app.getString(label)).performClick();
	}

	/**
	 * Searches depth first in child order and returns the first TextView whose text matches
	 * exactly, or null if none does.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	/** Drags the list down past the refresh distance; as a draw pass would, ends the spinner's animation, which starts the refresh. */
	private void pull() throws Exception {
		ViewGroup swipe = list.findViewById(R.id.laySwipe);
		long t = SystemClock.uptimeMillis();
		// One gesture with a fixed timestamp: down at y 10, moves in 30-pixel steps from 30 to
		// 600, then up at 600, which the assertion below requires to set refreshing.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 600; y += 30) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
		assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
		// Robolectric draws nothing, so the spinner's animation never ends by itself; calling
		// onAnimationEnd through reflection on child 1 stands in for that end.
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		end.invoke(swipe.getChildAt(1));
	}

	private String uuid() {
		return EventShareUtils.device.getUuid();
	}

	private int count(String request) {
		// Counts entries that equal the whole request line, so both the method and the exact path
		// must match.
		return Collections.frequency(server.getRequestLog(), request);
	}

	@Test
	public void firstRunVerifiesTheDeviceAndListsTheEventsSecondRunOnlyChecksIt() {
		openAndWait(ALL);
		// On the first run the server gives the device the email "<uuid>@mail.example".
		String email = uuid() + "@mail.example";
		assertEquals(email, server.getEmail(uuid()));
		assertEquals(email, text(list.getWindow().getDecorView(), R.id.tv_userEmail));
		View first = card(0);
		// Binding one holder to item 0 and then item 1 mimics recycling; the card must still hold
		// exactly one picture.
		RecyclerView.ViewHolder reused = recycler.getAdapter().createViewHolder(recycler, 0);
		recycler.getAdapter().bindViewHolder(reused, 0);
		recycler.getAdapter().bindViewHolder(reused, 1);
		assertEquals(1, ((ViewGroup) reused.itemView.findViewById(R.id.img_content)).getChildCount());
		assertEquals("Conference", text(first, R.id.tv_category));
		assertEquals("2030/05/20 ~ 2030/05/21", text(first, R.id.tv_date));
		// The second event's card shows a single date, while the first shows "start ~ end".
		assertEquals("2030/04/12", text(card(1), R.id.tv_date));
		assertTrue(recycler.getChildCount() > 0);
		String verify = "GET /event/phone2/device/background/enable/" + email + "/" + uuid();
		// The background enable call for this email and device is made once on the first run.
		assertEquals(1, count(verify));

		// Second run: a signup for event 102 is added and the cached email is cleared, so the
		// email shown must come from the server again.
		server.addSignup(uuid(), 102);
		EventShareUtils.userEmail = "";
		openAndWait(ALL);
		assertEquals(email, text(list.getWindow().getDecorView(), R.id.tv_userEmail));
		// The enable call is not repeated, while the device lookup is made again, for 2 in all.
		assertEquals(1, count(verify));
		assertEquals(2, count("GET /event/phone2/device/" + uuid()));
		assertEquals(0, badge(0, R.id.img_default_report));
		// Card 1 is event 102, the one signed up for, so only it shows the signed-up badge.
		assertEquals(R.drawable.ic_signed_up, badge(1, R.id.img_default_report));
	}

	@Test
	public void refreshBringsTheAddedEventMarkedNew() throws Exception {
		openAndWait(ALL);
		// Event 104 is added on the server after the first load, so only a refresh can bring it
		// in.
		server.addEvent(104, "Talk", "Harbour Talk", "2030/07/01", "2030/07/01");
		pull();
		waitFor(() -> titles().size() == 4);
		// The new event comes first and is the only one with the "new" badge.
		assertEquals("Harbour Talk", titles().get(0));
		assertEquals(R.drawable.ic_type_new, badge(0, R.id.img_type));
		assertEquals(0, badge(1, R.id.img_type));
		assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.laySwipe)).isRefreshing());
	}

	@Test
	public void searchFiltersByCategoryOrNameAndCloses() {
		openAndWait(ALL);
		View bar = list.findViewById(R.id.lay_search), tabs = list.findViewById(R.id.lay_tabs);
		TextView field = list.findViewById(R.id.event_editText);
		list.findViewById(R.id.btn_search).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.GONE, tabs.getVisibility());
		// "SPORTS" matches one event by category regardless of case, and "annual" matches one by
		// name, while empty text brings all three back.
		field.setText("SPORTS");
		assertEquals(Arrays.asList("Spring Fun Run"), titles());
		field.setText("annual");
		assertEquals(Arrays.asList("Annual Technology Conference"), titles());
		field.setText("");
		assertEquals(ALL, titles());
		list.findViewById(R.id.btn_cancel).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.VISIBLE, tabs.getVisibility());
		list.findViewById(R.id.btn_search).performClick();
		// Scrolling the list while the search bar is open hides the bar again.
		recycler.scrollBy(0, 50);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void unlockNeedsTheRightKey() {
		openAndWait(ALL);
		menu(R.string.screen_menu_key);
		AlertDialog attest = dialog();
		// Sending with an empty key only shows a prompt, and no unlock request reaches the server.
		attest.findViewById(R.id.SendBtn).performClick();
		assertEquals(app.getString(R.string.label_inout_information), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count("POST /event/phone/event/unlock"));
		((EditText) attest.findViewById(R.id.passwordET)).setText("harbour");
		attest.findViewById(R.id.SendBtn).performClick();
		waitFor(() -> app.getString(R.string.label_unlock_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(ALL, titles());
		menu(R.string.screen_menu_key);
		AlertDialog again = dialog();
		((EditText) again.findViewById(R.id.passwordET)).setText("harbour2030");
		again.findViewById(R.id.SendBtn).performClick();
		waitFor(() -> titles().size() == 4);
		assertFalse(again.isShowing());
		assertEquals("Partner Workshop", titles().get(2));
		assertEquals(R.drawable.ic_type_unlock, badge(2, R.id.img_type));
		assertEquals(0, badge(0, R.id.img_type));
	}

	@Test
	public void menuEntriesOpenTheirScreensAsGuestWhenTheServerIsDownThenAsMember() throws Exception {
		// The server is stopped before the app opens, so every request fails.
		server.stop();
		open();
		// The client's dispatcher is read from the private field so the test can wait until no
		// call is running or queued before checking the result.
		Field f = EventListActivity.class.getDeclaredField("okHttpClient");
		f.setAccessible(true);
		Dispatcher calls = ((OkHttpClient) f.get(list)).dispatcher();
		waitFor(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
		waitFor(() -> app.getString(R.string.label_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, list.findViewById(R.id.progressBar).getVisibility());
		// A failed load sets no adapter and shows the user as a guest.
		assertNull(recycler.getAdapter());
		assertEquals(app.getString(R.string.label_guest), text(list.getWindow().getDecorView(), R.id.tv_userName));
		// As a guest, the email and member data entries both lead to email verification.
		assertEquals(VerificationEmailContent.class, next(R.string.screen_menu_email));
		assertEquals(VerificationEmailContent.class, next(R.string.screen_menu_userdata));
		assertEquals(QRcodeContent.class, next(R.string.screen_menu_qrcode));
		assertEquals(PushDataContent.class, next(R.string.screen_menu_message));
		// start returns the new base URL, which HttpClient.WEB must take for the app to reach the
		// server again.
		HttpClient.WEB = server.start();
		openAndWait(ALL);
		assertEquals(ChangeEmailContent2.class, next(R.string.screen_menu_email));
		assertEquals(UserDataActivity.class, next(R.string.screen_menu_userdata));
	}

	private Class<?> next(int label) throws Exception {
		menu(label);
		// Each call consumes the next started intent, so every menu click has to start exactly one
		// activity.
		return Class.forName(shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registersWithTheMessageCenterAndThePushServerOnce() {
		// The defaults are captured before the app opens so the test can check afterwards that
		// push registration left them as they were.
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		openAndWait(ALL);
		waitFor(() -> MessageCenterStub.getRegistrations().size() == 1 && server.getPushRegistrations().size() == 1);
		MessageCenterStub.Registration r = MessageCenterStub.getRegistrations().get(0);
		// Both registrations must carry this package name, and the message center gets the
		// server's loopback host and port.
		assertEquals("tw.com.ralvavel.itas.SmartEventAzureLite", r.packageName);
		assertEquals("127.0.0.1", r.server);
		assertEquals(server.getPort(), r.port);
		Map<String, String> push = server.getPushRegistrations().get(0);
		assertEquals(r.packageName, push.get("appId"));
		assertEquals("android", push.get("deviceType"));
		assertEquals(uuid(), push.get("uuid"));
		// The push registration leaves every other HTTPS connection's checks as they were.
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
		controller.pause().resume();
		waitFor(() -> true);
		// Pausing and resuming requests the search parameters again, 2 counting the first load.
		assertEquals(2, count("GET /event/util/search/parm"));
		// After the message center drops the connection, closing the list still unbinds the one bound.
		ServiceConnection bound = shadowOf(app).getBoundServiceConnections().get(0);
		bound.onServiceDisconnected(new ComponentName(MessageCenterStub.PACKAGE, MessageCenterStub.SERVICE));
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList(bound), shadowOf(app).getUnboundServiceConnections());
	}

	@Test
	public void withoutTheMessageCenterStartsItsInstaller() throws Exception {
		// Removing the message center's package makes the list start its installer instead, and
		// mounted external storage lets the app write the APK out.
		shadowOf(app.getPackageManager()).deletePackage(MessageCenterStub.PACKAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openAndWait(ALL);
		Intent install = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file the installer intent points to must match the bundled messagecenter.apk asset
		// byte for byte.
		byte[] apk = Files.readAllBytes(new File(install.getData().getPath()).toPath());
		try (InputStream in = app.getAssets().open("messagecenter.apk")) {
			assertArrayEquals(in.readAllBytes(), apk);
		}
		// With no message center, the search parameters are requested once and nothing registers.
		assertEquals(1, count("GET /event/util/search/parm"));
		assertTrue(MessageCenterStub.getRegistrations().isEmpty());
	}

	@Test
	public void signedUpToggle() throws Exception {
		openAndWait(ALL);
		// The signup is added after the first load, so the signed-up view is empty until a
		// refresh.
		server.addSignup(uuid(), 102);
		ImageView empty = list.findViewById(R.id.img_empty);
		TextView label = list.findViewById(R.id.tv_menu_signup);
		menu(R.string.menu_event_signup);
		// Laid out by the list's own layout pass, before anything else asks the adapter.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertTrue(empty.getWidth() > 0 && empty.getHeight() > 0);
		assertEquals(Collections.emptyList(), titles());
		assertEquals(R.drawable.img_no_report, drawable(empty));
		// In the signed-up view, the drawer label changes to offer "all" instead.
		assertEquals(app.getString(R.string.menu_event_all), label.getText().toString());
		pull();
		// After the refresh, only the signed-up event is listed and the empty image is hidden.
		waitFor(() -> titles().equals(Arrays.asList("Spring Fun Run")));
		assertEquals(View.GONE, empty.getVisibility());
		menu(R.string.menu_event_all);
		// Switching back shows all three events and restores the signup label.
		assertEquals(ALL, titles());
		assertEquals(app.getString(R.string.menu_event_signup), label.getText().toString());
	}

	@Test
	public void backAsksBeforeLeaving() {
		openAndWait(ALL);
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.label_finish), dialogMessage());
		// The neutral button keeps the activity open, and only the positive button finishes it.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(list.isFinishing());
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());
	}
}
