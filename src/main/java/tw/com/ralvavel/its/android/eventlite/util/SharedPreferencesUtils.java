/*
 * Stores strings in one private preferences file through a Context captured by init. Every get and
 * put reopens the file by name, and put saves with apply, so a value is readable at once in this
 * process but may reach disk later.
 */
package tw.com.ralvavel.its.android.eventlite.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved strings. init(Context) must run before the first get or put; BaseActivity
 * calls it in onCreate.
 */
public class SharedPreferencesUtils {
    public static final String USER_NAME = "user_name";
    public static final String USER_EMAIL = "user_email";

    private static final String PREFS_NAME = "eventlite";
    private static Context context;

    public static void init(Context c) {
        // The application context is kept instead of the passed one, so the static reference never
        // holds an Activity alive.
        context = c.getApplicationContext();
    }

    /** Returns "" when nothing is saved under key. */
    public static String get(String key) {
        return getPreferences().getString(key, "");
    }

    public static void put(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
