// Starts the player in its host, Robolectric, and plays a page's messages to its "Java" extension:
// each line of the page file (-Dpage=FILE, example/page.jsonl by default) is handed to the extension
// as the page would send it; every reply and event the player posts to the page is printed.
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evbenor.Host;
import com.evbenor.Js;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    private int printed = 0;

    @Test
    public void start() throws Exception {
        Host.start();
        Js js = Host.js();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page", "example/page.jsonl")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("page> " + line);
            js.onMessage(0, line);
            String id = line.trim().startsWith("{") ? new JSONObject(line).optString("id", null) : null;
            for (int waited = 0; id != null && !replied(js, id) && waited < 60000; waited += 100) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            print(js);
        }
    }

    private boolean replied(Js js, String id) throws Exception {
        synchronized (js.posted) {
            for (String msg : js.posted) {
                if (id.equals(new JSONObject(msg).optString("id", null))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void print(Js js) {
        synchronized (js.posted) {
            for (; printed < js.posted.size(); printed++) {
                System.out.println("player> " + js.posted.get(printed));
            }
        }
    }
}
