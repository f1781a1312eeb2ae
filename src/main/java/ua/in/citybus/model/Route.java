/*
 * Models one transit route as a stored, Gson-exposed and parcelable object. Its geometry and stop
 * lists arrive as strings and are turned lazily into RoutePath, Schedule and polyline objects,
 * each cached after first use. Direction logic ties these together: midpoint splits path positions
 * into forward and backward, and a zero forward or backward length marks the route as circular.
 * Selection and count are runtime state that goes neither into the parcel nor into the store.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.PolylineOptions;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.Locale;

import ua.in.citybus.util.Utils;
import androidx.collection.LongSparseArray;
import com.google.gson.annotations.Expose;

@Entity
public class Route implements Parcelable {
    public static final Creator<Route> CREATOR = new RouteCreator();
    /**
     * These are the direction codes returned by getDirectionOfStop and taken by the stop lookups.
     * Any value other than DIRECTION_FORWARD selects the backward list.
     */
    public static final byte DIRECTION_UNKNOWN = 0;
    public static final byte DIRECTION_FORWARD = 1;
    public static final byte DIRECTION_BACKWARD = 2;
    private static final int POLYLINE_WIDTH = 5;
    @Expose
    private long id;
    @Expose
    private int trackerId;
    @Expose
    private int type;
    @Expose
    private String name;
    @Expose
    private int nameNumeric;
    @Expose
    private float price;
    @Expose
    private int intervalMin;
    @Expose
    private int intervalMax;
    @Expose
    private int midpoint;
    @Expose
    private String points;
    @Expose
    private String stopsForward;
    @Expose
    private String stopsBackward;
    @Expose
    private float lengthForward;
    @Expose
    private float lengthBackward;
    @Expose
    private String workStart;
    @Expose
    private String workEnd;
    @Expose
    private String description;
    @Expose
    private float avgSpeed;
    /**
     * These are caches built on first access from points and the stop strings and never rebuilt.
     * Neither RouteCursor nor the parcel carries them.
     */
    private RoutePath path;
    private Schedule stops;
    private PolylineOptions polylineOptions;
    private boolean selected;
    private int color;

    public Route() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Selection, count and the caches
     * are not in the parcel, so they come back at their defaults.
     */
    protected Route(Parcel in) {
        id = in.readLong();
        trackerId = in.readInt();
        type = in.readInt();
        name = in.readString();
        nameNumeric = in.readInt();
        price = in.readFloat();
        intervalMin = in.readInt();
        intervalMax = in.readInt();
        midpoint = in.readInt();
        points = in.readString();
        stopsForward = in.readString();
        stopsBackward = in.readString();
        lengthForward = in.readFloat();
        lengthBackward = in.readFloat();
        workStart = in.readString();
        workEnd = in.readString();
        description = in.readString();
        color = in.readInt();
    }

    public boolean hasIncompleteLength() {
        // True when either direction has zero length, for example forward 12.4 and backward 0.
        // isCircular and startsAtStop rely on this test.
        return lengthForward == 0 || lengthBackward == 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    /**
     * Positions below midpoint count as forward and the rest as backward. With 20 segments and
     * midpoint 9, position 8 is forward, 9 is backward and 20 is unknown. The range check parses
     * the path if it is not cached yet.
     */
    public int getDirectionOfStop(int position) {
        if (position < 0 || position >= getPath().getSegmentCount()) {
            return DIRECTION_UNKNOWN;
        }
        return position < midpoint ? DIRECTION_FORWARD : DIRECTION_BACKWARD;
    }

    public LongSparseArray<RouteInfo> getStopsByDirection(byte direction) {
        return direction == DIRECTION_FORWARD ? getStops().getForward() : getStops().getBackward();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Applies only to routes with a zero length. It reads the forward list when the backward
     * length is 0 and the backward list otherwise, then checks whether that list's first stop id
     * matches. An empty list gives false.
     */
    public boolean startsAtStop(long stopId) {
        if (!hasIncompleteLength()) return false;
        byte direction = lengthBackward == 0 ? Route.DIRECTION_FORWARD : Route.DIRECTION_BACKWARD;

        ArrayList<Long> ids = getRouteIdsByDirection(direction);

        if (ids.size() == 0) {
            return false;
        }
        return ids.get(0) == stopId;
    }

    public int getColor() {
        return color;
    }

    public ArrayList<Long> getRouteIdsByDirection(byte direction) {
        return direction == Route.DIRECTION_FORWARD ? getStops().getForwardIds() : getStops().getBackwardIds();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDescription() {
        return description;
    }

    public void setTrackerId(int trackerId) {
        this.trackerId = trackerId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getIntervalMax() {
        return intervalMax;
    }

    public int getIntervalMin() {
        return intervalMin;
    }

    public float getLengthBackward() {
        return lengthBackward;
    }

    public float getLengthForward() {
        return lengthForward;
    }

    public int getMidpoint() {
        return midpoint;
    }

    /**
     * Returns the name without surrounding whitespace; RouteCursor stores this trimmed form.
     */
    public String getName() {
        return name.trim();
    }

    public int getNameNumeric() {
        return nameNumeric;
    }

    public RoutePath getPath() {
        if (path == null) {
            path = RoutePath.fromJson(points);
        }
        return path;
    }

    public String getPoints() {
        return points;
    }

    /**
     * Built once from the path with the current colour. Later calls only reapply getColor(), so
     * setColor takes effect without rebuilding the points, and every call returns the same
     * instance.
     */
    public PolylineOptions getPolylineOptions() {
        if (polylineOptions == null) {
            polylineOptions = new PolylineOptions();
            polylineOptions.width(POLYLINE_WIDTH);
            polylineOptions.zIndex(-2);
            polylineOptions.color(getColor());
            for (TrackPoint point : getPath().getSegments()) {
                polylineOptions.add(point.getPosition());
            }
            // close the loop back to the first point
            polylineOptions.add(getPath().segmentAt(0).getPosition());
        } else {
            polylineOptions.color(getColor());
        }

        return polylineOptions;
    }

    public float getPrice() {
        return price;
    }

    public Schedule getStops() {
        if (stops == null) {
            // The Schedule is given the circular flag along with both stop strings. It is cached,
            // so it reflects the strings as they were on the first call.
            stops = new Schedule(stopsForward, stopsBackward, hasIncompleteLength());
        }
        return stops;
    }

    public String getStopsBackward() {
        return stopsBackward;
    }

    public String getStopsForward() {
        return stopsForward;
    }

    public int getTrackerId() {
        return trackerId;
    }

    @Override
    public String toString() {
        // Locale.US keeps the numbers in ASCII digits whatever the device locale.
        return String.format(Locale.US, "Route %s; id:%d; type:%d", name, id, type);
    }

    public int getType() {
        return type;
    }

    public int getVehicleIconRes() {
        // Builds the resource name from the type, so type 2 looks up the drawable
        // ic_vehicle_type_2. The two string lookups follow the same pattern.
        return Utils.getAppResourceId(String.format(Locale.US, "ic_vehicle_type_%d", type), "drawable");
    }

    public int getVehicleShortNameRes() {
        return Utils.getAppResourceId(String.format(Locale.US, "vehicle_type_short_%d", type), "string");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(trackerId);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeInt(nameNumeric);
        dest.writeFloat(price);
        dest.writeInt(intervalMin);
        dest.writeInt(intervalMax);
        dest.writeInt(midpoint);
        dest.writeString(points);
        dest.writeString(stopsForward);
        dest.writeString(stopsBackward);
        dest.writeFloat(lengthForward);
        dest.writeFloat(lengthBackward);
        dest.writeString(workStart);
        dest.writeString(workEnd);
        dest.writeString(description);
        dest.writeInt(color);
    }

    public int getVehicleTypeNameRes() {
        return Utils.getAppResourceId(String.format(Locale.US, "vehicle_type_%d", type), "string");
    }

    public String getWorkEnd() {
        return workEnd;
    }

    public String getWorkStart() {
        return workStart;
    }

    /** The route's colour slot, by vehicle type. */
    public int getColorIndex() {
        return type;
    }

    /**
     * From here on, each method delegates to an accessor above, so changes in behaviour belong in
     * those accessors.
     */
    public int getTypeName() {
        return getVehicleTypeNameRes();
    }

    public int getTracking() {
        return getTrackerId();
    }

    public int getBusCount() {
        return getCount();
    }

    public int getIconRes() {
        return getVehicleIconRes();
    }

    public LongSparseArray<RouteInfo> getStopInfo(byte direction) {
        return getStopsByDirection(direction);
    }

    /** A route that runs one way round its path. */
    public boolean isCircular() {
        return hasIncompleteLength();
    }

    public int getTurnIndex() {
        return getMidpoint();
    }

    public ArrayList<Long> getStopIds(byte direction) {
        return getRouteIdsByDirection(direction);
    }
}
