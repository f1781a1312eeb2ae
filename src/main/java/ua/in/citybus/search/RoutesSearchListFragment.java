/*
 * Shows the result list of a route search between two map points and lets the user open route or
 * map dialogs and save chosen routes. State lives in a SearchViewModel scoped to this fragment, so
 * it outlives view recreation. onCreate fills the model from the arguments once, resolving missing
 * addresses, logging the search and starting it. onCreateView then binds observers that drive the
 * address labels, progress bar, empty view, list and save button. The save button collects route
 * IDs from flagged journeys, stores them through the application and switches the main activity to
 * page 1.
 */
package ua.in.citybus.search;

import android.animation.Animator;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.MainPageFragment;
import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.model.Journey;
import ua.in.citybus.routeinfo.RouteDialog;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.Utils;

public class RoutesSearchListFragment extends MainPageFragment {
    private SearchViewModel viewModel;

    FloatingActionButton searchFab;

    /**
     * Builds the list layout and adapter and routes item clicks to dialogs or the journey's flag;
     * viewModel must already be set, which onCreate does before onCreateView calls this.
     */
    private void setupResults(final RecyclerView recyclerView) {

        LinearLayoutManager llm;

        // A screen 600dp wide gets a two-column grid with both horizontal and vertical dividers; a
        // 400dp screen gets one column with vertical dividers only.
        if (Utils.getScreenWidthDp() >= 590) {
            llm = new GridLayoutManager(getContext(), 2);
            llm.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(llm);

            DividerItemDecoration dims = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL);
            recyclerView.addItemDecoration(dims);
        } else {
            llm = new LinearLayoutManager(getContext());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(llm);
        }

