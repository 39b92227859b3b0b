// Stand-in for the app's media server: a small local HTTP server for the tests and the start runner.
// It serves the track files, a .m3u playlist, a live stream and a SHOUTcast-style /7.html status line
// computed from its own fields. Its address is R.string.media_server (res/values/arrays.xml).
package com.mivorio.dev452380.app474854;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MediaServer implements HttpHandler {
    public String songTitle = "Morning Show, Part 1";
    public int online = 1;
    public int currentListeners = 3;
    public int uniqueListeners = 2;
    public int peakListeners = 9;
    public int maxListeners = 100;
    public int bitrate = 128;
    /** When set, /7.html serves this text instead of the status line. */
    public String statusPage;

    private final String base;
    private final HttpServer server;
    private final byte[] audio;

    public MediaServer(String baseUrl) throws IOException {
        base = baseUrl;
        audio = Files.readAllBytes(Paths.get("src/main/assets/audio/chime.wav"));
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(baseUrl).getPort()), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith(".wav")) {
            send(exchange, 200, "audio/wav", audio);
        } else if (path.equals("/live")) {
            send(exchange, 200, "audio/mpeg", audio);
        } else if (path.equals("/list.m3u")) {
            send(exchange, 200, "audio/x-mpegurl", text("#EXTM3U\n#EXTINF:1,Server tone\n" + base
                    + "/remote.wav\n#EXTINF:-1,Server radio\n" + base + "/live\n"));
        } else if (path.equals("/7.html")) {
            String body = statusPage != null ? statusPage : "<html><body>" + currentListeners + "," + online + ","
                    + peakListeners + "," + maxListeners + "," + uniqueListeners + "," + bitrate + "," + songTitle
                    + "</body></html>";
            send(exchange, 200, "text/html", text(body));
        } else if (path.equals("/page.html")) {
            send(exchange, 200, "text/html", text("<html><body>Not audio</body></html>"));
        } else {
            send(exchange, 404, "text/plain", text("Not found"));
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
