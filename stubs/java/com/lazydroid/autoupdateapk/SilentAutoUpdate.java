// Small working replacement for the auto-update client, with the four members the player calls.
// It asks the update URL, with model and version, for a newer build; an answer naming an APK is
// downloaded into the app's files and installed through su. The player builds it only on a rooted device.
package com.lazydroid.autoupdateapk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Checks run on a Timer started by setUpdateInterval (once at once, then every ms, cancelling any
 * earlier timer) or on a new thread from checkUpdatesManually. A check is skipped when there is no
 * active network, or on mobile until the static enableMobileUpdates is called, which then holds
 * for every instance; any failure is only logged.
 */
public class SilentAutoUpdate {
    private static final String TAG = "SilentAutoUpdate";
    private static boolean mobileUpdates = false;

    private final Context context;
    private final String updateUrl;
    private final String model;
    private final String version;
    private Timer timer;

    public SilentAutoUpdate(Context context, String updateUrl, String model, String version) {
        this.context = context;
        this.updateUrl = updateUrl;
        this.model = model;
        this.version = version;
    }

    public static void enableMobileUpdates() {
        mobileUpdates = true;
    }

    public synchronized void setUpdateInterval(int ms) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                check();
            }
        }, 0, ms);
    }

    public void checkUpdatesManually() {
        new Thread() {
            public void run() {
                check();
            }
        }.start();
    }

    private void check() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || (ni.getType() == ConnectivityManager.TYPE_MOBILE && !mobileUpdates)) {
                Log.d(TAG, "no network for updates");
                return;
            }
            URL url = new URL(updateUrl + "?model=" + URLEncoder.encode(model, "UTF-8")
                    + "&version=" + URLEncoder.encode(version, "UTF-8"));
            String answer = new String(read(url), "UTF-8").trim();
            if (!answer.endsWith(".apk")) {
                Log.d(TAG, "no update: " + answer);
                return;
            }
            File apk = new File(context.getFilesDir(), "update.apk");
            OutputStream os = new FileOutputStream(apk);
            os.write(read(new URL(url, answer)));
            os.close();
            apk.setReadable(true, false);
            Runtime.getRuntime().exec(new String[]{"su", "-c", "pm install -r " + apk.getAbsolutePath()}).waitFor();
        } catch (Exception e) {
            Log.e(TAG, "update check failed", e);
        }
    }

    private static byte[] read(URL url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        InputStream is = con.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        is.close();
        return out.toByteArray();
    }
}
