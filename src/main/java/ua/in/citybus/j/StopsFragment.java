/*
 * Shows stops on a clustered map, with a search box, map controls and a bottom sheet describing
 * the selected stop and the routes through it. Shared state sits in the view model: stopLiveData
 * holds the selected stop, zoom holds the bottom sheet state and cameraPosition holds the last
 * camera. A stop can be selected from search, a cluster item, the fragment arguments or the hint,
 * and each path writes stopLiveData; its observer calls updateStopInfo, which moves the marker and
 * camera, fills the sheet and opens it if hidden. A map click, the back key or a drag sets zoom to
 * HIDDEN, which clears the stop. onCreate loads favourites, onCreateView builds views and requests
 * the map, and only onMapReady registers the observers that need the map.
 */
package ua.in.citybus.j;

import android.Manifest;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.jakewharton.rxbinding2.widget.RxAutoCompleteTextView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.MainPageFragment;
import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.routeinfo.RouteDialog;
import ua.in.citybus.tracking.TrackingViewModel;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.sumy.R;

public class StopsFragment extends MainPageFragment implements OnMapReadyCallback, View.OnClickListener {
    /**
     * Stays null until onMapReady runs.
     */
    private GoogleMap map;
    /**
     * One marker reused for every selected stop; it is hidden with z-index -1 while nothing is
     * selected.
     */
    private Marker stopMarker;
    private TextView nameView;
    private ImageView smartView;
    private ImageView favView;
    /**
     * Package-visible so StopsBottomSheetCallback can write the sheet state into zoom.
     */
    StopMapViewModel viewModel;

    // favourite stops keyed by stop id
    private LongSparseArray<FavStop> favStops;

    // Cluster Manager
    private ClusterManager<StopClusterRenderer.StopClusterItem> clusterManager;
    private AutoCompleteTextView searchView;
    /**
     * Package-visible so RoutesSpanSizeLookup can read item view types through its adapter.
     */
    RecyclerView routesList;
    /**
     * Holds the search subscriptions; they are cleared in onDestroyView together with the views
     * they use.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private View mapContainer;
    private View locationButtonContainer;
    private TrackingViewModel activityModel;

    private void bindStopSelection(@NonNull AutoCompleteTextView searchView) {
        // Each click on a suggestion is turned into the Stop at the clicked position of the
        // current suggestion adapter.
        Observable<Stop> stopSelect = RxAutoCompleteTextView.itemClickEvents(searchView)
                .map(event -> (Stop) searchView.getAdapter().getItem(event.position()))
                .share();

        disposables
                .add(stopSelect.subscribe(stop -> {
                    // Selecting the stop here is enough, because the stopLiveData observer does
                    // the map and sheet updates.
                    viewModel.stopLiveData.setValue(stop);
                    Utils.hideKeyboard(searchView);
                }, e -> {
                }));
    }

    /**
     * Setup bottom sheet. Keeps the bottom sheet state in sync with the view model and clears
     * the selected stop when the sheet is hidden.
     */
    private void setupBottomSheet(@NonNull View view) {
        BottomSheetBehavior behavior = BottomSheetBehavior.from(view);

        // This observer is the only place that applies zoom to the sheet, whether the value came
        // from the sheet callback, a map click, the back key or updateStopInfo.
        viewModel.zoom.observe(getViewLifecycleOwner(), viewState -> {
            // A value echoed back by the sheet callback already equals the current state, so the
            // behaviour is not set again.
            if (behavior.getState() != viewState) {
                behavior.setState(viewState);
            }

            // On HIDDEN the marker is parked behind everything and the selection is cleared; the
            // stop observer ignores null, so the sheet text is left as it was.
            if (viewState == BottomSheetBehavior.STATE_HIDDEN) {
                if (stopMarker != null) {
                    stopMarker.setVisible(false);
                    stopMarker.setZIndex(-1.0f);
                }
                viewModel.stopLiveData.setValue(null);
            }
        });

        behavior.setBottomSheetCallback(new StopsBottomSheetCallback(this));
    }

