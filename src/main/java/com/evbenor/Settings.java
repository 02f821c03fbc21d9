/*
 * Keeps app flags and a last-seen timestamp in one SharedPreferences file, opened through a
 * process-wide singleton. Callers get the instance with a Context, then read or write values by
 * Key or by raw string. String reads fall back to per-key defaults, or "YES" for keys without one.
 * Booleans are stored as "YES"/"NO" strings, while the timestamp is stored as a long. Every
 * accessor is synchronized on the singleton and commits writes before returning.
 */
package com.evbenor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

public class Settings {
    private static Settings instance = null;
    private SharedPreferences prefs;
    private final String PREF_KEY = "CASTMILL_preferences";
    private final String PREF_DEFAULT = "YES";
    private static final String TAG = "Settings";
    private Context ctx;

    /**
     * Fallback values for string reads, keyed by the literal names put in the constructor;
     * getSetting looks them up by the exact string it receives.
     */
    HashMap<String, String> defaults;

    public enum Key {
        AUTOBOOT("AUTOSTART"),
        FIRST_LAUNCH("FIRST_LAUNCH"),
        NEVER_HAD_CONNECTION("NEVER_HAD_CONNECTION"),
        LAST_SEEN("LAST_SEEN"),
        APP_CLOSED("APP_CLOSED"),
        QUIT("QUIT")
        ;

        /**
         * Text used as the preference name, which can differ from the constant's name, e.g.
         * AUTOBOOT maps to "AUTOSTART".
         */
        private final String text;

        private Key(final String text) {
            this.text = text;
        }

        /* (non-Javadoc)
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            return text;
        }
    }

    private Settings(Context context) {
        Log.d(TAG, "Settings");
        ctx = context;
        defaults = new HashMap<String, String>();

        defaults.put("AUTOBOOT", PREF_DEFAULT);
        defaults.put("FIRST_LAUNCH", PREF_DEFAULT);
        defaults.put("NEVER_HAD_CONNECTION", PREF_DEFAULT);
        defaults.put("LAST_SEEN", "0");
        defaults.put("APP_CLOSED", "NO");
        defaults.put("QUIT", "NO");
    }


    /**
     * The Context from the first call is kept for the life of the process; later arguments are
     * ignored.
     */
    public static synchronized Settings getInstance(Context context) {
        if(instance == null) {
            instance = new Settings(context);
        }
        return instance;
    }

    public synchronized String getSetting(String key) {
        // Preferences are re-fetched on each call, so a multi-process mode file can pick up
        // changes made by another process.
        prefs = ctx.getSharedPreferences(PREF_KEY, Context.MODE_MULTI_PROCESS);
        String defValue = defaults.get(key);
        // Any key missing from defaults, including unknown strings, reads as "YES" when unset.
        if( defValue == null ) {
            defValue = PREF_DEFAULT;
        }
        Log.d(TAG, String.format("default setting: %s = %s", key, defValue));
        String val = prefs.getString(key, defValue);

        Log.d(TAG, String.format("getSetting: %s = %s", key, val));

        return val;
    }

    public synchronized String getSetting(Key key) {
        return getSetting(key.toString());
    }

    public synchronized void setSetting(String key, String val) {
        prefs = ctx.getSharedPreferences(PREF_KEY, Context.MODE_MULTI_PROCESS);
        Log.d(TAG, String.format("setSetting: %s = %s", key, val));

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, val);
        // The commit result is only logged; callers cannot tell whether the write succeeded.
        boolean status = editor.commit(); // put synchronously value.
        Log.d(TAG, String.format("commit setting: %s, status %s", key, status?"TRUE":"FALSE" ));
    }

    public synchronized void setInt(Key key, int val) {
        prefs = ctx.getSharedPreferences(PREF_KEY, Context.MODE_MULTI_PROCESS);
        Log.d(TAG, String.format("setInt: %s = %s", key, val));

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(key.toString(), val);
        editor.commit(); // put synchronously value.
    }

    public synchronized int getInt(Key key) {
        prefs = ctx.getSharedPreferences(PREF_KEY, Context.MODE_MULTI_PROCESS);

        int val = prefs.getInt(key.toString(), 0);

        Log.d(TAG, String.format("getInt: %s = %s", key, val));

        return val;
    }

    public synchronized void setLong(Key key, long val) {
        prefs = ctx.getSharedPreferences(PREF_KEY, Context.MODE_MULTI_PROCESS);
        Log.d(TAG, String.format("setLong: %s = %s", key, val));

        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong(key.toString(), val);
        editor.commit(); // put synchronously value.
    }

    public synchronized long getLong(Key key) {
        prefs = ctx.getSharedPreferences(PREF_KEY, Context.MODE_MULTI_PROCESS);

        long val = prefs.getLong(key.toString(), 0);

        Log.d(TAG, String.format("getLong: %s = %s", key, val));

        return val;
    }

    public synchronized void setSetting(Key key, String val) {
        setSetting(key.toString(), val);
    }

    public synchronized boolean getBool(Key key) {
        // Only the exact string "NO" is false, so an unset key defaulting to "YES" or any other
        // stored text counts as true.
        return !getSetting(key).equals("NO");
    }

    public synchronized void setBool(Key key, boolean val) {
        String strval = val ? "YES" : "NO";
        setSetting(key, strval);
    }

    public synchronized boolean shouldAutoboot() {
        boolean alwaysAutoboot = Configuration.getInstance().CASTMILL_ALWAYS_AUTOBOOT;
        // The variable is true when the stored value is "NO". Unset, the key is "AUTOSTART", which
        // has no entry in defaults, so it reads "YES". That makes this false, and the method
        // returns true.
        boolean autoboot = getSetting(Key.AUTOBOOT).equals("NO");

        return (alwaysAutoboot || !autoboot );
    }

    public synchronized long getTimeSinceLastSeen() {
        long last_seen = getLong(Key.LAST_SEEN);
        long now = System.currentTimeMillis();
        // If LAST_SEEN was never set or was reset, getLong returns 0, so this yields the full
        // current epoch time in milliseconds.
        return now - last_seen;
    }

    public synchronized long getLastSeen() {
        return getLong(Key.LAST_SEEN);
    }

    public synchronized void setLastSeenToNow() {
        long now = System.currentTimeMillis();
        setLong(Key.LAST_SEEN, now);
    }

    public synchronized void resetLastSeen() {
        // Zero is the same value getLong reports for an unset key.
        setLong(Key.LAST_SEEN, 0);
    }
}
