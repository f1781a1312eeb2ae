/*
 * Holds one vehicle report as parsed from the server JSON and passed between Android components as
 * a Parcelable. The time arrives in seconds and is exposed in milliseconds through a lazily filled
 * cache, which callers may overwrite. The LatLng is also built lazily and kept. Values of −1 for
 * speed and 0 for heading mean "not reported", and getSpeedMps picks a fallback from them.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VehiclePosition implements Parcelable {
    public static final Parcelable.Creator<VehiclePosition> CREATOR = new VehiclePositionCreator();
    /**
     * Gson maps the short JSON keys to these fields. latLng and cachedTimeMs carry no annotations
     * and are derived locally.
     */
    @Expose
    private long id;
    @Expose
    @SerializedName("sn")
    private String plates;
    @Expose
    @SerializedName("lt")
    private double lat;
    @Expose
    @SerializedName("ln")
    private double lng;
    /**
     * −1 is the "no speed" marker tested by hasSpeed. Other values are km/h, as getSpeedMps
     * divides by 3.6.
     */
    @Expose
    @SerializedName("s")
    private int speed = -1;
    @Expose
    @SerializedName("c")
    private int heading;
    @Expose
    @SerializedName("lf")
    private boolean lowFloor = false;
    @Expose
    @SerializedName("dir")
    private int direction = 0;
    /**
     * Seconds. getTimeMs multiplies by 1000.
     */
    @Expose
    @SerializedName("d")
    private long time;

    @Expose
    @SerializedName("r")
    private String routeName;
    @Expose
    @SerializedName("rid")
    private long routeID;
    @Expose
    @SerializedName("g")
    private String schedule;
    @Expose
    @SerializedName("td")
    private int delay;

    private LatLng latLng;
    /**
     * −1 means "not yet derived from time". Gson-built objects keep −1 until the first getTimeMs
     * call.
     */
    private long cachedTimeMs = -1;

    public VehiclePosition() {
    }

    public VehiclePosition(long id, String plates, double lat, double lng, int speed, int heading, int direction, long time, String routeName, long routeID, String schedule, int delay, boolean isLow) {
        this.id = id;
        this.plates = plates;
        this.lat = lat;
        this.lng = lng;
        this.speed = speed;
        this.heading = heading;
        this.direction = direction;
        this.time = time;
        // Filled eagerly here, so getTimeMs never recomputes for objects built this way.
        this.cachedTimeMs = time * 1000;
        this.routeName = routeName;
        this.routeID = routeID;
        this.schedule = schedule;
        this.delay = delay;
        this.lowFloor = isLow;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. routeID, schedule and delay are
     * not in the parcel and keep their defaults.
     */
    protected VehiclePosition(Parcel in) {
        this.id = in.readLong();
        this.plates = in.readString();
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this.speed = in.readInt();
        this.heading = in.readInt();
        this.direction = in.readInt();
        this.lowFloor = in.readByte() != 0;
        this.time = in.readLong();
        this.cachedTimeMs = in.readLong();
        this.routeName = in.readString();
        this.latLng = in.readParcelable(LatLng.class.getClassLoader());
    }

    public int getDelay() {
        return delay;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public void setCachedTimeMs(long cachedTimeMs) {
        this.cachedTimeMs = cachedTimeMs;
    }

    public int getDirection() {
        return direction;
    }

    public int getHeading() {
        return heading;
    }

    public long getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPlates() {
        return plates;
    }

    /**
     * Built once from lat and lng, which have no setters, so the cached object stays consistent.
     */
    public LatLng getLatLng() {
        if (latLng == null) {
            latLng = new LatLng(lat, lng);
        }
        return latLng;
    }

    public long getRouteId() {
        return routeID;
    }

    public String getRouteName() {
        return routeName;
    }

    public String getSchedule() {
        return schedule;
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * With a speed of 36 km/h, this returns 10 m/s. Without a speed, a nonzero heading yields 6,
     * otherwise 0.
     */
    public double getSpeedMps() {
        if (hasSpeed()) {
            return speed / 3.6;
        } else {
            return hasHeading() ? 6 : 0;
        }
    }

    /**
     * time 1,700 s gives 1,700,000 ms. A value set through setCachedTimeMs is returned as is, and
     * a time of 0 yields 0.
     */
    public long getTimeMs() {
        if (cachedTimeMs == -1) {
            cachedTimeMs = time * 1000;
        }
        return cachedTimeMs;
    }

    /**
     * A heading of exactly 0 counts as not reported.
     */
    public boolean hasHeading() {
        return heading != 0;
    }

    public boolean isLowFloor() {
        return lowFloor;
    }

    public boolean hasSpeed() {
        return speed != -1;
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal point as '.' regardless of the device locale.
        return String.format(Locale.US, "route:%s, lat:%f, lng:%f, speed:%d, heading:%d, time:%d, plates:%s",
                getRouteName(), lat, lng, speed, heading, time, plates);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.plates);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeInt(this.speed);
        dest.writeInt(this.heading);
        dest.writeInt(this.direction);
        dest.writeByte(this.lowFloor ? (byte) 1 : (byte) 0);
        dest.writeLong(this.time);
        dest.writeLong(this.cachedTimeMs);
        // The written field order must match the Parcel constructor, since the parcel carries no
        // field names.
        dest.writeString(getRouteName());
        dest.writeParcelable(this.latLng, flags);
    }

    public long getVehicleId() {
        return getId();
    }

    /**
     * Same value as getTimeMs, including the lazy fill and any override.
     */
    public long getTimestamp() {
        return getTimeMs();
    }

    public void setTimestamp(long timestamp) {
        setCachedTimeMs(timestamp);
    }
}
