/*
 * Builds and queues tutorial tips (showcases) for the routes, search, stops and tracking screens,
 * and keeps each tip's state as an int in one private preference file: 0 or a missing key means
 * the tip is due, -1 means it is not. Each show method first returns if the tutorial is skipped,
 * then builds a showcase for each due tip, enqueues them on the one ShowcaseQueue this instance
 * owns, and calls start, which shows the head tip and moves on as each is dismissed. Static
 * methods reset, restore or query the statuses, and the skip flow empties the queue and reports
 * completion to the listener after a short delay.
 */
package ua.in.citybus.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Maybe;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.search.SearchFragment;
import ua.in.citybus.j.StopsFragment;
import ua.in.citybus.sumy.R;
import ua.in.citybus.tracking.TrackingMapFragment;
import ua.in.citybus.tracking.TrackingStateViewModel;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;

public class AdBlockMonitor {

    /**
     * Host activity given to every showcase builder; the four-argument start also casts it to
     * MainActivity.
     */
    final androidx.fragment.app.FragmentActivity activity;

    /**
     * One queue shared by every show method of this instance, so tips from several calls pile up
     * in it in call order.
     */
    private ShowcaseQueue queue;

    /**
     * Disposables.
     */
    io.reactivex.disposables.CompositeDisposable compositeDisposable = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Listener for tutorial finish event.
     */
    private final TutorialListener finishListener;

    /**
     * Shared preferences for tutorial statuses.
     */
    private SharedPreferences prefs;

    /**
     * Constructs a delegate.
     *
     * @param activity       an activity for showcase
     * @param finishListener a listener for tutorial finish event
     */
    public AdBlockMonitor(androidx.fragment.app.FragmentActivity activity, TutorialListener finishListener) {
        // getPrefs opens the file from the application context, so every instance and the static
        // methods read and write the same statuses.
        this.activity = activity;
        this.prefs = getPrefs();
        queue = new ShowcaseQueue(activity);
        this.finishListener = finishListener;
    }

    /**
     * Every status read and write in this class goes through this one private file, opened from
     * the application context rather than from an activity.
     */
    public static SharedPreferences getPrefs() {
        return CityBusApplication.getAppContext().getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
    }

    public static void setAllStatuses(boolean b) {
        // true writes 0, making every tip due and turning skip off; false writes -1, marking every
        // tip done and making isSkipped true. These fifteen keys are every key the show and check
        // methods read.
        int val = b ? 0 : -1;
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this already sees the new values.
        getPrefs().edit()
                .putInt("status_skip", val)
                .putInt("status_tracking_start", val)
                .putInt("status_tracking_map", val)
                .putInt("status_tracking_routes_list", val)
                .putInt("status_tracking_menu_button", val)
                .putInt("status_tracking_info", val)
                .putInt("status_tracking_fav_save", val)
                .putInt("status_routes", val)
                .putInt("status_search_start", val)
                .putInt("status_search_find", val)
                .putInt("status_search_list_start", val)
                .putInt("status_search_list_show", val)
                .putInt("status_stops", val)
                .putInt("status_stops_smart", val)
                .putInt("status_errors", val)
                .apply();
    }

    /**
     * @return true if tutorial is disabled
     */
    public static boolean isSkipped() {
        // A missing key reads as 0, so on a fresh install the tutorial counts as not skipped.
        return getPrefs().getInt("status_skip", 0) == -1;
    }

    final void notifyFinished() {
        // Does nothing when no listener was given; the field is final, so the null check on the
        // local copy also holds for the call on the field.
        TutorialListener listener = finishListener;
        if (listener != null) {
            finishListener.onFinished();
        }
    }

    private static void skipTutorial() {
        // Writing -1 to every status, status_skip included, makes isSkipped true, so each show
        // method returns early from then on; the app-wide tutorial flag is switched off as well.
        setAllStatuses(false);
        Prefs.setTutorial(false);
    }

