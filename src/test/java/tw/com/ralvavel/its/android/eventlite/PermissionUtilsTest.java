/*
 * Checks that PermissionUtils.checkSelfPermissionArray, given an activity, returns only those
 * asked permissions the app has not been granted, and that it throws when given a context that is
 * not an activity.
 */
package tw.com.ralvavel.its.android.eventlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PermissionUtilsTest extends AppTest {

	@Test
	public void listsThePermissionsNotGrantedAndRefusesOtherContexts() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Only READ_PHONE_STATE is granted, so of the two permissions asked only
		// WRITE_EXTERNAL_STORAGE should come back.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.READ_PHONE_STATE);
		String[] asked = {permission.READ_PHONE_STATE, permission.WRITE_EXTERNAL_STORAGE};
		assertArrayEquals(new String[]{permission.WRITE_EXTERNAL_STORAGE}, PermissionUtils.checkSelfPermissionArray(activity, asked));
		// The application is a Context but not an Activity, and the same call must fail on it with
		// a RuntimeException.
		assertThrows(RuntimeException.class, () -> PermissionUtils.checkSelfPermissionArray(RuntimeEnvironment.getApplication(), asked));
	}
}
