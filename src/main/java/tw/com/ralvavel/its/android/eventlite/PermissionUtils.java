/*
 * Filters a list of permissions down to the ones not yet granted. Each permission is checked
 * against either an Activity or a framework Fragment's host activity. An empty result means every
 * permission is already granted.
 */
package tw.com.ralvavel.its.android.eventlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionUtils {
	/**
	 * The Fragment branch calls the platform checkSelfPermission, which exists only from API 23,
	 * hence the TargetApi annotation. Any object other than an Activity or Fragment throws a
	 * RuntimeException.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static boolean checkSelfPermissionWrapper(Object cxt,
			String permission) {
		boolean isGranted = false;
		if (cxt instanceof Activity) {
			Activity activity = (Activity) cxt;
			if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
				isGranted = true;
			}
		} else if (cxt instanceof Fragment) {
			Fragment fragment = (Fragment) cxt;
			if (fragment.getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
				isGranted = true;
			}
		} else {
			throw new RuntimeException("cxt is net a activity or fragment");
		}
		return isGranted;
	}

	public static String[] checkSelfPermissionArray(Object cxt,
			String[] permissions) {
		// Keeps the input order and any duplicates. For example, {CAMERA, LOCATION} with only
		// CAMERA granted returns {LOCATION}.
		ArrayList<String> askPermissionList = new ArrayList<String>();
		for (String permission : permissions) {
			boolean isGranted = checkSelfPermissionWrapper(cxt, permission);
			if (isGranted) {
				// Granted, do nothing
			} else {
				askPermissionList.add(permission);
			}
		}
		return askPermissionList.toArray(new String[askPermissionList.size()]);
	}
}
