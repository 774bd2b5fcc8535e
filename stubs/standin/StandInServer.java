package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's config and data servers, on 127.0.0.1 at a free port, started in-process
 * by the tests and by the start command.
 * <p>
 * Config: GET .../config/back answers the config JSON it was given (200), 304 when the client's
 * config_hash matches the one in that JSON. Upload: POST .../android/v3/&lt;type&gt; checks
 * X-CLIENT-ID and the X-hmac signature of the body (HMAC-SHA256 keyed with the client secret,
 * uppercase hex), keeps each body it got and answers 200. {@link #failWith(int)} makes every answer
 * that status instead. {@link #redirect()} is the setting that points the SDK's shared HTTP client
 * here: it sends every request to this server, keeping its path and query.
 */
public class StandInServer {

    /** One body that an upload POST delivered. */
    public static class Upload {
        public final String type;
        public final String body;

        Upload(String type, String body) {
            this.type = type;
            this.body = body;
        }
    }

    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    public volatile int configRequests;
    public final VideoStandIn video;
    public final SpeedStandIn speed = new SpeedStandIn();

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private volatile byte[] config;
    private volatile String configHash;
    private volatile int failStatus;

    public StandInServer(String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        video = new VideoStandIn(server);
        server.start();
    }

    /** The base URL, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The config that GET .../config/back answers; its content.config_hash decides the 304. */
    public void setConfig(String json) throws JSONException {
        configHash = new JSONObject(json).getJSONObject("content").optString("config_hash", null);
        config = json.getBytes(StandardCharsets.UTF_8);
    }

    /** Every later answer is this status; 0 answers normally again. */
    public void failWith(int status) {
        failStatus = status;
    }

    /** An interceptor for SdkHelpers.httpClient that sends every request to this server. */
    public Interceptor redirect() {
        return chain -> {
            HttpUrl url = chain.request().url().newBuilder()
                    .scheme("http").host("127.0.0.1").port(server.getAddress().getPort()).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        };
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if (failStatus != 0) {
            answer(exchange, failStatus, null);
        } else if (speed.handles(path)) {
            speed.answer(exchange, path, body);
        } else if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("/config/back")) {
            configRequests++;
            answerConfig(exchange);
        } else if ("POST".equals(exchange.getRequestMethod()) && path.contains("/android/v3/")) {
            answerUpload(exchange, path.substring(path.lastIndexOf('/') + 1), body);
        } else {
            answer(exchange, 404, null);
        }
    }

    private void answerConfig(HttpExchange exchange) throws IOException {
        if (config == null) {
            answer(exchange, 404, null);
        } else if (configHash != null && configHash.equals(queryParameter(exchange, "config_hash"))) {
            answer(exchange, 304, null);
        } else {
            answer(exchange, 200, config);
        }
    }

    private void answerUpload(HttpExchange exchange, String type, byte[] body) throws IOException {
        String id = exchange.getRequestHeaders().getFirst("X-CLIENT-ID");
        String signature = exchange.getRequestHeaders().getFirst("X-hmac");
        if (!clientId.equals(id) || !sign(body).equals(signature)) {
            answer(exchange, 401, null);
            return;
        }
        uploads.add(new Upload(type, new String(body, StandardCharsets.UTF_8)));
        answer(exchange, 200, null);
    }

    private String sign(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(clientSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body)) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        boolean empty = body == null || status == 304;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