    /**
     * Queues the fullscreen routes-list tip over v with a RoutesTipListener when status_routes is
     * 0, then starts the queue.
     */
    public void applyTo(View v) {
        if (isSkipped()) return;
        // Tips for routes list
        boolean showRoutesList = prefs.getInt("status_routes",
                0) == 0;
        if (showRoutesList) {
            TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
            builder.setTarget(v);
            builder.setFullscreen();
            builder.setRadius(0);
            builder.setTitleText(R.string.tutorial_routes_title);
            builder.setContentText(R.string.tutorial_routes_text);
            builder.setButtonText(R.string.tutorial_button_next);
            builder.setId("routes");
            builder.setListener(new RoutesTipListener(this));
            TutorialShowcase showcase = builder.build();
            queue.enqueue(showcase);
        }
        // start runs even when nothing was queued here; restoring is never turned on in
        // ShowcaseQueue, so start only shows the head tip when the queue is not empty.
        queue.start();
    }

    /**
     * Queues up to two search tips in order: search_start over v1, then search_find over v2. Only
     * the second gets a listener, which is bound to the SearchFragment, and each is left out when
     * its own status is not 0.
     */
    public void attach(View v1, View v2, SearchFragment ui) {
        if (isSkipped()) return;
        // Tips for search screen
        boolean showSearchStart = prefs.getInt("status_search_start",
                0) == 0;
        boolean showSearchFind = prefs.getInt("status_search_find",
                0) == 0;
        if (showSearchStart) {
            TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
            builder.setTarget(v1);
            builder.setFullscreen();
            builder.setRadius(0);
            builder.setTitleText(R.string.tutorial_search_start_title);
            builder.setContentText(R.string.tutorial_search_start_text);
            builder.setButtonText(R.string.tutorial_button_next);
            builder.setId("search_start");
            TutorialShowcase showcase = builder.build();
            queue.enqueue(showcase);
        }
        if (showSearchFind) {
            TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
            builder.setTarget(v2);
            builder.setFullscreen();
            builder.setRadius(0);
            builder.setTitleText(R.string.tutorial_search_find_title);
            builder.setContentText(R.string.tutorial_search_find_text);
            builder.setButtonText(R.string.tutorial_button_next);
            builder.setId("search_find");
            builder.setListener(new SearchFindListener(this, ui));
            TutorialShowcase showcase = builder.build();
            queue.enqueue(showcase);
        }
        queue.start();
    }

    /**
     * Queues the stops_smart tip as a circle around stopsButton instead of a fullscreen tip, with
     * a StopsSmartTipListener; attach(ViewGroup) leads here too.
     */
    public void showBanner(ViewGroup stopsButton) {
        if (isSkipped()) return;
        boolean showStopsSmart = prefs.getInt("status_stops_smart",
                0) == 0;
        if (showStopsSmart) {
            TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
            builder.setTarget(stopsButton);
            builder.setOffset(10, 10);
            // The radius is 72 times Utils.getDensity(), truncated to int: a density of 2.0 gives
            // 144, and 1.5 gives 108.
            builder.setRadius((int) (72 * Utils.getDensity()));
            builder.setTitleText(R.string.tutorial_stops_smart_title);
            builder.setContentText(R.string.tutorial_stops_smart_text);
            builder.setButtonText(R.string.tutorial_button_next);
            builder.setId("stops_smart");
            builder.setListener(new StopsSmartTipListener(this));
            TutorialShowcase showcase = builder.build();
            queue.enqueue(showcase);
        }
        queue.start();
    }

    /**
     * Queues the fullscreen stops tip over stopsButton when status_stops is 0; StopsTipListener
     * receives both this instance and the StopsFragment.
     */
    public void showHint(ViewGroup stopsButton, StopsFragment ui) {
        if (isSkipped()) return;
        boolean showStops = prefs.getInt("status_stops",
                0) == 0;
        if (showStops) {
            TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
            builder.setTarget(stopsButton);
            builder.setFullscreen();
            builder.setRadius(0);
            builder.setTitleText(R.string.tutorial_stops_title);
            builder.setContentText(R.string.tutorial_stops_text);
            builder.setButtonText(R.string.tutorial_button_next);
            builder.setId("stops");
            builder.setListener(new StopsTipListener(this, ui));
            TutorialShowcase showcase = builder.build();
            queue.enqueue(showcase);
        }
        queue.start();
    }

