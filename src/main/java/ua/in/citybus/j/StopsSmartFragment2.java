/*
 * Shows one stop's upcoming arrivals in a swipe-to-refresh list, with a favourite toggle and a
 * link to the stop map. onCreate resolves the stop and its favourite record from the repository by
 * the args_stops_id argument and obtains a StopListViewModel. onCreateView wires the views and
 * observes the view model's status, onStart loads arrivals for the stop, and onStop cancels
 * loading. Status 1 spins the status icon; 200 sorts the items by sortKey and diffs them into the
 * adapter; 0, 400 and 500 end the refresh indicator. Tapping a row opens a route dialog for that
 * row's route id.
 */
package ua.in.citybus.j;

import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;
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
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.MainPageFragment;
import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.data.ArrivalItem;
import ua.in.citybus.data.StopListViewModel;
import ua.in.citybus.routeinfo.RouteDialog;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;
import ua.in.citybus.sumy.R;

public class StopsSmartFragment2 extends MainPageFragment {
    /**
     * Set once in onCreate and read by every handler below.
     */
    private Stop stop;
    /**
     * Holds the saved favourite record while the stop is a favourite; its id is used to delete it.
     */
    private FavStop favStop;
    /**
     * Always a StopsNativeAdapter, which is cast back where its items are needed.
     */
    private RecyclerView.Adapter adapter;
    private View emptyView;
    private ArrivalItem viewModel;
    private ImageView statusIcon;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Opens a RouteDialog anchored to the tapped view, passing the route id and a request for the
     * neutral button through its arguments.
     */
    private void showRouteInfo(View popupOwner, long id) {
        Bundle args = BaseDialogFragment.createArgs(popupOwner);
        args.putLong("route_id", id);
        args.putBoolean("show_neutral_button", true);

        RouteDialog dialog = new RouteDialog();
        dialog.setArguments(args);

        FragmentManager fm = getFragmentManager();
        // The dialog is shown only when the manager exists and the isStateSaved() check fails, which here
        // guards showing the dialog at all.
        if (fm != null && !fm.isStateSaved()) {
            dialog.show(fm, "routes_info_dialog");
        }
    }

    /**
     * Attaches the ad block monitor to the status icon's parent when it is ready, so it must run
     * after statusIcon is found; nothing happens once the fragment has no activity.
     */
    private void collapsePanel() {
        if (getActivity() == null) return;

        AdBlockMonitor adsLoader = ((MainActivity) getActivity()).getAdBlockMonitor();
        if (adsLoader.isReady())
            adsLoader.attach((ViewGroup) statusIcon.getParent());
    }

    /**
     * A repeat count of 0 lets the running rotation end after its current cycle instead of cutting
     * it off.
     */
    private void stopRefreshing() {
        Animation animation = statusIcon.getAnimation();
        if (animation != null)
            animation.setRepeatCount(0);

        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }

    /**
     * Logs an analytics event that carries the stop name as item_name.
     */
    public void logEvent(String event, String itemName) {
        Bundle args = new Bundle();
        args.putString("item_name", itemName);
        FirebaseAnalytics.getInstance(getContext()).logEvent(event, args);
    }

    @Override
    public int getPageId() {
        // Fixed page id of this screen among the main pages.
        return 6;
    }

    /**
     * Shows the empty view when there are no entries, sorts the view model's entries in place by
     * ascending sortKey (keys 3 and 7 compare as -1, so 3 comes first), then diffs them against
     * the adapter's current items so only the changed rows animate.
     */
    public void updateStopList() {
        List<ArrivalItem.Entry> list = viewModel.items;

        emptyView.setVisibility(list.size() == 0? View.VISIBLE: View.INVISIBLE);

        Collections.sort(list, (first, second) -> first.sortKey < second.sortKey ? -1 : (first.sortKey == second.sortKey ? 0 : 1));

        //  Вызываем дополнительную анимацию с помощью специального класса
        StopsNativeAdapter myAdapter = (StopsNativeAdapter) adapter;
        // The old list must be read before setItems replaces it; otherwise the diff would compare
        // the new list with itself.
        List oldList = myAdapter.getItems();
        StopsNativeAdapter.NativeStopsDiffCallback callback = new StopsNativeAdapter.NativeStopsDiffCallback(oldList, list);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);

