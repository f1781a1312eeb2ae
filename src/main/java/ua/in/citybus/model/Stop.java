/*
 * Bus stop record that Gson fills from its exposed fields, ObjectBox stores as an entity and
 * Android passes between components as a Parcelable. The position and the list of route IDs are
 * derived lazily from lat/lng and the comma-separated routes string, then cached. distance and
 * favourite are plain values set by callers. The Parcel constructor must read fields in the exact
 * order writeToParcel writes them.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.SphericalUtil;

@Entity
public class Stop implements Parcelable {

    public static final Parcelable.Creator<Stop> CREATOR = new StopCreator();
    private static final String SPLITTER = ",";
    @Expose
    private long id;
    @SerializedName("tracker_id")
    @Expose
    private String trackerId = "";
    @Expose
    private String name;
    @Expose
    private float lat;
    @Expose
    private float lng;
    @Expose
    private String routes; // comma-separated route IDs
    /**
     * Caches built on first use by getPosition and getRouteIds; StopCursor.put does not write
     * them.
     */
    private LatLng position;
    private List<Long> routeIDs;

    /**
     * Set by callers and carried through the Parcel; StopCursor.put does not store it, nor
     * favourite.
     */
    private double distance;
    private boolean favourite;

    public Stop() {

    }

    protected Stop(Parcel in) {
        id = in.readLong();
        trackerId = in.readString();
        name = in.readString();
        lat = in.readFloat();
        lng = in.readFloat();
        routes = in.readString();
        position = in.readParcelable(LatLng.class.getClassLoader());
        // An empty list read back (the writer may have had a null one) is dropped, so getRouteIds
        // then parses routes.
        routeIDs = new ArrayList<>();
        in.readList(routeIDs, Long.class.getClassLoader());
        if (routeIDs.isEmpty()) {
            routeIDs = null;
        }
        distance = in.readDouble();
        favourite = in.readByte() != 0;
    }

    public double getDistance() {
        return distance;
    }

    public double distanceTo(Stop other) {
        // Great-circle distance in metres between the two cached positions.
        return SphericalUtil.computeDistanceBetween(getPosition(), other.getPosition());
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public long getId() {
        return id;
    }

    public float getLat() {
        return lat;
    }

    public float getLng() {
        return lng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public LatLng getPosition() {
        if (position == null) {
            // Built once from the float coordinates, so later reads return the same object.
            position = new LatLng(lat, lng);
        }
        return position;
    }

    public List<Long> getRouteIds() {
        if (routeIDs == null) {
            // An empty string yields no IDs. Each piece goes to Long.valueOf as is, so a piece
            // with spaces or other non-digits throws NumberFormatException.
            String[] routeIdStrings = TextUtils.split(routes, SPLITTER);
            routeIDs = new ArrayList<>(routeIdStrings.length);
            for (String s : routeIdStrings) {
                routeIDs.add(Long.valueOf(s));
            }
        }
        return routeIDs;
    }

    public String getRoutes() {
        return routes;
    }

    public String getTrackerId() {
        return trackerId;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }

    @Override
    public String toString() {
        // Formatted with the default locale, so digits may differ by device language.
        return String.format(Locale.getDefault(), "[%d] %s", id, name);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.trackerId);
        dest.writeString(this.name);
        dest.writeFloat(this.lat);
        dest.writeFloat(this.lng);
        dest.writeString(this.routes);
        dest.writeParcelable(this.position, flags);
        // A null list is written here; the reading constructor turns an empty result back into
        // null.
        dest.writeList(this.routeIDs);
        dest.writeDouble(this.distance);
        dest.writeByte(this.favourite ? (byte) 1 : (byte) 0);
    }

    public long getStopId() {
        return getId();
    }

    public double getDistanceTo(Stop other) {
        return distanceTo(other);
    }

    public LatLng getLatLng() {
        return getPosition();
    }
}
