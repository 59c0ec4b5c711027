/*
 * Tests the member data screen UserDataActivity, opened from the event list's side menu. open
 * saves one string in the "eventlite" shared preferences before building the list. It then waits
 * until the email label is filled, clicks the menu entry, starts the screen from the recorded
 * intent, and waits for its rows. One test loads the member's profile and saves edits only after
 * consent. The other prefills the name from a saved user name and opens the privacy policy PDF.
 */
package tw.com.ralvavel.its.android.eventlite.view.userdata;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tw.com.ralvavel.its.android.eventlite.AppTest;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.myself.DownloadAsynctask.HttpDownloadSdCard;
import tw.com.ralvavel.its.android.eventlite.view.download_alldata.PDFViewActivity;
import tw.com.ralvavel.its.android.eventlite.view.event.EventListActivity;

public class UserDataActivityTest extends AppTest {
	private ActivityController<EventListActivity> list;

	/** The event list (with a saved preference), once it has the email; then the side menu's member data. */
	private UserDataActivity open(String key, String value) {
		// commit writes synchronously, so the value is in place before the list activity is
		// created.
		RuntimeEnvironment.getApplication().getSharedPreferences("eventlite", Context.MODE_PRIVATE).edit().putString(key, value).commit();
		list = Robolectric.buildActivity(EventListActivity.class).setup();
		// The test waits for the email so the menu entry opens the member screen rather than email
		// verification.
		waitFor(() -> ((TextView) list.get().findViewById(R.id.tv_userEmail)).getText().length() > 0);
		clickText(list.get(), R.string.screen_menu_userdata);
		list.pause().stop();
		UserDataActivity screen = start(UserDataActivity.class, shadowOf(list.get()).getNextStartedActivity());
		waitFor(() -> rows(screen).getChildCount() > 0);
		return screen;
	}

	private static ViewGroup rows(UserDataActivity screen) {
		return screen.findViewById(R.id.lay_item);
	}

	private static EditText field(UserDataActivity screen, int i) {
		return rows(screen).getChildAt(i).findViewById(R.id.editText);
	}

	@Test
	public void memberDataLoadsAndEditsAreKept() {
		UserDataActivity screen = open("uuid", "device-alice");
		StringBuilder shown = new StringBuilder();
		// The first four rows are read as "question=answer|".
		for (int i = 0; i < 4; i++)
			shown.append(((TextView) rows(screen).getChildAt(i).findViewById(R.id.tv_question)).getText()).append('=').append(field(screen, i).getText()).append('|');
		assertEquals("Name=Alice Lin|Company=Northwind Traders|Job title=Analyst|Phone=0912-345-678|", shown.toString());
		field(screen, 0).setText("Alice Wu");
		field(screen, 3).setText("0900-000-000");
		screen.findViewById(R.id.btn_send).performClick();
		assertEquals(screen.getString(R.string.label_must_agree_personal), dialogMessage());
		press(BUTTON_POSITIVE);
		// Without consent, sending saves nothing, so the server still has the old name.
		assertEquals("Alice Lin", server.getProfile("alice@example.com").get("name"));
		screen.findViewById(R.id.checkBox).performClick();
		screen.findViewById(R.id.btn_send).performClick();
		assertEquals(screen.getString(R.string.label_success), dialogMessage());
		// The saved profile has keys name, company, jobTitle and phone, holding the edited values.
		assertEquals("{name=Alice Wu, company=Northwind Traders, jobTitle=Analyst, phone=0900-000-000}", "" + server.getProfile("alice@example.com"));
		press(BUTTON_POSITIVE);
		// A successful save leaves the screen open.
		assertFalse(screen.isFinishing());
		list.restart().resume();
		// Returning to the list shows the new name in the drawer.
		assertEquals("Alice Wu", ((TextView) list.get().findViewById(R.id.tv_userName)).getText().toString());
	}

	@Test
	public void emptyNameShowsTheUserNameAndThePolicyOpens() throws Exception {
		UserDataActivity screen = open("user_name", "Dave Wang");
		// With a saved "user_name" and no other data, the name field shows that name and the other
		// fields stay empty.
		assertEquals("Dave Wang", field(screen, 0).getText().toString());
		assertEquals("", field(screen, 1).getText().toString());
		screen.findViewById(R.id.tv_policy).performClick();
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		PDFViewActivity viewer = start(PDFViewActivity.class, shadowOf(screen).getNextStartedActivity());
		File file = ((PDFView) viewer.findViewById(R.id.pdf_view)).getFile();
		// The policy is saved under ALBUM_PATH with the label_consent text as its file name, and
		// it must not be empty.
		assertEquals(new File(HttpDownloadSdCard.ALBUM_PATH, screen.getString(R.string.label_consent)), file);
		assertTrue(file.length() > 0);
	}
}
