/*
 * ObjectBox entity metadata for FavStop, wiring its entity id, cursor factory, id getter and four
 * Property descriptors into the store. The ids here must stay in step with the FavStop entry in
 * ObjectBoxModel.buildModelBytes.
 */
package ua.in.citybus.model;

public final class FavStopInfo implements io.objectbox.EntityInfo<FavStop> {
    public static final Class<FavStop> entityClass = FavStop.class;
    public static final io.objectbox.internal.CursorFactory<FavStop> cursorFactory = new FavStopCursor.FavStopFactory();
    static final FavStopIdGetter idGetter = new FavStopIdGetter();
    /**
     * Initialized before the static block runs, so the Property constructors receive a non-null
     * owner.
     */
    public static final FavStopInfo entityInfo = new FavStopInfo();
    public static final io.objectbox.Property<FavStop> idProperty;
    public static final io.objectbox.Property<FavStop> nameProperty;
    public static final io.objectbox.Property<FavStop> stopIdProperty;
    public static final io.objectbox.Property<FavStop> orderProperty;
    public static final io.objectbox.Property<FavStop>[] allProperties;
    public static final io.objectbox.Property<FavStop> primaryKeyProperty;

    @Override
    public io.objectbox.internal.IdGetter<FavStop> getIdGetter() {
        return idGetter;
    }

    @Override
    public io.objectbox.Property<FavStop>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<FavStop> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "FavStop";
    }

    @Override
    public io.objectbox.internal.CursorFactory<FavStop> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public int getEntityId() {
        // Must equal the FavStop entity id given to ModelBuilder in ObjectBoxModel.
        return 5;
    }

    static {
        // Each Property takes its position in allProperties, its model property id, Java type and
        // name. stopId holds a long, and the primary key is the id property.
        idProperty = new io.objectbox.Property<>(entityInfo, 0, 1, long.class, "id", true, "id");
        nameProperty = new io.objectbox.Property<>(entityInfo, 1, 2, String.class, "name");
        stopIdProperty = new io.objectbox.Property<>(entityInfo, 2, 3, long.class, "stopId");
        orderProperty = new io.objectbox.Property<>(entityInfo, 3, 4, Integer.TYPE, "order");
        allProperties = new io.objectbox.Property[]{idProperty, nameProperty, stopIdProperty, orderProperty};
        primaryKeyProperty = idProperty;
    }

    static final class FavStopIdGetter implements io.objectbox.internal.IdGetter<FavStop> {
        FavStopIdGetter() {
        }

        /**
         * Reads the primary key directly from the entity for ObjectBox.
         */
        public long getId(FavStop object) {
            return object.getId();
        }
    }

    @Override
    public String getDbName() {
        return "FavStop";
    }

    @Override
    public io.objectbox.Property<FavStop> getIdProperty() {
        return primaryKeyProperty;
    }
}
