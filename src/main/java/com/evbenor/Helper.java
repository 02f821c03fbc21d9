/*
 * Asks ActivityManager for the running app processes and reports whether any of them has exactly
 * the given process name.
 */
package com.evbenor;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Helper {

    /**
     * True when a running app process has the given name.
     */
    public static boolean isAppRunning(Context context, String processName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // getRunningAppProcesses may return null. That case, like an empty list, counts as not
        // running.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The match is exact and case-sensitive. A name that is only a prefix of a running
                // process does not count.
                if (process.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
