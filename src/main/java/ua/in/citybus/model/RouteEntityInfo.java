package ua.in.citybus.model;

import io.objectbox.c_2;
import io.objectbox.h_2;
import io.objectbox.a.a_2;
import io.objectbox.a.b_2;

/**
 * Entity metadata for Route: storage name, id getter, cursor factory and property list.
 */
public final class RouteEntityInfo implements c_2<Route> {
    public static final Class<Route> entityClass = Route.class;

    public static final a_2<Route> cursorFactory = new RouteCursor.RouteFactory();

    static final RouteIdGetter idGetter = new RouteIdGetter();

    public static final RouteEntityInfo INSTANCE = new RouteEntityInfo();

    /**
     * Each property takes the entity, its position in allProperties, a separate property id, its
     * Java type and its name; the id property is marked as the primary key.
     */
    public static final h_2<Route> idProperty = new h_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final h_2<Route> trackerIdProperty = new h_2<>(INSTANCE, 1, 2, int.class, "trackerId");

    public static final h_2<Route> typeProperty = new h_2<>(INSTANCE, 2, 3, int.class, "type");

    public static final h_2<Route> nameProperty = new h_2<>(INSTANCE, 3, 4, String.class, "name");

    public static final h_2<Route> nameNumericProperty = new h_2<>(INSTANCE, 4, 5, int.class, "nameNumeric");

    public static final h_2<Route> priceProperty = new h_2<>(INSTANCE, 5, 6, float.class, "price");

    public static final h_2<Route> intervalMinProperty = new h_2<>(INSTANCE, 6, 7, int.class, "intervalMin");

    public static final h_2<Route> intervalMaxProperty = new h_2<>(INSTANCE, 7, 8, int.class, "intervalMax");

    /**
     * midpoint sits ninth in the list but uses id 17, and avgSpeed uses 18, so position and id
     * differ from here on; changing an id breaks the match with data already stored under it.
     */
    public static final h_2<Route> midpointProperty = new h_2<>(INSTANCE, 8, 17, int.class, "midpoint");

    public static final h_2<Route> pointsProperty = new h_2<>(INSTANCE, 9, 9, String.class, "points");

    public static final h_2<Route> stopsForwardProperty = new h_2<>(INSTANCE, 10, 10, String.class, "stopsForward");

    public static final h_2<Route> stopsBackwardProperty = new h_2<>(INSTANCE, 11, 11, String.class, "stopsBackward");

    public static final h_2<Route> lengthForwardProperty = new h_2<>(INSTANCE, 12, 12, float.class, "lengthForward");

    public static final h_2<Route> lengthBackwardProperty = new h_2<>(INSTANCE, 13, 13, float.class, "lengthBackward");

    public static final h_2<Route> workStartProperty = new h_2<>(INSTANCE, 14, 14, String.class, "workStart");

    public static final h_2<Route> workEndProperty = new h_2<>(INSTANCE, 15, 15, String.class, "workEnd");

    public static final h_2<Route> descriptionProperty = new h_2<>(INSTANCE, 16, 16, String.class, "description");

    public static final h_2<Route> avgSpeedProperty = new h_2<>(INSTANCE, 17, 18, float.class, "avgSpeed");

    /**
     * Must list every property in position order, matching the positions given above.
     */
    public static final h_2<Route>[] allProperties = new h_2[]{idProperty, trackerIdProperty, typeProperty, nameProperty, nameNumericProperty, priceProperty, intervalMinProperty, intervalMaxProperty, midpointProperty, pointsProperty, stopsForwardProperty, stopsBackwardProperty, lengthForwardProperty, lengthBackwardProperty, workStartProperty, workEndProperty, descriptionProperty, avgSpeedProperty};

    public static final h_2<Route> primaryKeyProperty = idProperty;

    static final class RouteIdGetter implements b_2<Route> {
        @Override
        public long a(Route object) {
            return object.getId();
        }
    }

    @Override
    public b_2<Route> i() {
        return idGetter;
    }

    @Override
    public h_2<Route>[] j() {
        return allProperties;
    }

    @Override
    public Class<Route> k() {
        return entityClass;
    }

    @Override
    public String l() {
        return "Route";
    }

    @Override
    public a_2<Route> m() {
        return cursorFactory;
    }

    @Override
    public int n() {
        // Fixed number returned for this entity; Stop returns 2.
        return 3;
    }
}
