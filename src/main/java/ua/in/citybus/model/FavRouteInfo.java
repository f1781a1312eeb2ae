/*
 * ObjectBox entity metadata for FavRoute: its name, entity id, cursor factory, id getter and the
 * Property descriptors that queries and the store use. The entity id and property ids must match
 * those declared for FavRoute in ObjectBoxModel.buildModelBytes.
 */
package ua.in.citybus.model;

public final class FavRouteInfo implements io.objectbox.EntityInfo<FavRoute> {
    public static final Class<FavRoute> entityClass = FavRoute.class;
    public static final io.objectbox.internal.CursorFactory<FavRoute> cursorFactory = new FavRouteCursor.FavRouteFactory();
    static final FavRouteIdGetter idGetter = new FavRouteIdGetter();
    /**
     * Declared before the static block, so it is already non-null when the Property objects below
     * are built with it.
     */
    public static final FavRouteInfo entityInfo = new FavRouteInfo();
    public static final io.objectbox.Property<FavRoute> idProperty;
    public static final io.objectbox.Property<FavRoute> nameProperty;
    public static final io.objectbox.Property<FavRoute> routesProperty;
    public static final io.objectbox.Property<FavRoute> routeNamesJsonProperty;
    public static final io.objectbox.Property<FavRoute> orderProperty;
    public static final io.objectbox.Property<FavRoute>[] allProperties;
    public static final io.objectbox.Property<FavRoute> primaryKeyProperty;

    @Override
    public String getEntityName() {
        return "FavRoute";
    }

    @Override
    public int getEntityId() {
        // Must equal the FavRoute entity id given to ModelBuilder in ObjectBoxModel.
        return 7;
    }

    @Override
    public Class<FavRoute> getEntityClass() {
        return entityClass;
    }

    @Override
    public io.objectbox.internal.CursorFactory<FavRoute> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public io.objectbox.internal.IdGetter<FavRoute> getIdGetter() {
        return idGetter;
    }

    @Override
    public io.objectbox.Property<FavRoute>[] getAllProperties() {
        return allProperties;
    }

    static {
        // The arguments are the position in allProperties, the property id matching
        // buildModelBytes, the Java type and the name. Only the id property passes the extra true
        // flag and a database name.
        idProperty = new io.objectbox.Property<>(entityInfo, 0, 1, long.class, "id", true, "id");
        nameProperty = new io.objectbox.Property<>(entityInfo, 1, 2, String.class, "name");
        routesProperty = new io.objectbox.Property<>(entityInfo, 2, 3, String.class, "routes");
        routeNamesJsonProperty = new io.objectbox.Property<>(entityInfo, 3, 4, String.class, "routeNamesJSON");
        orderProperty = new io.objectbox.Property<>(entityInfo, 4, 5, Integer.TYPE, "order");
        // The order must follow each property's first argument, 0 through 4.
        allProperties = new io.objectbox.Property[]{idProperty, nameProperty, routesProperty, routeNamesJsonProperty, orderProperty};
        primaryKeyProperty = idProperty;
    }

    static final class FavRouteIdGetter implements io.objectbox.internal.IdGetter<FavRoute> {
        FavRouteIdGetter() {
        }

        /**
         * Lets ObjectBox read the primary key without reflection.
         */
        public long getId(FavRoute object) {
            return object.getId();
        }
    }

    @Override
    public String getDbName() {
        return "FavRoute";
    }

    @Override
    public io.objectbox.Property<FavRoute> getIdProperty() {
        return primaryKeyProperty;
    }
}
