/*
 * Checks what a boot-completed broadcast schedules. Each test resets Host's singletons, sends the
 * broadcast, and idles the main looper so the receiver runs. It then measures the delay of the
 * alarm aimed at CastmillPlayer. The AUTOBOOT setting and the device model that ShadowBuild
 * reports decide whether an alarm is set and how far ahead.
 */
package com.evbenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    /**
     * Robolectric's application for the current test, which receives the broadcast and holds the
     * settings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears the Settings, Configuration and CastmillPlayer singletons so no setting or model
        // carries over from an earlier test.
        Host.reset();
    }

    /** Boots; returns how long after now the player is to start, or null for no start. */
    private Long boot() {
        // now is taken before the broadcast, so the delay is the trigger time minus now. An alarm
        // at now + 10000 ms gives 10000.
        long now = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // null when no scheduled alarm targets CastmillPlayer, which is how "no start" is told
        // apart.
        return Host.alarmFor(CastmillPlayer.class) == null ? null : Host.alarmFor(CastmillPlayer.class).getTriggerAtMs() - now;
    }

    @Test
    public void autostartUnlessSetToNo() {
        // The default delay is 10000 ms. The 500 ms tolerance covers the time the broadcast and
        // idle take.
        assertEquals(10000, boot(), 500);
        assertEquals("Starting Player in a few seconds", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autostartSetToNoStartsNothing() {
        // AUTOBOOT "NO" must leave no alarm at all.
        Settings.getInstance(app).setSetting(Settings.Key.AUTOBOOT, "NO");
        assertNull(boot());
    }

    @Test
    public void castmillModelAlwaysAutostartsAfterCustomTimeout() throws Exception {
        // The model is set before the boot, so the configuration built during it reads this model.
        // AUTOBOOT "NO" is then ignored and the delay is 5000 ms.
        ShadowBuild.setModel("castmill-T1");
        Settings.getInstance(app).setSetting(Settings.Key.AUTOBOOT, "NO");
        assertEquals(5000, boot(), 500);
        assertEquals("castmill", Configuration.getInstance().CASTMILL_PLAYER_TYPE);
    }

    @Test
    public void whitelabelModelTakesCustomSettings() throws Exception {
        // This model, with AUTOBOOT left alone, also starts after 5000 ms. Its configuration
        // reports its player type through toJson and keeps the full model string.
        ShadowBuild.setModel("whitelabel-W1");
        assertEquals(5000, boot(), 500);
        assertEquals("whitelabel", Configuration.getInstance().toJson().getString("playerType"));
        assertEquals("whitelabel-W1", Configuration.getInstance().CASTMILL_PLAYER_MODEL);
    }
}
