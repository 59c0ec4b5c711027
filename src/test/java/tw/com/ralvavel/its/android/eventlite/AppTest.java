/*
 * Base for the app's Robolectric tests. Before each test it starts EventServerStub, points
 * HttpClient.WEB at the address start() returns, installs MessageCenterStub and resets the statics
 * of EventShareUtils; after each test it stops the server. Subclasses open screens with start,
 * wait through Host.waitFor, and read or click the latest AlertDialog through the dialog helpers,
 * which block until a dialog is actually showing.
 */
package tw.com.ralvavel.its.android.eventlite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.http.request.Device;
import tw.com.ralvavel.its.android.eventlite.stubs.EventServerStub;
import tw.com.ralvavel.its.android.eventlite.stubs.Host;
import tw.com.ralvavel.its.android.eventlite.stubs.MessageCenterStub;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;

/** The app's host for the tests: the event server and message-center stand-ins, fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected EventServerStub server;

	@Before
	public void startHost() throws Exception {
		server = new EventServerStub();
		// Set before any screen starts, so every HttpClient request in the test reaches this
		// server.
		HttpClient.WEB = server.start();
		MessageCenterStub.install(RuntimeEnvironment.getApplication());
		// The app keeps its shared state in statics, which outlive one test's application.
		EventShareUtils.userEmail = "";
		EventShareUtils.userName = "";
		// A fresh Device drops any member that updateEmail set in an earlier test.
		EventShareUtils.device = new Device();
		EventShareUtils.isQuickVerification = false;
		EventShareUtils.isVerificationEmail = false;
		EventShareUtils.isParticipate = false;
		EventShareUtils.getUserEmail = false;
		// New lists instead of clear(), so a list still held by a screen from an earlier test is
		// not emptied under it.
		EventShareUtils.agendaInfos = new ArrayList<>();
		EventShareUtils.attendees = new ArrayList<>();
		EventShareUtils.documents = new ArrayList<>();
		EventShareUtils.infoDetails = new ArrayList<>();
	}

	@After
	public void stopHost() {
		server.stop();
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so work started in
		// onCreate, such as an AsyncTask, is already under way on return.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static void waitFor(Callable<Boolean> condition) {
		Host.waitFor(condition);
	}

	/** The dialog shown last, once one is showing. */
	protected static AlertDialog dialog() {
		// Waits instead of reading at once, since dialogs are often shown from an AsyncTask's
		// onPostExecute.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** dialogMessage() once no wait dialog is in front. */
	protected static String replyMessage() {
		// ProgressDialog is a subclass of AlertDialog, so while one is the latest dialog the reply
		// has not been shown yet.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return dialogMessage();
	}

	/** Clicks the screen's TextView showing the string text (a side-menu entry). */
	protected static void clickText(Activity screen, int text) {
		// Searching from the decor view also finds toolbar and drawer entries; the assert fails
		// when no TextView with exactly that text takes the click.
		assertTrue(clickText(screen.getWindow().getDecorView(), screen.getString(text)));
	}

	private static boolean clickText(View view, String text) {
		// Depth-first in child order: a matching TextView returns its performClick result, and on
		// false the search moves on to its siblings.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view.performClick();
		// The loop runs only for a ViewGroup; any other view that did not match ends at false.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	protected static void press(int which) {
		Button button = dialog().getButton(which);
		button.performClick();
		Host.waitFor(() -> true);
	}
}
