/*
 * Looks for an su binary at a fixed list of paths and, when one exists, runs shell commands
 * through "su -c". hasRoot, reboot and restartApp all go through su, which returns null without a
 * binary, so on such devices each of them only logs. Every public action catches its exceptions
 * and logs them instead of throwing.
 */
package com.evbenor;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Root access through the device's su binary. Only Android's su locations are looked at, so a
 * device without one counts as not rooted and nothing here runs.
 */
public class RootTools {
    private static final String TAG = "RootTools";

    /**
     * Paths are checked in this order, and the first one that exists is used by every su call.
     */
    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/su/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su"
    };

    private static String suPath() {
        for (String path : SU_PATHS) {
            // Only existence is checked, not whether the file can be executed.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    public static boolean isRooted() {
        return suPath() != null;
    }

    /**
     * Runs the command as root and returns what it prints, or null when the device is not rooted.
     */
    private static String su(String command) throws IOException, InterruptedException {
        String su = suPath();
        if (su == null) {
            Log.d(TAG, "not rooted: " + command);
            return null;
        }
        // The whole command goes as the single argument after -c, so the shell su starts splits
        // it. This lets restartApp chain two commands with ';'.
        Process process = Runtime.getRuntime().exec(new String[]{su, "-c", command});
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder out = new StringBuilder();
        String line;
        // Standard output is read to its end before waitFor, so the child can finish writing.
        // Standard error is not read, and the exit code is never checked.
        while ((line = reader.readLine()) != null) {
            out.append(line).append('\n');
        }
        process.waitFor();
        return out.toString();
    }

    /**
     * True when su grants root, which the device may ask its user for.
     */
    public static boolean hasRoot() {
        try {
            String id = su("id");
            // Root is judged from the output of id containing "uid=0". A null result (no su) or
            // any other output gives false.
            return id != null && id.contains("uid=0");
        } catch (Exception e) {
            Log.e(TAG, "hasRoot: ", e);
            return false;
        }
    }

    /**
     * Asks for root once, off the UI thread, since the device's prompt blocks.
     */
    public static void requestRoot() {
        // hasRoot blocks until su answers, so it runs on a new thread. Its result is only logged;
        // the caller gets nothing back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "requestRoot: " + hasRoot());
            }
        }).start();
    }

    public static void reboot() {
        try {
            // The output of the reboot command is discarded. Without su this returns after only a
            // debug log.
            su("reboot");
        } catch (Exception e) {
            Log.e(TAG, "reboot: ", e);
        }
    }

    public static void restartApp() {
        try {
            // Two commands in one root shell: force-stop the com.evbenor package, then start its
            // CastmillPlayer activity.
            su("am force-stop com.evbenor; am start -n com.evbenor/.CastmillPlayer");
        } catch (Exception e) {
            Log.e(TAG, "restartApp: ", e);
        }
    }
}
