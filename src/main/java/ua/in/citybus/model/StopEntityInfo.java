/*
 * Describes the Stop entity to ObjectBox with entity id 2: its class, stored name, cursor factory,
 * id getter and six stored properties, from id to routes. It keeps the same layout and static
 * initialization order as the Route description.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class StopEntityInfo implements EntityInfo<Stop> {
    public static final Class<Stop> entityClass = Stop.class;

    public static final CursorFactory<Stop> cursorFactory = new StopCursor.CursorFactory();

    static final StopIdGetter idGetter = new StopIdGetter();

    /**
     * Stays above the Property fields so that each one receives a non-null entity during static
     * initialization.
     */
    public static final StopEntityInfo INSTANCE = new StopEntityInfo();

    /**
     * Ordinals 0 to 5 map in order to property ids 1 to 6; trackerId is stored here as a String,
     * where Route stores an int.
     */
    public static final Property<Stop> idProperty = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Stop> trackerIdProperty = new Property<>(INSTANCE, 1, 2, String.class, "trackerId");

    public static final Property<Stop> nameProperty = new Property<>(INSTANCE, 2, 3, String.class, "name");

    public static final Property<Stop> latProperty = new Property<>(INSTANCE, 3, 4, float.class, "lat");

    public static final Property<Stop> lngProperty = new Property<>(INSTANCE, 4, 5, float.class, "lng");

    public static final Property<Stop> routesProperty = new Property<>(INSTANCE, 5, 6, String.class, "routes");

    /**
     * Array order must match each property's ordinal.
     */
    public static final Property<Stop>[] allProperties = new Property[]{idProperty, trackerIdProperty, nameProperty, latProperty, lngProperty, routesProperty};

    public static final Property<Stop> primaryKeyProperty = idProperty;

    /**
     * Supplies the primary key of a Stop by calling its getId.
     */
    static final class StopIdGetter implements IdGetter<Stop> {
        @Override
        public long getId(Stop object) {
            return object.getId();
        }
    }

    @Override
    public IdGetter<Stop> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<Stop>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<Stop> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "Stop";
    }

    @Override
    public CursorFactory<Stop> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public int getEntityId() {
        return 2;
    }

    @Override
    public String getDbName() {
        return "Stop";
    }

    @Override
    public Property<Stop> getIdProperty() {
        return primaryKeyProperty;
    }
}
