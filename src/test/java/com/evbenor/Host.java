/*
 * Gives tests one way to bring CastmillPlayer up under Robolectric. reset clears the player's
 * singletons and fakes device answers (process memory, disk space, ANDROID_ID), and start launches
 * the player from the package's launcher intent. call and js talk to the last XWalkExtension
 * created, as a Js, through its onMessage and its posted list. serve and alarmFor let tests run
 * local HTTP servers and find the alarm that relaunches a component.
 */
package com.evbenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;
import org.xwalk.core.XWalkExtension;

/** The host's part: the device answers Robolectric lacks, and a clean start of the player. */
public class Host {

    /** The process memory answer of a device; PSS in kB, set by a test. */
    @Implements(ActivityManager.class)
    public static class ShadowPss extends ShadowActivityManager {
        /**
         * In kB, as otherPss is read: 100 * 1024 is 102400 kB. reset restores it, and tests set
         * 700 * 1024 to force a restart.
         */
        public static int pss = 100 * 1024;

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.otherPss = pss;
            return new Debug.MemoryInfo[]{info};
        }
    }

    /** Disk stats of the data and external storage dirs, taken from this machine's disk. */
    public static void supplyDisk(long freeBytes) {
        File disk = new File("/");
        for (File dir : new File[]{Environment.getDataDirectory(), Environment.getExternalStorageDirectory()}) {
            // Total blocks come from this machine's root disk. Free and available blocks both come
            // from freeBytes. All counts are in units of ShadowStatFs.BLOCK_SIZE.
            ShadowStatFs.registerStats(dir, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (freeBytes / ShadowStatFs.BLOCK_SIZE), (int) (freeBytes / ShadowStatFs.BLOCK_SIZE));
        }
    }

    public static void reset() throws Exception {
        // The running player's timer is stopped first, so no tick from the old player acts on the
        // state cleared below.
        if (CastmillPlayer.get() != null) {
            CastmillPlayer.get().stopTimer();
        }
        // Each class keeps its singleton in a static field named instance. Setting it to null
        // makes the next get build a new one. A class without that field makes getDeclaredField
        // throw.
        for (Class<?> c : new Class<?>[]{Settings.class, Configuration.class, CastmillPlayer.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Emptying the list lets js() find only extensions created after this reset.
        XWalkExtension.created.clear();
        ShadowPss.pss = 100 * 1024;
        // Disk space is restored to the machine's real usable space after a test lowered it.
        supplyDisk(new File("/").getUsableSpace());
        // A fixed ANDROID_ID, which tests later compare as the device uuid and the log deviceId.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    /** Starts the player from its launcher intent. */
    public static ActivityController<CastmillPlayer> start() throws Exception {
        // reset runs first, so every start begins with fresh singletons and default device
        // answers.
        reset();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.evbenor");
        // setup takes the activity through create, start and resume, as a launch from the home
        // screen would.
        ActivityController<CastmillPlayer> player = Robolectric.buildActivity(CastmillPlayer.class, launch).setup();
        // lets the timer's first tick, which runs at once, pass before the test goes on
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** A server on this machine for the player to reach. */
    public static HttpServer serve(int port, HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Hands a page message to the player's "Java" extension; returns the reply to its id, or null. */
    public static JSONObject call(String fn, String id, Object... args) throws Exception {
        Js js = js();
        // Only messages posted after this call are searched, so an id reused from an earlier call
        // is not matched to its old reply.
        int from = js.posted.size();
        // The varargs become the args array. A call with no arguments sends [].
        js.onMessage(0, new JSONObject().put("fn", fn).put("id", id).put("args", new JSONArray(args)).toString());
        // Waits at most 500 rounds of 20 ms, about 10 s, idling the main looper each round so
        // posted work can run.
        for (int waited = 0; waited < 10000; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (js.posted) {
                for (String msg : js.posted.subList(from, js.posted.size())) {
                    JSONObject reply = new JSONObject(msg);
                    if (id != null && id.equals(reply.optString("id", null))) {
                        return reply;
                    }
                }
            }
            // A call without an id gets one idle and then returns null. This suits messages that
            // never get a reply, such as heartbeats.
            if (id == null) {
                return null;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** The alarm that starts the given component, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> component) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Each alarm's saved intent is matched on its component's class name. Alarms whose
            // intent has no component are skipped.
            ComponentName name = shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (name != null && name.getClassName().equals(component.getName())) {
                return alarm;
            }
        }
        return null;
    }

    public static Js js() {
        // Returns the newest extension, meaning the current player's. get(-1) throws if none was
        // created since reset.
        return (Js) XWalkExtension.created.get(XWalkExtension.created.size() - 1);
    }
}