    /**
     * Queues an optional errors tip, followed by an untargeted closing tip with id "skip".
     */
    public void start(TrackingMapFragment ui, View v) {
        if (isSkipped()) return;
        boolean showErrors = prefs.getInt("status_errors",
                0) == 0;

        // The view model is scoped to the fragment, so the fragment and ErrorsTipListener get the
        // same instance.
        TrackingStateViewModel viewModel = ViewModelProviders.of(ui).get(TrackingStateViewModel.class);

        if (showErrors) {
            // errorVisible is set when the tip is queued, not when it appears, and only when the
            // errors tip is due.
            viewModel.errorVisible.setValue(true);
            TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
            builder.setTarget(v);
            builder.setRadius(30);
            builder.setTitleText(R.string.tutorial_errors_title);
            builder.setContentText(R.string.tutorial_errors_text);
            builder.setButtonText(R.string.tutorial_button_next);
            builder.setId("errors");
            builder.setListener(new ErrorsTipListener(this, viewModel));
            TutorialShowcase showcase = builder.build();
            queue.enqueue(showcase);
        }

        boolean limited = AppConfig.isNetworkStrategyOne();
        int textId = limited ? R.string.tutorial_last_text_limited : R.string.tutorial_last_text;
        String text = activity.getString(textId);
        // Only the limited string goes through String.format, with 5 as its single argument; the
        // other string is used without formatting.
        if (limited) {
            text = String.format(text, 5);
        }

        // This tip has no status check of its own, so it is queued on every call made while the
        // tutorial is not skipped.
        TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
        builder.setNoTarget();
        builder.setTitleText(R.string.tutorial_last_title);
        builder.setContentText(text);
        builder.setButtonText(R.string.tutorial_button_complete);
        builder.setId("skip");
        builder.setListener(new LastTipListener(this));
        TutorialShowcase showcase = builder.build();
        queue.enqueue(showcase);

        queue.start();
    }

