/*
 * Drives the player's "Java" extension through Host.call, one page message per step, and checks
 * the replies posted to Js.posted for the DeviceInfo, HeartbeatMonitor, Storage and Connection
 * functions. setUp starts a fresh player and a local HTTP server that serves one 3000-byte file
 * and honours a single byte range, so download and size checks need no outside network. tearDown
 * stops that server after each test.
 */
package com.evbenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class JsTest {
    /**
     * A loopback URL the tests expect to fail, used where the answer for an unreachable file is
     * checked.
     */
    private static final String NOBODY = "http://127.0.0.1:9/media.bin";
    /**
     * Filled with i cast to byte, so the values run 0..255 and repeat. A chunk written at the
     * wrong offset shows up as a mismatch.
     */
    private final byte[] media = new byte[3000];
    private CastmillPlayer player;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        player = Host.start().get();
        for (int i = 0; i < media.length; i++) {
            media[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; url() reads it back from the server.
        server = Host.serve(0, ex -> {
            // String.valueOf turns a missing Range header into "null", which does not match, so
            // the whole file is served. "bytes=1000-2999" gives copyOfRange(1000, 3000): 2000
            // bytes with status 206.
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
            byte[] body = range.matches() ? Arrays.copyOfRange(media, Integer.parseInt(range.group(1)), Integer.parseInt(range.group(2)) + 1) : media;
            // For HEAD, length -1 sends no body. Content-Length is still set by hand, so the size
            // can be read without a download.
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(range.matches() ? 206 : 200, head ? -1 : body.length);
            ex.getResponseBody().write(head ? new byte[0] : body);
            ex.close();
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/media.bin";
    }

    @Test
    public void getConfigAnswersConfigurationAndDevice() throws Exception {
        // The reply's args holds the whole configuration object. The uuid checked below is the
        // ANDROID_ID Host.reset sets.
        JSONObject config = Host.call("DeviceInfo.getConfig", "1").getJSONObject("args");
        assertEquals("http://localhost:8080", config.getString("url"));
        assertEquals("3rdparty", config.getString("playerType"));
        assertEquals("0123456789abcdef", config.getJSONObject("device").getString("uuid"));
        assertTrue(config.getJSONObject("connection").has("ip"));
        assertEquals("UNKNOWN", config.getString("hdmi"));
        assertFalse(config.getJSONObject("root").getBoolean("is_rooted"));
        assertTrue(config.getJSONObject("space").getLong("free_space") > 0);
        assertTrue(config.getJSONObject("mem").has("total_pss"));
    }

    @Test
    public void rebootDoesNothingUnrootedAndRestartClosesWithAlarm() throws Exception {
        // No su binary exists here, so reboot is acked but changes nothing: the player keeps
        // running and no relaunch alarm is set.
        assertEquals("ack", Host.call("DeviceInfo.reboot", "1").getString("type"));
        assertFalse(player.isFinishing());
        assertNull(Host.alarmFor(CastmillPlayer.class));

        // restart is acked too, and then sets an alarm about 5000 ms ahead (±1000 ms), saves
        // APP_CLOSED as YES, and finishes the activity.
        assertEquals("ack", Host.call("DeviceInfo.restart", "2").getString("type"));
        ShadowAlarmManager.ScheduledAlarm alarm = Host.alarmFor(CastmillPlayer.class);
        assertEquals(System.currentTimeMillis() + 5000, alarm.getTriggerAtMs(), 1000);
        assertEquals("YES", Settings.getInstance(player).getSetting(Settings.Key.APP_CLOSED));
        assertTrue(player.isFinishing());
    }

    @Test
    public void heartbeatHasNoReplyAndKeepsTickFromRestarting() throws Exception {
        // Without an id, call returns after one idle. An unchanged posted count shows the
        // heartbeat got no reply. A heartbeat before each of two ticks keeps the player from
        // restarting.
        int posted = Host.js().posted.size();
        for (int i = 0; i < 2; i++) {
            Host.call("HeartbeatMonitor.heartbeat", null);
            assertEquals(posted, Host.js().posted.size());
            player.tick();
        }
        assertFalse(player.isFinishing());
    }

    @Test
    public void storageKeepsValuesInSettings() throws Exception {
        Host.call("Storage.set", "1", "volume", "80");
        // A key stored with Storage.set is read back. A key never set is expected to answer "YES".
        assertEquals("80", Host.call("Storage.get", "2", "volume").getString("args"));
        assertEquals("YES", Host.call("Storage.get", "3", "never-set").getString("args"));
    }

    @Test
    public void getFileSizeAnswersContentLengthOrZero() throws Exception {
        // The size is the served Content-Length, 3000. An unreachable URL answers 0 rather than an
        // error.
        assertEquals(media.length, Host.call("Storage.getFileSize", "1", url()).getInt("args"));
        assertEquals(0, Host.call("Storage.getFileSize", "2", NOBODY).getInt("args"));
    }

    @Test
    public void downloadChunksThenDeleteThroughProvider() throws Exception {
        // Arguments are url, file name, first byte and last byte inclusive, so 0..999 is 1000
        // bytes. The reply is a content URI, while the bytes land in filesDir.
        JSONObject first = Host.call("Storage.downloadChunk", "1", url(), "media.bin", 0, 999);
        assertEquals("content://com.evbenor.fileprovider/cache/media.bin", first.getString("args"));
        Host.call("Storage.downloadChunk", "2", url(), "media.bin", 1000, 2999);
        File file = new File(player.getFilesDir(), "media.bin");
        // The second chunk, 1000..2999, completes the file, so the whole file must equal media
        // byte for byte.
        assertArrayEquals(media, Files.readAllBytes(file.toPath()));
        assertTrue(Host.js().posted.toString().contains("\"name\":\"progress\""));

        // A download from the unreachable URL is answered with nack.
        assertEquals("nack", Host.call("Storage.downloadChunk", "3", NOBODY, "other.bin", 0, 9).getString("type"));
        Host.supplyDisk(100L * 1024 * 1024);
        // With free space lowered to 100 MiB, even a 10-byte chunk is refused with err CacheFull.
        assertEquals("CacheFull", Host.call("Storage.downloadChunk", "4", url(), "other.bin", 0, 9).getString("err"));

        // Deleting through the content URI answers 0 and removes the file. A second delete of the
        // same URI answers nack because the file is gone.
        assertEquals(0, Host.call("Storage.deleteFile", "5", first.getString("args")).getInt("args"));
        assertFalse(file.exists());
        assertEquals("nack", Host.call("Storage.deleteFile", "6", first.getString("args")).getString("type"));
    }

    @Test
    public void deletePathRemovesOnlyInsideFilesDir() throws Exception {
        File dir = new File(player.getFilesDir(), "playlist");
        assertTrue(new File(dir, "sub").mkdirs());
        // The path is taken relative to filesDir, and deletion can finish after the reply. The
        // loop below waits up to 100 × 20 ms for the directory to vanish.
        assertEquals(0, Host.call("Storage.deletePath", "1", "playlist").getInt("args"));
        for (int i = 0; i < 100 && dir.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(dir.exists());
        // A path that climbs out of filesDir, and one that does not exist, both get nack.
        assertEquals("nack", Host.call("Storage.deletePath", "2", "../x").getString("type"));
        assertEquals("nack", Host.call("Storage.deletePath", "3", "missing").getString("type"));
    }

    @Test
    public void wifiRadioFollows() throws Exception {
        // Under Robolectric the reported Wi-Fi state follows connectWifi and disconnectWifi.
        Host.call("Connection.connectWifi", "1");
        assertTrue(Host.call("Connection.isWifiConnected", "2").getBoolean("args"));
        Host.call("Connection.disconnectWifi", "3");
        assertFalse(Host.call("Connection.isWifiConnected", "4").getBoolean("args"));
    }

    @Test
    public void unknownFnAndBadJsonAreLoggedWithoutReply() throws Exception {
        // System.out is swapped to capture the player's log lines. The finally block restores it
        // even if onMessage throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        int posted = Host.js().posted.size();
        try {
            // exec answers in the caller's thread, so no reply can come after onMessage returns
            Host.js().onMessage(0, "{\"fn\": \"Nope.nothing\", \"id\": \"1\", \"args\": []}");
            Host.js().onMessage(0, "not json");
        } finally {
            System.setOut(out);
        }
        // Neither the unknown function nor the bad JSON posts anything. Both appear only in the
        // captured log.
        assertEquals(posted, Host.js().posted.size());
        assertTrue(log.toString().contains("[ERROR]: Java - Invalid function: Nope.nothing"));
        assertTrue(log.toString().contains("[ERROR]: Java - onMessage: org.json.JSONException"));
    }
}
