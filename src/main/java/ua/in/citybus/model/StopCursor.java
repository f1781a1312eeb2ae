/*
 * ObjectBox cursor that writes Stop entities into the store. The factory builds a cursor for each
 * transaction and native cursor handle. Property IDs are read from StopEntityInfo once, when the
 * class loads. put sends trackerId, name, routes, lat and lng in two native collect calls and
 * writes the id the store returns back into the entity.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class StopCursor extends io.objectbox.Cursor<Stop> {
    static final class CursorFactory implements io.objectbox.internal.CursorFactory<Stop> {
        @Override
        public Cursor<Stop> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new StopCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    private static final StopEntityInfo.StopIdGetter ID_GETTER = StopEntityInfo.idGetter;

    private static final int __ID_trackerId = StopEntityInfo.trackerIdProperty.id;
    private static final int __ID_name = StopEntityInfo.nameProperty.id;
    private static final int __ID_lat = StopEntityInfo.latProperty.id;
    private static final int __ID_lng = StopEntityInfo.lngProperty.id;
    private static final int __ID_routes = StopEntityInfo.routesProperty.id;

    public StopCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, StopEntityInfo.INSTANCE, boxStore);
    }

    @Override
    public final long getId(Stop entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Stop entity) {
        String trackerId = entity.getTrackerId();
        // A null string gets property id 0, so collect skips that property.
        int __id1 = trackerId != null ? __ID_trackerId : 0;
        String name = entity.getName();
        int __id2 = name != null ? __ID_name : 0;
        String routes = entity.getRoutes();
        int __id3 = routes != null ? __ID_routes : 0;

        // First call, flag 1, carries the three strings and lat.
        collect313311(cursor, 0, 1, __id1, trackerId, __id2, name, __id3, routes, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, __ID_lat, entity.getLat(), 0, 0);
        // Second call, flag 2, adds lng and finishes the put with the entity's own id; the store's
        // returned id is used, so an entity with id 0 comes back with a new one.
        long __assignedId = collect313311(cursor, entity.getId(), 2, 0, null, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, __ID_lng, entity.getLng(), 0, 0);
        entity.setId(__assignedId);
        return __assignedId;
    }
}
