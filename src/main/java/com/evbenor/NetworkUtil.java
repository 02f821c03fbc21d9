/*
 * Finds one network interface and reports its MAC and IPv4 address. Both public getters call inUse
 * afresh, so each walks the interface list again, and errors never leave this class: they are
 * logged and answered with "".
 */
package com.evbenor;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Addresses of the network interface in use: the first one that is up, not loopback, and has an
 * IPv4 address. Both answers are "" when there is none.
 */
public class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    /**
     * Returns the first IPv4 address in the enumeration's order. It returns null when an interface
     * has only IPv6 addresses.
     */
    private static Inet4Address inetAddr(NetworkInterface nif) {
        for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
            if (addr instanceof Inet4Address) {
                return (Inet4Address) addr;
            }
        }
        return null;
    }

    /**
     * When several interfaces qualify, enumeration order decides which one is used. Any exception
     * from listing or querying interfaces is logged and treated as no interface.
     */
    private static NetworkInterface inUse() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback() && inetAddr(nif) != null) {
                    return nif;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "inUse: ", e);
        }
        return null;
    }

    public static String getMacAddr() {
        NetworkInterface nif = inUse();
        try {
            // getHardwareAddress can be null, for example on interfaces without a hardware
            // address. That case gives "", the same as having no interface.
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder str = new StringBuilder();
            for (byte b : mac) {
                // Each byte becomes two lowercase hex digits, with colons between them. Bytes 0x0A
                // and 0xFF give "0a:ff", because the formatter prints a negative byte as its
                // unsigned value.
                str.append(str.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            return str.toString();
        } catch (Exception e) {
            Log.e(TAG, "getMacAddr: ", e);
            return "";
        }
    }

    public static String getInetAddr() {
        NetworkInterface nif = inUse();
        // inUse only returns interfaces for which inetAddr found an IPv4 address. Its host address
        // in dotted form is the answer.
        return nif == null ? "" : inetAddr(nif).getHostAddress();
    }
}
