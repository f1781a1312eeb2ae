package ua.in.citybus.model;

import io.objectbox.c_2;
import io.objectbox.h_2;
import io.objectbox.a.a_2;
import io.objectbox.a.b_2;

/**
 * Entity metadata for Stop: storage name, id getter, cursor factory and property list.
 */
public final class StopEntityInfo implements c_2<Stop> {
    public static final Class<Stop> entityClass = Stop.class;

    public static final a_2<Stop> cursorFactory = new StopCursor.CursorFactory();

    static final StopIdGetter idGetter = new StopIdGetter();

    public static final StopEntityInfo INSTANCE = new StopEntityInfo();

    /**
     * Position and property id run in step for every Stop property; a stored property keeps its
     * id.
     */
    public static final h_2<Stop> idProperty = new h_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final h_2<Stop> trackerIdProperty = new h_2<>(INSTANCE, 1, 2, String.class, "trackerId");

    public static final h_2<Stop> nameProperty = new h_2<>(INSTANCE, 2, 3, String.class, "name");

    public static final h_2<Stop> latProperty = new h_2<>(INSTANCE, 3, 4, float.class, "lat");

    public static final h_2<Stop> lngProperty = new h_2<>(INSTANCE, 4, 5, float.class, "lng");

    public static final h_2<Stop> routesProperty = new h_2<>(INSTANCE, 5, 6, String.class, "routes");

    /**
     * Holds every Stop property in position order; a property left out of this array is missing
     * from the returned list.
     */
    public static final h_2<Stop>[] allProperties = new h_2[]{idProperty, trackerIdProperty, nameProperty, latProperty, lngProperty, routesProperty};

    public static final h_2<Stop> primaryKeyProperty = idProperty;

    static final class StopIdGetter implements b_2<Stop> {
        @Override
        public long a(Stop object) {
            return object.getId();
        }
    }

    @Override
    public b_2<Stop> i() {
        return idGetter;
    }

    @Override
    public h_2<Stop>[] j() {
        return allProperties;
    }

    @Override
    public Class<Stop> k() {
        return entityClass;
    }

    @Override
    public String l() {
        return "Stop";
    }

    @Override
    public a_2<Stop> m() {
        return cursorFactory;
    }

    @Override
    public int n() {
        // Fixed number returned for this entity; Route returns 3.
        return 2;
    }
}