    /**
     * Setup search
     */
    private void setupSearch(@NonNull final AutoCompleteTextView searchView) {
        // The search runs only after 750 ms without typing and only for 4 or more characters, so
        // "Pus" sends nothing. The database query runs on the io scheduler and the result comes
        // back on the main thread, where the views can be touched.
        Observable<List<Stop>> search = RxTextView.textChanges(searchView)
                .debounce(750L, TimeUnit.MILLISECONDS)
                .filter(query -> query.length() > 3)
                .map(CharSequence::toString)
                .observeOn(Schedulers.io())
                .flatMap(query ->
                        Observable.just(CityBusApplication.getInstance().getDatabase().searchStops(query)))
                .observeOn(AndroidSchedulers.mainThread())
                .share();

        disposables
                .add(search.subscribe(items -> {
                    // Each result gets a fresh adapter holding exactly that result list.
                    StopsPredictionsAdapter adapter = new StopsPredictionsAdapter(getContext(), R.layout.fragment_stops_predictions_list_item, items);
                    searchView.setAdapter(adapter);

                    String text = searchView.getText().toString();
                    // The dropdown stays closed when the first hit already has exactly the typed
                    // name, as after a suggestion was picked; an empty result list still opens it.
                    if (items.size() < 1 || !text.equals(((Stop) items.get(0)).getName())) {
                        searchView.showDropDown();
                    } else {
                        searchView.dismissDropDown();
                    }
                }, e -> searchView.dismissDropDown()));
    }

    /**
     * Setup Routes list
     */
    private void setupRoutesList() {
        // Header cells have no click handler, so the null check only guards against a null route.
        RoutesAdapter adapter = new RoutesAdapter(new ArrayList<>(0), (view1, position, route) -> {
            if (route == null) {
                return;
            }

            Bundle args = BaseDialogFragment.createArguments(view1);
            args.putLong("route_id", route.getId());
            args.putBoolean("show_neutral_button", true);

            RouteDialog routeDialog = new RouteDialog();
            routeDialog.setArguments(args);

            FragmentManager fm = getFragmentManager();
            // Showing a dialog after the state was saved throws, so in that case the click is
            // dropped.
            if (fm != null && !fm.isStateSaved()) {
                routeDialog.show(fm, "routes_info_dialog");
            }
        });
        routesList.setAdapter(adapter);

        // The column count is the sheet width, capped at 520 dp, minus 16 dp, divided by 56 dp and
        // truncated: a 360 dp screen gives (360 - 16) / 56 = 6 columns, and an 800 dp screen gives
        // (520 - 16) / 56 = 9.
        int ITEM_WIDTH = 56;    // dp
        int BOTTOMSHEET_OFFSET = 16;    // dp
        int BOTTOMSHEET_MAX_WIDTH = 520;
        int cellWidth = (int) ((Math.min(Utils.getScreenWidthDp(), BOTTOMSHEET_MAX_WIDTH) - BOTTOMSHEET_OFFSET) / ITEM_WIDTH);
        GridLayoutManager glm = new GridLayoutManager(getContext(), cellWidth);
        // Headers span all columns, so each group of routes starts on a new row.
        glm.setSpanSizeLookup(new RoutesSpanSizeLookup(this, cellWidth));

        routesList.setLayoutManager(glm);
    }

    /**
     * Selects a sample stop and shows the monitor's hint when the monitor asks for it
     */
    private void showHintIfNeeded() {
        // Without an activity there is no monitor to ask, so nothing is shown.
        if (getActivity() == null) {
            return;
        }

        AdBlockMonitor abm = ((MainActivity) getActivity()).getAdBlockMonitor();
        if (abm.shouldShowHint()) {
            // Selects a fixed stop so the sheet has content for the hint to point at.
            Stop stop = CityBusApplication.getInstance().getDatabase().getStop(15L);
            viewModel.stopLiveData.setValue(stop);
            // The hint is attached to the grandparent of the name view, inside the bottom sheet.
            abm.showHint((ViewGroup) nameView.getParent().getParent(), StopsFragment.this);
        }
    }

