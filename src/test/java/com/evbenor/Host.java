package com.evbenor;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStatFs;
import org.xwalk.core.XWalkExtension;

/** The host's part: the device answers Robolectric lacks, and a clean start of the player. */
public class Host {

    /** The process memory answer of a device; PSS in kB, set by a test. */
    @Implements(ActivityManager.class)
    public static class ShadowPss extends ShadowActivityManager {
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
            ShadowStatFs.registerStats(dir, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (freeBytes / ShadowStatFs.BLOCK_SIZE), (int) (freeBytes / ShadowStatFs.BLOCK_SIZE));
        }
    }

    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{Settings.class, Configuration.class, CastmillPlayer.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        XWalkExtension.created.clear();
        ShadowPss.pss = 100 * 1024;
        supplyDisk(new File("/").getUsableSpace());
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    /** Starts the player from its launcher intent. */
    public static ActivityController<CastmillPlayer> start() throws Exception {
        reset();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.evbenor");
        return Robolectric.buildActivity(CastmillPlayer.class, launch).setup();
    }

    public static Js js() {
        return (Js) XWalkExtension.created.get(XWalkExtension.created.size() - 1);
    }
}
