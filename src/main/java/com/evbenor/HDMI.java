/*
 * Reads the kernel's HDMI switch state file under /sys and reduces its text to 1 when a display is
 * reported attached, -1 when not, and 0 when the file cannot be read.
 */
package com.evbenor;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HDMI {
    private static final String TAG = "HDMI";
    private final String HDMI_CONNECT_PATH = "/sys/class/switch/hdmi/state";
    private Context context;

    public HDMI(Context ctx) {
        context = ctx;
    }

    /**
     * Returns 1 if connected, -1 if disconnected, 0 if unknown.
     */
    public int getStatus() {
        Log.d(TAG, "getStatus");
        InputStream in = null;
        // Stays 0 when opening or reading throws IOException, which getHdmiStatusString shows as
        // UNKNOWN.
        int status = 0;
        try {
            File hdmi = new File(HDMI_CONNECT_PATH);
            in = new FileInputStream(hdmi);
            byte[] buffer = new byte[1024];
            int size = in.read(buffer);
            String result = new String(buffer, 0, size);
            Log.d(TAG, "getStatus: " + result);
            // Any "1" in the text counts as connected; for example "1\n" gives 1 and "0\n" gives
            // -1.
            if (result.contains("1")) {
                status = 1;
            } else {
                status = -1;
            }
        } catch (IOException e) {
            Log.e(TAG, "getStatus: ", e);
        } finally {
            try {
                // Closing in finally releases the stream on both the success path and the
                // IOException path.
                if (in != null) in.close();
            } catch (Exception ex) {
                Log.e(TAG, "getStatus: ", ex);
            }
        }
        return status;
    }
}
