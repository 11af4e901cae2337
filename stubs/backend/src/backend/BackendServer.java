/*
 * Serves the app's REST calls from a loopback-only socket and an in-memory Store instead of the
 * remote backend, handling one request at a time per Store because handle locks it, turning an
 * ApiError into its own status and body and any other runtime failure into a 500 whose message
 * carries the exception text.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's REST backend (the server behind R.string.api_host), for running the app here.
 * Plain JDK HttpServer + Gson, on 127.0.0.1 at port 8089 (system property backend.port), serving only
 * the endpoints the app calls (see {@link Api}) over an in-memory {@link Store} loaded from the seed
 * backend-seed.json (classpath) or the file in system property backend.seed.
 * On its own: java -cp <classes>:stubs/backend/data:<gson.jar> backend.BackendServer
 * In tests: BackendServer.start(8089) once, then reset() before each test.
 */
public class BackendServer {
    private static final String STOP_KEY = "backend.stand-in.stop.";
    private static BackendServer instance;

    private final HttpServer server;
    private final Api api = new Api();
    private volatile Store store = Store.load();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /**
     * Starts the server once on that port (later calls return the running one). A server left on the
     * port by another class loader (e.g. another Robolectric sandbox) is stopped first.
     */
    public static synchronized BackendServer start(int port) {
        if (instance == null) {
            Object previous = System.getProperties().remove(STOP_KEY + port);
            if (previous instanceof Runnable) ((Runnable) previous).run();
            try {
                instance = new BackendServer(port);
            } catch (IOException e) {
                throw new IllegalStateException("backend stand-in cannot listen on port " + port, e);
            }
            HttpServer server = instance.server;
            System.getProperties().put(STOP_KEY + port, (Runnable) () -> server.stop(0));
        }
        return instance;
    }

    /** Starts it on the port of system property backend.port, default 8089. */
    public static BackendServer start() {
        return start(Integer.getInteger("backend.port", 8089));
    }

    public static void main(String[] args) {
        BackendServer s = start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.port() + "/");
    }

    /** Reloads the whole state (data, sessions) from the seed. */
    public void reset() {
        store = Store.load();
    }

    public Store store() {
        return store;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (instance != null) {
            System.getProperties().remove(STOP_KEY + instance.port());
            instance.server.stop(0);
            instance = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try (InputStream in = ex.getRequestBody()) {
            byte[] raw = in.readAllBytes();
            Request r = new Request(ex, new String(raw, StandardCharsets.UTF_8));
            Store s = store;
            synchronized (s) {
                reply = api.dispatch(s, r);
            }
        } catch (ApiError e) {
            reply = Reply.json(e.status, e.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, Api.message("Error interno: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    /** One HTTP request: method, path, query values, headers, JSON body. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final JsonObject body;
        final HttpExchange exchange;
        JsonObject user;
        String token;

        Request(HttpExchange ex, String text) {
            exchange = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                    query.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            JsonObject parsed = new JsonObject();
            if (!text.trim().isEmpty()) {
                try {
                    JsonElement e = JsonParser.parseString(text);
                    if (e.isJsonObject()) parsed = e.getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new ApiError(400, Api.message("El cuerpo no es JSON válido."));
                }
            }
            body = parsed;
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String q(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> qs(String name) {
            return query.getOrDefault(name, new ArrayList<>());
        }

        /** An integer query value, or def when absent or blank. */
        long qLong(String name, long def) {
            String v = q(name);
            if (v == null || v.isEmpty()) return def;
            try {
                return Long.parseLong(v);
            } catch (NumberFormatException e) {
                throw new ApiError(400, Api.message("Parámetro " + name + " inválido."));
            }
        }

        /** A boolean query value, or null when absent. */
        Boolean qBool(String name) {
            String v = q(name);
            return v == null ? null : Boolean.valueOf(v);
        }
    }

    /** An answer: status, content type and bytes. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] bytes;

        Reply(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        static Reply json(int status, JsonObject body) {
            return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A refusal: the status and the JSON body the app reads. */
    static final class ApiError extends RuntimeException {
        final int status;
        final JsonObject body;

        ApiError(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }
}
