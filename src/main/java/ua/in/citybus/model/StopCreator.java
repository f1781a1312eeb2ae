package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a Stop from a Parcel through the Stop(Parcel) constructor, which must read fields
 * in the order writeToParcel writes them.
 */
final class StopCreator implements Parcelable.Creator<Stop> {

    @Override
    public Stop createFromParcel(Parcel in) {
        // Field order is fixed by the Stop(Parcel) constructor.
        return new Stop(in);
    }

    @Override
    public Stop[] newArray(int size) {
        // The slots start as null until filled.
        return new Stop[size];
    }
}
