/*
 * Robolectric UI tests of the search page in MainActivity cover setting two points by map taps,
 * stop dots, address suggestions, current location, swap and clear. They also cover the settings
 * dialog, the results list, the journey map dialog and restoring results after the process is
 * recreated. Fragments are found by their tags, and MapProbe is used to tap, drag and list what
 * each GoogleMap draws. Each step is followed by idle() or a bounded until() wait, because the
 * search and the lookups finish on later looper turns.
 */
package ua.in.citybus.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ua.in.citybus.search.SearchTestSupport.drawerItem;
import static ua.in.citybus.search.SearchTestSupport.idle;
import static ua.in.citybus.search.SearchTestSupport.row;
import static ua.in.citybus.search.SearchTestSupport.startApp;
import static ua.in.citybus.search.SearchTestSupport.until;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.sumy.R;

@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {

    static LatLng stop(long id) {
        return CityBusApplication.getInstance().getDatabase().getStop(id).getPosition();
    }

    /**
     * Returns null when no fragment has the tag, so a later getView() call fails there.
     */
    static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void twoPointsOnTheMapFindTheDirectJourneyAndItsRouteBecomesTheSelection() {
        MainActivity activity = startApp();
        drawerItem(activity, R.id.nav_search);
        Fragment search = fragment(activity, "search_fragment");
        GoogleMap map = MapProbe.mapOf(search, "search_map_fragment");

        // The first tap sets point A and the second sets point B; each point draws one circle,
        // hence two.
        MapProbe.clickMap(map, stop(1));
        MapProbe.clickMap(map, stop(7));
        idle();
        assertEquals(2, MapProbe.objects(map, Circle.class).size());

        search.getView().findViewById(R.id.search_find).performClick();
        idle();
        Fragment results = fragment(activity, "routes_search_list_fragment");
        RecyclerView list = results.getView().findViewById(R.id.search_recycler);
        until("the results", () -> list.getVisibility() == View.VISIBLE);
        // West Gate to East Depot gives one direct journey, on route 6.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("6", ((TextView) row.findViewById(R.id.search_route_name)).getText().toString());
        assertEquals("West Gate", ((TextView) row.findViewById(R.id.search_stop_a_start_name)).getText().toString());
        assertEquals("East Depot", ((TextView) row.findViewById(R.id.search_stop_b_finish_name)).getText().toString());

        // The FAB replaces the whole selection with the result's route and shows the tracking
        // page.
        results.getView().findViewById(R.id.search_fab).performClick();
        idle();
        assertEquals(Collections.singletonList(6L), CityBusApplication.getInstance().getSelectedRouteIds());
        assertTrue(fragment(activity, "tracking_fragment").isVisible());
    }

    /** The results list after "find" with the map's two points, once the search has ended. */
    static RecyclerView find(MainActivity activity, Fragment search) {
        search.getView().findViewById(R.id.search_find).performClick();
        idle();
        Fragment results = fragment(activity, "routes_search_list_fragment");
        until("the search to end", () -> results.getView().findViewById(R.id.search_progressbar).getVisibility() == View.GONE);
        return results.getView().findViewById(R.id.search_recycler);
    }

    /**
     * Matches on exact LatLng equality and returns null when no marker is there.
     */
    static Marker markerAt(GoogleMap map, LatLng position) {
        for (Marker marker : MapProbe.objects(map, Marker.class)) {
            if (marker.getPosition().equals(position)) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void settingsAreSavedAndUsedAndOnePointAsksForTwo() {
        MainActivity activity = startApp();
        drawerItem(activity, R.id.nav_search);
        Fragment search = fragment(activity, "search_fragment");
        GoogleMap map = MapProbe.mapOf(search, "search_map_fragment");
        // With only one point, find shows the "two points required" toast and no search runs.
        MapProbe.clickMap(map, stop(1));
        idle();
        search.getView().findViewById(R.id.search_find).performClick();
        assertEquals(activity.getString(R.string.search_two_points_required), ShadowToast.getTextOfLatestToast());

        // Cancel undoes a toggle; OK saves the radius and the types, and the circles follow the radius.
        search.getView().findViewById(R.id.search_config).performClick();
        idle();
        SearchConfigDialog dialog = (SearchConfigDialog) fragment(activity, "search_config_dialog");
        ListView types = dialog.getView().findViewById(R.id.search_vehicle_types);
        // Item 0 toggles the first vehicle type; cancel drops that change, so both "1" and "2"
        // remain saved.
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        dialog.getView().findViewById(android.R.id.button2).performClick();
        idle();
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), Prefs.getSearchVehicleTypes());

        search.getView().findViewById(R.id.search_config).performClick();
        idle();
        dialog = (SearchConfigDialog) fragment(activity, "search_config_dialog");
        types = dialog.getView().findViewById(R.id.search_vehicle_types);
        // The same toggle followed by OK keeps only "2", saves a 400 m radius, and redraws A's
        // circle, the first one listed, with that radius.
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        ((ua.in.citybus.views.CustomSeekBar) dialog.getView().findViewById(R.id.radius)).setValue(400);
        dialog.getView().findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(Collections.singleton("2"), Prefs.getSearchVehicleTypes());
        assertEquals(400, Prefs.getSearchRadiusValue());
        assertEquals(400.0, MapProbe.objects(map, Circle.class).get(0).getRadius(), 0.0);

        // Only trolleybuses: nothing runs from West Gate to East Depot.
        MapProbe.clickMap(map, stop(7));
        idle();
        // With trolleybuses only, the not-found view shows and the list is GONE.
        RecyclerView list = find(activity, search);
        View notFound = fragment(activity, "routes_search_list_fragment").getView().findViewById(R.id.search_not_found);
        assertEquals(View.VISIBLE, notFound.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void addressSuggestionsMyLocationSwapAndClearSetThePoints() throws Exception {
        MainActivity activity = startApp();
        drawerItem(activity, R.id.nav_search);
        Fragment search = fragment(activity, "search_fragment");
        GoogleMap map = MapProbe.mapOf(search, "search_map_fragment");
        AutoCompleteTextView addressA = search.getView().findViewById(R.id.search_address_a);

        // Typing fires the address lookup; the wait ends once the dropdown holds two suggestions.
        addressA.setText("Linden Avenue");
        until("suggestions", () -> addressA.getAdapter() != null && addressA.getAdapter().getCount() == 2);
        assertEquals("Linden Avenue, 4", addressA.getAdapter().getItem(0).toString());
        // Calling the listener for position 0 acts like picking the first suggestion, which places
        // the A marker at that address and keeps its text in the field.
        addressA.getOnItemClickListener().onItemClick(new ListView(activity), new View(activity), 0, 0);
        until("point A", () -> markerAt(map, new LatLng(50.91030, 34.78650)) != null);
        assertEquals("Linden Avenue, 4", addressA.getText().toString());
        // Moving the camera away first shows that tapping search_a is what brings it back to point
        // A.
        map.moveCamera(CameraUpdateFactory.newLatLng(stop(7)));
        search.getView().findViewById(R.id.search_a).performClick();
        idle();
        assertEquals(new LatLng(50.91030, 34.78650), map.getCameraPosition().target);

        // The permission is granted but no last location is known yet, so the button shows the
        // no-location toast.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        search.getView().findViewById(R.id.search_current).performClick();
        idle();
        assertEquals(activity.getString(R.string.search_no_location_message), ShadowToast.getTextOfLatestToast());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.90991);
        here.setLongitude(34.821126);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Once a GPS last location is set, the same button puts point B at those coordinates.
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        search.getView().findViewById(R.id.search_current).performClick();
        idle();
        Marker b = markerAt(map, new LatLng(50.90991, 34.821126));
        assertTrue(b != null);

        // Swap exchanges the points: marker b is now at A's old position, and field B shows A's
        // address.
        search.getView().findViewById(R.id.search_swap).performClick();
        idle();
        assertEquals(new LatLng(50.91030, 34.78650), b.getPosition());
        assertEquals("Linden Avenue, 4", ((TextView) search.getView().findViewById(R.id.search_address_b)).getText().toString());

        // Dragging marker b moves point B onto stop 7.
        MapProbe.drag(map, b, stop(7));
        idle();
        assertEquals(stop(7), b.getPosition());

        // Clear removes both circles and empties the address text.
        search.getView().findViewById(R.id.search_clear).performClick();
        idle();
        assertEquals(0, MapProbe.objects(map, Circle.class).size());
        assertEquals("", addressA.getText().toString());
    }

    @Test
    public void aStopDotIsPickedAndTheDotsComeBackAfterTheResults() {
        MainActivity activity = startApp();
        drawerItem(activity, R.id.nav_search);
        Fragment search = fragment(activity, "search_fragment");
        GoogleMap map = MapProbe.mapOf(search, "search_map_fragment");
        // At zoom 17 near stop 26 the stop dots appear as markers; tapping one sets point A at the
        // stop's exact position, which the first circle's centre confirms.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(stop(26), 17f));
        until("the stop dots", () -> markerAt(map, stop(26)) != null);
        MapProbe.clickMarker(map, markerAt(map, stop(26)));
        idle();
        MapProbe.clickMap(map, stop(6));
        idle();
        assertEquals(2, MapProbe.objects(map, Circle.class).size());
        assertEquals(stop(26), MapProbe.objects(map, Circle.class).get(0).getCenter());

        RecyclerView list = find(activity, search);
        assertEquals(1, list.getAdapter().getItemCount());
        // Back returns from the results to the map; with the map fetched again, more than two
        // markers (A and B alone) means the dots are back.
        fragment(activity, "routes_search_list_fragment").getView().findViewById(R.id.search_back).performClick();
        idle();
        GoogleMap again = MapProbe.mapOf(search, "search_map_fragment");
        again.moveCamera(CameraUpdateFactory.newLatLngZoom(stop(26), 17f));
        until("the stop dots again", () -> MapProbe.objects(again, Marker.class).size() > 2);
    }

    @Test
    public void aTransferResultShowsItsJourneyMapAndABadgeOpensTheRoute() {
        MainActivity activity = startApp();
        drawerItem(activity, R.id.nav_search);
        Fragment search = fragment(activity, "search_fragment");
        GoogleMap map = MapProbe.mapOf(search, "search_map_fragment");
        MapProbe.clickMap(map, stop(26));
        MapProbe.clickMap(map, stop(6));
        idle();
        RecyclerView list = find(activity, search);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        // The transfer row shows route 12 then route 6, with the first leg ending at Library.
        assertEquals("12", ((TextView) row.findViewById(R.id.search_route_name_a)).getText().toString());
        assertEquals("6", ((TextView) row.findViewById(R.id.search_route_name_b)).getText().toString());
        assertEquals("Library", ((TextView) row.findViewById(R.id.search_stop_a_finish_name)).getText().toString());

        row.findViewById(R.id.search_info).performClick();
        idle();
        Fragment journeyMap = fragment(activity, "routes_map_dialog");
        GoogleMap legs = MapProbe.mapOf(journeyMap, "routes_map_dialog_map");
        // Each leg: before, ridden and after; two walks from the points and one between the Library stops.
        assertEquals(9, MapProbe.objects(legs, Polyline.class).size());
        // A, B, the 8 stops of route 12 and the 7 of route 6.
        assertEquals(17, MapProbe.objects(legs, Marker.class).size());
        ((androidx.fragment.app.DialogFragment) journeyMap).dismiss();
        idle();

        // Badge B opens the route dialog for the second leg, so its route_id argument is 6.
        row.findViewById(R.id.search_badge_b).performClick();
        idle();
        Fragment routeDialog = fragment(activity, "routes_info_dialog");
        assertEquals(6L, routeDialog.getArguments().getLong("route_id"));
    }

    @Test
    public void theResultsComeBackWhenTheProcessIsRecreated() {
        // The activity is built directly rather than through startApp because its controller is
        // needed to save and destroy it.
        AdBlockMonitor.setAllStatuses(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        drawerItem(activity, R.id.nav_search);
        Fragment search = fragment(activity, "search_fragment");
        GoogleMap map = MapProbe.mapOf(search, "search_map_fragment");
        MapProbe.clickMap(map, stop(1));
        MapProbe.clickMap(map, stop(7));
        idle();
        row(find(activity, search), 0).findViewById(R.id.search_info).performClick();
        idle();

        Bundle saved = new Bundle();
        // Saving state before a full pause, stop and destroy mirrors the system ending the app in
        // the background.
        controller.saveInstanceState(saved).pause().stop().destroy();
        // A new process reads the state back from its parcel.
        Parcel parcel = Parcel.obtain();
        // The parcel round trip makes every saved value go through parcelling; an in-memory Bundle
        // would keep the same object references.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        saved = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // setup(saved) recreates the activity from that state, and the results list and the
        // journey map are then found again by their tags.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        idle();
        Fragment results = fragment(restored, "routes_search_list_fragment");
        RecyclerView list = results.getView().findViewById(R.id.search_recycler);
        until("the results again", () -> list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getItemCount());
        // The journey map comes back from its saved arguments.
        GoogleMap legs = MapProbe.mapOf(fragment(restored, "routes_map_dialog"), "routes_map_dialog_map");
        // For a direct journey from A to stop 7 on route 6 the map shows 5 lines (before, ridden,
        // after and two walks) and 9 markers (A, B and the 7 stops of route 6).
        assertEquals(5, MapProbe.objects(legs, Polyline.class).size());
        assertEquals(9, MapProbe.objects(legs, Marker.class).size());
    }
}
