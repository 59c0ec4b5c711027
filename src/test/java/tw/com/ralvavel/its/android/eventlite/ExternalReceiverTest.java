/*
 * Checks how ExternalReceiver turns broadcasts into notifications. send broadcasts an intent,
 * idles the main looper so the receiver has run, and returns every notification posted so far, so
 * counts include earlier sends in the same test. The first test follows a push through its
 * notification into PushDataContent; the second sends four broadcasts that must post nothing, then
 * one with an empty title.
 */
package tw.com.ralvavel.its.android.eventlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tw.com.ralvavel.its.android.eventlite.view.pushdata.PushDataContent;

public class ExternalReceiverTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private List<Notification> send(String action, String data) {
		Intent intent = new Intent(action);
		if (data != null) intent.putExtra("data", data);
		app.sendBroadcast(intent);
		// Broadcast delivery is queued on the main looper; idling it runs the receiver before the
		// notifications are read.
		shadowOf(Looper.getMainLooper()).idle();
		// getAllNotifications is cumulative, which is why the second test checks the list only
		// after its last send.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String push(String appId, String title) {
		// Built by concatenation, so appId and title must hold no quotes or backslashes or the
		// JSON breaks.
		return "{\"appId\":\"" + appId + "\",\"payload\":{\"notification\":{\"title\":\"" + title + "\",\"body\":\"Doors open at 9\"}}}";
	}

	@Test
	public void aPushForThisAppPostsANotificationOpeningTheMessages() throws Exception {
		List<Notification> posted = send(ExternalReceiver.packageName_PushFromMessageCenter, push(ExternalReceiver.appid_push, "Reminder"));
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("Reminder", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Doors open at 9", n.extras.getString(Notification.EXTRA_TEXT));
		// The tap target is checked by the class of the intent saved in the PendingIntent.
		assertEquals(PushDataContent.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Tapped with the app not running: only the saved email knows the member.
		app.getSharedPreferences("eventlite", Context.MODE_PRIVATE).edit().putString("user_email", "alice@example.com").commit();
		n.contentIntent.send();
		// Sending the PendingIntent only records the start; the activity is built from that
		// recorded intent.
		PushDataContent screen = Robolectric.buildActivity(PushDataContent.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ListView messages = screen.findViewById(R.id.listView);
		// The list is counted only after the progress bar hides, once the fetch from the stub
		// server is done.
		waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals(2, messages.getAdapter().getCount());
	}

	@Test
	public void anEmptyTitleTakesTheAppNameAndOthersPostNothing() {
		// Wrong action, missing data, another appId and a payload with no notification follow in
		// turn; none of them may post.
		send("PongFromMessageCenter", push(ExternalReceiver.appid_push, "Pong"));
		send(ExternalReceiver.packageName_PushFromMessageCenter, null);
		send(ExternalReceiver.packageName_PushFromMessageCenter, push("another.app", "Other"));
		send(ExternalReceiver.packageName_PushFromMessageCenter, "{\"appId\":\"" + ExternalReceiver.appid_push + "\"}");
		List<Notification> posted = send(ExternalReceiver.packageName_PushFromMessageCenter, push(ExternalReceiver.appid_push, ""));
		// One notification after five sends shows that the first four posted nothing.
		assertEquals(1, posted.size());
		// An empty title falls back to the app_name string.
		assertEquals(app.getString(R.string.app_name), posted.get(0).extras.getString(Notification.EXTRA_TITLE));
	}
}
