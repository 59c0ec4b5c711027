/*
 * Gathers screen, dialog, network, device-id, bitmap and map helpers used across the app.
 * getProportion must run before vWidth, imgWidth or imgHeight are read, since until then they stay
 * 0. getUUID writes through SharedPreferencesUtils, so that class must be initialised first.
 * keywordToLocation and openMapPlan pair up: one turns an address into coordinates and the other
 * opens coordinates in a map app.
 */
package tw.com.ralvavel.its.android.eventlite.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

import tw.com.ralvavel.its.android.eventlite.R;

public class ShareUtils {

    /** Screen width in pixels, set by getProportion. */
    public static int vWidth;
    /** Size of the event and info pictures: the screen width, at IMG_RATIO_W:IMG_RATIO_H. */
    public static int imgWidth;
    public static int imgHeight;

    private static final int IMG_RATIO_W = 16;
    private static final int IMG_RATIO_H = 9;

    public static void getProportion(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        vWidth = dm.widthPixels;
        imgWidth = vWidth;
        // Multiplying before dividing keeps integer rounding under one pixel: a width of 1080
        // gives 1080 * 9 / 16 = 607, the 607.5 cut down.
        imgHeight = imgWidth * IMG_RATIO_H / IMG_RATIO_W;
    }

    /**
     * The button has no click action and only dismisses the dialog.
     */
    public static void addAlertDialog(Context context, String title, String message, String button) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static boolean isEmail(String email) {
        // The whole string must match Android's built-in email pattern; a null email throws.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Returns whether a network is connected; tells the user when none is. */
    public static boolean isOnline(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which the null check handles
        // before isConnected is asked.
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean online = info != null && info.isConnected();
        if (!online) {
            // The toast is the only feedback; the caller just gets false.
            showMessage(activity, activity.getString(R.string.label_error));
        }
        return online;
    }

    /**
     * Keeps an id of this device, made from the Android id and the phone's device id, as "uuid"
     * in SharedPreferencesUtils, unless one is kept already. Called only with READ_PHONE_STATE.
     */
    public static void getUUID(Activity activity) {
        // A non-empty stored value means an id is kept already, so it is never regenerated.
        if (!SharedPreferencesUtils.get("uuid").equals("")) return;
        // Concatenating turns a null result into the text "null", so hashCode below never meets
        // null.
        String androidId = "" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceId = "";
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = "" + tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // The two 32-bit hashCodes become the 64-bit halves of the UUID, so the same inputs always
        // give the same id; it is not a randomly generated UUID.
        UUID uuid = new UUID(androidId.hashCode(), deviceId.hashCode());
        SharedPreferencesUtils.put("uuid", uuid.toString());
    }

    public static Bitmap getBitmap(Context context, int resId) {
        return drawableToBitmap(ContextCompat.getDrawable(context, resId));
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned directly, so it is shared with the drawable
        // rather than a new bitmap.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size, such as colour drawables, report -1; clamping to 1
        // keeps createBitmap from throwing on a size below 1 and gives a 1x1 bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into whatever bounds it had
        // before.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static float getRawSize(Context context, int unit, float size) {
        // Converts size from the given TypedValue unit to pixels, e.g. 16 in COMPLEX_UNIT_DIP at a
        // density of 2.0 gives 32.0.
        return TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics());
    }

    /** Returns {latitude, longitude} of the address, or {0, 0} when it can't be found. */
    public static double[] keywordToLocation(Context context, String address) {
        try {
            // Geocoder makes a blocking lookup and asks for at most one match; a lookup error and
            // no match both end at {0, 0}, which callers can't tell apart from a real position at
            // 0, 0.
            List<Address> addresses = new Geocoder(context).getFromLocationName(address, 1);
            if (addresses != null && addresses.size() > 0) {
                return new double[]{addresses.get(0).getLatitude(), addresses.get(0).getLongitude()};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new double[]{0, 0};
    }

    public static void openMapPlan(Context context, double lat, double lng) {
        // The coordinates go both in the geo: path and in the q= query, so map apps drop a pin
        // there, e.g. 1.5 and 2.5 give geo:1.5,2.5?q=1.5,2.5.
        Uri uri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // With no map app installed the failure is only logged.
            e.printStackTrace();
        }
    }
}
