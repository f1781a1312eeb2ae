/*
 * Writes FavRoute objects into the ObjectBox store in a single collect313311 call and copies the
 * returned id back onto the entity. Property ids are read from FavRouteInfo once, when the class
 * loads. The nested factory lets the store create a cursor for each transaction.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class FavRouteCursor extends Cursor<FavRoute> {
    private static final FavRouteInfo.FavRouteIdGetter idGetter = FavRouteInfo.idGetter;
    private static final int nameOffset = FavRouteInfo.nameProperty.id;
    private static final int routesOffset = FavRouteInfo.routesProperty.id;
    private static final int routeNamesJsonOffset = FavRouteInfo.routeNamesJsonProperty.id;
    private static final int orderOffset = FavRouteInfo.orderProperty.id;

    public FavRouteCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FavRouteInfo.entityInfo, boxStore);
    }

    @Override
    public final long getId(FavRoute entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(FavRoute entity) {
        String name = entity.getName();
        // A null string is paired with property id 0, which leaves that slot unused instead of
        // storing a value.
        int nameOffset = name != null ? FavRouteCursor.nameOffset : 0;
        String routes = entity.getRoutes();
        int routesOffset = routes != null ? FavRouteCursor.routesOffset : 0;
        String routeNamesJson = entity.getRouteNamesJson();
        int routeNamesJsonOffset = routeNamesJson != null ? FavRouteCursor.routeNamesJsonOffset : 0;

        // Flag 3 makes this one call both the first and the final one. The entity's current id
        // goes in and the stored id comes back. The order value rides in a long slot, and every
        // other slot is zero.
        long id = collect313311(
                cursor, entity.getId(), 3,
                nameOffset, name,
                routesOffset, routes,
                routeNamesJsonOffset, routeNamesJson,
                0, null,
                orderOffset, entity.getOrder(),
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0);
        // Storing the id on the entity lets a later put update the same record.
        entity.setId(id);
        return id;
    }

    static final class FavRouteFactory implements io.objectbox.internal.CursorFactory<FavRoute> {
        @Override
        public Cursor<FavRoute> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new FavRouteCursor(tx, cursor, boxStore);
        }
    }
}
