/*
 * Writes Route objects into the ObjectBox store through three chained collect calls that together
 * carry every stored field, then copies the returned id onto the entity. The calls must stay in
 * this order: the first opens the put, the middle one adds to it, and only the last passes the
 * entity id and gets the stored id back. Selection, count, colour and the cached path objects are
 * not written.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class RouteCursor extends Cursor<Route> {
    /**
     * Property ids are read once from RouteEntityInfo when the class loads and are reused for
     * every put.
     */
    private static final RouteEntityInfo.RouteIdGetter idGetter = RouteEntityInfo.idGetter;
    private static final int trackerIdOffset = RouteEntityInfo.trackerIdProperty.id;
    private static final int typeOffset = RouteEntityInfo.typeProperty.id;
    private static final int nameOffset = RouteEntityInfo.nameProperty.id;
    private static final int nameNumericOffset = RouteEntityInfo.nameNumericProperty.id;
    private static final int priceOffset = RouteEntityInfo.priceProperty.id;
    private static final int intervalMinOffset = RouteEntityInfo.intervalMinProperty.id;
    private static final int intervalMaxOffset = RouteEntityInfo.intervalMaxProperty.id;
    private static final int midpointOffset = RouteEntityInfo.midpointProperty.id;
    private static final int pointsOffset = RouteEntityInfo.pointsProperty.id;
    private static final int stopsForwardOffset = RouteEntityInfo.stopsForwardProperty.id;
    private static final int stopsBackwardOffset = RouteEntityInfo.stopsBackwardProperty.id;
    private static final int lengthForwardOffset = RouteEntityInfo.lengthForwardProperty.id;
    private static final int lengthBackwardOffset = RouteEntityInfo.lengthBackwardProperty.id;
    private static final int workStartOffset = RouteEntityInfo.workStartProperty.id;
    private static final int workEndOffset = RouteEntityInfo.workEndProperty.id;
    private static final int descriptionOffset = RouteEntityInfo.descriptionProperty.id;
    private static final int avgSpeedOffset = RouteEntityInfo.avgSpeedProperty.id;

    public RouteCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, RouteEntityInfo.INSTANCE, boxStore);
    }

    @Override
    public final long getId(Route entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(Route entity) {
        String name = entity.getName();
        // Each nullable string is paired with property id 0 when null, which leaves its slot
        // empty.
        int nameOffset = name != null ? RouteCursor.nameOffset : 0;
        String points = entity.getPoints();
        int pointsOffset = points != null ? RouteCursor.pointsOffset : 0;
        String stopsForward = entity.getStopsForward();
        int stopsForwardOffset = stopsForward != null ? RouteCursor.stopsForwardOffset : 0;
        String stopsBackward = entity.getStopsBackward();
        int stopsBackwardOffset = stopsBackward != null ? RouteCursor.stopsBackwardOffset : 0;
        String workStart = entity.getWorkStart();
        int workStartOffset = workStart != null ? RouteCursor.workStartOffset : 0;
        String workEnd = entity.getWorkEnd();
        int workEndOffset = workEnd != null ? RouteCursor.workEndOffset : 0;
        String description = entity.getDescription();
        int descriptionOffset = description != null ? RouteCursor.descriptionOffset : 0;

        // Flag 1 starts the put with the four largest strings. The key is 0 because the id is only
        // exchanged in the last call.
        collect400000(cursor, 0, 1, 
                nameOffset, name, 
                pointsOffset, points, 
                stopsForwardOffset, stopsForward, 
                stopsBackwardOffset, stopsBackward);

        // Flag 0 continues the same put. It carries three more strings, the tracker id, type and
        // numeric name widened into long slots, the intervals and midpoint in int slots, and the
        // price in the float slot.
        collect313311(cursor, 0, 0, 
                workStartOffset, workStart, 
                workEndOffset, workEnd, 
                descriptionOffset, description, 
                0, null, 
                trackerIdOffset, entity.getTrackerId(), 
                typeOffset, entity.getType(), 
                nameNumericOffset, entity.getNameNumeric(), 
                intervalMinOffset, entity.getIntervalMin(), 
                intervalMaxOffset, entity.getIntervalMax(), 
                midpointOffset, entity.getMidpoint(), 
                priceOffset, entity.getPrice(),
                0, 0);
        // Flag 2 completes the put, sending the entity id and returning the assigned one. The two
        // lengths and the average speed fill float slots, and the remaining slots stay zero.
        long id = collect002033(cursor, entity.getId(), 2, 
                0, 0,
                0, 0,
                lengthForwardOffset, entity.getLengthForward(), 
                lengthBackwardOffset, entity.getLengthBackward(), 
                avgSpeedOffset, entity.getAvgSpeed(), 
                0, 0, 
                0, 0, 
                0, 0);
        // Writing the id back lets a later put update this record instead of adding another.
        entity.setId(id);
        return id;
    }

    static final class RouteFactory implements io.objectbox.internal.CursorFactory<Route> {
        @Override
        public Cursor<Route> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new RouteCursor(tx, cursor, boxStore);
        }
    }
}
