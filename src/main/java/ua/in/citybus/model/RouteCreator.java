package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a Route from a Parcel through the Route(Parcel) constructor, which must read fields
 * in the order writeToParcel writes them.
 */
final class RouteCreator implements Parcelable.Creator<Route> {

    @Override
    public Route createFromParcel(Parcel in) {
        // Field order is fixed by the Route(Parcel) constructor.
        return new Route(in);
    }

    @Override
    public Route[] newArray(int size) {
        // The slots start as null until filled.
        return new Route[size];
    }
}
