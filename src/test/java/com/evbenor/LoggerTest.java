/*
 * Checks what the player's Logger and its log upload send to a recording HTTP server on port 8080.
 * record installs a handler that decodes gzip bodies, stores each request as "METHOD URI
 * [(encoding)] body", and answers every request with the same text. awaitRequest polls those
 * records. The answer given to the player's logs request decides whether the device log is
 * uploaded.
 */
package com.evbenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against a recorder on the port that config.json names. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    /**
     * The server's handler thread adds to this list while the test thread iterates it, hence a
     * copy-on-write list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /**
     * Must run before Host.start so requests sent during startup are recorded. The fixed port
     * allows one recorder at a time, and tearDown frees it.
     */
    private void record(String logsAnswer) throws Exception {
        server = Host.serve(8080, ex -> {
            InputStream body = ex.getRequestBody();
            String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
            if ("gzip".equals(encoding)) {
                body = new GZIPInputStream(body);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            body.transferTo(bytes);
            // Records look like "POST /log {...}" or "POST /players/<id>/logs (gzip) <text>", with
            // the body already decoded.
            received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (encoding != null ? " (" + encoding + ") " : " ") + bytes.toString(StandardCharsets.UTF_8));
            byte[] answer = logsAnswer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
    }

    private String awaitRequest(String part) throws Exception {
        // Polls for 250 × 20 ms, about 5 s. It returns the first record containing part, or null.
        for (int i = 0; i < 250; i++) {
            for (String request : received) {
                if (request.contains(part)) {
                    return request;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void serverLinesArriveAndDebugStaysLocal() throws Exception {
        record("1");
        Host.start();
        // Cutting off the "POST /log " prefix leaves the JSON body, whose deviceId is the
        // ANDROID_ID Host.reset sets.
        JSONObject started = new JSONObject(awaitRequest("Android Player (1.0) started").substring("POST /log ".length()));
        assertEquals("0123456789abcdef", started.getString("deviceId"));
        assertTrue(started.getString("payload").endsWith("CastmillPlayer - Android Player (1.0) started"));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Before CASTMILL_DEBUG is set, the debug line is not printed. Once it is set, debug
            // lines print with a [DEBUG] tag, and fatal lines are sent to the server.
            new Logger("T").debug("quiet line");
            Configuration.getInstance().CASTMILL_DEBUG = true;
            new Logger("T").debug("debug line");
            new Logger("T").fatal("fatal line");
        } finally {
            System.setOut(out);
        }
        // Waiting for the fatal line first means the check on received runs after that request
        // arrived.
        assertTrue(awaitRequest("T - fatal line").startsWith("POST /log "));
        assertFalse(received.toString().contains("line\\\""));
        assertFalse(printed.toString().contains("quiet line"));
        assertTrue(printed.toString().contains("[DEBUG]: T - debug line"));
    }

    @Test
    public void logsAnswerZeroBringsGzippedDeviceLog() throws Exception {
        // The answer "0" to the player's logs request makes it POST the device log gzip-encoded.
        // The decoded body must equal the logcat.txt test resource exactly.
        record("0");
        Host.start();
        String upload = awaitRequest("POST /players/0123456789abcdef/logs");
        String log = new String(Files.readAllBytes(Paths.get("src/test/resources/logcat.txt")), StandardCharsets.UTF_8);
        assertEquals("POST /players/0123456789abcdef/logs (gzip) " + log, upload);
    }

    @Test
    public void otherLogsAnswerBringsNothing() throws Exception {
        // With the answer "1", the test waits for the GET plus 500 ms and expects no upload to
        // /players/.
        record("1");
        Host.start();
        awaitRequest("GET /players/0123456789abcdef/logs");
        Thread.sleep(500);
        assertFalse(received.toString().contains("POST /players/"));
    }
}
