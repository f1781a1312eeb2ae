/*
 * Starts the main activity under Robolectric and checks the first screen: the tracking page is
 * visible, the drawer holds its routes and exit items, and the route strip above the map lists the
 * default routes.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ua.in.citybus.sumy.R;
import ua.in.citybus.tracking.TrackingMapFragment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnTheTrackingPageWithTheDrawerAndTheSelectedRoutes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Lets work posted during start-up run before the fragments and adapters are inspected.
        ShadowLooper.idleMainLooper();

        TrackingMapFragment tracking = (TrackingMapFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("tracking_fragment");
        assertNotNull(tracking);
        // isVisible holds only for a fragment that is added, has a view and is not hidden.
        assertTrue(tracking.isVisible());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once, so the check below needs no
        // settling.
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.nav_routes));
        assertNotNull(nav.getMenu().findItem(R.id.nav_exit));

        RecyclerView strip = activity.findViewById(R.id.map_routes_recycler);
        // The default selection 12, 6, 8, 49 and the "more" chip.
        assertEquals(5, strip.getAdapter().getItemCount());
    }
}
