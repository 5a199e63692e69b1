/*
 * Small HTTP core shared by the stand-ins for the model service and the NLP service that the
 * program starts on Windows: one JDK HttpServer on 127.0.0.1 with a table of exact paths, JSON
 * replies (application/json) through Jackson, and request body, query and form helpers. Logical
 * errors are answered with HTTP 200 and a non-zero code, as the callers expect; an unknown path
 * gets 404.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Http {
    static final ObjectMapper JSON = new ObjectMapper();

    /** A route returns the object to send as JSON, or null when it has written the reply itself. */
    interface Route {
        Object handle(HttpExchange ex) throws Exception;
    }

    private Http() {
    }

    /** Starts a server on 127.0.0.1:port serving the given exact paths on daemon threads. */
    static HttpServer serve(int port, Map<String, Route> routes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            try (ex) {
                Route route = routes.get(ex.getRequestURI().getPath());
                if (route == null) {
                    send(ex, 404, "application/json", JSON.writeValueAsBytes(
                            Map.of("code", 404, "message", "no such endpoint: " + ex.getRequestURI().getPath())));
                    return;
                }
                Object reply;
                try {
                    reply = route.handle(ex);
                } catch (Exception e) {
                    reply = map("code", -1, "status", -1, "message", e.toString());
                }
                if (reply != null) {
                    send(ex, 200, "application/json", JSON.writeValueAsBytes(reply));
                }
            } catch (IOException e) {
                // The client went away; nothing to answer.
            }
        });
        server.start();
        return server;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Parses "a=1&b=2" (query string or form body), URL-decoded as UTF-8. */
    static Map<String, String> params(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isBlank()) {
            return out;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    static Integer intOrNull(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** An insertion-ordered map from key, value pairs; values may be null (sent as JSON null). */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Replies, then stops the server and runs onQuit on a separate thread. */
    static Route quit(Runnable onQuit) {
        return ex -> {
            send(ex, 200, "application/json", JSON.writeValueAsBytes(map("code", 0, "message", "quitting")));
            HttpServer server = ex.getHttpContext().getServer();
            new Thread(() -> {
                server.stop(0);
                onQuit.run();
            }, "stand-in-quit").start();
            return null;
        };
    }
}
