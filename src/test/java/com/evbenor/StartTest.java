/*
 * Starts the player through Host and checks in one test what a start must leave behind. The
 * bundled asset page is loaded in the main view, and the window is kept fullscreen and awake. SSL
 * errors are cancelled, the hypervision service is started, and a repeating tick alarm is
 * scheduled.
 */
package com.evbenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsPageStartsWatchdogAndSetsTick() throws Exception {
        CastmillPlayer player = Host.start().get();

        WebView view = player.findViewById(R.id.main);
        assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
        int flags = player.getWindow().getAttributes().flags;
        // Masking keeps only the two flags under test, so other window flags the player sets don't
        // fail the check.
        assertEquals(FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON, flags & (FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON));
        final boolean[] cancelled = {false};
        // The error is passed as null; the handler only records whether the client answered by
        // cancelling rather than proceeding.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        Intent service = shadowOf(player.getApplication()).getNextStartedService();
        assertEquals(HypervisionService.class.getName(), service.getComponent().getClassName());

        AlarmManager alarms = (AlarmManager) player.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm tick = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(tick);
        // 2 × 60 × 1000 = 120000 ms, two minutes between repeating ticks.
        assertEquals(2 * 60 * 1000, tick.getIntervalMs());
        // The alarm's PendingIntent is read back through its shadow to check the action it will
        // broadcast.
        assertEquals("com.evbenor.TICK", shadowOf(tick.operation).getSavedIntent().getAction());
    }
}
