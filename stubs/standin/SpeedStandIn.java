/*
 * Answers the speed-test requests that StandInServer routes here when the path contains /speed/,
 * choosing by how the path ends; the atomic counters let tests see how many pings arrived and how
 * many bytes went each way, and failPings makes the earliest pings answer 500.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The speed-test part of the stand-in server, under .../speed/: GET ping answers "pong", GET
 * download?size=N streams N bytes, POST upload answers how many bytes it read from the body.
 * The first failPings pings answer 500.
 */
public class SpeedStandIn {
    public final AtomicLong pings = new AtomicLong();
    public final AtomicLong bytesSent = new AtomicLong();
    public final AtomicLong bytesReceived = new AtomicLong();
    public volatile long failPings;

    public boolean handles(String path) {
        return path.contains("/speed/");
    }

    /**
     * body is the request body, already read by the server.
     */
    public void answer(HttpExchange exchange, String path, byte[] body) throws IOException {
        if (path.endsWith("/ping")) {
            if (pings.incrementAndGet() <= failPings) {
                send(exchange, 500, new byte[0]);
            } else {
                send(exchange, 200, "pong".getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.endsWith("/download")) {
            long size = sizeAsked(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, size > 0 ? size : -1);
            byte[] buffer = new byte[16384];
            try (OutputStream out = exchange.getResponseBody()) {
                for (long left = size; left > 0; ) {
                    int n = (int) Math.min(buffer.length, left);
                    out.write(buffer, 0, n);
                    left -= n;
                    bytesSent.addAndGet(n);
                }
            } catch (IOException ignored) {
                // The client stopped reading: its duration is over.
            }
            exchange.close();
        } else if (path.endsWith("/upload") && "POST".equals(exchange.getRequestMethod())) {
            bytesReceived.addAndGet(body.length);
            send(exchange, 200, String.valueOf(body.length).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static long sizeAsked(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("size=")) {
                    try {
                        return Long.parseLong(pair.substring(5));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return 0;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
