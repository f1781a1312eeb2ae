/*
 * Android Parcelable factory behind VehiclePosition.CREATOR. It rebuilds objects through
 * VehiclePosition's protected Parcel constructor, which is reachable from this class in the same
 * package.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

final class VehiclePositionCreator implements Parcelable.Creator<VehiclePosition> {
    @Override
    public VehiclePosition createFromParcel(Parcel source) {
        return new VehiclePosition(source);
    }

    @Override
    public VehiclePosition[] newArray(int size) {
        return new VehiclePosition[size];
    }
}
