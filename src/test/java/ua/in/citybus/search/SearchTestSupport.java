package ua.in.citybus.search;


import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import ua.in.citybus.Waiting;
import ua.in.citybus.MainActivity;
import ua.in.citybus.sumy.R;
import ua.in.citybus.tutorial.AdBlockMonitor;

/** Shared steps of the journey search and stops tests. */
public final class SearchTestSupport {

    /**
     * Static helpers only.
     */
    private SearchTestSupport() {
    }

    /** MainActivity started as the launcher starts it, with the tutorial tips already done. */
    public static MainActivity startApp() {
        AdBlockMonitor.setAllStatuses(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void drawerItem(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Runs the menu action directly, without opening the drawer.
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    public static void idle() {
        // Runs only the tasks already due on the main looper; delayed tasks need idleFor.
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds, failing after 10 s. */
    public static void until(String what, BooleanSupplier condition) {
        Waiting.until(what, SearchTestSupport::idle, condition);
    }

    /** Lets the main looper run for the given time (debounced streams wait on it). */
    public static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Lays the list out on a phone-sized area and returns the row at the position. */
    public static View row(RecyclerView list, int position) {
        // A fixed 1080 x 4000 px area, because row holders exist only after layout and the lookup
        // would otherwise return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
