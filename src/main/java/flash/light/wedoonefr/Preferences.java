/*
 * Static helpers that read and write int, boolean and string values in a named SharedPreferences
 * file private to the app, opening the file afresh on each call.
 */
package flash.light.wedoonefr;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the named SharedPreferences, so stored values last from one launch to the
 * next.
 */
public class Preferences {

    /**
     * MODE_PRIVATE lets only this app read the file; each call fetches it anew, so callers keep no
     * handle.
     */
    private static SharedPreferences get(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String name, String key, int defaultValue) {
        return get(context, name).getInt(key, defaultValue);
    }

    /**
     * apply() queues the disk write without blocking, while later reads see the new value at once.
     */
    public static void putInt(Context context, String name, String key, int value) {
        get(context, name).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String name, String key, boolean defaultValue) {
        return get(context, name).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String name, String key, boolean value) {
        get(context, name).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String name, String key, String defaultValue) {
        return get(context, name).getString(key, defaultValue);
    }

    public static void putString(Context context, String name, String key, String value) {
        get(context, name).edit().putString(key, value).apply();
    }
}
