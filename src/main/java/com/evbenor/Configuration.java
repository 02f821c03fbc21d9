/*
 * Holds the player's settings as public fields, filled once from the config.json asset when the
 * singleton is first built and then read directly by other classes. The constructor parses the
 * JSON and sets standard defaults. It may then override some of them in one of three branches,
 * chosen by a boolean flag or by whether Build.MODEL starts with one of two configured prefixes.
 * toJson turns the fields, plus device details from getDeviceInfo, into a JSONObject. Both
 * getInstance overloads share one instance, and whichever runs first decides which constructor,
 * and so which context, is used.
 */
package com.evbenor;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {
    private static final String TAG = "Configuration";

    /**
     * One hour in milliseconds.
     */
    private static final int HOUR = 60 * 60 * 1000;

    /**
     * Volatile, so the unsynchronized null check in getInstance sees a fully constructed object
     * once getInstanceSync has assigned it.
     */
    private static volatile Configuration instance;

    //main server url
    public String  CASTMILL_SERVER_URL;
    //server urls for Occusell
    public JSONObject CASTMILL_SERVER_URLS;
    //main server version
    public String CASTMILL_VERSION;
    //autoupdate url
    public String  CASTMILL_AUTOUPDATE_URL;

    //even if the setting autoboot is disabled
    //should the player start automatically?
    //this is needed for occusell
    public boolean CASTMILL_ALWAYS_AUTOBOOT;

    //timeout before the player is started automatically
    public int CASTMILL_AUTOSTART_TIMEOUT;

    //should the player autoboot when the device is restarted?
    public boolean CASTMILL_AUTOBOOT;

    //how often should the autoupdate happen?
    public int  CASTMILL_AUTOUPDATE_INTERVAL;

    //is this a white label version
    public boolean CASTMILL_WHITELABEL;

    //the Occusell player
    public boolean CASTMILL_OCCUSELL;

    //in debug mode
    public boolean  CASTMILL_DEBUG;

    //posting log messages to server
    public boolean  CASTMILL_SERVER_LOG;

    // castmill, whitelabel, occusell or 3rdparty
    public String  CASTMILL_PLAYER_TYPE;

    //model that plugins should think this platform is (this makes it easier for plugins not
    //needing to tested for occusell, castmill, whitelabel, etc, we can just pretend to be some model)
    public String CASTMILL_PLAYER_MODEL;

    /**
     * Takes its context from CastmillPlayer.get() and delegates to the context constructor.
     */
    private Configuration() {
        this(CastmillPlayer.get());
    }

    /**
     * Returns the asset's contents decoded as UTF-8, or null when opening or reading it throws
     * IOException.
     */
    public String loadJSONFromAsset(Context context) {
        Log.d(TAG,"loadJSONFromAsset");
        String json = null;
        try {
            InputStream is = context.getAssets().open("config.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            Log.e(TAG, "loadJSONFromAsset: Could not load config.", ex);
            return null;
        }
        return json;
    }

    /**
     * Kept for getUuid, which needs its content resolver.
     */
    private Context context;

    /**
     * Every key read with get* is required. A missing or mistyped key throws JSONException, which
     * is only logged, so fields assigned before it keep their values and the rest stay at Java
     * defaults (false, 0, null).
     */
    private Configuration(Context ctx) {
        super();
        context = ctx;

        // Get config from asset
        String jsonStr = loadJSONFromAsset(context);
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
            CASTMILL_WHITELABEL = json.getBoolean("whitelabel");
            CASTMILL_OCCUSELL = json.getBoolean("occusell");
            CASTMILL_SERVER_URL = json.getString("url");
            CASTMILL_VERSION = json.getString("version");
            CASTMILL_AUTOUPDATE_URL = json.getString("autoupdateUrl");
            // Standard defaults; the update interval is fixed at one hour (3,600,000 ms) and never
            // read from the file.
            CASTMILL_ALWAYS_AUTOBOOT = false;
            CASTMILL_AUTOSTART_TIMEOUT = json.getInt("standardAutostartTimeout");
            CASTMILL_AUTOBOOT = json.getBoolean("standardAutoboot");
            CASTMILL_AUTOUPDATE_INTERVAL = HOUR;
            CASTMILL_PLAYER_TYPE = "3rdparty";
            CASTMILL_DEBUG = json.getBoolean("debug");
            CASTMILL_SERVER_LOG = json.getBoolean("serverLog");
            CASTMILL_PLAYER_MODEL = Build.MODEL;

            // Branches are tried in order and only the first match applies. For example, with the
            // flag false and Build.MODEL starting with the first prefix, the custom timeout and
            // autoboot keys replace the standard ones and the player type changes. The "urls" key
            // is read only in this first branch, so CASTMILL_SERVER_URLS stays null otherwise.
            if (CASTMILL_OCCUSELL) {
                CASTMILL_ALWAYS_AUTOBOOT = true;
                CASTMILL_SERVER_URLS = json.getJSONObject("urls");
                CASTMILL_PLAYER_MODEL = "castmill-player-O0";
                CASTMILL_PLAYER_TYPE = "occusell";
            } else if (modelMatchesPrefix(json.getString("castmillPrefix"))) {
                CASTMILL_ALWAYS_AUTOBOOT = true;
                CASTMILL_AUTOSTART_TIMEOUT = json.getInt("customAutostartTimeout");
                CASTMILL_AUTOBOOT = json.getBoolean("customAutoboot");
                CASTMILL_AUTOUPDATE_INTERVAL = HOUR;
                CASTMILL_PLAYER_TYPE = "castmill";
            } else if (modelMatchesPrefix(json.getString("whitelabelPrefix"))) {
                CASTMILL_ALWAYS_AUTOBOOT = true;
                CASTMILL_AUTOSTART_TIMEOUT = json.getInt("customAutostartTimeout");
                CASTMILL_AUTOBOOT = json.getBoolean("customAutoboot");
                CASTMILL_AUTOUPDATE_INTERVAL = HOUR;
                CASTMILL_PLAYER_TYPE = "whitelabel";
                CASTMILL_PLAYER_MODEL = Build.MODEL;
            }

        } catch (JSONException ex) {
            Log.e(TAG, String.format("Could not read config. Exception: %s", ex.toString()));
        }
    }

    /**
     * Reads the ANDROID_ID secure setting through the stored context on each call.
     */
    public String getUuid() {
        String uuid = android.provider.Settings.Secure.getString(context.getContentResolver(),
                                                                 android.provider.Settings.Secure.ANDROID_ID);
        Log.d(TAG, "getUuid: " + uuid);
        return uuid;
    }

    /**
     * Collects ID, model, product and OS release for the nested "device" object in toJson.
     */
    private JSONObject getDeviceInfo() throws JSONException {
        Log.d(TAG, "getDeviceInfo");
        JSONObject info = new JSONObject();
        info.put("uuid", getUuid());
        info.put("model", android.os.Build.MODEL);
        info.put("product", android.os.Build.PRODUCT);
        info.put("platform", "Android");
        info.put("android_version", android.os.Build.VERSION.RELEASE);
        return info;
    }

    /**
     * Uses the same key names the constructor reads for url, version, debug, autoupdateUrl,
     * whitelabel and serverLog, and adds playerType, playerModel and device. Returns null if any
     * put throws.
     */
    public JSONObject toJson() {
        Log.d(TAG, "toJson");
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("url", CASTMILL_SERVER_URL);

            // Left out entirely unless the first constructor branch filled it.
            if (CASTMILL_SERVER_URLS != null) {
                json.put("urls", CASTMILL_SERVER_URLS);
            }

            json.put("version", CASTMILL_VERSION);
            json.put("debug", CASTMILL_DEBUG);
            json.put("autoupdateUrl", CASTMILL_AUTOUPDATE_URL);
            json.put("whitelabel", CASTMILL_WHITELABEL);
            json.put("playerType", CASTMILL_PLAYER_TYPE);
            json.put("playerModel", CASTMILL_PLAYER_MODEL);
            json.put("serverLog", CASTMILL_SERVER_LOG);
            json.put("device", getDeviceInfo());
        } catch (JSONException ex) {
            Log.e(TAG, "Could not construct JSON object. Exception: %s", ex);
            json = null;
        }
        return json;
    }

    /**
     * Case-sensitive startsWith; for example model "X-100" matches prefix "X-1" but not "x-1".
     */
    private boolean modelMatchesPrefix(String prefix) {
        Log.d(TAG, "modelMatchesPrefix");
        return Build.MODEL.startsWith(prefix);
    }

    /**
     * The unsynchronized check skips locking once the instance exists. getInstanceSync checks
     * again under the class lock, so two first callers still build only one instance; after that
     * the context argument is ignored.
     */
    public static Configuration getInstance(Context ctx) {
        if (instance == null) instance = getInstanceSync(ctx);
        return instance;
    }
    /**
     * Same pattern, but a first call here builds the instance from CastmillPlayer.get() instead of
     * a caller-supplied context.
     */
    public static Configuration getInstance() {
        if (instance == null) instance = getInstanceSync();
        return instance;
    }

    private static synchronized Configuration getInstanceSync(Context ctx) {
        if (instance == null) instance = new Configuration(ctx);
        return instance;
    }
    private static synchronized Configuration getInstanceSync() {
        if (instance == null) instance = new Configuration();
        return instance;
    }
}
