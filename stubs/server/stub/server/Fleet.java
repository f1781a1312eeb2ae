// Stand-in for the city's API server, the live GPS feed and the feedback server, which cannot be had:
// the vehicles. They move along the route paths of the server's data as wall-clock time passes.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Vehicles of the routes with a tracker id above 0: 2 + (route id % 3) of them a route, spread evenly
 * around the route's closed path and running at any hour at the route's average speed rounded to whole
 * km/h (20 km/h when it has none).
 * Everything follows from the route and the time, so two calls at the same time agree. Each vehicle's
 * last fix is some seconds old (0..14, fixed per vehicle), and the position is the one at that fix.
 */
public class Fleet {

    /** One vehicle at one moment. */
    public static class Vehicle {
        public long id;
        public String plates;
        public double lat;
        public double lng;
        public int speed;
        public int heading;
        public boolean lowFloor;
        public int direction;
        public long timeSec;
        public String routeName;
        public long routeId;
        public int routeType;
        public String schedule;
        public int delay;
    }

    private final TransitData data;

    public Fleet(TransitData data) {
        this.data = data;
    }

    public static int vehicleCount(JsonObject route) {
        return route.get("tracker_id").getAsInt() > 0 ? 2 + (int) (route.get("id").getAsLong() % 3) : 0;
    }

    /** Vehicles of one route at the given time (ms). */
    public List<Vehicle> ofRoute(JsonObject route, long nowMs) {
        List<Vehicle> list = new ArrayList<>();
        int count = vehicleCount(route);
        if (count == 0) {
            return list;
        }
        long routeId = route.get("id").getAsLong();
        JsonArray points = JsonParser.parseString(route.get("points").getAsString()).getAsJsonArray();
        int n = points.size();
        double[] lat = new double[n], lng = new double[n], len = new double[n], bearing = new double[n];
        double total = 0;
        for (int i = 0; i < n; i++) {
            JsonArray p = points.get(i).getAsJsonArray();
            lat[i] = p.get(0).getAsDouble();
            lng[i] = p.get(1).getAsDouble();
            len[i] = p.get(2).getAsDouble();
            bearing[i] = p.get(3).getAsDouble();
            total += len[i];
        }
        if (total <= 0) {
            return list;
        }
        int midpoint = route.get("midpoint").getAsInt();
        double avg = route.get("avg_speed").getAsDouble();
        double kmh = Math.round(avg > 0 ? avg : 20);
        String name = route.get("name").getAsString();
        int type = route.get("type").getAsInt();
        double phase = (routeId * 137.0) % total;

        for (int k = 0; k < count; k++) {
            Vehicle v = new Vehicle();
            v.id = routeId * 100 + k + 1;
            long lag = (k * 7 + routeId) % 15;
            v.timeSec = Math.floorDiv(nowMs, 1000L) - lag;
            double offset = (v.timeSec * kmh / 3.6 + phase + k * total / count) % total;
            int seg = 0;
            while (seg < n - 1 && offset >= len[seg]) {
                offset -= len[seg];
                seg++;
            }
            double f = len[seg] > 0 ? Math.min(1, offset / len[seg]) : 0;
            int next = (seg + 1) % n;
            v.lat = round6(lat[seg] + (lat[next] - lat[seg]) * f);
            v.lng = round6(lng[seg] + (lng[next] - lng[seg]) * f);
            int heading = (int) Math.round(bearing[seg]) % 360;
            v.heading = heading == 0 ? 360 : heading;
            v.speed = (int) Math.round(kmh);
            v.direction = seg < midpoint ? 1 : 2;
            v.lowFloor = (routeId + k) % 2 == 0;
            v.routeName = name;
            v.routeId = routeId;
            v.routeType = type;
            v.plates = type == 2 ? String.format(Locale.US, "T-%03d", v.id % 1000)
                    : String.format(Locale.US, "AB %04d CM", (routeId * 37 + k * 101) % 10000);
            v.schedule = name + "/" + (k + 1);
            v.delay = (int) ((routeId * 31 + k * 17) % 7) - 3;
            list.add(v);
        }
        return list;
    }

    /** Vehicles of every route of the current data at the given time (ms). */
    public List<Vehicle> all(long nowMs) {
        List<Vehicle> list = new ArrayList<>();
        for (JsonObject route : data.current().routes.values()) {
            list.addAll(ofRoute(route, nowMs));
        }
        return list;
    }

    private static double round6(double value) {
        return Math.round(value * 1e6) / 1e6;
    }

    /** A vehicle as the API's update reply gives it. */
    public static JsonObject toApi(Vehicle v) {
        JsonObject o = new JsonObject();
        o.addProperty("id", v.id);
        o.addProperty("sn", v.plates);
        o.addProperty("lt", v.lat);
        o.addProperty("ln", v.lng);
        o.addProperty("s", v.speed);
        o.addProperty("c", v.heading);
        o.addProperty("lf", v.lowFloor);
        o.addProperty("dir", v.direction);
        o.addProperty("d", v.timeSec);
        o.addProperty("r", v.routeName);
        o.addProperty("rid", v.routeId);
        o.addProperty("g", v.schedule);
        o.addProperty("td", v.delay);
        return o;
    }

    /** A vehicle as the live feed's rows give it. */
    public static JsonObject toFeed(Vehicle v) {
        JsonObject o = new JsonObject();
        o.addProperty("CarId", v.id);
        o.addProperty("X", v.lat);
        o.addProperty("Y", v.lng);
        o.addProperty("Dir", v.heading);
        o.addProperty("Timestamp", v.timeSec);
        o.addProperty("CarName", v.plates);
        return o;
    }
}
