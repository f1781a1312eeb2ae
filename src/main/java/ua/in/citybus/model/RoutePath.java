/*
 * Models a vehicle route as a list of TrackPoints built from JSON float arrays and gives distances
 * along it. Each array's third value is added to a running total, and each TrackPoint is built
 * with the total so far, so distanceBetween can subtract the getTime values of two points. Index
 * lookups wrap modulo the point count, and round routes take the shorter way around the loop.
 */
package ua.in.citybus.model;

import java.util.ArrayList;
import java.util.List;
import com.google.gson.Gson;

public class RoutePath {
    private double totalLength = 0;
    private List<TrackPoint> segments = new ArrayList<>();
    private int segmentCount;

    private RoutePath(List<float[]> pointArrays) {
        for (float[] array : pointArrays) {
            // Passes the length accumulated before this array, then adds array[2]. Arrays [.., ..,
            // 100] and [.., .., 50] give offsets 0 and 100 and a total of 150. Each array needs at
            // least three values.
            segments.add(TrackPoint.fromArray(array, totalLength));
            totalLength += array[2];
        }

        segmentCount = segments.size();
    }

    /**
     * Gives the smaller of the two arcs between two headings in degrees. For 350 and 10, the
     * difference is 340, so 20 is returned. Results stay within 0 to 180 when both inputs lie in 0
     * to 360.
     */
    public static double angularDistance(double angle1, double angle2) {
        double dist = Math.abs(angle1 - angle2);
        if (dist > 180) {
            dist = 360 - dist;
        }
        return dist;
    }

    public static RoutePath fromJson(String json) {
        Gson gson = new Gson();
        // The TypeToken subclass provides the full List<float[]> type to Gson.
        List<float[]> pointArrays = gson.fromJson(json, new FloatPathsType().getType());
        return new RoutePath(pointArrays);
    }


    public double getTotalLength() {
        return totalLength;
    }

    /**
     * Calculate distance between two segments
     *
     * @param start   start segment
     * @param end     end segment
     * @param isRound if route is round
     * @return distance along the path
     */
    public double distanceBetween(int start, int end, boolean isRound) {
        if (start == end) {
            return 0;
        }

        // Wrapped lookups let callers pass indices past the end.
        double distanceVal = segmentAt(end).getTime() - segmentAt(start).getTime();

        // On a round route, the result is folded into ±half the total. With a total of 1000, a
        // difference of −800 becomes 200. On other routes, an end before the start adds one full
        // length: −300 becomes 700.
        if (isRound) {
            if (distanceVal > totalLength / 2) {
                distanceVal -= totalLength;
            } else if (distanceVal < -totalLength / 2) {
                distanceVal += totalLength;
            }
        } else if (end < start) {
            distanceVal += totalLength;
        }

        return distanceVal;
    }

    public TrackPoint nextSegment(int startIndex) {
        // Wraps, so the segment after the last one is the first.
        return segmentAt(startIndex + 1);
    }

    public int nextIndex(int index) {
        // With 10 segments, index 9 gives 0. Zero segments makes the modulo throw
        // ArithmeticException.
        return (index + 1) % segmentCount;
    }

    public List<TrackPoint> getSegments() {
        return segments;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public TrackPoint segmentAt(int index) {
        // The index must be non-negative, since a negative remainder would make List.get throw.
        return segments.get(index % segmentCount);
    }

    public int getPointCount() {
        return getSegmentCount();
    }
}
