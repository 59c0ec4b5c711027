/*
 * Registers a new device by email on VerificationEmailContent2: an address without an at sign is
 * rejected by a dialog, a valid one is sent, the reply names it, the server stores it for the
 * device uuid, and confirming the reply closes the screen.
 */
package tw.com.ralvavel.its.android.eventlite.view.email;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tw.com.ralvavel.its.android.eventlite.AppTest;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;

public class VerificationEmailContent2Test extends AppTest {

	@Test
	public void addressIsCheckedThenTheDeviceIsRegistered() {
		// The uuid is static state the screen sends with the address, so it is set before the
		// activity starts.
		EventShareUtils.device.setUuid("device-new");
		VerificationEmailContent2 screen = start(VerificationEmailContent2.class, new Intent(RuntimeEnvironment.getApplication(), VerificationEmailContent2.class));
		EditText email = screen.findViewById(R.id.et_email);
		email.setText("carol.example.com");
		screen.findViewById(R.id.btn_send).performClick();
		assertEquals(screen.getString(R.string.label_email_error_format), dialogMessage());
		press(BUTTON_POSITIVE);
		email.setText("carol@example.com");
		screen.findViewById(R.id.btn_send).performClick();
		assertEquals(screen.getString(R.string.label_email_verification, "carol@example.com"), replyMessage());
		assertEquals("carol@example.com", server.getEmail("device-new"));
		press(BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}
}
