/*
 * Drives HypervisionService's tick to check when the watchdog restarts the player. A player never
 * seen, one whose LAST_SEEN is old and one whose process has gone all cause a restart. QUIT stops
 * both the restarts and the service's own revival. Each test begins with Host.reset() and a newly
 * created service, and reads its results from the activities, broadcasts and services Robolectric
 * recorded.
 */
package com.evbenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Settings settings;
    private ServiceController<HypervisionService> controller;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        settings = Settings.getInstance(app);
        controller = Robolectric.buildService(HypervisionService.class).create();
    }

    /** True when the watchdog started the player and broadcast the restart action since the last look. */
    private boolean restarted() {
        Intent started = shadowOf(app).getNextStartedActivity();
        boolean broadcast = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            broadcast |= "com.evbenor.action.restart".equals(intent.getAction());
        }
        // getNextStartedActivity consumes what it returns, and clearing the broadcasts does the
        // same for them, so each call sees only what happened since the previous one.
        shadowOf(app).clearBroadcastIntents();
        // Both signs are required; a start without FLAG_ACTIVITY_NEW_TASK, which Android needs for
        // starting an activity outside an activity, counts as no restart.
        return broadcast && started != null && (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0
            && started.getComponent().getClassName().equals(CastmillPlayer.class.getName());
    }

    @Test
    public void neverSeenRestartsOnEveryTickUnlessQuit() {
        controller.get().tick();
        assertTrue(restarted());
        // No tick is called here, so the second restart must come from work the first tick left on
        // the main looper, run by advancing it five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(restarted());
        // Once QUIT is set, the next tick must neither broadcast nor start the player.
        settings.setBool(Settings.Key.QUIT, true);
        controller.get().tick();
        assertFalse(restarted());
    }

    @Test
    public void lastSeenAgeDecides() {
        // past the reboot threshold an unrooted device, which can't reboot, restarts the player
        settings.setLong(Settings.Key.LAST_SEEN, System.currentTimeMillis() - 11 * 60 * 1000);
        controller.get().tick();
        assertTrue(restarted());
        // A LAST_SEEN three minutes old must also restart, so the test expects the restart age at
        // or below three minutes.
        settings.setLong(Settings.Key.LAST_SEEN, System.currentTimeMillis() - 3 * 60 * 1000);
        controller.get().tick();
        assertTrue(restarted());
    }

    @Test
    public void playerProcessGoneRestarts() {
        settings.setLastSeenToNow();
        controller.get().tick();
        assertFalse(restarted());
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty running-process list makes the player's process look gone even though LAST_SEEN
        // was just set to now.
        shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        controller.get().tick();
        assertTrue(restarted());
    }

    @Test
    public void destroyedWithoutQuitIsRevived() {
        // Destroying the service while QUIT is unset must start it again once the main looper
        // runs.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HypervisionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        settings.setBool(Settings.Key.QUIT, true);
        // A fresh service is built because the first is already destroyed; with QUIT set, its
        // destroy must start nothing.
        Robolectric.buildService(HypervisionService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Even after quitting, a TICK broadcast starts the service again, and Host then reports no
        // alarm for CastmillPlayer.
        app.sendBroadcast(new Intent("com.evbenor.TICK"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HypervisionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(Host.alarmFor(CastmillPlayer.class));
    }
}
