/*
 * Describes the Route entity to ObjectBox: its class, stored name, entity id 3, cursor factory, id
 * getter and the metadata of each stored property. The singleton INSTANCE is passed to every
 * Property so that each one knows its owning entity.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class RouteEntityInfo implements EntityInfo<Route> {
    public static final Class<Route> entityClass = Route.class;

    public static final CursorFactory<Route> cursorFactory = new RouteCursor.RouteFactory();

    static final RouteIdGetter idGetter = new RouteIdGetter();

    /**
     * Must stay above the Property fields. Static fields initialize in text order, so a Property
     * declared before INSTANCE would receive null.
     */
    public static final RouteEntityInfo INSTANCE = new RouteEntityInfo();

    /**
     * Arguments are entity, ordinal, property id, type and name. The ordinal is the position in
     * allProperties, while the id belongs to the stored model, so the two can differ; e.g.
     * midpoint has ordinal 8 but id 17.
     */
    public static final Property<Route> idProperty = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Route> trackerIdProperty = new Property<>(INSTANCE, 1, 2, int.class, "trackerId");

    public static final Property<Route> typeProperty = new Property<>(INSTANCE, 2, 3, int.class, "type");

    public static final Property<Route> nameProperty = new Property<>(INSTANCE, 3, 4, String.class, "name");

    public static final Property<Route> nameNumericProperty = new Property<>(INSTANCE, 4, 5, int.class, "nameNumeric");

    public static final Property<Route> priceProperty = new Property<>(INSTANCE, 5, 6, float.class, "price");

    public static final Property<Route> intervalMinProperty = new Property<>(INSTANCE, 6, 7, int.class, "intervalMin");

    public static final Property<Route> intervalMaxProperty = new Property<>(INSTANCE, 7, 8, int.class, "intervalMax");

    public static final Property<Route> midpointProperty = new Property<>(INSTANCE, 8, 17, int.class, "midpoint");

    public static final Property<Route> pointsProperty = new Property<>(INSTANCE, 9, 9, String.class, "points");

    public static final Property<Route> stopsForwardProperty = new Property<>(INSTANCE, 10, 10, String.class, "stopsForward");

    public static final Property<Route> stopsBackwardProperty = new Property<>(INSTANCE, 11, 11, String.class, "stopsBackward");

    public static final Property<Route> lengthForwardProperty = new Property<>(INSTANCE, 12, 12, float.class, "lengthForward");

    public static final Property<Route> lengthBackwardProperty = new Property<>(INSTANCE, 13, 13, float.class, "lengthBackward");

    public static final Property<Route> workStartProperty = new Property<>(INSTANCE, 14, 14, String.class, "workStart");

    public static final Property<Route> workEndProperty = new Property<>(INSTANCE, 15, 15, String.class, "workEnd");

    public static final Property<Route> descriptionProperty = new Property<>(INSTANCE, 16, 16, String.class, "description");

    /**
     * avgSpeed takes ordinal 17 and id 18, the id after midpoint's 17.
     */
    public static final Property<Route> avgSpeedProperty = new Property<>(INSTANCE, 17, 18, float.class, "avgSpeed");

    /**
     * Array order must match each property's ordinal, 0 through 17, because the ordinal indexes
     * this array.
     */
    public static final Property<Route>[] allProperties = new Property[]{idProperty, trackerIdProperty, typeProperty, nameProperty, nameNumericProperty, priceProperty, intervalMinProperty, intervalMaxProperty, midpointProperty, pointsProperty, stopsForwardProperty, stopsBackwardProperty, lengthForwardProperty, lengthBackwardProperty, workStartProperty, workEndProperty, descriptionProperty, avgSpeedProperty};

    public static final Property<Route> primaryKeyProperty = idProperty;

    /**
     * Lets ObjectBox read the primary key of a Route through its getId.
     */
    static final class RouteIdGetter implements IdGetter<Route> {
        @Override
        public long getId(Route object) {
            return object.getId();
        }
    }

    @Override
    public IdGetter<Route> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<Route>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<Route> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "Route";
    }

    @Override
    public CursorFactory<Route> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public int getEntityId() {
        // Must match this entity's id in the stored model; Stop uses 2.
        return 3;
    }

    @Override
    public String getDbName() {
        return "Route";
    }

    @Override
    public Property<Route> getIdProperty() {
        return primaryKeyProperty;
    }
}
