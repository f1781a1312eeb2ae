// Stand-in for the city's API server, the live GPS feed and the feedback server, which cannot be had:
// one plain JDK HTTP server on a port of this machine, serving all three from the same routes and stops
// data as the app's asset (src/main/data/sumy/*.json).
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

/**
 * Paths (GET and POST are both taken everywhere):
 * <ul>
 * <li>{@code /api/sumy/update} with repeated {@code r[]} route ids: vehicles of those routes; with all of
 * {@code n, e, s, w} (bounds): every vehicle inside them instead.</li>
 * <li>{@code /api/sumy/update/status/}: {@code {routeId: vehicle count}} for every route.</li>
 * <li>{@code /api/sumy/sync}: empty body.</li>
 * <li>{@code /api/sumy/mapping}: {@code {routeId: trackerId}} of the current data.</li>
 * <li>{@code /api/sumy/upgrade?current=&upgrade=}: routes, stops, routes_delete, stops_delete between
 * two held versions (see {@link TransitData}).</li>
 * <li>{@code /feed/{bus|trol}<name>.json}: {@code {"rows":[{CarId, X, Y, Dir, Timestamp, CarName}]}} of
 * the route of that name ('а' written as 'A').</li>
 * <li>{@code /feedback/ajax.php?file=captcha} and {@code ?file=feedback} (see {@link FeedbackDesk}).</li>
 * </ul>
 * Every reply carries {@code Current-Timestamp} (ms). Data comes from the constructor's folder, else
 * the system property {@code stub.server.data}, else {@code src/main/data/sumy} under the working
 * folder.
 */
public class CityServer {
    public static final String API = "/api/";
    public static final String FEED = "/feed/";
    public static final String FEEDBACK = "/feedback/";

    private final TransitData data;
    private final Fleet fleet;
    private final FeedbackDesk feedback = new FeedbackDesk();
    private final List<String> requests = new ArrayList<>();
    private volatile LongSupplier clock = System::currentTimeMillis;
    private HttpServer server;
    private ExecutorService executor;

    public CityServer() throws IOException {
        this(Paths.get(System.getProperty("stub.server.data", "src/main/data/sumy")));
    }

    public CityServer(Path dataDir) throws IOException {
        data = new TransitData(dataDir);
        fleet = new Fleet(data);
    }

    /** Starts on a free port; returns the port. */
    public int start() throws IOException {
        return start(0);
    }

    /** Starts on the given port of 127.0.0.1 (0 = a free one); returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "city-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** For Remote Config {@code api_url_primary}; the app adds "sumy/". */
    public String getApiUrl() {
        return getBaseUrl() + API;
    }

    public String getFeedUrl() {
        return getBaseUrl() + FEED;
    }

    public String getFeedbackUrl() {
        return getBaseUrl() + FEEDBACK;
    }

    /** Sets where the time comes from (ms); the wall clock unless set. */
    public void setClock(LongSupplier clock) {
        this.clock = clock;
    }

    public TransitData getData() {
        return data;
    }

    public Fleet getFleet() {
        return fleet;
    }

    /** The feedback forms accepted so far, each with all its fields. */
    public List<Map<String, String>> getFeedback() {
        return feedback.accepted();
    }

