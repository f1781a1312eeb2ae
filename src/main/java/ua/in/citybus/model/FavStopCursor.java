/*
 * Writes FavStop objects into the ObjectBox store with one collect313311 call and copies the
 * resulting id back onto the entity. The nested factory lets the store build a cursor for each
 * transaction.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class FavStopCursor extends Cursor<FavStop> {
    private static final FavStopInfo.FavStopIdGetter idGetter = FavStopInfo.idGetter;
    private static final int nameOffset = FavStopInfo.nameProperty.id;
    private static final int stopIdOffset = FavStopInfo.stopIdProperty.id;
    private static final int orderOffset = FavStopInfo.orderProperty.id;

    public FavStopCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FavStopInfo.entityInfo, boxStore);
    }

    @Override
    public final long getId(FavStop entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(FavStop entity) {
        String name = entity.getName();
        // A null name goes in with property id 0, so its slot is skipped.
        int nameOffset = name != null ? FavStopCursor.nameOffset : 0;
        // Flag 3 makes this single call both first and final. stopId and order travel in long
        // slots, while the unused string, byte and remaining slots stay zero.
        long id = collect313311(
                cursor, entity.getId(), 3,
                nameOffset, name,
                0, null,
                0, null,
                0, null,
                stopIdOffset, entity.getStopId(),
                orderOffset, entity.getOrder(),
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0);
        entity.setId(id);
        return id;
    }

    static final class FavStopFactory implements io.objectbox.internal.CursorFactory<FavStop> {
        @Override
        public Cursor<FavStop> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new FavStopCursor(tx, cursor, boxStore);
        }
    }
}
