/*
 * Turns a push broadcast into a system notification. onReceive checks the intent action, reads the
 * JSON string in the "data" extra and parses it with Gson into a Message. It posts a notification
 * only when the message's app id equals appid_push. Tapping the notification opens PushDataContent
 * with the broadcast's pushToTab and MSG_ID extras, and the pong action is only logged.
 */
package tw.com.ralvavel.its.android.eventlite;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Date;
import java.util.UUID;

import tw.com.ralvavel.its.android.eventlite.view.pushdata.PushDataContent;

public class ExternalReceiver extends BroadcastReceiver {

	/**
	 * Compared with the parsed message's app id; a message carrying any other id is dropped before
	 * a notification is built.
	 */
	public static String appid_push = "tw.com.ralvavel.itas.SmartEventAzureLite";
	public static String packageName_PushFromMessageCenter = "tw.com.cloudoffice.PushFromMessageCenter";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
	String action = intent.getAction();
		
		// Only the push action does real work; actions other than push and pong fall through and
		// nothing happens.
		if (packageName_PushFromMessageCenter.equals(action)) {
			Log.e("APP", "PushFromMessageCenter Received");
			Bundle extras = intent.getExtras();
			String data = null;
			Message m = null;
			if (extras != null) {
				for (String key : extras.keySet()) {
					Object value = extras.get(key);
					Log.e("key", "" + key);
					Log.e("APP", String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
					if (key.equals("data")) {
						data = value.toString();
					}
				}
				// The value used is the "data" string extra; when it is absent or empty, handling
				// ends without a notification.
				data = extras.getString("data");
				if (data == null || "".equals(data)) {
					return;
				}
				Gson gson = new Gson();
				m = gson.fromJson(data, Message.class);
				// a message without its app id, payload or notification shows nothing
				if (m == null || m.getAppId() == null || m.getPayload() == null || m.getPayload().getNotification() == null) return;
				String appid = m.getAppId();
				String title = m.getPayload().getNotification().getTitle();
				
				// A missing or empty title falls back to the app name, so the notification always
				// has a title.
				if (title == null || title.equals("")) {
					title = context.getString(R.string.app_name);
				}
				String body = m.getPayload().getNotification().getBody();
				
				// only notifications addressed to this app are shown
				if (!appid.equals(appid_push)) return;
				
				// A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT
				// does not replace the extras held by an earlier notification's intent.
				int genId = UUID.randomUUID().hashCode();
				Intent resultIntent = new Intent(context, PushDataContent.class);
				// Concatenating with "" turns a missing extra into the string "null", so both
				// extras are always present on the result intent.
				resultIntent.putExtra("pushToTab", "" + extras.get("pushToTab"));
				resultIntent.putExtra("MSG_ID", "" + extras.get("MSG_ID"));
				
				PendingIntent pResultIntent = PendingIntent.getActivity(context, genId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
				Bitmap ic_large = BitmapFactory.decodeResource(context.getResources(),
			            R.mipmap.ic_launcher);
			    Uri soundUri = RingtoneManager
				        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			    NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context);
			    notiBuilder.setSmallIcon(R.drawable.ic_push_small)
			    .setColor(context.getResources().getColor(R.color.color_kpmg_blue3))
			    .setPriority(NotificationCompat.PRIORITY_MAX)
			    .setContentTitle(title).
			    setLargeIcon(ic_large).
			    setContentText(body).
			    setAutoCancel(true).setSound(soundUri).setTicker(title)
			    .setContentIntent(pResultIntent);
			    // The current time in milliseconds, cut to an int, is used as the notification id,
			    // so each push is shown as its own notification instead of replacing the previous
			    // one.
			    int pushid = (int) new Date().getTime();
			    NotificationManager manager = (NotificationManager) context
			            .getSystemService(Context.NOTIFICATION_SERVICE);
			    manager.notify(pushid, notiBuilder.build());
			}
			
        } else if ("PongFromMessageCenter".equals(action)) {
			Log.e("APP", "PongFromMessageCenter Received");
        }
	}

}