    /**
     * Open Stop Details page and pass stop ID
     */
    public void openStopDetails(long id) {
        // The stop is looked up first, because its hidden flag decides which details fragment is
        // opened.
        Stop stop = CityBusApplication.getInstance().getDatabase().getStop(id);

        Bundle args = new Bundle();
        args.putLong("args_stops_id", id);
        args.putString("args_parent_tag", "stops_fragment");

        Fragment stopsFragment;
        String fTag;

        // Hidden stops open StopsSmartFragment2 and all other stops open StopsSmartFragment, each
        // under its own tag.
        if (stop.isHidden()) {
            stopsFragment = new StopsSmartFragment2();
            fTag = "stops_smart_native_fragment";
        } else {
            stopsFragment = new StopsSmartFragment();
            fTag = "stops_smart_fragment";
        }
        stopsFragment.setArguments(args);

        FragmentManager fragmentManager = getFragmentManager();
        // Without a fragment manager or the name view there is nothing to run the transition from,
        // so the page is not opened.
        if (fragmentManager == null || nameView == null) {
            return;
        }

        // The name view's container is given the shared transition name, so the details page can
        // animate it into its own header.
        View ctnView = (View) nameView.getParent();       // transitionName

        ViewCompat.setTransitionName(ctnView, getString(R.string.transition_stops_name_container));

        // Apply the transaction
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addSharedElement(ctnView, ViewCompat.getTransitionName(ctnView));

        transaction.replace(R.id.fragment_container, stopsFragment, fTag);
        // Adding the tag to the back stack lets the back key return to this map.
        transaction.addToBackStack(fTag);

        transaction.commit();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map can arrive after the view was destroyed, and then nothing is set up.
        if (getView() == null) {
            return;
        }

        map = googleMap;

        // Location is enabled only if fine or coarse location is granted; otherwise both are
        // requested with code 1, which onRequestPermissionsResult checks.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1);
        } else {
            googleMap.setMyLocationEnabled(true);
            locationButtonContainer.setVisibility(View.VISIBLE);
        }

        // Map type and traffic follow the activity-wide model, so every map page shares those
        // settings.
        activityModel.mapType.observe(getViewLifecycleOwner(), googleMap::setMapType);
        activityModel.trafficEnabled.observe(getViewLifecycleOwner(), googleMap::setTrafficEnabled);

        boolean rotationEnabled = Prefs.isMapRotationEnabled();
        // With rotation enabled the map's own control with view id 5 is moved below the custom
        // controls. With margin 16 px, control size 96 px and density 2, the top margin is 96 + 2
        // × 16 = 128 px and the left margin is 16 - 2 = 14 px.
        if (mapContainer != null && rotationEnabled) {
            // Move the map's own control with view id 5 below the custom controls
            View btn = mapContainer.findViewById(5);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btn.getLayoutParams();

            Resources r = getContext().getResources();
            float margin = r.getDimension(R.dimen.map_controls_borderless_margin);
            float baseSize = r.getDimension(R.dimen.map_controls_size);

            layoutParams.topMargin = (int) (baseSize + 2f * margin);
            layoutParams.leftMargin = (int) (margin - 1f * r.getDisplayMetrics().density);
            btn.setLayoutParams(layoutParams);
        }

