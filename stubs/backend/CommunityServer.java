// Stand-in of the app's backend (backend.example, app.example, clips.example, /api/...): a small HTTP server on loopback.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves a folder of community sounds: each "name.mid" (audio bytes, e.g. mp3) is a sound, "name.gif" its
 * animation, the text file "androidversion" the app version offered. getMemes lists the sounds as
 * {"timestamp": newest change in the folder (ms), "androidversion": ..., "data": {name: [hasGif 0/1, time (s)]}};
 * "/api/name.mid" and "/api/name.gif" serve the files; setMemeCounters adds the posted {"data": {title: count}}
 * to the totals and answers all totals as {"data": {title: total}}, as getMemeCounters does; sug/text stores the
 * text. Totals and suggestions live as long as the server. The Authorization header is not checked.
 */
public class CommunityServer {
    private final File folder;
    private final Map<String, Long> totals = new TreeMap<>();
    private final List<String> suggestions = new ArrayList<>();
    private HttpServer server;

    public CommunityServer(File folder) {
        this.folder = folder;
    }

    /** Binds 127.0.0.1:80, where the three host names point (hosts file). */
    public CommunityServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/api/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public synchronized List<String> suggestions() {
        return new ArrayList<>(suggestions);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        if (name.equals("getMemes")) {
            send(exchange, 200, memes().getBytes(StandardCharsets.UTF_8));
        } else if (name.equals("setMemeCounters") && exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject posted = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
            synchronized (this) {
                for (Map.Entry<String, JsonElement> e : posted.entrySet()) {
                    totals.merge(e.getKey(), e.getValue().getAsLong(), Long::sum);
                }
            }
            send(exchange, 200, counters().getBytes(StandardCharsets.UTF_8));
        } else if (name.equals("getMemeCounters")) {
            send(exchange, 200, counters().getBytes(StandardCharsets.UTF_8));
        } else if (name.startsWith("sug/") && name.length() > 4) {
            synchronized (this) {
                suggestions.add(name.substring(4));
            }
            send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(folder, name);
            boolean served = (name.endsWith(".mid") || name.endsWith(".gif")) && !name.contains("/") && file.isFile();
            send(exchange, served ? 200 : 404, served ? Files.readAllBytes(file.toPath()) : new byte[0]);
        }
    }

    private String memes() throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        long timestamp = folder.lastModified();
        JsonObject data = new JsonObject();
        for (File f : files) {
            timestamp = Math.max(timestamp, f.lastModified());
            String name = f.getName();
            if (name.endsWith(".mid")) {
                String title = name.substring(0, name.length() - 4);
                JsonArray entry = new JsonArray();
                entry.add(new File(folder, title + ".gif").isFile() ? 1 : 0);
                entry.add(f.lastModified() / 1000);
                data.add(title, entry);
            }
        }
        File version = new File(folder, "androidversion");
        JsonObject list = new JsonObject();
        list.addProperty("timestamp", timestamp);
        list.addProperty("androidversion", version.isFile() ? Files.readString(version.toPath()).trim() : "");
        list.add("data", data);
        return list.toString();
    }

    private synchronized String counters() {
        JsonObject data = new JsonObject();
        totals.forEach(data::addProperty);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer.toString();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
