// Small working replacement for the player's server, on the JDK's HTTP server alone:
// `java stubs/PlayerServer.java [port] [dir]` (8080 and the current folder by default).
//   POST /log                prints the deviceId and the payload
//   GET  /players/ID/logs    how many device logs it holds for that player ("0" until the first upload)
//   POST /players/ID/logs    keeps and prints the log, un-gzipping a body sent with Content-Encoding gzip
//   any other GET or HEAD    the file under dir; "Range: bytes=A-B" is answered 206 with those bytes
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Listens on the loopback address only and routes every request through one handler on "/", which
 * picks the route by method and path; send writes each route's status and body, and any exception
 * out of handle is printed and answered with an empty 500. Uploaded logs are kept per player id in
 * a map in memory, so every count starts again at zero each run.
 */
public class PlayerServer {
    private static final Pattern LOGS = Pattern.compile("/players/([^/]+)/logs");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Map<String, List<String>> logs = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Paths.get(args.length > 1 ? args[1] : ".").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, dir);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, new byte[0]);
            }
        });
        server.start();
        System.out.println("PlayerServer on http://localhost:" + port + "/ serving " + dir);
    }

    private static void handle(HttpExchange ex, Path dir) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Matcher logsPath = LOGS.matcher(path);
        if (method.equals("POST") && path.equals("/log")) {
            System.out.println("log: " + body(ex));
            send(ex, 200, new byte[0]);
        } else if (logsPath.matches()) {
            List<String> held = logs.computeIfAbsent(logsPath.group(1), id -> new ArrayList<>());
            if (method.equals("POST")) {
                String log = body(ex);
                held.add(log);
                System.out.println("device log of " + logsPath.group(1) + ":\n" + log);
                send(ex, 200, new byte[0]);
            } else {
                send(ex, 200, String.valueOf(held.size()).getBytes(StandardCharsets.UTF_8));
            }
        } else if (method.equals("GET") || method.equals("HEAD")) {
            Path file = dir.resolve(path.substring(1)).normalize();
            if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                send(ex, 404, new byte[0]);
                return;
            }
            byte[] data = Files.readAllBytes(file);
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range);
            if (m != null && m.matches()) {
                int start = Integer.parseInt(m.group(1));
                int end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
                byte[] part = new byte[Math.max(0, end - start + 1)];
                System.arraycopy(data, start, part, 0, part.length);
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
                send(ex, 206, part);
            } else {
                send(ex, 200, data);
            }
        } else {
            send(ex, 405, new byte[0]);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
        ex.sendResponseHeaders(status, head ? -1 : (data.length == 0 ? -1 : data.length));
        OutputStream out = ex.getResponseBody();
        if (!head) {
            out.write(data);
        }
        out.close();
    }
}
