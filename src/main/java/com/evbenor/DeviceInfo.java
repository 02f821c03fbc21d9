/*
 * Builds a status report for the player. getConfig starts from Configuration.toJson and adds
 * network addresses, HDMI state, root status, external storage space and this process's memory use
 * as nested entries. The HDMI helper is created with the player activity as its context. The class
 * also exposes restart and reboot actions that hand off to the player activity and RootTools.
 */
package com.evbenor;

import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    private CastmillPlayer cp = null;
    private HDMI hdmi;


    public DeviceInfo() {
        cp = CastmillPlayer.get();
        hdmi = new HDMI(cp);
    }


    /**
     * If one section's put throws, the sections added before it remain and the partly filled
     * object is still returned.
     */
    public JSONObject getConfig() {
        Log.d(TAG, "getConfig");
        JSONObject json = Configuration.getInstance().toJson();
        try {

            json.put("connection", getConnectionInfo());
            json.put("hdmi", getHdmiStatusString());
            json.put("root", getRootStatus());
            json.put("space", getSpace());
            json.put("mem", getMemInfo());

        } catch (JSONException ex) {
            Log.e(TAG, "Could not construct JSON object. Exception: %s", ex);
        }
        return json;
    }


    private JSONObject getRootStatus() throws JSONException {
        Log.d(TAG, "getRootStatus");
        JSONObject rootStatus = new JSONObject();

        rootStatus.put("is_rooted", RootTools.isRooted());
        rootStatus.put("has_root", RootTools.hasRoot());
        return rootStatus;
    }

    private JSONObject getConnectionInfo() throws JSONException{
        Log.d(TAG, "getConnectionInfo");
        JSONObject connection = new JSONObject();
        connection.put("mac", NetworkUtil.getMacAddr());
        connection.put("ip", NetworkUtil.getInetAddr());

        return connection;
    }

    private JSONObject getSpace() throws JSONException{
        Log.d(TAG, "getSpace");
        JSONObject space = new JSONObject();

        space.put("free_space", getFreeSpace());
        space.put("total_space", getTotalSpace());

        return space;
    }

    /**
     * Debug.getMemoryInfo fills the structure for the current process; these totals are in
     * kilobytes.
     */
    private JSONObject getMemInfo() throws JSONException {
        Log.d(TAG, "getMemInfo");
        JSONObject mem = new JSONObject();

        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);

        mem.put("total_private_dirty", memInfo.getTotalPrivateDirty());
        mem.put("total_pss", memInfo.getTotalPss());
        mem.put("total_shared_dirty", memInfo.getTotalSharedDirty());

        return mem;
    }


    private long getFreeSpace() {
        Log.d(TAG, "getFreeSpace");
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Widened before multiplying, as the product can be beyond int range.
        return (long)stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * Widened like getFreeSpace; for example 4,000,000 blocks of 4096 bytes is 16,384,000,000
     * bytes, far beyond int range.
     */
    private long getTotalSpace() {
        Log.d(TAG, "getTotalSpace");
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long)stat.getBlockCount() * stat.getBlockSize();
    }

    /**
     * Maps the HDMI code to text: -1 gives DISCONNECTED, 1 gives CONNECTED, and anything else,
     * including 0 when the state file could not be read, gives UNKNOWN.
     */
    public String getHdmiStatusString() {

        int status = hdmi.getStatus();

        String str;

        switch (status) {
            case -1:
                str = "DISCONNECTED";
                break;
            case 1:
                str = "CONNECTED";
                break;
            default:
                str = "UNKNOWN";
                break;
        }

        return str;
    }

    public int getHdmiStatus() {
        Log.d(TAG, "getHdmiStatus");
        return hdmi.getStatus();
    }

    /**
     * Delegates to the activity's restartApp with a fixed reason string.
     */
    public void restart() {
        Log.d(TAG, "restart");
        cp.restartApp("Triggered from dooh");
    }

    public void reboot(){
        Log.d(TAG, "reboot");
        RootTools.reboot();
    }


}
