/*
 * Tests VerificationEmailContent, which registers a device by typed email and, when
 * EventShareUtils.isQuickVerification is set, also shows Facebook and Google sign-in buttons. A
 * Google sign-in is simulated by catching the intent the SDK starts and delivering a result that
 * carries a Status and, on success, an account built by GoogleSignInAccount.zaa from JSON. A
 * successful sign-in first brings a confirmation dialog, and only confirming it sends the
 * account's address with the device uuid to the server.
 */
package tw.com.ralvavel.its.android.eventlite.view.email;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tw.com.ralvavel.its.android.eventlite.AppTest;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.SharedPreferencesUtils;

public class VerificationEmailContentTest extends AppTest {
	/**
	 * Every test registers this uuid, and the server's stored email is looked up by it.
	 */
	private static final String UUID = "device-new";

	/**
	 * The static device uuid is set before the screen starts, since the screen sends it with any
	 * address.
	 */
	private VerificationEmailContent open() {
		EventShareUtils.device.setUuid(UUID);
		return start(VerificationEmailContent.class, new Intent(RuntimeEnvironment.getApplication(), VerificationEmailContent.class));
	}

	/** The Google button, then a sign-in result in the extras the SDK reads it from. */
	private static void signInWithGoogle(VerificationEmailContent screen, Status status, String email) throws Exception {
		screen.findViewById(R.id.btn_google).performClick();
		Intent signIn = shadowOf(screen).getNextStartedActivity();
		assertEquals(SignInHubActivity.class.getName(), signIn.getComponent().getClassName());
		// A failed status is delivered alone with RESULT_CANCELED; a successful one also carries
		// the account and RESULT_OK.
		Intent data = new Intent().putExtra("googleSignInStatus", status);
		if (status.isSuccess()) data.putExtra("googleSignInAccount", GoogleSignInAccount.zaa(
				"{\"email\":\"" + email + "\",\"displayName\":\"Dave Wang\",\"expirationTime\":\"9999999999\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"d\"}"));
		shadowOf(screen).receiveResult(signIn, status.isSuccess() ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
	}

	@Test
	public void addressIsCheckedThenTheDeviceIsRegistered() {
		VerificationEmailContent screen = open();
		// Without quick verification the sign-in buttons are hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.view_quick_verification).getVisibility());
		EditText email = screen.findViewById(R.id.et_email);
		email.setText("carol@example");
		screen.findViewById(R.id.btn_send).performClick();
		assertEquals(screen.getString(R.string.label_email_error_format), dialogMessage());
		press(BUTTON_POSITIVE);
		// The rejected address must not have been registered for the device.
		assertNull(server.getEmail(UUID));
		email.setText("carol@example.com");
		screen.findViewById(R.id.btn_send).performClick();
		assertEquals(screen.getString(R.string.label_email_verification, "carol@example.com"), replyMessage());
		assertEquals("carol@example.com", server.getEmail(UUID));
		press(BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void signInButtonsStartTheSdksAndGoogleVerifiesTheDevice() throws Exception {
		EventShareUtils.isQuickVerification = true;
		VerificationEmailContent screen = open();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.view_quick_verification).getVisibility());
		// Facebook is checked only as far as starting its SDK activity.
		screen.findViewById(R.id.btn_fb).performClick();
		assertEquals(FacebookActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		signInWithGoogle(screen, Status.RESULT_SUCCESS, "dave@example.com");
		// After the confirmation the address is stored for the device, the background request is
		// made, and userEmail and the stored user name are set from the account.
		assertEquals(screen.getString(R.string.label_login_check, "Google"), dialogMessage());
		press(BUTTON_POSITIVE);
		assertEquals("Your device is verified", replyMessage());
		assertTrue(server.getRequestLog().contains("GET /event/phone2/device/background/enable/dave@example.com/" + UUID));
		assertEquals("dave@example.com", server.getEmail(UUID));
		assertEquals("dave@example.com", EventShareUtils.userEmail);
		assertEquals("Dave Wang", SharedPreferencesUtils.get(SharedPreferencesUtils.USER_NAME));
		press(BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aSignInResultReachesTheScreenMadeAgainWhileSigningIn() throws Exception {
		EventShareUtils.isQuickVerification = true;
		EventShareUtils.device.setUuid(UUID);
		// The screen is rebuilt after sign-in has started, as on a configuration change; the
		// result is delivered to the new instance with the intent the old one started and must
		// still reach the confirmation dialog.
		ActivityController<VerificationEmailContent> controller = Robolectric.buildActivity(VerificationEmailContent.class).setup();
		controller.get().findViewById(R.id.btn_google).performClick();
		Intent signIn = shadowOf(controller.get()).getNextStartedActivity();
		VerificationEmailContent again = controller.recreate().get();
		Intent data = new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS).putExtra("googleSignInAccount", GoogleSignInAccount.zaa(
				"{\"email\":\"dave@example.com\",\"displayName\":\"Dave Wang\",\"expirationTime\":\"9999999999\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"d\"}"));
		shadowOf(again).receiveResult(signIn, Activity.RESULT_OK, data);
		assertEquals(again.getString(R.string.label_login_check, "Google"), dialogMessage());
	}

	@Test
	public void failedSignInAndRefusedVerificationAreShown() throws Exception {
		EventShareUtils.isQuickVerification = true;
		VerificationEmailContent screen = open();
		// A non-success status shows the generic error dialog and sends nothing.
		signInWithGoogle(screen, new Status(12501), null);
		assertEquals(screen.getString(R.string.label_error), dialogMessage());
		press(BUTTON_POSITIVE);
		// A successful sign-in with an empty address passes the confirmation but is refused by the
		// server: the screen stays open, userEmail ends up empty and no address is stored.
		signInWithGoogle(screen, Status.RESULT_SUCCESS, "");
		press(BUTTON_POSITIVE);
		assertEquals("\u624b\u6a5f\u9a57\u8b49\u5931\u6557 (verification failed: malformed email or uuid)", replyMessage());
		press(BUTTON_POSITIVE);
		assertFalse(screen.isFinishing());
		assertEquals("", EventShareUtils.userEmail);
		assertNull(server.getEmail(UUID));
	}
}
