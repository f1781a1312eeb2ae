/*
 * Rebuilds Journey objects from a parcel through Journey's parcel constructor, and allocates
 * Journey arrays.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

final class JourneyCreator implements Parcelable.Creator<Journey> {

    @Override
    public Journey createFromParcel(Parcel in) {
        return new Journey(in);
    }

    @Override
    public Journey[] newArray(int size) {
        return new Journey[size];
    }
}