    /**
     * Builds the tracking tour in a fixed order: start, map, info, routes list, menu button,
     * favourites. Each tip is queued only if its own status is 0, so the queue holds just the due
     * tips, still in this order.
     */
    public void start(TrackingMapFragment ui, View vMenuButton,
                                 View routeInfoRecycler, View infoTextPanel) {

        if (isSkipped()) return;

        boolean showStart = prefs.getInt("status_tracking_start",
                0) == 0;
        boolean showMap = prefs.getInt("status_tracking_map",
                0) == 0;
        boolean showInfo = prefs.getInt("status_tracking_info",
                0) == 0;
        boolean showRoutesList = prefs.getInt("status_tracking_routes_list",
                0) == 0;
        boolean showMenuButton = prefs.getInt("status_tracking_menu_button",
                0) == 0;
        boolean showFavSave = prefs.getInt("status_tracking_fav_save",
                0) == 0;

        if (showStart) {
            // Fetched here for the skip handler, which collapses the panel after skipping.
            TrackingStateViewModel viewModel = ViewModelProviders.of(ui).get(TrackingStateViewModel.class);
            TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
            builder.setNoTarget();
            builder.setTitleText(R.string.tutorial_start_title);
            builder.setContentText(R.string.tutorial_start_text);
            builder.setButtonText(R.string.tutorial_button_start);
            // Only this tip offers a skip button, handled by the skip listener set below.
            builder.setSkipText(R.string.tutorial_button_skip);
            builder.setId("tracking_start");
            TutorialShowcase showcase = builder.build();
            showcase.setSkipListener(skipVieew -> {
                // The order matters: statuses are written first so isSkipped turns true, then the
                // queue is emptied before the dismiss call, so any advance that follows the
                // dismissal finds no further tip; after that the panel is collapsed and the event
                // logged.
                skipTutorial();
                queue.clear();
                showcase.dismiss();
                viewModel.expanded.setValue(false);
                FirebaseAnalytics.getInstance(CityBusApplication.getAppContext()).logEvent("tutorial_skipped", null);
                // The finish listener fires 250 ms later on the main thread; the subscription is
                // held in compositeDisposable, so a clearDisposables call before then cancels it
                // and onFinished is not called.
                compositeDisposable.add(Maybe.timer(250L, TimeUnit.MILLISECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(tick -> {
                            notifyFinished();
                        }));
            });
            queue.enqueue(showcase);
        }
        if (showMap) {
            TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
            builder.setNoTarget();
            builder.setTitleText(R.string.tutorial_tracking_map_title);
            builder.setContentText(R.string.tutorial_tracking_map_text);
            builder.setButtonText(R.string.tutorial_button_next);
            builder.setId("tracking_map");
            TutorialShowcase showcase = builder.build();
            queue.enqueue(showcase);
        }
        if (showInfo) {
            // Expand status panel of map
            TrackingStateViewModel viewModel = ViewModelProviders.of(ui).get(TrackingStateViewModel.class);
            // The panel opens when the info tip is queued, not when it appears, so it is already
            // open while the start and map tips are on screen; TrackingInfoListener receives the
            // same view model.
            viewModel.expanded.setValue(true);

            TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
            builder.setOffset(10, 10);
            builder.setTarget(infoTextPanel);
            builder.setTitleText(R.string.tutorial_tracking_info_title);
            builder.setContentText(R.string.tutorial_tracking_info_text);
            builder.setButtonText(R.string.tutorial_button_next);
            builder.setId("tracking_info");
            builder.setListener(new TrackingInfoListener(this, viewModel));
            TutorialShowcase showcase = builder.build();
            queue.enqueue(showcase);
        }
        if (showRoutesList) {
            // Enable autorefresh of routes list
            TrackingStateViewModel viewModel = ViewModelProviders.of(ui).get(TrackingStateViewModel.class);
            // Auto-refresh is also switched on at queue time, whether or not the earlier tips are
            // ever passed, and no code in this class switches it back off.
            viewModel.autoRefresh.setValue(true);

            TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
            builder.setOffset(10, 10);
            builder.setTarget(routeInfoRecycler);
            builder.setTitleText(R.string.tutorial_tracking_routes_list_title);
            builder.setContentText(R.string.tutorial_tracking_routes_list_text);
            builder.setButtonText(R.string.tutorial_button_next);
            builder.setId("tracking_routes_list");
            TutorialShowcase showcase = builder.build();
            queue.enqueue(showcase);
        }
        if (showMenuButton) {
            TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
            builder.setTarget(vMenuButton);
            builder.setTitleText(R.string.tutorial_tracking_menu_button_title);
            builder.setContentText(R.string.tutorial_tracking_menu_button_text);
            builder.setButtonText(R.string.tutorial_button_next);
            builder.setRadius(30);
            builder.setId("tracking_menu_button");
            builder.setListener(new TrackingMenuListener(this));
            TutorialShowcase showcase = builder.build();
            queue.enqueue(showcase);
        }
        if (showFavSave) {
            TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
            // Needs the host activity to be a MainActivity; with any other activity this cast
            // throws ClassCastException when the favourites tip is due.
            builder.setTarget(((MainActivity) activity).getFavouritesView());
            builder.setTitleText(R.string.tutorial_tracking_fav_save_title);
            builder.setContentText(R.string.tutorial_tracking_fav_save_text);
            builder.setButtonText(R.string.tutorial_button_next);
            builder.setRadius(30);
            builder.setId("tracking_fav_save");
            builder.setListener(new FavSaveListener(this));
            TutorialShowcase showcase = builder.build();
            queue.enqueue(showcase);
        }

        queue.start();
    }

    /**
     * Queues the search-list tips: an untargeted search_list_start tip, then search_list_show
     * around anchor with a SearchListShowListener, each only when its own status is 0.
     */
    public void adjustView(View anchor) {
        if (isSkipped()) return;
        boolean showStart = prefs.getInt("status_search_list_start",
                0) == 0;
        boolean showList = prefs.getInt("status_search_list_show",
                0) == 0;

        if (showStart) {
            TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
            builder.setNoTarget();
            builder.setTitleText(R.string.tutorial_search_list_start_title);
            builder.setContentText(R.string.tutorial_search_list_start_text);
            builder.setButtonText(R.string.tutorial_button_next);
            builder.setId("search_list_start");
            TutorialShowcase showcase = builder.build();
            queue.enqueue(showcase);
        }
        if (showList) {
            TutorialShowcase.ShowcaseBuilder builder = new TutorialShowcase.ShowcaseBuilder(activity);
            builder.setTarget(anchor);
            builder.setTitleText(R.string.tutorial_search_list_show_title);
            builder.setContentText(R.string.tutorial_search_list_show_text);
            builder.setButtonText(R.string.tutorial_button_next);
            builder.setId("search_list_show");
            builder.setRadius(30);
            builder.setListener(new SearchListShowListener(this));
            TutorialShowcase showcase = builder.build();
            queue.enqueue(showcase);
        }
        queue.start();
    }

    /**
     * Cancels the pending subscriptions in compositeDisposable.
     */
    public void clearDisposables() {
        // clear disposes the current subscriptions but keeps the container usable for later skips,
        // which dispose would not.
        compositeDisposable.clear();
    }


    /* TUTORIAL CHECK METHODS */

    /**
     * @return true if tutorial is required
     */
    public boolean needsRoutesTip() {
        // The same test applyTo uses before queuing the routes tip; a missing key counts as 0, so
        // this is true on a fresh install.
        return !isSkipped() && prefs.getInt("status_routes",
                0) == 0;
    }

    /**
     * @return true if tutorial is required
     */
    public boolean needsSearchListTip() {
        // Checks only search_list_show, not search_list_start, which adjustView also queues.
        return !isSkipped() && prefs.getInt("status_search_list_show",
                0) == 0;
    }

    /**
     * @return true if tutorial is required
     */
    public boolean isActive() {
        // Checks status_search_find, the key attach(View, View, SearchFragment) reads for its
        // second tip.
        return !isSkipped() && prefs.getInt("status_search_find",
                0) == 0;
    }

    /**
     * @return true if tutorial is required
     */
    public boolean shouldShowHint() {
        // The same condition showHint uses for the stops tip.
        return !isSkipped() && prefs.getInt("status_stops",
                0) == 0;
    }

    public boolean isReady() {
        // True when the stops_smart tip is due and the tutorial is not skipped, the same condition
        // showBanner uses.
        return !isSkipped() && prefs.getInt("status_stops_smart",
                0) == 0;
    }

    /**
     * @return true if tutorial is required
     */
    public boolean isPending() {
        // Checks only the last tracking tip, so earlier tracking tips may still be due while this
        // returns false.
        return !isSkipped() && prefs.getInt("status_tracking_fav_save",
                0) == 0;
    }

    /**
     * True while the tutorial is not skipped; each show method still checks its own tips.
     */
    public boolean isEnabled() {
        return !isSkipped();
    }

    /**
     * The tutorial is finished once it is skipped or its closing "skip" tip was dismissed.
     */
    public static boolean isFinished() {
        // Gives the same value as isSkipped, since it reads only status_skip.
        return isSkipped();
    }

    public void attach(ViewGroup stopsButton) {
        // Same effect as calling showBanner with this button.
        showBanner(stopsButton);
    }

    /**
     * Back is refused while a tip is on screen.
     */
    public static boolean canGoBack() {
        return !TutorialShowcase.isOnScreen();
    }

    /**
     * The tips as they stood when the settings switch was last turned on.
     */
    private static Map<String, ?> statusesBeforeOn;

    /**
     * The settings switch: turning it on makes every tip due again, and turning it off again puts
     * the tips back as they stood before. The switch also reports its stored value on each settings
     * opening; that changes nothing, as the stored value is already what it reports.
     */
    public static void setTutorialEnabled(boolean enabled) {
        // Turning on acts only while the app-wide flag is off: the whole file is copied, then
        // every status is reset to 0. For example, status_routes at -1 becomes 0, while the copy
        // still holds -1.
        if (enabled && !Prefs.isTutorial()) {
            statusesBeforeOn = new HashMap<>(getPrefs().getAll());
            setAllStatuses(true);
        } else if (!enabled && Prefs.isTutorial() && statusesBeforeOn != null) {
            // Turning off restores only when a copy exists, and the copy lives in a static field
            // in memory. The file is cleared first, so keys written after the copy are dropped,
            // and each value is cast to Integer, which holds because every key this class writes
            // is an int.
            SharedPreferences.Editor editor = getPrefs().edit().clear();
            for (Map.Entry<String, ?> status : statusesBeforeOn.entrySet()) {
                editor.putInt(status.getKey(), (Integer) status.getValue());
            }
            editor.apply();
            // Dropping the copy makes a second turn-off do nothing until the next turn-on.
            statusesBeforeOn = null;
        }
    }

    /**
     * Gets onFinished through notifyFinished, which the skip handler calls 250 ms after a skip.
     */
    public interface TutorialListener {
        void onFinished();
    }

}
