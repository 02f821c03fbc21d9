/*
 * Reads memory figures for the current process and the device through the Android debug and
 * activity manager APIs, logging each reading to logcat. The per-process numbers are proportional
 * set size values in kilobytes. The low-memory check compares device-wide available memory against
 * a fixed share of total memory.
 */
package com.evbenor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

public class Memory {
  private static final String TAG = "CastmillPlayer.Memory";

  public static double getMemUsage() {
    Log.d(TAG, "getMemUsage");

    Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
    Debug.getMemoryInfo(memoryInfo);

    // The returned value stays in kilobytes; only the logged text is divided by 1024 to show
    // megabytes.
    double mem = memoryInfo.getTotalPss();

    String memStr = String.format("App Memory: Pss=%.2f Mb, Private=%.2f Mb, Shared=%.2f Mb",
        memoryInfo.getTotalPss() / 1024.0,
        memoryInfo.getTotalPrivateDirty() / 1024.0,
        memoryInfo.getTotalSharedDirty() / 1024.0);

    Log.d(TAG, "getMemUsage: " + memStr);

    return mem;
  }

  public static double getProcessPSS(final Context context) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

    // A one-element pid array asks for this process only, so the first entry of the result is
    // read.
    int pids[] = new int[1];
    pids[0] = android.os.Process.myPid();
    Debug.MemoryInfo mem[] = activityManager.getProcessMemoryInfo(pids);

    return mem[0].getTotalPss();
  }

  public static boolean getLowMemory(final Context context) {
    Log.d(TAG, "getLowMemory");

    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);

    // Low means less than 10 percent of total memory is available; with 4,000,000,000 bytes total
    // the threshold is 400,000,000, so 350,000,000 available returns true.
    long lowMemThreshold = (long)(memoryInfo.totalMem * .10);
    boolean isLowMemory  = memoryInfo.availMem < lowMemThreshold;

    int pids[] = new int[1];
    pids[0] = android.os.Process.myPid();
    Debug.MemoryInfo mem[] = activityManager.getProcessMemoryInfo(pids);

    String memStr = String.format("App Memory: Pss=%.2f Mb, Private=%.2f Mb, Shared=%.2f Mb",
        mem[0].getTotalPss() / 1024.0,
        mem[0].getTotalPrivateDirty() / 1024.0,
        mem[0].getTotalSharedDirty() / 1024.0);

    Log.d(TAG, "Process Info: " + memStr);

    return isLowMemory;
  }

  private static String bytesToMbString(long bytes) {
    return String.format("%.2f", bytesToMb(bytes)) + " Mb";
  }

  private static double bytesToMb(long bytes) {
    return ((double) bytes) / (1024.0 * 1024.0);
  }
}
