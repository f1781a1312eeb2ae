package ua.in.citybus.routes;


import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ua.in.citybus.Screens;
import ua.in.citybus.Waiting;
import ua.in.citybus.MainActivity;
import ua.in.citybus.sumy.R;
import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.tutorial.TutorialShowcase;

/** Shared steps of the routes, route dialog and favourites tests. */
public final class RoutesTestSupport {

    /**
     * Only static helpers; never instantiated.
     */
    private RoutesTestSupport() {
    }

    /**
     * MainActivity started as the launcher starts it, with the tutorial tips already done. The tracking
     * page's vehicle markers tick on every frame for as long as they live, so frames are paused: they
     * come only as {@link #idle()} moves the clock.
     */
    public static MainActivity startApp() {
        return startAppController().get();
    }

    public static ActivityController<MainActivity> startAppController() {
        // Paused before the activity is built, so no frame ever runs on its own, not even the
        // first.
        ShadowChoreographer.setPaused(true);
        AdBlockMonitor.setAllStatuses(false);
        Screens.forgetEarlierScreens();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work the first launch posts, plus one frame, before the test looks at the
        // screen.
        idle();
        return controller;
    }

    public static void drawerItem(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        // Commits the fragment change the menu action posts.
        idle();
    }

    /** Runs what is due on the main looper, then one frame's worth of time (layout, animations). */
    public static void idle() {
        ShadowLooper.idleMainLooper();
        // Due tasks are drained first, then the clock moves 17 ms, about one frame at 60 Hz (1000
        // / 60 is roughly 16.7).
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /** Idles the main looper until the condition holds, failing after 10 s. */
    public static void until(String what, BooleanSupplier condition) {
        Waiting.until(what, RoutesTestSupport::idle, condition);
    }

    /** The list of the pager page (a child fragment of parent) made for the given vehicle type. */
    public static RecyclerView listOfType(Fragment parent, int type) {
        // Laid out first because frames are paused, and the pager's pages get views only through
        // layout.
        layout(parent.getView());
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            // The default of -1 means a child with no type never matches. Children whose view is
            // not yet created are skipped.
            if (child.getArguments() != null && child.getArguments().getInt("routes_type", -1) == type
                    && child.getView() != null) {
                return child.getView().findViewById(R.id.list);
            }
        }
        throw new AssertionError("no page of type " + type);
    }

    /** Lays the view out on a tall screen, as a frame would (frames are paused). */
    public static void layout(View view) {
        // Two passes, so views added or resized during the first pass are measured and placed too.
        for (int i = 0; i < 2; i++) {
            // A 1080 by 4000 screen lets every row of these lists be laid out. Rows outside it
            // would have no view holder, and row() would fail.
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 4000);
        }
    }

    public static View row(RecyclerView list, int position) {
        layout(list);
        // Null for any position the list has not laid out.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("no row " + position);
        }
        return holder.itemView;
    }

    public static int iconOf(View row, int id) {
        ImageView icon = row.findViewById(id);
        return Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
