// Stands in for the app's backend (CORE and POSTS REST APIs, uploads, storage, socket.io): a small
// in-memory replacement server for tests and local runs. Loopback only.
package com.veltaza.feedc.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start: {@code java -cp <classpath> com.veltaza.feedc.stubserver.StubServer <port> [localizable.json]}
 * or in-process {@code StubServer.start(port)} and {@code stop()}. CORE lives under /core/, POSTS at the
 * root, Firebase Storage stand-in uploads at /storage/o/, socket.io on a second loopback port that the
 * config's socket_url names.
 */
public class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A logical error: HTTP 200 with complete:0 (api.md 0.4). */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String field;

        ApiError(int code, String message, String field) {
            super(message);
            this.code = code;
            this.field = field;
        }

        ApiError(int code, String message) {
            this(code, message, null);
        }
    }

    /** A non-JSON reply (files, playlists, images). */
    static class Raw {
        final int status;
        final String type;
        final byte[] bytes;

        Raw(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    interface Route {
        Object handle(Req r) throws Exception;
    }

    /** One request: parameters from the query, a form body, a JSON body or multipart parts. */
    class Req {
        final String method, path, host;
        final Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        final Map<String, byte[]> parts = new HashMap<>();
        final HttpExchange ex;
        byte[] body = new byte[0];
        JsonObject json = new JsonObject();
        String tail = "";

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h != null ? h.replaceAll(":\\d+$", "") : "127.0.0.1";
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), query);
            try (InputStream in = ex.getRequestBody()) {
                body = readAll(in);
            }
            String type = header("Content-Type");
            String text = new String(body, StandardCharsets.UTF_8);
            if (type.startsWith("application/x-www-form-urlencoded")) parseUrlEncoded(text, form);
            else if (type.startsWith("multipart/form-data")) parseMultipart(type);
            else if (type.contains("json") && !text.trim().isEmpty()) {
                JsonElement e = JsonParser.parseString(text);
                if (e.isJsonObject()) json = e.getAsJsonObject();
            }
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        /** http://host:port of this server as the client reached it. */
        String base() {
            return "http://" + host + ":" + port;
        }

        /** A parameter from the form, the JSON body, the multipart parts or the query; null if absent. */
        String str(String key) {
            if (form.containsKey(key)) return form.get(key);
            JsonElement e = json.get(key);
            if (e != null && !e.isJsonNull()) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            if (parts.containsKey(key)) return new String(parts.get(key), StandardCharsets.UTF_8);
            return query.get(key);
        }

        String str(String key, String def) {
            String v = str(key);
            return v == null ? def : v;
        }

        long lng(String key, long def) {
            String v = str(key);
            if (v == null || v.trim().isEmpty()) return def;
            try {
                return (long) Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Invalid " + key, key);
            }
        }

        double dbl(String key, double def) {
            String v = str(key);
            try {
                return v == null || v.isEmpty() ? def : Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean flag(String key) {
            String v = str(key);
            return "1".equals(v) || "true".equalsIgnoreCase(v);
        }

        boolean has(String key) {
            return str(key) != null;
        }

        /** The caller's account when credentials are sent; null for guests. A wrong token gives 111. */
        Store.User viewer() {
            return store.authenticate(first("token", "Token"), first("user_id", "userId", "UserId", "userid"));
        }

        /** The caller's account; guests get an error. */
        Store.User me() {
            Store.User u = viewer();
            if (u == null) throw new ApiError(110, "Please sign in first");
            return u;
        }

        /** The caller's place: its account's, or the one its guest session set; null when none is known. */
        String place() {
            Store.User u = viewer();
            return u != null ? u.placeId : store.guestPlaces.get(viewerKey());
        }

        /** The caller's id as a string for cursors (guest ids included). */
        String viewerKey() {
            Store.User u = viewer();
            return u != null ? String.valueOf(u.id) : "guest" + first("user_id", "userId", "UserId", "userid");
        }

        String first(String... keys) {
            for (String k : keys) {
                String v = str(k);
                if (v != null && !v.isEmpty()) return v;
            }
            return null;
        }

        private void parseMultipart(String type) {
            int b = type.indexOf("boundary=");
            if (b < 0) return;
            byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, boundary, 0);
            while (pos >= 0) {
                int start = pos + boundary.length + 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, boundary, start);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (m.find()) {
                    byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                    parts.put(m.group(1), content);
                }
                pos = next;
            }
        }
    }

    final Store store = new Store(this);
    final Map<String, Route> routes = new HashMap<>();
    final List<Object[]> prefixRoutes = new ArrayList<>();
    final File localizable;
    int port;
    int socketPort;
    private HttpServer http;
    private ExecutorService pool;
    private SocketRelay socket;
    volatile boolean down, updateAvailable;

    StubServer(File localizable) {
        this.localizable = localizable;
        AccountApi.register(this);
        DiscoverApi.register(this);
        PostsApi.register(this);
        ChatApi.register(this);
        StreamApi.register(this);
        MediaApi.register(this);
    }

    void route(String method, String path, Route r) {
        routes.put(method + " " + path, r);
    }

    /** A route for every path that starts with prefix; the rest of the path is in Req.tail. */
    void prefix(String method, String prefix, Route r) {
        prefixRoutes.add(new Object[]{method, prefix, r});
    }

    public static StubServer start(int port) {
        return start(port, new File("src/main/res/raw/localizable.json"));
    }

    public static StubServer start(int port, File localizable) {
        StubServer s = new StubServer(localizable);
        try {
            s.startOn(port, freePort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return s;
    }

    private void startOn(int httpPort, int sockPort) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
        port = http.getAddress().getPort();
        socketPort = sockPort;
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
        socket = new SocketRelay(this);
        socket.start("127.0.0.1", socketPort);
    }

    /** Stops at once; the socket.io server's threads wind down in the background (about two seconds). */
    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        if (socket != null) {
            Thread t = new Thread(socket::stop, "stub-socket-stop");
            t.setDaemon(true);
            t.start();
        }
    }

    SocketRelay relay() {
        return socket;
    }

    public int port() {
        return port;
    }

    public int socketPort() {
        return socketPort;
    }

    /** While down, every request fails with HTTP 503, as an unreachable backend fails the app's calls. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** A newer app version is out: the config tells the app to offer the update (should_update). */
    public void setUpdateAvailable(boolean available) {
        updateAvailable = available;
    }

    /** The privacy policy changed: every existing account is asked to accept it (privacy_policy_changed). */
    public void changePrivacyPolicy() {
        synchronized (store) {
            for (Store.User u : store.users.values()) u.privacyChanged = 1;
        }
    }

    /** The SMS code of a phone verification request (the code is also the phone's last four digits). */
    public String smsCode(String requestId) {
        synchronized (store) {
            Store.Verification v = store.verifications.get(requestId);
            return v == null ? null : v.code;
        }
    }

    /** What was reported so far (users, posts, problems, removed accounts), oldest first. */
    public List<String> reports() {
        synchronized (store) {
            return new ArrayList<>(store.reports);
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    JsonObject localizable() {
        try {
            if (localizable != null && localizable.isFile()) {
                JsonElement e = JsonParser.parseString(new String(Files.readAllBytes(localizable.toPath()), StandardCharsets.UTF_8));
                if (e.isJsonObject()) return e.getAsJsonObject();
            }
        } catch (Exception ignored) {
            // an unreadable file counts as missing
        }
        return new JsonObject();
    }

    private void serve(HttpExchange ex) throws IOException {
        if (down) {
            send(ex, 503, new byte[0]);
            return;
        }
        Object result;
        int status = 200;
        try {
            Req r = new Req(ex);
            Route route = routes.get(r.method + " " + r.path);
            if (route == null) {
                for (Object[] p : prefixRoutes) {
                    if (p[0].equals(r.method) && r.path.startsWith((String) p[1]) && r.path.length() > ((String) p[1]).length()) {
                        route = (Route) p[2];
                        r.tail = r.path.substring(((String) p[1]).length());
                        break;
                    }
                }
            }
            if (route == null) {
                status = 404;
                result = error(404, "Not found: " + r.method + " " + r.path, null);
            } else if (route instanceof MediaApi.Unlocked) {
                result = route.handle(r);
            } else {
                synchronized (store) {
                    store.base = r.base();
                    result = route.handle(r);
                }
            }
        } catch (ApiError e) {
            result = error(e.code, e.getMessage(), e.field);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            result = error(500, String.valueOf(e), null);
        }
        if (result instanceof Raw) {
            Raw raw = (Raw) result;
            status = raw.status;
            ex.getResponseHeaders().set("Content-Type", raw.type);
            send(ex, status, raw.bytes);
            return;
        }
        JsonElement json = result instanceof JsonElement ? (JsonElement) result
                : result == null ? Store.obj("complete", 1) : GSON.toJsonTree(result);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(bytes);
        }
    }

    static JsonObject error(int code, String message, String field) {
        JsonObject o = Store.obj("complete", 0, "error_code", code, "error_message", message);
        if (field != null) o.addProperty("error_field", field);
        return o;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception ignored) {
                into.put(k, v);
            }
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File loc = new File(args.length > 1 ? args[1] : "src/main/res/raw/localizable.json");
        StubServer s = start(port, loc);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stub server on http://127.0.0.1:" + s.port() + "/ (CORE /core/, socket.io port "
                + s.socketPort() + ", localizable " + loc.getAbsolutePath() + (loc.isFile() ? "" : " (missing)") + ")");
        Thread.currentThread().join();
    }
}
