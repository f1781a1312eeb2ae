/*
 * Tests the stops page: map markers and clusters at two zoom levels, the location button after a
 * permission grant, finding a stop by name, its route list and route dialog, and saving and
 * removing it as a favourite. The static helpers here are reused by `StopArrivalsPageTest` for
 * navigation and stop lookup. The map is read through `MapProbe`, which lists its markers and
 * clicks them, and pages are reopened through the drawer so a fresh page can be checked.
 */
package ua.in.citybus.j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ua.in.citybus.search.SearchTestSupport.drawerItem;
import static ua.in.citybus.search.SearchTestSupport.idle;
import static ua.in.citybus.search.SearchTestSupport.row;
import static ua.in.citybus.search.SearchTestSupport.startApp;
import static ua.in.citybus.search.SearchTestSupport.until;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.model.Stop;
import ua.in.citybus.sumy.R;

/**
 * Uses the app helpers from `SearchTestSupport` for the drawer, idling, list rows and waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class StopsPageTest {

    /**
     * The stop's position as stored in the database, which is also where its map marker is
     * expected.
     */
    static LatLng stop(long id) {
        return CityBusApplication.getInstance().getDatabase().getStop(id).getPosition();
    }

    static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Types a stop name into the page's search field and picks the first suggestion. */
    static Stop pickByName(MainActivity activity, StopsFragment page, String name) {
        // Waits until the adapter has at least one suggestion, then calls the item-click listener
        // directly for position 0 with throwaway views, as a tap on the first suggestion would.
        AutoCompleteTextView search = page.getView().findViewById(R.id.stops_search);
        search.setText(name);
        until("stop suggestions", () -> search.getAdapter() != null && search.getAdapter().getCount() > 0);
        Stop first = (Stop) search.getAdapter().getItem(0);
        search.getOnItemClickListener().onItemClick(new ListView(activity), new View(activity), 0, 0);
        idle();
        return first;
    }

    /**
     * Robolectric's shadow reports which drawable resource the image was created from, so the
     * heart's state can be compared by resource id.
     */
    static int imageRes(View view) {
        return Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aStopFoundByNameShowsItsRoutesAndIsKeptAsFavourite() {
        MainActivity activity = startApp();
        drawerItem(activity, R.id.nav_stops);
        StopsFragment page = (StopsFragment) fragment(activity, "stops_fragment");
        GoogleMap map = MapProbe.mapOf(page, "stops_map_fragment");

        // The location button shows once the asked permission is granted.
        View locationButton = page.getView().findViewById(R.id.btn_location_container);
        // The location button stays hidden until permission is granted.
        assertEquals(View.GONE, locationButton.getVisibility());
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location granted and coarse denied is enough for the button to show and for
        // my-location to be enabled.
        page.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, locationButton.getVisibility());
        assertTrue(map.isMyLocationEnabled());

        // Zoomed out the 61 stops come as a few clusters; zoomed in, one marker a stop.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(stop(4), 11f));
        until("clusters", () -> visibleMarkers(map) > 0 && visibleMarkers(map) < 10);
        // At zoom 18 each stop has its own marker, checked at stops 4 and 11.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(stop(4), 18f));
        until("stop markers", () -> markerAt(map, stop(4)) != null && markerAt(map, stop(11)) != null);

        Stop market = pickByName(activity, page, "Market");
        assertEquals("Market Square", market.getName());
        View view = page.getView();
        assertEquals("Market Square", ((TextView) view.findViewById(R.id.name)).getText().toString());
        // The zoom value holds the bottom sheet state: collapsed after a stop is picked.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, (int) page.viewModel.zoom.getValue());
        RecyclerView routes = view.findViewById(R.id.stops_routes);
        // Buses 6 and 8, then trolleybuses 2 and 4, each type under its header.
        assertEquals(6, routes.getAdapter().getItemCount());
        assertEquals("8", ((TextView) row(routes, 2).findViewById(R.id.route_name)).getText().toString());
        assertEquals("2", ((TextView) row(routes, 4).findViewById(R.id.route_name)).getText().toString());
        row(routes, 1).performClick();
        idle();
        DialogFragment routeDialog = (DialogFragment) fragment(activity, "routes_info_dialog");
        assertEquals(6L, routeDialog.getArguments().getLong("route_id"));
        routeDialog.dismiss();
        idle();

        // The heart saves the stop; back hides the sheet first and keeps the page.
        View heart = view.findViewById(R.id.add_favourite);
        heart.performClick();
        assertNotNull(CityBusApplication.getInstance().getDatabase().getFavStop(market.getId()));
        assertEquals(R.drawable.ic_fav, imageRes(heart));
        // The first back press only hides the sheet; the page stays visible.
        activity.onBackPressed();
        idle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, (int) page.viewModel.zoom.getValue());
        assertTrue(page.isVisible());

        // The map of a new page knows the favourite; the heart removes it, and it stays removed.
        page = reopenAndTapStop(activity, market.getId());
        heart = page.getView().findViewById(R.id.add_favourite);
        assertEquals(R.drawable.ic_fav, imageRes(heart));
        heart.performClick();
        assertNull(CityBusApplication.getInstance().getDatabase().getFavStop(market.getId()));
        page = reopenAndTapStop(activity, market.getId());
        assertEquals(R.drawable.ic_fav_add, imageRes(page.getView().findViewById(R.id.add_favourite)));
    }

    /**
     * Switching to search and back to stops gives a new stops page; its map is zoomed to the stop
     * and the stop's marker is clicked once it shows.
     */
    static StopsFragment reopenAndTapStop(MainActivity activity, long stopId) {
        drawerItem(activity, R.id.nav_search);
        drawerItem(activity, R.id.nav_stops);
        StopsFragment page = (StopsFragment) fragment(activity, "stops_fragment");
        GoogleMap map = MapProbe.mapOf(page, "stops_map_fragment");
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(stop(stopId), 18f));
        until("the stop's marker", () -> markerAt(map, stop(stopId)) != null);
        MapProbe.clickMarker(map, markerAt(map, stop(stopId)));
        idle();
        assertEquals(stopId, page.viewModel.stopLiveData.getValue().getId());
        return page;
    }

    /**
     * Counts only visible markers, so markers hidden inside clusters are left out.
     */
    static int visibleMarkers(GoogleMap map) {
        int n = 0;
        for (Marker marker : MapProbe.objects(map, Marker.class)) {
            if (marker.isVisible()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Matches the stop position exactly and skips hidden markers; returns null until the marker is
     * visible at that point.
     */
    static Marker markerAt(GoogleMap map, LatLng position) {
        for (Marker marker : MapProbe.objects(map, Marker.class)) {
            if (marker.isVisible() && marker.getPosition().equals(position)) {
                return marker;
            }
        }
        return null;
    }
}
