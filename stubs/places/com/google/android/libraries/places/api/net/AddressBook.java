// Stand-in for the Google Places service, which cannot be had here: a small made-up list of addresses and
// places in the city (around 50.91 N, 34.80 E) that the stand-in ships, searched by the typed words, the
// requested bounds, country and type filter. Answers come as completed tasks.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.LocationRestriction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AddressBook implements PlacesClient {
    /** The service sends at most five suggestions. */
    static final int MAX_PREDICTIONS = 5;

    /** id, primary text, secondary text, country, latitude, longitude, whether it is a street address. */
    private static final Object[][] ENTRIES = {
            {"addr-linden-4", "Linden Avenue, 4", "Sumy, Ukraine", "UA", 50.91030, 34.78650, true},
            {"addr-linden-17", "Linden Avenue, 17", "Sumy, Ukraine", "UA", 50.90960, 34.78900, true},
            {"addr-maple-12", "Maple Street, 12", "Sumy, Ukraine", "UA", 50.90570, 34.81350, true},
            {"addr-chestnut-3", "Chestnut Street, 3", "Sumy, Ukraine", "UA", 50.90960, 34.81480, true},
            {"addr-garden-8", "Garden Street, 8", "Sumy, Ukraine", "UA", 50.90590, 34.79200, true},
            {"addr-willow-15", "Willow Road, 15", "Sumy, Ukraine", "UA", 50.90130, 34.79350, true},
            {"addr-mill-2", "Mill Street, 2", "Sumy, Ukraine", "UA", 50.90070, 34.79950, true},
            {"addr-school-7", "School Lane, 7", "Sumy, Ukraine", "UA", 50.91930, 34.78550, true},
            {"addr-bakery-1", "Bakery Street, 1", "Sumy, Ukraine", "UA", 50.91870, 34.79250, true},
            {"addr-pine-9", "Pine Street, 9", "Sumy, Ukraine", "UA", 50.92380, 34.81450, true},
            {"addr-cooper-5", "Cooper Street, 5", "Sumy, Ukraine", "UA", 50.92320, 34.80650, true},
            {"addr-rose-11", "Rose Street, 11", "Sumy, Ukraine", "UA", 50.90520, 34.78600, true},
            {"addr-spring-6", "Spring Street, 6", "Sumy, Ukraine", "UA", 50.90580, 34.77950, true},
            {"addr-orchard-3", "Orchard Road, 3", "Sumy, Ukraine", "UA", 50.89620, 34.80700, true},
            {"addr-harbour-10", "Harbour Road, 10", "Sumy, Ukraine", "UA", 50.90070, 34.81450, true},
            {"addr-meadow-14", "Meadow Lane, 14", "Sumy, Ukraine", "UA", 50.91930, 34.80050, true},
            {"place-market", "Central Market", "Market Square, Sumy, Ukraine", "UA", 50.91000, 34.80100, false},
            {"addr-maple-40-riverside", "Maple Street, 40", "Riverside, Ukraine", "UA", 51.10200, 34.60100, true},
    };

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String query = request.getQuery();
        if (query == null || query.trim().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("INVALID_REQUEST: query must not be empty"));
        }
        String[] words = query.toLowerCase(Locale.ROOT).split("[\\s,]+");
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Object[] entry : ENTRIES) {
            if (predictions.size() == MAX_PREDICTIONS) {
                break;
            }
            if (matches(entry, words) && inArea(entry, request.getLocationRestriction())
                    && ofCountry(entry, request.getCountry()) && ofType(entry, request.getTypeFilter())) {
                predictions.add(AutocompletePrediction.newInstance((String) entry[0], (String) entry[1], (String) entry[2], query));
            }
        }
        return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (Object[] entry : ENTRIES) {
            if (entry[0].equals(request.getPlaceId())) {
                List<Place.Field> fields = request.getPlaceFields();
                Place place = Place.newInstance(
                        fields.contains(Place.Field.ID) ? (String) entry[0] : null,
                        fields.contains(Place.Field.NAME) ? (String) entry[1] : null,
                        fields.contains(Place.Field.LAT_LNG) ? new LatLng((Double) entry[4], (Double) entry[5]) : null);
                return Tasks.forResult(FetchPlaceResponse.newInstance(place));
            }
        }
        // An unknown id fails the task with an IllegalArgumentException here; the real client
        // fails it with an ApiException that carries the NOT_FOUND status.
        return Tasks.forException(new IllegalArgumentException("NOT_FOUND: " + request.getPlaceId()));
    }

    /** Every typed word must begin some word of the entry's texts. */
    private static boolean matches(Object[] entry, String[] words) {
        String[] entryWords = (entry[1] + " " + entry[2]).toLowerCase(Locale.ROOT).split("[\\s,]+");
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            boolean found = false;
            for (String entryWord : entryWords) {
                if (entryWord.startsWith(word)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean inArea(Object[] entry, LocationRestriction restriction) {
        if (!(restriction instanceof RectangularBounds)) {
            return true;
        }
        return ((RectangularBounds) restriction).contains(new LatLng((Double) entry[4], (Double) entry[5]));
    }

    private static boolean ofCountry(Object[] entry, String country) {
        return country == null || country.equalsIgnoreCase((String) entry[3]);
    }

    private static boolean ofType(Object[] entry, TypeFilter filter) {
        if (filter == null) {
            return true;
        }
        boolean address = (Boolean) entry[6];
        switch (filter) {
            case ADDRESS:
            case GEOCODE:
                return address;
            case ESTABLISHMENT:
                return !address;
            // CITIES and REGIONS match no entry here, since the table holds only street addresses
            // and one establishment; the real service returns cities and regions for these
            // filters.
            default:
                return false;
        }
    }
}
