/*
 * Splash screen that shows lay_main and, after 2000 ms, opens EventListActivity and finishes
 * itself, so Back does not return to the splash.
 */
package tw.com.ralvavel.its.android.eventlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import tw.com.ralvavel.its.android.eventlite.view.event.EventListActivity;

public class MainActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_main);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				sendToNext(EventListActivity.class);
			}
			
		}, 2000);
		
	}
	private void sendToNext(Class<?> next) {
		Intent intent = new Intent();
		intent.setClass(this, next);
		// CLEAR_TOP removes any activities stacked above an existing EventListActivity in the
		// task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		this.finish();
	}
}