        myAdapter.setItems(list);
        // Dispatching after setItems keeps the adapter's data in step with the notify calls it
        // receives.
        diffResult.dispatchUpdatesTo(myAdapter);
    }

    /**
     * Spins the status icon about its centre in 180° turns of 500 ms each until stopRefreshing
     * sets the repeat count to 0; the previous animation is cleared first so that a new one
     * starts.
     */
    public void startLoadingAnimation() {
        RotateAnimation forever = new RotateAnimation(
                0f, 180f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        forever.setRepeatCount(Animation.INFINITE);
        forever.setRepeatMode(Animation.RESTART);
        forever.setDuration(500);
        forever.setInterpolator(new LinearInterpolator());
        statusIcon.clearAnimation();
        statusIcon.startAnimation(forever);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared-element move transitions are set only on API 21 and above, where the transition
        // framework exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Transition moveTransition = TransitionInflater.from(getContext())
                    .inflateTransition(android.R.transition.move);
            setSharedElementEnterTransition(moveTransition);
            setSharedElementReturnTransition(moveTransition);
        }

        // Reads the stop id from the arguments; the stop's favourite flag starts true only when a
        // saved FavStop exists for that id.
        long stopId = getArguments().getLong("args_stops_id");
        stop = CityBusApplication.getInstance().getStopRepository().getStop(stopId);
        favStop = CityBusApplication.getInstance().getStopRepository().getFavStop(stopId);
        stop.setFavourite(favStop != null);

        // Scoped to this fragment, so the loaded arrivals outlive configuration changes of the
        // fragment.
        viewModel = ViewModelProviders.of(this).get(StopListViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppConfig.logScreenEvent(getContext(), "stops_smart");

        View view = inflater.inflate(R.layout.fragment_stops_smart_native, container, false);
        final RecyclerView list = (RecyclerView) view.findViewById(R.id.list);

        TextView nameView = (TextView) view.findViewById(R.id.name);
        nameView.setText(stop.getName());
        // Tapping the name opens the stop map: it goes back if this screen was opened from
        // stops_fragment, and otherwise pushes a new StopsFragment onto the back stack, skipping
        // this when the state is already saved.
        nameView.setOnClickListener(v -> {
            String parentTag = getArguments().getString("args_parent_tag");

            MainActivity activity = (MainActivity) getActivity();
            if (activity == null) return;

            if (parentTag != null && parentTag.equals("stops_fragment")) {
                activity.onBackPressed();
            } else {
                FragmentManager fm = activity.getSupportFragmentManager();
                if (fm != null && !fm.isStateSaved()) {
                    Bundle args = new Bundle();
                    args.putLong("args_stops_id", stop.getId());
                    args.putParcelable("position", stop.getPosition());
                    Fragment fragment = new StopsFragment();
                    fragment.setArguments(args);
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.fragment_container,
                            fragment, "stops_fragment");
                    transaction.addToBackStack("stops_fragment");
                    transaction.commit();
                }
            }
        });

        statusIcon = (ImageView) view.findViewById(R.id.status);
        emptyView = view.findViewById(R.id.empty);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_list);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        // Swipe refresh is ignored while a load is running; otherwise it cancels any leftover work
        // and loads the stop again.
        refreshLayout.setOnRefreshListener(() -> {
            if (!viewModel.isLoading()) {
                viewModel.cancelLoading();
                viewModel.load(stop);
            }
        });

        ImageView addFavourite = (ImageView) view.findViewById(R.id.add_favourite);
        addFavourite.setImageResource(stop.isFavourite() ? R.drawable.ic_fav : R.drawable.ic_fav_add);
        // Toggles the favourite: removing deletes the record by its stored id and drops it, while
        // adding saves a new FavStop built from the stop's name and id; the icon, a toast and an
        // analytics event follow each change.
        addFavourite.setOnClickListener(v -> {
            if (stop.isFavourite()) {
                CityBusApplication.getInstance().getStopRepository().deleteFavStop(favStop.getId());
                logEvent("stops_delete", stop.getName());
                favStop = null;
                stop.setFavourite(false);
                ((ImageView) v).setImageResource(R.drawable.ic_fav_add);
                Toast.makeText(getContext(), R.string.fav_removed,
                        Toast.LENGTH_SHORT).show();
            } else {
                favStop = new FavStop(stop.getName(), stop.getId());

                CityBusApplication.getInstance().getStopRepository().saveFavStop(favStop);
                logEvent("stops_save", stop.getName());
                stop.setFavourite(true);
                ((ImageView) v).setImageResource(R.drawable.ic_fav);
                Toast.makeText(getContext(), R.string.fav_added,
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Starts with an empty list; the click handler reads the adapter's current items, which
        // updateStopList replaces.
        adapter = new StopsNativeAdapter(Collections.emptyList(), (v, index) -> {
            ArrivalItem.Entry arrival = ((StopsNativeAdapter) adapter).getItems().get(index);
            if (arrival != null)
                showRouteInfo(v, arrival.routeId);
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        list.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // Наблюдаем за результатом обновления:
        // 1 - загрузка, 200 - новые данные, 400 - нет данных, 0 и 500 - остановка или ошибка
        viewModel.status.observe(getViewLifecycleOwner(),
                integer -> {
                    // Values other than these five leave the screen unchanged.
                    switch (integer) {
                        case 400:
                            stopRefreshing();
                            emptyView.setVisibility(View.VISIBLE);
                            break;

                        case 1:
                            startLoadingAnimation();
                            break;

                        case 0:
                        case 500:
                            stopRefreshing();
                            break;

                        case 200:
                            updateStopList();
                            stopRefreshing();
                            break;
                    }
                });

        // Runs after statusIcon is assigned, which collapsePanel needs.
        collapsePanel();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loading starts each time the fragment starts and is cancelled in onStop, so it runs only
        // between the two.
        viewModel.load(stop);
    }

    @Override
    public void onStop() {
        viewModel.cancelLoading();

        super.onStop();
    }
}