        DividerItemDecoration dims = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);

        recyclerView.addItemDecoration(dims);
        // The adapter starts with whatever routes holds now, which is null until the first search
        // completes; later lists reach it through the routes observer's setItems call.
        recyclerView.setAdapter(new SearchResultsAdapter(
                viewModel.routes.getValue(), (v, position, item) -> {
            if (v != null) {
                // Dispatch various actions on result item
                switch (v.getId()) {
                    case R.id.search_badge:
                    case R.id.search_badge_a:
                    case R.id.search_badge_b:
                        // Open route info dialog
                        Bundle args = BaseDialogFragment.createArguments(v);
                        long routeId;

                        // Badge B names the second route of a transfer journey; the plain badge
                        // and badge A both open the first route.
                        if (v.getId() == R.id.search_badge_b) {
                            routeId = item.getSecondRoute().getId();
                        } else {
                            routeId = item.getFirstRoute().getId();
                        }

                        args.putLong("route_id", routeId);

                        RouteDialog dialog = new RouteDialog();
                        dialog.setArguments(args);

                        // Showing a dialog after the state is saved would throw, so the tap is
                        // dropped instead.
                        FragmentManager fm = getFragmentManager();
                        // The dialog is not shown when there is no fragment manager or when fm.isStateSaved()
                        // reports true.
                        if (fm == null || fm.isStateSaved()) {
                            break;
                        }
                        dialog.show(fm, "routes_info_dialog");

                        break;
                    case R.id.search_info:
                        // Open route map dialog
                        RouteMapFragment fragment = new RouteMapFragment();
                        Bundle bundle = BaseDialogFragment.createArguments(v);
                        // The map dialog receives the whole journey plus both search endpoints
                        // taken from the view model.
                        bundle.putParcelable("route_found", item);
                        bundle.putParcelable("position_a", viewModel.origin.getValue());
                        bundle.putParcelable("position_b", viewModel.destination.getValue());

                        fragment.setArguments(bundle);

                        FragmentManager fm2 = getFragmentManager();
                        if (fm2 == null || fm2.isStateSaved()) {
                            break;
                        }
                        fragment.show(fm2, "routes_map_dialog");

                        break;
                    case R.id.search_check:
                        // Save checked state to journey item
                        item.setFlagged(((CheckBox) v).isChecked());
                        break;
                }
            }
        }));

        recyclerView.addOnScrollListener(new ScrollListener(this));
    }

    /**
     * Logs the endpoints as "lat,lng" text with six decimals; %f follows the default locale, so
     * the decimal separator may be a comma. The search term is sent as null.
     */
    private void logSearch(LatLng position1, LatLng position2) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, null);
        bundle.putString("origin", String.format(Locale.getDefault(),
                "%f,%f", position1.latitude, position1.longitude));
        bundle.putString("destination", String.format(Locale.getDefault(),
                "%f,%f", position2.latitude, position2.longitude));
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.logEvent("search", bundle);
    }

    /**
     * Lets the ad block monitor adjust the save FAB when it is enabled
     */
    private void updateFab() {
        if (getActivity() == null) {
            return;
        }
        // The cast assumes the host is MainActivity; the FAB is left alone when the monitor is
        // disabled.
        AdBlockMonitor adm = ((MainActivity) getActivity()).getAdBlockMonitor();
        if (!adm.isEnabled()) {
            return;
        }
        adm.adjustView(searchFab);
    }

    @Override
    public int getPageId() {
        return 4;
    }

    /**
     * Save the route IDs of the checked results and switch to page 1
     */
    public void saveSelectedRoutes() {
        // The set removes duplicates: a flagged direct journey on route 7 and a flagged transfer
        // 7→12 give {7, 12}.
        Set<Long> routeIds = new HashSet<>();
        List<Journey> routes = viewModel.routes.getValue();

        // Before the search delivers a list there is nothing to save, and the page is not switched
        // either.
        if (routes == null) {
            return;
        }

        for (Journey route : routes) {
            if (route.isFlagged()) {
                routeIds.add(route.getFirstRoute().getId());
                if (route.isTransfer()) {
                    routeIds.add(route.getSecondRoute().getId());
                }
            }
        }

        // The saved order follows HashSet iteration, not the order of the results.
        CityBusApplication.getInstance().saveRouteIds(new ArrayList<>(routeIds));
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showPage(1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Transitions are set only on API 21 and later: a move transition for shared elements in
        // both directions and a slide toward the top on exit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition ids = TransitionInflater.from(
                    getContext()).inflateTransition(android.R.transition.move);
            setSharedElementEnterTransition(ids);
            setSharedElementReturnTransition(ids);
            setExitTransition(new Slide(Gravity.TOP));
            setAllowEnterTransitionOverlap(true);
        }

        // Scoping to this fragment keeps the model across configuration changes, so a null origin
        // marks the first creation.
        viewModel = ViewModelProviders.of(this).get(SearchViewModel.class);
        // Loading is skipped when the view model, kept across recreation, already holds
        // the endpoints and results.
        if (viewModel.origin.getValue() == null) {
            // Load data
            Bundle bundle = getArguments();
            // The arguments must carry both positions; a null position makes search() return an
            // empty list.
            LatLng position1 = bundle.getParcelable("position_a");
            LatLng position2 = bundle.getParcelable("position_b");
            viewModel.origin.setValue(position1);
            viewModel.destination.setValue(position2);

            String address1 = bundle.getString("address_a");
            String address2 = bundle.getString("address_b");

            // A missing or empty address is reverse geocoded; index 0 fills the origin label and 1
            // fills the destination.
            if (TextUtils.isEmpty(address1)) {
                viewModel.resolveAddress(position1, 0);
            } else {
                viewModel.originAddress.setValue(address1);
            }
            if (TextUtils.isEmpty(address2)) {
                viewModel.resolveAddress(position2, 1);
            } else {
                viewModel.destinationAddress.setValue(address2);
            }

            logSearch(position1, position2);

            // The search runs in the background and reports through routes and then loading.
            viewModel.search();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        AppConfig.logScreenEvent(getContext(), "search_results");

        View view = inflater.inflate(R.layout.fragment_search, container, false);

        final TextView addressA = view.findViewById(R.id.search_address_a);
        final TextView addressB = view.findViewById(R.id.search_address_b);
        final View progressbar = view.findViewById(R.id.search_progressbar);
        final ViewGroup emptyView = view.findViewById(R.id.search_not_found);

        searchFab = view.findViewById(R.id.search_fab);
        // The FAB runs saveSelectedRoutes.
        searchFab.setOnClickListener(v -> saveSelectedRoutes());

        final RecyclerView rv = view.findViewById(R.id.search_recycler);
        setupResults(rv);
        Button backButton = view.findViewById(R.id.search_back);
        backButton.setOnClickListener(v -> {
            // Go back to a previous fragment
            FragmentManager fm = getFragmentManager();
            // popBackStack after the state is saved throws IllegalStateException, so the press is
            // ignored then.
            if (fm == null || fm.isStateSaved()) {
                return;
            }
            fm.popBackStack();
        });

        // Observers use the view lifecycle, so they are dropped when the view is destroyed and
        // added again with the new view.
        viewModel.originAddress.observe(getViewLifecycleOwner(), s -> {
            if (s != null) {
                addressA.setText(s);
            }
        });

        viewModel.destinationAddress.observe(getViewLifecycleOwner(), s -> {
            if (s != null) {
                addressB.setText(s);
            }
        });

        // loading is false while searching, which shows the progress bar and hides the empty view.
        // Once it is true the bar hides and the empty view shows only without routes. For example,
        // a finished search with 0 journeys leaves only the empty view visible and hides the FAB.
        viewModel.loading.observe(getViewLifecycleOwner(), aBoolean -> {
            List<Journey> v = viewModel.routes.getValue();
            boolean hasRoutes = (v != null && v.size() > 0);

            // Set visibility of a loading indicator and results view
            progressbar.setVisibility(aBoolean ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(!hasRoutes && aBoolean ? View.VISIBLE : View.GONE);
            rv.setVisibility(hasRoutes ? View.VISIBLE : View.GONE);

            if (hasRoutes) {
                // The circular reveal needs API 21 and a view attached to a window; otherwise the
                // plain show animation is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && searchFab.isAttachedToWindow()) {
                    searchFab.setVisibility(View.VISIBLE);

                    // The cast binds before the division: a 56×56 px FAB gives hypot 79.19, then
                    // 79, then 39, revealed from centre (28, 28).
                    int radius = (int) Math.hypot(searchFab.getWidth(), searchFab.getHeight()) / 2;
                    int cx = searchFab.getWidth() / 2;
                    int cy = searchFab.getHeight() / 2;
                    Animator anim = ViewAnimationUtils.createCircularReveal(
                            searchFab, cx, cy, 0f, radius);
                    anim.setDuration(600);
                    anim.start();
                } else {
                    // Show save FAB
                    searchFab.show();
                }
            } else {
                searchFab.hide();
            }
        });

        // Each new list replaces the adapter's items.
        viewModel.routes.observe(getViewLifecycleOwner(), journeys -> {
            SearchResultsAdapter adapter = (SearchResultsAdapter) rv.getAdapter();
            if (adapter != null) {
                adapter.setItems(journeys);
            }
        });

        // Runs after searchFab is assigned so the monitor can adjust the new view.
        updateFab();

        return view;
    }
}