    /** Every request so far as "METHOD /path?query", oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            synchronized (requests) {
                requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            }
            Map<String, List<String>> params = new LinkedHashMap<>();
            parseForm(query, params);
            if ("POST".equals(ex.getRequestMethod())) {
                parseForm(readBody(ex.getRequestBody()), params);
            }
            long now = clock.getAsLong();
            ex.getResponseHeaders().set("Current-Timestamp", String.valueOf(now));
            String method = ex.getRequestMethod();
            if (!"GET".equals(method) && !"POST".equals(method)) {
                send(ex, 405, "text/plain", "Method not allowed");
            } else if (path.startsWith(API + "sumy/")) {
                api(ex, trimSlash(path.substring((API + "sumy/").length())), params, now);
            } else if (path.startsWith(FEED)) {
                feed(ex, URLDecoder.decode(path.substring(FEED.length()), "UTF-8"), now);
            } else if (path.equals(FEEDBACK + "ajax.php")) {
                feedback(ex, params);
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String call, Map<String, List<String>> params, long now) throws IOException {
        switch (call) {
            case "update":
                sendJson(ex, update(params, now));
                break;
            case "update/status":
                JsonObject counts = new JsonObject();
                for (JsonObject route : data.current().routes.values()) {
                    counts.addProperty(route.get("id").getAsString(), fleet.ofRoute(route, now).size());
                }
                sendJson(ex, counts);
                break;
            case "sync":
                ex.sendResponseHeaders(200, -1);
                break;
            case "mapping":
                sendJson(ex, data.mapping());
                break;
            case "upgrade":
                Long from = number(first(params, "current"));
                Long to = number(first(params, "upgrade"));
                JsonObject reply = from == null || to == null ? null : data.upgrade(from, to);
                if (reply == null) {
                    send(ex, 404, "text/plain", "No such version");
                } else {
                    sendJson(ex, reply);
                }
                break;
            default:
                send(ex, 404, "text/plain", "Not found");
        }
    }

    private JsonArray update(Map<String, List<String>> params, long now) {
        JsonArray list = new JsonArray();
        Double n = decimal(first(params, "n")), e = decimal(first(params, "e"));
        Double s = decimal(first(params, "s")), w = decimal(first(params, "w"));
        if (n != null && e != null && s != null && w != null) {
            for (Fleet.Vehicle v : fleet.all(now)) {
                if (v.lat >= s && v.lat <= n && v.lng >= w && v.lng <= e) {
                    list.add(Fleet.toApi(v));
                }
            }
            return list;
        }
        Set<Long> seen = new HashSet<>();
        List<String> ids = params.get("r[]");
        if (ids != null) {
            for (String id : ids) {
                Long routeId = number(id);
                JsonObject route = routeId == null ? null : data.current().routes.get(routeId);
                if (route != null && seen.add(routeId)) {
                    for (Fleet.Vehicle v : fleet.ofRoute(route, now)) {
                        list.add(Fleet.toApi(v));
                    }
                }
            }
        }
        return list;
    }

    /** The feed names a route by type and name; any held version's name is known. */
    private void feed(HttpExchange ex, String file, long now) throws IOException {
        for (TransitData.Version version : data.newestFirst()) {
            for (JsonObject route : version.routes.values()) {
                String name = (route.get("type").getAsInt() == 2 ? "trol" : "bus")
                        + route.get("name").getAsString().trim().replace("\u0430", "A") + ".json";
                if (name.equals(file)) {
                    JsonArray rows = new JsonArray();
                    JsonObject current = data.current().routes.get(route.get("id").getAsLong());
                    if (current != null) {
                        for (Fleet.Vehicle v : fleet.ofRoute(current, now)) {
                            rows.add(Fleet.toFeed(v));
                        }
                    }
                    JsonObject reply = new JsonObject();
                    reply.add("rows", rows);
                    sendJson(ex, reply);
                    return;
                }
            }
        }
        send(ex, 404, "text/plain", "Not found");
    }

    private void feedback(HttpExchange ex, Map<String, List<String>> params) throws IOException {
        String session = cookie(ex, FeedbackDesk.COOKIE);
        String file = first(params, "file");
        if ("captcha".equals(file)) {
            FeedbackDesk.Captcha captcha = feedback.issue(session);
            if (captcha.newSession) {
                ex.getResponseHeaders().add("Set-Cookie", FeedbackDesk.COOKIE + "=" + captcha.session + "; Path=" + FEEDBACK);
            }
            sendJson(ex, new JsonPrimitive(captcha.code));
        } else if ("feedback".equals(file) && "POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                if (!e.getKey().equals("file")) {
                    form.put(e.getKey(), e.getValue().get(e.getValue().size() - 1));
                }
            }
            FeedbackDesk.Result result = feedback.post(session, form);
            JsonObject reply = new JsonObject();
            reply.addProperty("done", result.done);
            JsonArray messages = new JsonArray();
            for (String m : result.messages) {
                messages.add(m);
            }
            reply.add("messages", messages);
            sendJson(ex, reply);
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    /** A cookie's value; the app sends back the whole Set-Cookie line, so attributes are skipped. */
    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String p = part.trim();
                    if (p.startsWith(name + "=")) {
                        return p.substring(name.length() + 1);
                    }
                }
            }
        }
        return null;
    }

    private static String trimSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void parseForm(String text, Map<String, List<String>> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Long number(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double decimal(String text) {
        try {
            return text == null || text.isEmpty() ? null : Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {@code main [port] [data folder]}: serves until killed. */
    public static void main(String[] args) throws IOException {
        CityServer server = args.length > 1 ? new CityServer(Paths.get(args[1])) : new CityServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("api_url_primary  " + server.getApiUrl());
        System.out.println("live feed        " + server.getFeedUrl());
        System.out.println("feedback         " + server.getFeedbackUrl());
        System.out.println("port " + port);
    }
}