        googleMap.getUiSettings().setRotateGesturesEnabled(rotationEnabled);
        googleMap.getUiSettings().setCompassEnabled(rotationEnabled);
        // The built-in zoom and location buttons are off because the layout has its own, which
        // this fragment handles in onClick.
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(viewModel.cameraPosition.getValue()));
        // A map click only sets zoom to HIDDEN; the zoom observer then closes the sheet and clears
        // the stop.
        googleMap.setOnMapClickListener(latLng -> viewModel.zoom.setValue(BottomSheetBehavior.STATE_HIDDEN));

        viewModel.cameraPosition.observe(getViewLifecycleOwner(), lastPosition -> {
            // The camera-idle listener writes the current position back into cameraPosition, so
            // that echo equals the camera and starts no new animation.
            if (lastPosition != null && !map.getCameraPosition().equals(lastPosition)) {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(lastPosition));
            }
        });

        clusterManager = new ClusterManager<>(getContext(), googleMap);
        StopClusterRenderer clusterRenderer = new StopClusterRenderer(CityBusApplication.getInstance(), googleMap, clusterManager);
        clusterRenderer.setMinClusterSize(6);

        // The selection marker starts hidden at (0,0) with z-index -1; updateStopInfo moves it,
        // shows it and raises it.
        this.stopMarker = googleMap.addMarker(
                new MarkerOptions()
                        .position(new LatLng(0, 0))
                        .icon(clusterRenderer.getClusterIcon())
                        .anchor(0.5f, 0.5f)
                        .zIndex(-1f)
                        .visible(false)
        );

        // Registered only after map and stopMarker exist, because updateStopInfo uses both; a stop
        // selected earlier reaches updateStopInfo at this point.
        viewModel.stopLiveData.observe(getViewLifecycleOwner(), stop -> {
            if (stop != null) {
                updateStopInfo();
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            // getLong returns 0 when the key is missing, so only a positive id selects a stop.
            long id = args.getLong("args_stops_id");
            if (id > 0) {
                Stop stop = CityBusApplication.getInstance().getDatabase().getStop(id);
                viewModel.stopLiveData.setValue(stop);
            }
        }

        clusterManager.setRenderer(clusterRenderer);
        clusterManager.setOnClusterItemClickListener(marker -> {
            Stop stop = marker.getStop();
            viewModel.stopLiveData.setValue(stop);
            // Returning true marks the click as handled, so the map does nothing else with it.
            return true;
        });

        // Zoom to a clicked cluster
        clusterManager.setOnClusterClickListener(cluster -> {
            // Clicking a cluster fits the camera to all its stops, padded by a tenth of the screen
            // width, which is 108 px on a screen 1080 px wide.
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (ClusterItem item : cluster.getItems()) {
                builder.include(item.getPosition());
            }

            LatLngBounds bounds = builder.build();

            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;

            this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, width / 10));
            return true;
        });

        // Store the camera position and let the cluster manager update its clusters
        googleMap.setOnCameraIdleListener(() -> {
            // The position is stored so that a recreated view can restore the same camera, and the
            // cluster manager is told the camera stopped so it can recompute clusters.
            viewModel.cameraPosition.setValue(this.map.getCameraPosition());
            clusterManager.onCameraIdle();
        });

        // A click on the selection marker is swallowed; any other marker is passed to the cluster
        // manager.
        googleMap.setOnMarkerClickListener(marker -> marker.equals(stopMarker) || clusterManager.onMarkerClick(marker));

        for (Stop stop : CityBusApplication.getInstance().getDatabase().getStops()) {
            // The favourite flag comes from favStops, which onCreate loaded before the view
            // existed.
            stop.setFavourite(favStops.indexOfKey(stop.getId()) >= 0);
            clusterManager.addItem(new StopClusterRenderer.StopClusterItem(stop));
        }

        // Runs last, so a stop the hint selects is handled by the observer registered above.
        showHintIfNeeded();
    }

    public void logEvent(@NonNull String event, @NonNull String name) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        FirebaseAnalytics.getInstance(getContext()).logEvent(event, params);
    }

    @Override
    public int getPageId() {
        // This fragment's fixed page id.
        return 5;
    }

    /**
     * Handles back as a stop on the way out: an open sheet is closed first, then a back stack
     * deeper than two entries is popped back to "tracking_fragment". Flags 0 keep that entry, and
     * false lets the back press go on.
     */
    @Override
    public boolean isPageBlocked() {
        if (viewModel.zoom.getValue() != BottomSheetBehavior.STATE_HIDDEN) {
            viewModel.zoom.setValue(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null && !fragmentManager.isStateSaved() && fragmentManager.getBackStackEntryCount() > 2) {
            fragmentManager.popBackStack("tracking_fragment", 0);
            return true;
        }

        return false;
    }

    public void updateStopInfo() {
        Stop stop = viewModel.stopLiveData.getValue();
        if (stop == null) {
            return;
        }

        // A z-index of 0.01 puts the marker above its starting value of -1.
        stopMarker.setVisible(true);
        stopMarker.setZIndex(0.01f);
        stopMarker.setPosition(stop.getPosition());

        map.animateCamera(CameraUpdateFactory.newLatLng(stop.getPosition()));

        nameView.setText(stop.getName());

        // The details and favourite buttons are shown only for stops whose visible flag is set.
        int v = stop.isVisible() ? View.VISIBLE : View.GONE;
        smartView.setVisibility(v);
        favView.setVisibility(v);

        favView.setImageResource(stop.isFavourite() ? R.drawable.ic_fav : R.drawable.ic_fav_add);
        // The sheet is opened collapsed only when it was hidden; an expanded sheet stays expanded.
        if (viewModel.zoom.getValue() == BottomSheetBehavior.STATE_HIDDEN) {
            viewModel.zoom.setValue(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // Route groups are keyed by SparseArray keys; RoutesAdapter flattens them into header and
        // route cells.
        SparseArray<List<Route>> routeGroups = CityBusApplication.getInstance().getDatabase().getRouteGroups(stop.getRouteIds(), (List) null);
        ((RoutesAdapter) routesList.getAdapter()).setRoutes(routeGroups);
    }

    @Override
    public void onClick(View view) {
        Stop stop = viewModel.stopLiveData.getValue();
        switch (view.getId()) {
            case R.id.btn_location:
                Context ctx = getContext();

                // The location request runs only with a context and at least one location
                // permission.
                if (ctx != null && (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    Utils.requestCurrentLocation(ctx, map);
                }
                break;
            case R.id.btn_zoom_in:
                if (map != null) {
                    map.animateCamera(CameraUpdateFactory.zoomIn());
                }
                break;
            case R.id.btn_zoom_out:
                if (map != null) {
                    map.animateCamera(CameraUpdateFactory.zoomOut());
                }
                break;
            case R.id.stops_smart:
                if (stop != null) {
                    openStopDetails(stop.getId());
                }
                break;
            case R.id.add_favourite:
                if (stop != null) {
                    FavStop fav = favStops.get(stop.getId());
                    // favouriteState true means the stop is being added. It is removed only when
                    // it is flagged favourite and a stored FavStop exists; a flagged stop with no
                    // stored record is added again.
                    boolean favouriteState = stop.isFavourite() && fav != null ? false : true;
                    if (favouriteState) {
                        // Add favourite
                        fav = new FavStop(stop.getName(), stop.getId());
                        // The database and the in-memory favStops are both changed, so later
                        // toggles and the cluster flags see the same state.
                        CityBusApplication.getInstance().getDatabase().addFavStop(fav);
                        // write to in-memory storage
                        favStops.put(fav.getStopId(), fav);
                    } else {
                        // Delete favourite
                        CityBusApplication.getInstance().getDatabase().deleteFavStop(fav.getId());
                        // write to in-memory storage
                        favStops.remove(fav.getStopId());
                    }

                    logEvent(favouriteState ? "stops_save" : "stops_delete", stop.getName());
                    stop.setFavourite(favouriteState);

                    ((ImageView) view).setImageResource(favouriteState ? R.drawable.ic_fav : R.drawable.ic_fav_add);

                    Toast.makeText(getContext(), favouriteState ? R.string.fav_added : R.string.fav_removed, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        // activityModel is shared by the activity's fragments, while viewModel belongs to this
        // fragment alone.
        activityModel = ViewModelProviders.of(getActivity()).get(TrackingViewModel.class);
        viewModel = ViewModelProviders.of(this).get(StopMapViewModel.class);

        Bundle args = getArguments();
        if (args != null) {
            LatLng pos = (LatLng) args.getParcelable("position");
            if (pos != null) {
                // A position argument sets the starting camera at zoom 15 before the map exists;
                // onMapReady moves the camera there.
                viewModel.cameraPosition.setValue(CameraPosition.fromLatLngZoom(pos, 15.0f));
            }
        }

        List<FavStop> favList = CityBusApplication.getInstance().getDatabase().getFavStops();
        // keep favourites in memory, keyed by stop id
        favStops = new LongSparseArray<>();
        // Favourites are keyed by stop id, so onMapReady and the favourite button can look a stop
        // up directly.
        for (FavStop stop : favList) {
            favStops.put(stop.getStopId(), stop);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        AppConfig.logScreenEvent(getContext(), "stops");

        View view = inflater.inflate(R.layout.fragment_stops_map, container, false);
        mapContainer = view.findViewById(R.id.map_container);
        locationButtonContainer = view.findViewById(R.id.btn_location_container);

        // Try to obtain existing maps fragment.
        FragmentManager fm = getChildFragmentManager();
        // The map fragment is found again by tag when the view is rebuilt, so a new one is created
        // only the first time.
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag("stops_map_fragment");

        // If the map fragment has not been created yet we need to create it
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.map_container, mapFragment, "stops_map_fragment");
            fragmentTransaction.commit();
        }
        mapFragment.getMapAsync(this);

        searchView = (AutoCompleteTextView) view.findViewById(R.id.stops_search);
        // The search box widens to full width while focused and shrinks back to the size of a map
        // control when focus leaves.
        searchView.setOnFocusChangeListener((v, hasFocus) -> {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            if (hasFocus) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                params.width = (int) getResources().getDimension(R.dimen.map_controls_size);
            }
            v.setLayoutParams(params);
        });
        view.findViewById(R.id.stops_search_button).setOnClickListener(v -> {
            if (searchView.isFocused()) {
                Utils.hideKeyboard(searchView);
                searchView.clearFocus();
            } else {
                searchView.requestFocus();
                Utils.showKeyboard(searchView);
            }
        });
        // From Jelly Bean on, the parent animates CHANGING transitions, so the width change on
        // focus is animated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ((ViewGroup) view.findViewById(R.id.stops_search).getParent())
                    .getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }
        setupSearch(searchView);
        bindStopSelection(searchView);

        view.findViewById(R.id.btn_location).setOnClickListener(this);
        view.findViewById(R.id.btn_zoom_in).setOnClickListener(this);
        view.findViewById(R.id.btn_zoom_out).setOnClickListener(this);

        nameView = (TextView) view.findViewById(R.id.name);
        smartView = (ImageView) view.findViewById(R.id.stops_smart);
        favView = (ImageView) view.findViewById(R.id.add_favourite);
        smartView.setOnClickListener(this);
        favView.setOnClickListener(this);

        // routesList must be set before setupRoutesList, which gives it an adapter and a layout
        // manager.
        routesList = (RecyclerView) view.findViewById(R.id.stops_routes);
        setupRoutesList();
        setupBottomSheet((View) view.findViewById(R.id.stops_bottom_sheet));

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops the search streams before the views they touch go away; map.clear removes the
        // markers from the map.
        disposables.clear();
        if (map != null) {
            map.clear();
        }

        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the request made in onMapReady; if either location permission was granted,
        // location is enabled.
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
                locationButtonContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Suggestion list adapter that shows each stop's name in the given layout, inflating a new row
     * only when no recycled view is passed in.
     */
    private static class StopsPredictionsAdapter extends ArrayAdapter<Stop> {
        private Context context;
        private int layoutRes;
        private List<Stop> stops;

        StopsPredictionsAdapter(Context context, int layoutResourceId, @NonNull List<Stop> stops) {
            super(context, layoutResourceId, stops);

            this.context = context;
            this.layoutRes = layoutResourceId;
            this.stops = stops;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            }

            TextView nameView = (TextView) view.findViewById(R.id.name);
            nameView.setText(stops.get(position).getName());

            return view;
        }
    }
}
