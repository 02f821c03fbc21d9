/*
 * Checks CastmillPlayer's behaviour as an activity: the tick watchdog, events from the page, key
 * and touch forwarding, memory callbacks and lifecycle. setUp starts a fresh player through Host.
 * restarted names the outcome many tests expect: the activity finishing, an alarm set to relaunch
 * it, and APP_CLOSED saved as YES.
 */
package com.evbenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private ActivityController<CastmillPlayer> controller;
    private CastmillPlayer player;
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        controller = Host.start();
        player = controller.get();
        settings = Settings.getInstance(player);
    }

    /**
     * Robolectric queues started activities. Tests drain the queue with empty loops before acting,
     * so the next read comes from the step under test.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * All three must hold. Finishing alone, as after QUIT, does not count as a restart.
     */
    private boolean restarted() {
        return player.isFinishing() && Host.alarmFor(CastmillPlayer.class) != null
            && settings.getSetting(Settings.Key.APP_CLOSED).equals("YES");
    }

    @Test
    public void tickWithHeartbeatRecordsLastSeen() throws Exception {
        // lastSeen is cleared so only this tick can set it. After a heartbeat, the tick records a
        // time within 5000 ms of now and sets NEVER_HAD_CONNECTION to NO.
        settings.resetLastSeen();
        player.heartbeat();
        player.tick();
        assertFalse(player.isFinishing());
        assertTrue(System.currentTimeMillis() - settings.getLastSeen() < 5000);
        assertEquals("NO", settings.getSetting(Settings.Key.NEVER_HAD_CONNECTION));
    }

    @Test
    public void tickWithoutHeartbeatRestarts() {
        // Two ticks with no heartbeat in between end in a restart.
        player.tick();
        player.tick();
        assertTrue(restarted());
    }

    @Test
    public void tickOverPssLimitRestarts() {
        player.heartbeat();
        // A heartbeat does not save a player reporting 700 * 1024 kB PSS, so memory is checked on
        // its own.
        Host.ShadowPss.pss = 700 * 1024;
        player.tick();
        assertTrue(restarted());
    }

    @Test
    public void tickInBackgroundBringsPlayerToFront() {
        // After pause and stop the activity is in the background. A tick then starts an intent for
        // CastmillPlayer instead of finishing it.
        controller.pause().stop();
        while (nextStarted() != null) { }
        player.tick();
        Intent front = nextStarted();
        assertEquals(CastmillPlayer.class.getName(), front.getComponent().getClassName());
        assertFalse(player.isFinishing());
    }

    @Test
    public void restartBroadcastRestarts() {
        // The restart broadcast is delivered only when the main looper is idled.
        player.sendBroadcast(new Intent("com.evbenor.action.restart"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(restarted());
    }

    @Test
    public void settingsEventsToggleNavbarHiding() {
        View decor = player.getWindow().getDecorView();
        // While settings are open, a tick leaves the system UI as it is. SETTINGS:CLOSED sets
        // HIDE_NAVIGATION again.
        player.event("SETTINGS:OPEN");
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        player.heartbeat();
        player.tick();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        player.event("SETTINGS:CLOSED");
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void quitEventClosesForGood() {
        // QUIT stores QUIT as YES and finishes the activity.
        player.event("QUIT");
        assertEquals("YES", settings.getSetting(Settings.Key.QUIT));
        assertTrue(player.isFinishing());
    }

    @Test
    public void wifiAndUpdateEvents() throws Exception {
        while (nextStarted() != null) { }
        // The UPDATE event here leaves the sau field null and starts no activity.
        player.event("UPDATE");
        Field sau = CastmillPlayer.class.getDeclaredField("sau");
        sau.setAccessible(true);
        assertNull(sau.get(player));
        assertNull(nextStarted());
        player.event("WIFI_SETTINGS");
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", nextStarted().getAction());
    }

    @Test
    public void keysGoToPage() {
        // DPAD_LEFT is consumed and VOLUME_UP is not, but both are posted to the page as key
        // events carrying their key codes, 21 and 24.
        assertTrue(player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertFalse(player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        String posted = Host.js().posted.toString();
        assertTrue(posted.contains("{\"type\":\"ev\",\"name\":\"key\",\"data\":\"21\"}"));
        assertTrue(posted.contains("{\"type\":\"ev\",\"name\":\"key\",\"data\":\"24\"}"));
    }

    @Test
    public void touchDownSendsVisible() {
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (1, 1) on the main view posts a visibility-change event with VISIBLE.
        player.findViewById(R.id.main).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(Host.js().posted.toString().contains("{\"type\":\"ev\",\"name\":\"visibility-change\",\"data\":\"VISIBLE\"}"));
    }

    @Test
    public void firstResumeWithoutConnectionShowsWifiPicker() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing all three network types leaves no connection. With NEVER_HAD_CONNECTION true, a
        // second start shows the toast and opens the Wi-Fi picker.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET}) {
            shadowOf(cm).setNetworkInfo(type, null);
        }
        settings.setBool(Settings.Key.NEVER_HAD_CONNECTION, true);
        controller = Host.start();
        assertEquals("Castmill requires an Internet connection", ShadowToast.getTextOfLatestToast());
        Intent picker = nextStarted();
        // Component intents have a null action and are skipped until the picker's action intent is
        // reached.
        while (picker != null && picker.getAction() == null) {
            picker = nextStarted();
        }
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", picker.getAction());
    }

    @Test
    public void memoryPressureRestarts() {
        // RUNNING_LOW at the default 100 * 1024 kB keeps the player running. RUNNING_CRITICAL with
        // 700 * 1024 kB restarts it.
        player.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertFalse(player.isFinishing());
        Host.ShadowPss.pss = 700 * 1024;
        player.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertTrue(restarted());
    }

    @Test
    public void lowMemoryRestarts() {
        // onLowMemory restarts the player without any memory reading being raised.
        player.onLowMemory();
        assertTrue(restarted());
    }

    @Test
    public void destroyStopsWatchdogAndResetsLastSeen() {
        // Pausing the activity pauses its WebView. Stopping and destroying it stops
        // HypervisionService and resets lastSeen to 0.
        controller.pause();
        assertTrue(shadowOf(player.<WebView>findViewById(R.id.main)).wasOnPauseCalled());
        controller.stop().destroy();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(HypervisionService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(0, settings.getLastSeen());
    }
}
