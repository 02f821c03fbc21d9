/*
 * Wraps the system WifiManager, obtained through the player activity's context at construction, to
 * report and toggle the Wi-Fi radio.
 */
package com.evbenor;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

public class Connection {
    private static final String TAG = "Connection";

    private WifiManager wifiManager;
    private CastmillPlayer activity = null;


    public Connection() {
        wifiManager = (WifiManager) CastmillPlayer.get().getSystemService(Context.WIFI_SERVICE);
    }


    /**
     * The result comes from isWifiEnabled, so it reflects whether the radio is switched on.
     */
    public boolean isWifiConnected() {
        Log.d(TAG, "isWifiConnected");
        return wifiManager.isWifiEnabled();
    }

    public void connectWifi() {
        Log.d(TAG, "connectWifi");
        wifiManager.setWifiEnabled(true);
    }

    public void disconnectWifi() {
        Log.d(TAG, "disconnectWifi");
        wifiManager.setWifiEnabled(false);
    }


}
