/*
 * Registers three contexts on the shared HttpServer, so requests under those prefixes reach these
 * handlers instead of StandInServer's root handler; each one looks the id up in one concurrent map
 * that put fills, and an id missing from it gets the failure answer described for that endpoint.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video part of the stand-in server: the videos put here are described at GET
 * .../get_video_info?video_id=&lt;id&gt; (URL-encoded fields, player_response JSON with the
 * media URL in streamingData.formats[].url; status=fail with a reason for an unknown id) and at GET
 * .../videos/&lt;id&gt; (an HTML page whose og:video is the media URL; 404 for an unknown id), and
 * served at GET /media/&lt;id&gt;.
 */
public class VideoStandIn {
    private final HttpServer server;
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();

    public VideoStandIn(HttpServer server) {
        this.server = server;
        server.createContext("/get_video_info", this::answerInfo);
        server.createContext("/facebook/videos/", this::answerPage);
        server.createContext("/media/", this::answerMedia);
    }

    /** Makes a video of that id with that media. */
    public void put(String id, byte[] bytes) {
        media.put(id, bytes);
    }

    /** The URL the media of that id is served at. */
    public String mediaUrl(String id) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/media/" + id;
    }

    private void answerInfo(HttpExchange exchange) throws IOException {
        String id = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("video_id=")) {
                id = URLDecoder.decode(pair.substring("video_id=".length()), StandardCharsets.UTF_8);
            }
        }
        String info;
        if (id == null || !media.containsKey(id)) {
            info = "status=fail&reason=" + URLEncoder.encode("Video unavailable", StandardCharsets.UTF_8);
        } else {
            try {
                JSONObject format = new JSONObject().put("url", mediaUrl(id)).put("mimeType", "video/mp4");
                JSONObject playerResponse = new JSONObject()
                        .put("playabilityStatus", new JSONObject().put("status", "OK"))
                        .put("streamingData", new JSONObject().put("formats", new JSONArray().put(format)));
                info = "status=ok&player_response=" + URLEncoder.encode(playerResponse.toString(), StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        answer(exchange, 200, "application/x-www-form-urlencoded", info.getBytes(StandardCharsets.UTF_8));
    }

    private void answerPage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1);
        if (!media.containsKey(id)) {
            answer(exchange, 404, null, null);
            return;
        }
        String page = "<html><head><meta property=\"og:video\" content=\"" + mediaUrl(id) + "\"></head><body></body></html>";
        answer(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void answerMedia(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] bytes = media.get(path.substring(path.lastIndexOf('/') + 1));
        answer(exchange, bytes == null ? 404 : 200, "video/mp4", bytes);
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
