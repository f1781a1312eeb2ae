package ua.in.citybus.model;

/**
 * One stop's place on one direction of a route: the stop, the path segment it stands at, its distance in metres
 * from the direction's start, and the direction (1 forward, 2 backward).
 */
public class RouteInfo {

    private final long stopId;
    private final int index;
    private final double offset;
    /**
     * Stored as given. The constructor does not check for 1 or 2.
     */
    private final byte direction;

    public RouteInfo(long stopId, int index, double offset, byte direction) {
        this.stopId = stopId;
        this.index = index;
        this.offset = offset;
        this.direction = direction;
    }

    public long getStopId() {
        return stopId;
    }

    public int getIndex() {
        return index;
    }

    public double getOffset() {
        return offset;
    }

    /**
     * The same value as getOffset: metres from the direction's start.
     */
    public double getStopDistance() {
        return offset;
    }

    public byte getDirection() {
        return direction;
    }
}
