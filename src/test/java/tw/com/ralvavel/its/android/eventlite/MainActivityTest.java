/*
 * Checks the splash screen's hand-over timing: setup() runs the activity through its lifecycle,
 * then the main looper's clock is advanced by hand so the delayed start of EventListActivity can
 * be seen on either side of its due time.
 */
package tw.com.ralvavel.its.android.eventlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import tw.com.ralvavel.its.android.eventlite.view.event.EventListActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void splashHandsOverToEventListAfterItsDelayAndFinishes() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// 1900 ms is still short of the delay, so nothing may have started yet; the further 200 ms
		// (2100 ms in all) must pass it, start the list and finish the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(EventListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
