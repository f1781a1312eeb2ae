/*
 * Holds a named set of saved routes as an ObjectBox entity. The route ids are kept as one
 * comma-joined string, and the route names are kept as a JSON map grouped by vehicle type. The
 * list constructor builds both strings from live data, with groupRouteNamesByType supplying the
 * name map, and getRouteIds turns the string back into ids on first use. routesList is filled by
 * callers and is not written by FavRouteCursor.
 */
package ua.in.citybus.model;

import android.text.TextUtils;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.List;
import androidx.collection.ArrayMap;
import com.google.gson.Gson;

@Entity
public class FavRoute {
    private long id;
    private int order = 0;
    private String name;
    private String routes;
    private String routeNamesJSON;
    private List<Route> routesList;
    private ArrayList<Long> routeIDs;

    public FavRoute() {

    }

    public FavRoute(String name, String routes, String routeNamesJSON) {
        this.name = name;
        this.routes = routes;
        this.routeNamesJSON = routeNamesJSON;
    }

    public FavRoute(String name, ArrayList<Long> routeIDs, ArrayMap<Integer, List<String>> namesMap) {
        this.name = name;
        this.routeIDs = routeIDs;
        // Joins ids with a comma and a space, so [4, 17] gives "4, 17". getRouteIds splits on the
        // same separator, so the two must stay in step.
        this.routes = TextUtils.join(", ", routeIDs);
        this.routeNamesJSON = new Gson().toJson(namesMap);
    }

    public static ArrayMap<Integer, List<String>> groupRouteNamesByType(List<Route> list) {
        ArrayMap<Integer, List<String>> map = new ArrayMap<>();
        for (Route route : list) {
            int type = route.getType();
            // Keeps input order within each type. For example, routes A (type 1), B (type 2) and C
            // (type 1) give {1: [A, C], 2: [B]}.
            if (!map.containsKey(type)) {
                map.put(type, new ArrayList<String>());
            }
            map.get(type).add(route.getName());
        }
        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public List<Route> getRoutesList() {
        return routesList;
    }

    public void setRoutesList(List<Route> routesList) {
        this.routesList = routesList;
    }

    public int getOrder() {
        return order;
    }

    public ArrayList<Long> getRouteIds() {
        // Parses only when the ids were not passed in, as after using the no-argument or string
        // constructor. The parsed list is cached, and a non-numeric piece makes Long.valueOf
        // throw.
        if (routeIDs == null) {
            String[] ids = TextUtils.split(routes, ", ");
            routeIDs = new ArrayList<>(ids.length);
            for (String id : ids) {
                routeIDs.add(Long.valueOf(id));
            }
        }
        return routeIDs;
    }

    String getRouteNamesJson() {
        return routeNamesJSON;
    }

    public String getRoutes() {
        return routes;
    }
}
