/*
 * Stop screen that lists vehicles currently approaching one stop. onCreate loads the Stop from the
 * "args_stops_id" argument, passes it to StopArrivalsViewModel, and derives the favourite flag
 * from stored FavStop records. onCreateView builds the header, hint, favourite toggle, and
 * pull-to-refresh, and sets up a list backed by StopsSmartAdapter. It then observes
 * viewModel.status, where 1 starts the spinning status icon and 200 triggers updateRoutes.
 * updateRoutes turns the view model's vehicles and route stops into filtered, sorted Arrival rows
 * and applies them to the adapter through DiffUtil.
 */
package ua.in.citybus.j;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.DiffUtil;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.MainPageFragment;
import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.routeinfo.RouteDialog;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.model.Arrival;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.RouteInfo;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.sumy.R;

public class StopsSmartFragment extends MainPageFragment {
    private StopArrivalsViewModel viewModel;
    private Stop stop;
    /**
     * Non-null exactly while stop.isFavourite() is true, as onCreate and the favourite toggle keep
     * them in step. Its id is what deleteFavStop needs.
     */
    private FavStop favStop;
    private View emptyView;
    private ImageView statusIcon;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Declared as the base type. It always holds a StopsSmartAdapter, and the click handler and
     * updateRoutes cast it back.
     */
    private RecyclerView.Adapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must contain the stop id. A missing Bundle fails here, and a stop the
        // storage doesn't return fails at setFavourite below.
        long stopId = getArguments().getLong("args_stops_id");
        viewModel = ViewModelProviders.of(this).get(StopArrivalsViewModel.class);
        stop = CityBusApplication.getInstance().getStorage().getStop(stopId);
        // The view model gets the stop before any load runs, because loads triggered by refresh
        // depend on it.
        viewModel.setStop(stop);
        favStop = CityBusApplication.getInstance().getStorage().getFavStop(stopId);
        stop.setFavourite(favStop != null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppConfig.onPageOpened(getContext(), "stops_smart");
        final View view = inflater.inflate(R.layout.fragment_stops_smart, container, false);
        final RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        ((TextView) view.findViewById(R.id.name)).setText(stop.getName());
        view.findViewById(R.id.name).setOnClickListener(v -> {
            // A parent tag of "stops_fragment" means this screen was pushed from StopsFragment, so
            // the tap goes back to it instead of stacking another copy.
            String parentTag = getArguments().getString("args_parent_tag");
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null) return;
            if (parentTag != null && parentTag.equals("stops_fragment")) {
                mainActivity.onBackPressed();
                return;
            }
            FragmentManager manager = mainActivity.getSupportFragmentManager();
            // Skips the transaction once state is saved, because committing after
            // onSaveInstanceState throws IllegalStateException.
            if (manager == null || manager.isStateSaved()) return;
            final Fragment fragment = new StopsFragment();
            Bundle args = new Bundle();
            args.putLong("args_stops_id", stop.getId());
            // Passes the same stop id and the stop's coordinates under "position" to the
            // replacement StopsFragment.
            args.putParcelable("position", stop.getLatLng());
            fragment.setArguments(args);
            FragmentTransaction fTransaction = manager.beginTransaction();
            fTransaction.replace(R.id.fragment_container, fragment, "stops_fragment");
            fTransaction.addToBackStack("stops_fragment");
            fTransaction.commit();
        });
        statusIcon = (ImageView) view.findViewById(R.id.status);
        emptyView = view.findViewById(R.id.empty);
        // The hint stays until it is closed once. Closing hides its parent container and stores
        // the preference so the hint never shows again.
        if (Prefs.isStopsSmartHintVisible()) {
            view.findViewById(R.id.hint).setVisibility(View.VISIBLE);
            view.findViewById(R.id.hint_close).setOnClickListener(v -> {
                ((ViewGroup) v.getParent()).setVisibility(View.GONE);
                Prefs.setStopsSmartHintVisible(false);
            });
        }
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_list);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(() -> {
            // Pulls made while a load is in progress are ignored. Otherwise the view model state
            // is reset and then reloaded.
            if (!viewModel.isLoading()) {
                viewModel.reset();
                viewModel.load();
            }
        });
        final ImageView favouriteView = (ImageView) view.findViewById(R.id.add_favourite);
        favouriteView.setImageResource(stop.isFavourite() ? R.drawable.ic_fav : R.drawable.ic_fav_add);
        favouriteView.setOnClickListener(v -> {
            int messageId;
            // Removing a favourite deletes the stored record by favStop's id, then clears both
            // favStop and the stop flag. Adding creates and stores a new FavStop. Either way the
            // icon and toast reflect the new state.
            if (stop.isFavourite()) {
                CityBusApplication.getInstance().getStorage().deleteFavStop(favStop.getId());
                logEvent("stops_delete", stop.getName());
                favStop = null;
                stop.setFavourite(false);
                ((ImageView) v).setImageResource(R.drawable.ic_fav_add);
                messageId = R.string.fav_removed;
            } else {
                favStop = new FavStop(stop.getName(), stop.getId());
                CityBusApplication.getInstance().getStorage().addFavStop(favStop);
                logEvent("stops_save", stop.getName());
                stop.setFavourite(true);
                ((ImageView) v).setImageResource(R.drawable.ic_fav);
                messageId = R.string.fav_added;
            }
            Toast.makeText(getContext(), messageId, Toast.LENGTH_SHORT).show();
        });

        // The list starts empty until the first status 200. The click handler indexes the
        // adapter's current items, which updateRoutes replaces.
        adapter = new StopsSmartAdapter(Collections.<Arrival>emptyList(), (v, position) -> {
            Arrival route = ((StopsSmartAdapter) adapter).getItems().get(position);
            if (route == null) return;
            showRoutesInfo(v, route.getTrip().getRoute().getId());
        });
        final LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(manager);
        list.setAdapter(adapter);
        list.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // Codes 0 and 500 only stop the refresh indicators, and 400 also shows the empty view. Any
        // code not listed leaves the UI unchanged.
        viewModel.status.observe(getViewLifecycleOwner(), status -> {
            switch (status) {
                case 200:
                    updateRoutes();
                    break;
                case 0:
                case 500:
                    stopRefreshing();
                    break;
                case 400:
                    stopRefreshing();
                    emptyView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    startRefreshAnimation();
                    break;
            }
        });
        showAdBanner();
        return view;
    }

    private void showRoutesInfo(View view, long routeId) {
        Bundle args = BaseDialogFragment.createArguments(view);
        args.putLong("route_id", routeId);
        args.putBoolean("show_neutral_button", true);
        RouteDialog routeDialog = new RouteDialog();
        routeDialog.setArguments(args);
        FragmentManager manager = getFragmentManager();
        // The dialog is not shown once state is saved, because showing it then would throw.
        if (manager != null && !manager.isStateSaved())
            routeDialog.show(manager, "routes_info_dialog");
    }

    private void updateRoutes() {
        // Route info is keyed by route id. A vehicle whose route has no entry here is dropped
        // below.
        LongSparseArray<RouteInfo> allRoutes = viewModel.getRouteStops();
        ArrayMap<Long, Vehicle> vehicles = viewModel.getArrivals();
        ArrayList<Arrival> result = new ArrayList<>();
        for (Vehicle vehicle : vehicles.values()) {
            if (Utils.currentTime() - vehicle.getTimestamp() >= 220000) continue;// skip vehicles whose last update is too old
            if (vehicle.getRoute() == null) continue;
            RouteInfo route = allRoutes.get(vehicle.getRoute().getId());
            if (route == null) continue;
            Arrival arrival = new Arrival(vehicle, route);
            // A negative estimate drops the vehicle from the list.
            if (arrival.getEstimate() < 0) continue;
            // A vehicle with fewer than 4 points is dropped when its distance is within 50 of the
            // route's stop distance. For example, a stop distance of 1200 and an arrival distance
            // of 1180 differ by 20, so that vehicle is skipped.
            if (vehicle.getPointCount() < 4 && Math.abs(route.getStopDistance() - arrival.getDistance()) < 50) continue;
            result.add(arrival);
        }
        stopRefreshing();
        // INVISIBLE keeps the empty view's layout space while it is hidden.
        emptyView.setVisibility(result.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        // Sorts by estimate and breaks ties by distance. Two arrivals with estimate 3 at distances
        // 800 and 500 end up with the one at 500 first.
        Collections.sort(result, (e1, e2) -> {
            int e1Val = e1.getEstimate();
            int e2Val = e2.getEstimate();
            if (e1Val < e2Val)
                return -1;
            if (e1Val > e2Val)
                return 1;
            else { // if estimates are equal then compare distances
                double d1Val = e1.getDistance();
                double d2Val = e2.getDistance();
                return d1Val < d2Val ? -1 : ((d1Val == d2Val) ? 0 : 1);
            }
        });
        StopsSmartAdapter adapter = (StopsSmartAdapter) this.adapter;
        // The diff must be computed against the adapter's current list before setItems replaces
        // it. Dispatching after setItems makes the notified rows bind the new data.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new StopsSmartAdapter.SmartStopsDiffCallback(adapter.getItems(), result));
        adapter.setItems(result);
        diff.dispatchUpdatesTo(adapter);
    }

    private void showAdBanner() {
        if (getActivity() == null) return;
        AdBlockMonitor adBlockMonitor = ((MainActivity) getActivity()).getAdBlockMonitor();
        // The banner goes into the status icon's parent container, and only once the monitor
        // reports it is ready.
        if (adBlockMonitor.isReady())
            adBlockMonitor.showBanner((ViewGroup) statusIcon.getParent());
    }

    @Override
    public int getPageId() {
        return 6;
    }

    /**
     * Logs a Firebase Analytics event with the stop name under "item_name". The favourite toggle
     * uses it with "stops_save" and "stops_delete".
     */
    public void logEvent(String event, String name) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", name);
        FirebaseAnalytics.getInstance(getContext()).logEvent(event, bundle);
    }

    /**
     * Spins the icon from 0 to 180 degrees around its centre every 500 ms, restarting forever.
     * Clearing first stops repeated status 1 updates from stacking animations.
     */
    public void startRefreshAnimation() {
        Animation rotate = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(RotateAnimation.RESTART);
        rotate.setDuration(500);
        rotate.setInterpolator(new LinearInterpolator());
        statusIcon.clearAnimation();
        statusIcon.startAnimation(rotate);
    }

    /**
     * Setting the repeat count to 0 lets the current half-turn finish instead of cutting it off.
     * refreshLayout may still be null before onCreateView has run.
     */
    private void stopRefreshing() {
        Animation animation = statusIcon.getAnimation();
        if (animation != null) animation.setRepeatCount(0);
        if (refreshLayout != null) refreshLayout.setRefreshing(false);
    }
}
