/*
 * Describes a trip of one or two route legs, each with a boarding stop, an alighting stop and a
 * direction, and ranks trips for sorting. Ride lengths are read lazily from each route's Schedule
 * and cached in nullable fields. Those fields are parceled with the rest, so a restored trip keeps
 * them. A single-leg trip leaves the second-leg fields null, so the leg-1 accessors return null
 * for it.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Journey implements Comparable<Journey>, Parcelable {
    public static final Parcelable.Creator<Journey> CREATOR = new JourneyCreator();
    private Route firstRoute;
    private Route secondRoute;
    private Stop firstBoard;
    private Stop firstAlight;
    private Stop secondBoard;
    private Stop secondAlight;
    /**
     * Null until getFirstLength or getSecondLength computes it; the boxed type lets null mean not
     * yet computed.
     */
    private Double firstLength;
    private Double secondLength;
    private byte firstDirection;
    private byte secondDirection;
    private boolean flagged;
    /**
     * Defaults to 2; only the single-leg constructor lowers it to 1, and isTransfer and
     * isSingleRoute both test it.
     */
    private int legCount = 2;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value.
     */
    public Journey(Parcel in) {
        firstRoute = in.readParcelable(Route.class.getClassLoader());
        secondRoute = in.readParcelable(Route.class.getClassLoader());
        firstBoard = in.readParcelable(Stop.class.getClassLoader());
        firstAlight = in.readParcelable(Stop.class.getClassLoader());
        secondBoard = in.readParcelable(Stop.class.getClassLoader());
        secondAlight = in.readParcelable(Stop.class.getClassLoader());
        firstLength = (Double) in.readValue(Double.class.getClassLoader());
        secondLength = (Double) in.readValue(Double.class.getClassLoader());
        firstDirection = in.readByte();
        secondDirection = in.readByte();
        flagged = in.readByte() != 0;
        legCount = in.readInt();
    }

    /**
     * Transfer trip: legCount keeps its default of 2, and the trip starts unflagged.
     */
    public Journey(Route firstRoute, Route secondRoute, Stop firstBoard, Stop firstAlight, Stop secondBoard, Stop secondAlight, byte firstDirection, byte secondDirection) {
        this.firstRoute = firstRoute;
        this.secondRoute = secondRoute;
        this.firstBoard = firstBoard;
        this.firstAlight = firstAlight;
        this.secondBoard = secondBoard;
        this.secondAlight = secondAlight;
        this.firstDirection = firstDirection;
        this.secondDirection = secondDirection;
        flagged = false;
    }

    /**
     * Single-leg trip, created flagged; the second-leg fields and direction stay at their
     * defaults.
     */
    public Journey(Route firstRoute, Stop firstBoard, Stop firstAlight, byte firstDirection) {
        legCount = 1;
        this.firstRoute = firstRoute;
        this.firstBoard = firstBoard;
        this.firstAlight = firstAlight;
        this.firstDirection = firstDirection;
        flagged = true;
    }

    /**
     * Any leg other than 0 returns the second direction.
     */
    public byte getDirection(int leg) {
        if (leg == 0) {
            return firstDirection;
        }
        return secondDirection;
    }

    @Override
    public int compareTo(Journey other) {
        // Orders by total price, then by total cost rounded to whole units, then by summed maximum
        // interval, then by summed minimum interval. Costs that differ by under 0.5 round to 0 and
        // fall through to the interval checks.
        if (getTotalPrice() == other.getTotalPrice()) {
            long cost = Math.round(getTotalCost() - other.getTotalCost());

            if (cost == 0) {
                if (getTotalMaxInterval() == other.getTotalMaxInterval()) {
                    if (getTotalMinInterval() == other.getTotalMinInterval()) {
                        return 0;
                    } else {
                        return getTotalMinInterval() < other.getTotalMinInterval() ? -1 : 1;
                    }
                } else {
                    return getTotalMaxInterval() < other.getTotalMaxInterval() ? -1 : 1;
                }
            } else {
                return cost < 0 ? -1 : 1;
            }
        } else {
            return getTotalPrice() < other.getTotalPrice() ? -1 : 1;
        }
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public Route getRoute(int leg) {
        return leg == 0 ? firstRoute : secondRoute;
    }

    public Stop getAlightStop(int leg) {
        return leg == 0 ? firstAlight : secondAlight;
    }

    public Stop getBoardStop(int leg) {
        return leg == 0 ? firstBoard : secondBoard;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getFirstLength() {
        if (firstLength == null) {
            // Offset difference along the schedule. A negative result means alighting comes before
            // boarding in offset order, so the route length for that direction is added to wrap
            // around; e.g. -300 on a 5000 route gives 4700.
            firstLength = firstRoute.getStops().timeBetween(firstBoard.getId(), firstAlight.getId(), firstDirection);
            if (firstLength < 0) {
                firstLength += firstDirection == 2 ? firstRoute.getLengthBackward() : firstRoute.getLengthForward();
            }
        }

        return firstLength;
    }

    public double getSecondLength() {
        if (secondLength == null) {
            // Same wrap-around rule as the first leg, using the second route and its direction.
            secondLength = secondRoute.getStops().timeBetween(secondBoard.getId(), secondAlight.getId(), secondDirection);
            if (secondLength < 0) {
                secondLength += secondDirection == 2 ? secondRoute.getLengthBackward() : secondRoute.getLengthForward();
            }
        }

        return secondLength;
    }

    public int getTotalMinInterval() {
        // A single-leg trip uses only the first route's interval; a transfer adds both legs'
        // intervals.
        return isTransfer() ? firstRoute.getIntervalMin() + secondRoute.getIntervalMin() : firstRoute.getIntervalMin();
    }

    public int getTotalMaxInterval() {
        return isTransfer() ? firstRoute.getIntervalMax() + secondRoute.getIntervalMax() : firstRoute.getIntervalMax();
    }

    public float getTotalPrice() {
        return isTransfer() ? firstRoute.getPrice() + secondRoute.getPrice() : firstRoute.getPrice();
    }

    public double getTotalCost() {
        // Walking distances count in full and ride length is divided by 8; e.g. 100 to board, 800
        // ride and 50 from alighting gives 100 + 100 + 50 = 250. A transfer also adds the walk
        // between the first alighting stop and the second boarding stop.
        return !isTransfer() ? firstBoard.getDistance() + getFirstLength() / 8 + firstAlight.getDistance()
                : firstBoard.getDistance() + getFirstLength() / 8 + firstAlight.distanceTo(secondBoard) + getSecondLength() / 8 + secondAlight.getDistance();
    }

    public Route getFirstRoute() {
        return firstRoute;
    }

    public Route getSecondRoute() {
        return secondRoute;
    }

    public Stop getFirstAlight() {
        return firstAlight;
    }

    public Stop getFirstBoard() {
        return firstBoard;
    }

    public Stop getSecondAlight() {
        return secondAlight;
    }

    public Stop getSecondBoard() {
        return secondBoard;
    }

    public int getLegCount() {
        return legCount;
    }

    public boolean isSingleRoute() {
        return legCount == 1;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isTransfer() {
        return legCount == 2;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(firstRoute, flags);
        dest.writeParcelable(secondRoute, flags);
        dest.writeParcelable(firstBoard, flags);
        dest.writeParcelable(firstAlight, flags);
        dest.writeParcelable(secondBoard, flags);
        dest.writeParcelable(secondAlight, flags);
        dest.writeValue(firstLength);
        dest.writeValue(secondLength);
        dest.writeByte(firstDirection);
        dest.writeByte(secondDirection);
        dest.writeByte((byte) (flagged ? 1 : 0));
        dest.writeInt(legCount);
    }
}
