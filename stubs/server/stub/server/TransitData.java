// Stand-in for the city's API server, the live GPS feed and the feedback server, which cannot be had:
// the data side. It holds two versions of the city's routes and stops, read from the app's own
// src/main/data/sumy/*.json: the asset's version and one newer version derived from it.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Routes and stops by data version. The asset's version is {@link #ASSET_VERSION} (the app's default
 * db_version). The newer version {@link #NEWER_VERSION} differs from it in exactly this:
 * route {@link #RENAMED_ROUTE} ("55") is renamed to "56" (name and name_numeric) and gets tracker id
 * 1056 instead of 0, and stop {@link #REMOVED_STOP} (Factory Gate, one side) is removed, from the stops
 * and from every route's stop lists.
 */
public class TransitData {
    public static final long ASSET_VERSION = 1558000000L;
    public static final long NEWER_VERSION = 1560000000L;
    public static final long RENAMED_ROUTE = 55;
    public static final String RENAMED_NAME = "56";
    public static final int RENAMED_TRACKER_ID = 1056;
    public static final long REMOVED_STOP = 50;

    /** One version: routes and stops by id, in file order. */
    public static class Version {
        public final long number;
        public final Map<Long, JsonObject> routes = new LinkedHashMap<>();
        public final Map<Long, JsonObject> stops = new LinkedHashMap<>();

        Version(long number) {
            this.number = number;
        }
    }

    private final TreeMap<Long, Version> versions = new TreeMap<>();

    public TransitData(Path dir) throws IOException {
        Version asset = new Version(ASSET_VERSION);
        for (JsonElement e : read(dir.resolve("routes.json"))) {
            JsonObject o = e.getAsJsonObject();
            asset.routes.put(o.get("id").getAsLong(), o);
        }
        for (JsonElement e : read(dir.resolve("stops.json"))) {
            JsonObject o = e.getAsJsonObject();
            asset.stops.put(o.get("id").getAsLong(), o);
        }
        versions.put(ASSET_VERSION, asset);
        versions.put(NEWER_VERSION, derive(asset));
    }

    private static JsonArray read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        }
    }

    private static Version derive(Version base) {
        Version v = new Version(NEWER_VERSION);
        for (Map.Entry<Long, JsonObject> e : base.routes.entrySet()) {
            JsonObject route = e.getValue().deepCopy();
            if (e.getKey() == RENAMED_ROUTE) {
                route.addProperty("name", RENAMED_NAME);
                route.addProperty("name_numeric", Integer.parseInt(RENAMED_NAME));
                route.addProperty("tracker_id", RENAMED_TRACKER_ID);
            }
            for (String key : new String[]{"stops_forward", "stops_backward"}) {
                JsonArray kept = new JsonArray();
                for (JsonElement stop : JsonParser.parseString(route.get(key).getAsString()).getAsJsonArray()) {
                    if (stop.getAsJsonArray().get(0).getAsLong() != REMOVED_STOP) {
                        kept.add(stop);
                    }
                }
                route.addProperty(key, kept.toString());
            }
            v.routes.put(e.getKey(), route);
        }
        for (Map.Entry<Long, JsonObject> e : base.stops.entrySet()) {
            if (e.getKey() != REMOVED_STOP) {
                v.stops.put(e.getKey(), e.getValue().deepCopy());
            }
        }
        return v;
    }

    public Version version(long number) {
        return versions.get(number);
    }

    /** The version the server runs on now: the newest it holds. */
    public Version current() {
        return versions.lastEntry().getValue();
    }

    /** Held versions, newest first. */
    public List<Version> newestFirst() {
        List<Version> list = new ArrayList<>(versions.values());
        Collections.reverse(list);
        return list;
    }

    /** Route id to tracker id, from the current version. */
    public JsonObject mapping() {
        JsonObject map = new JsonObject();
        for (JsonObject route : current().routes.values()) {
            map.addProperty(route.get("id").getAsString(), route.get("tracker_id").getAsInt());
        }
        return map;
    }

    /**
     * What turns version {@code from} into version {@code to}: the routes and stops that are new or
     * differ, and the ids that are gone. An unknown {@code from} gets all of {@code to} and no
     * deletions; an unknown {@code to} gives null.
     */
    public JsonObject upgrade(long from, long to) {
        Version target = versions.get(to);
        if (target == null) {
            return null;
        }
        Version source = versions.get(from);
        JsonObject reply = new JsonObject();
        reply.add("routes", changed(source == null ? null : source.routes, target.routes));
        reply.add("stops", changed(source == null ? null : source.stops, target.stops));
        reply.add("routes_delete", gone(source == null ? null : source.routes, target.routes));
        reply.add("stops_delete", gone(source == null ? null : source.stops, target.stops));
        return reply;
    }

    private static JsonArray changed(Map<Long, JsonObject> from, Map<Long, JsonObject> to) {
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, JsonObject> e : to.entrySet()) {
            if (from == null || !e.getValue().equals(from.get(e.getKey()))) {
                list.add(e.getValue());
            }
        }
        return list;
    }

    private static JsonArray gone(Map<Long, JsonObject> from, Map<Long, JsonObject> to) {
        JsonArray list = new JsonArray();
        if (from != null) {
            for (Long id : from.keySet()) {
                if (!to.containsKey(id)) {
                    list.add(id);
                }
            }
        }
        return list;
    }
}
