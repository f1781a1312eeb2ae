package ua.in.citybus.model;

/**
 * Entity metadata for FavRoute. The ids and property order must match the FavRoute entry in
 * ObjectBoxModel.
 */
public final class FavRouteInfo implements io.objectbox.c_2<FavRoute> {
    public static final Class<FavRoute> entityClass = FavRoute.class;
    public static final io.objectbox.a.a_2<FavRoute> cursorFactory = new FavRouteCursor.FavRouteFactory();
    static final FavRouteIdGetter idGetter = new FavRouteIdGetter();
    public static final FavRouteInfo entityInfo = new FavRouteInfo();
    public static final io.objectbox.h_2<FavRoute> idProperty;
    public static final io.objectbox.h_2<FavRoute> nameProperty;
    public static final io.objectbox.h_2<FavRoute> routesProperty;
    public static final io.objectbox.h_2<FavRoute> routeNamesJsonProperty;
    public static final io.objectbox.h_2<FavRoute> orderProperty;
    public static final io.objectbox.h_2<FavRoute>[] allProperties;
    public static final io.objectbox.h_2<FavRoute> primaryKeyProperty;

    @Override
    public String l() {
        return "FavRoute";
    }

    @Override
    public int n() {
        // Entity id, matching the FavRoute entry in the model bytes.
        return 7;
    }

    @Override
    public Class<FavRoute> k() {
        return entityClass;
    }

    @Override
    public io.objectbox.a.a_2<FavRoute> m() {
        return cursorFactory;
    }

    @Override
    public io.objectbox.a.b_2<FavRoute> i() {
        return idGetter;
    }

    @Override
    public io.objectbox.h_2<FavRoute>[] j() {
        return allProperties;
    }

    static {
        // Arguments run: info, ordinal, property id, type, name; the id property is flagged as the
        // primary key.
        idProperty = new io.objectbox.h_2<>(entityInfo, 0, 1, long.class, "id", true, "id");
        nameProperty = new io.objectbox.h_2<>(entityInfo, 1, 2, String.class, "name");
        routesProperty = new io.objectbox.h_2<>(entityInfo, 2, 3, String.class, "routes");
        routeNamesJsonProperty = new io.objectbox.h_2<>(entityInfo, 3, 4, String.class, "routeNamesJSON");
        orderProperty = new io.objectbox.h_2<>(entityInfo, 4, 5, Integer.TYPE, "order");
        // Order follows the ordinals 0 to 4.
        allProperties = new io.objectbox.h_2[]{idProperty, nameProperty, routesProperty, routeNamesJsonProperty, orderProperty};
        primaryKeyProperty = idProperty;
    }

    static final class FavRouteIdGetter implements io.objectbox.a.b_2<FavRoute> {
        FavRouteIdGetter() {
        }

        public long a(FavRoute object) {
            return object.getId();
        }
    }
}
