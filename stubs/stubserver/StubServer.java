// Stand-in for the app's two servers, server.example and app-host.example, which can't be had here: a small
// HTTP server on 127.0.0.1 port 80, which the hosts file stubs/hosts names for both. It serves the banner page
// from launcher_html.html and the notes from notes.tsv (time, type, subject and message, a tab between).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    static final String DIR = "stubs/stubserver/";

    public static void start() throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.createContext("/ariv/launcher_html.php",
                ex -> answer(ex, Files.readString(Path.of(DIR + "launcher_html.html"))));
        server.createContext("/service/dnots.php", ex -> answer(ex, notes(ex.getRequestURI().getQuery())));
        server.start();
    }

    // The notes newer than the request's last_checked, with the time up to which they go as the new last_checked.
    static String notes(String query) throws IOException {
        String lastChecked = "";
        for (String param : query.split("&")) {
            if (param.startsWith("last_checked=")) lastChecked = param.substring("last_checked=".length());
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        List<JSONObject> nots = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(DIR + "notes.tsv"))) {
            String[] note = line.split("\t");
            if (note[0].compareTo(lastChecked) > 0 && note[0].compareTo(now) <= 0) {
                nots.add(new JSONObject(Map.of("type", note[1], "subject", note[2], "message", note[3])));
            }
        }
        return new JSONObject(Map.of("last_checked", now, "nots", new JSONArray(nots))).toString();
    }

    static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
