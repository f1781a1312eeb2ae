/*
 * Checks that the tracking page's status icon shows the warning, error or info drawable for four
 * situations (no vehicles in view, a server answering under a wrong path, a stopped server, an
 * empty route selection), and that tapping it opens an explanation. Each test prepares the server,
 * Remote Config or selection before launch() from TrackingTestBase, because the page reads them as
 * it starts. assertStatus then polls the main looper through waitFor until the icon appears,
 * clicks it, and polls again for the "info_dialog" fragment.
 */
package ua.in.citybus.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.sumy.R;

/** The status icon follows the tracker's status codes, and a tap explains it. */
@RunWith(RobolectricTestRunner.class)
public class TrackingStatusTest extends TrackingTestBase {

    /**
     * Looks the view up on every call, so it always reads the current activity's view.
     */
    private ImageView status() {
        return activity.findViewById(R.id.status);
    }

    private void assertStatus(int icon, int title) {
        // ImageView does not expose which resource its drawable came from, so the Robolectric
        // shadow's getCreatedFromResId is compared instead; both conditions are retried together
        // because replies arrive asynchronously.
        waitFor("the status icon", () -> status().getVisibility() == View.VISIBLE
                && shadowOf(status().getDrawable()).getCreatedFromResId() == icon);
        // The tap comes only after the expected icon is shown, so the dialog explains that state
        // and not an earlier one.
        status().performClick();
        waitFor("the info dialog", () -> fragment("info_dialog") != null);
        // The dialog carries its title as a string resource id under "resource_title".
        assertEquals(title, fragment("info_dialog").getArguments().getInt("resource_title"));
    }

    @Test
    public void noVehiclesInTheViewShowTheWarning() throws Exception {
        startServer();
        launch();
        // One successful round of vehicles comes first, so the warning after the camera move
        // follows from an empty answer and not from a page that never loaded.
        waitFor("the vehicles", () -> !vehicleMarkers().isEmpty());
        // Zoomed in (smart view) where no route runs, the server has no vehicles to give.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.95, 34.70), 17));
        assertStatus(R.drawable.ic_warning, R.string.tracking_status_warning);
    }

    @Test
    public void aFailingServerShowsTheError() throws Exception {
        startServer();
        // The primary API URL is pointed at a "/gone/" path on a running server before launch, so
        // requests are answered but fail.
        remoteConfig("api_url_primary", server.getBaseUrl() + "/gone/");
        launch();
        assertStatus(R.drawable.ic_error, R.string.tracking_status_error);
    }

    @Test
    public void anUnreachableServerShowsTheError() throws Exception {
        // The server is started and stopped at once, so its address refuses connections.
        startServer().stop();
        launch();
        assertStatus(R.drawable.ic_error, R.string.tracking_status_error);
    }

    @Test
    public void anEmptySelectionShowsNoRoutesSelected() throws Exception {
        // The selection is emptied before launch while the server runs, so the info status comes
        // from having no routes and not from a network error.
        CityBusApplication.getInstance().setSelectedRouteIds(new ArrayList<>());
        startServer();
        launch();
        assertStatus(R.drawable.ic_info, R.string.tracking_status_no_routes_selected);
    }
}
