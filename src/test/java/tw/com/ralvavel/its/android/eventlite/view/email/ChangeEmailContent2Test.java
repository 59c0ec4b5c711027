/*
 * Follows an email change started from the list screen's menu. The current address is shown, three
 * bad entries are each rejected with their own dialog and send no change request, then a valid
 * pair is sent, the server records the new address for the device, and confirming the reply closes
 * the screen. The list activity is paused while the change screen is in front and resumed after it
 * closes, and its menu must then show the new address.
 */
package tw.com.ralvavel.its.android.eventlite.view.email;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tw.com.ralvavel.its.android.eventlite.AppTest;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.view.event.EventListActivity;

public class ChangeEmailContent2Test extends AppTest {

	@Test
	public void newAddressIsCheckedThenTheDeviceEmailChanges() {
		RuntimeEnvironment.getApplication().getSharedPreferences("eventlite", Context.MODE_PRIVATE).edit().putString("uuid", "device-alice").commit();
		ActivityController<EventListActivity> controller = Robolectric.buildActivity(EventListActivity.class).setup();
		EventListActivity list = controller.get();
		TextView menuEmail = list.findViewById(R.id.tv_userEmail);
		waitFor(() -> menuEmail.getText().length() > 0);
		clickText(list, R.string.screen_menu_email);
		// The list is paused here and resumed after the change screen finishes, so the last check
		// sees the menu as it is on return.
		controller.pause();
		ChangeEmailContent2 screen = start(ChangeEmailContent2.class, shadowOf(list).getNextStartedActivity());
		assertEquals("alice@example.com", ((TextView) screen.findViewById(R.id.tv_userEmail)).getText().toString());
		EditText email = screen.findViewById(R.id.et_email), again = screen.findViewById(R.id.et_email_check);
		// Cases in order: the current address entered again, two entries that differ, and a
		// malformed one; each must give its own error.
		String[][] wrong = {{"alice@example.com", "alice@example.com", screen.getString(R.string.label_email_error_same)},
				{"carol@example.com", "carl@example.com", screen.getString(R.string.label_email_error_different)},
				{"carol@example.com", "carol@", screen.getString(R.string.label_email_error_format)}};
		for (String[] c : wrong) {
			email.setText(c[0]);
			again.setText(c[1]);
			screen.findViewById(R.id.btn_send).performClick();
			assertEquals(c[2], dialogMessage());
			press(BUTTON_POSITIVE);
		}
		// None of the rejected entries may reach the server.
		assertFalse(server.getRequestLog().contains("POST /event/phone2/member/change"));
		again.setText("carol@example.com");
		screen.findViewById(R.id.btn_send).performClick();
		// Formatting the verification text with a line break in place of the address splits it
		// into its fixed start and end, and the reply must begin and end with these.
		String[] shown = screen.getString(R.string.label_email_verification, "\n").split("\n");
		String message = replyMessage();
		assertTrue(message, message.startsWith(shown[0]) && message.endsWith(shown[1]));
		assertEquals("carol@example.com", server.getEmail("device-alice"));
		press(BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		controller.resume();
		waitFor(() -> menuEmail.getText().toString().equals("carol@example.com"));
	}
}
