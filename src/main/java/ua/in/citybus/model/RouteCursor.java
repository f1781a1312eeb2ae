package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Writes a Route in three chained collect calls; only the last carries the real id and returns the
 * stored id.
 */
public final class RouteCursor extends Cursor<Route> {
    private static final RouteEntityInfo.RouteIdGetter idGetter = RouteEntityInfo.idGetter;
    private static final int trackerIdOffset = RouteEntityInfo.trackerIdProperty.c;
    private static final int typeOffset = RouteEntityInfo.typeProperty.c;
    private static final int nameOffset = RouteEntityInfo.nameProperty.c;
    private static final int nameNumericOffset = RouteEntityInfo.nameNumericProperty.c;
    private static final int priceOffset = RouteEntityInfo.priceProperty.c;
    private static final int intervalMinOffset = RouteEntityInfo.intervalMinProperty.c;
    private static final int intervalMaxOffset = RouteEntityInfo.intervalMaxProperty.c;
    private static final int midpointOffset = RouteEntityInfo.midpointProperty.c;
    private static final int pointsOffset = RouteEntityInfo.pointsProperty.c;
    private static final int stopsForwardOffset = RouteEntityInfo.stopsForwardProperty.c;
    private static final int stopsBackwardOffset = RouteEntityInfo.stopsBackwardProperty.c;
    private static final int lengthForwardOffset = RouteEntityInfo.lengthForwardProperty.c;
    private static final int lengthBackwardOffset = RouteEntityInfo.lengthBackwardProperty.c;
    private static final int workStartOffset = RouteEntityInfo.workStartProperty.c;
    private static final int workEndOffset = RouteEntityInfo.workEndProperty.c;
    private static final int descriptionOffset = RouteEntityInfo.descriptionProperty.c;
    private static final int avgSpeedOffset = RouteEntityInfo.avgSpeedProperty.c;

    public RouteCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, RouteEntityInfo.INSTANCE, boxStore);
    }

    @Override
    public final long a(Route entity) {
        return idGetter.a(entity);
    }

    @Override
    public final long b(Route entity) {
        String name = entity.getName();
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

        // The first two calls pass id 0 and only buffer values; all four long strings go in this
        // first call.
        collect400000(d, 0, 1, 
                nameOffset, name, 
                pointsOffset, points, 
                stopsForwardOffset, stopsForward, 
                stopsBackwardOffset, stopsBackward);

        // The second call takes the remaining strings, six ints and the price float.
        collect313311(d, 0, 0, 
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
        // The final call commits the record with the entity id and the three float fields; its
        // result is the assigned id.
        long id = collect002033(d, entity.getId(), 2, 
                0, 0,
                0, 0,
                lengthForwardOffset, entity.getLengthForward(), 
                lengthBackwardOffset, entity.getLengthBackward(), 
                avgSpeedOffset, entity.getAvgSpeed(), 
                0, 0, 
                0, 0, 
                0, 0);
        entity.setId(id);
        return id;
    }

    static final class RouteFactory implements io.objectbox.a.a_2<Route> {
        @Override
        public Cursor<Route> a(Transaction tx, long cursor, BoxStore boxStore) {
            return new RouteCursor(tx, cursor, boxStore);
        }
    }
}
