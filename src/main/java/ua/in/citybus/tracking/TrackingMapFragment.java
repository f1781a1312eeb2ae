/*
 * Hosts the live vehicle map. onCreateView builds the buttons, the routes controller and the info
 * and status binders, then attaches a SupportMapFragment whose onMapReady callback connects the
 * map to them, the state view model and the listeners. Between onStart and onStop the fragment is
 * registered on EventBus and BusTrackingViewModel keeps requesting updates. Vehicle batches arrive
 * in onBusesUpdate and route selections in onRoutesSelectedChangedEvent, and both go through the
 * shared BusLayer and TrackingStateViewModel. Camera moves are debounced, saved, passed to the bus
 * layer as a viewport and posted as a sticky ViewportState, and onDestroyView tears this down.
 */
package ua.in.citybus.tracking;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.lifecycle.ViewModelProviders;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.content.res.AppCompatResources;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.maps.android.SphericalUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.MainPageFragment;
import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.b.MapLayersDialog;
import ua.in.citybus.c.IdsHolder;
import ua.in.citybus.c.ItemsHolder;
import ua.in.citybus.c.ViewportState;
import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.j.StopsSmartFragment;
import ua.in.citybus.j.StopsSmartFragment2;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.TransitDatabase;
import ua.in.citybus.util.Utils;
import ua.in.citybus.model.BusLayer;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.MarkerAnimator;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.model.VehiclePosition;
import ua.in.citybus.sumy.R;

public class TrackingMapFragment extends MainPageFragment implements OnMapReadyCallback {

    /**
     * Holds the camera debounce subscription; clear in onDestroyView disposes it but leaves the
     * container usable for the next view.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Null until onMapReady; onBusesUpdate skips vehicle drawing while it is null.
     */
    private GoogleMap map;
    private TrackingStateViewModel stateViewModel;
    /**
     * Obtained in onStart and started and stopped with the fragment's visible lifetime.
     */
    private BusTrackingViewModel busUpdates;
    /**
     * Activity-scoped, so map type and traffic settings are shared with the activity.
     */
    private TrackingViewModel viewModel;
    // Controllers
    private BusLayer busManager;
    private RoutesMapController routesController;
    private VehicleInfoBinder infoController;
    // Views
    private View menuButton;
    private View layersButton;
    private View routesRecycler;
    private View infoView;
    private View statusContainer;
    private View mapContainer;

    public TrackingMapFragment() {
        super();
    }

    /**
     * Adds a pin for each favourite stop: favourites are turned into stop ids, the stops are
     * loaded in one query, and one accent-tinted 16 by 16 icon is shared by every pin. A z-index
     * of -1 keeps pins above route stops at -3, and the Stop tag lets taps open the stop screen.
     * The markers are not kept and go away only through map.clear in onDestroyView.
     */
    private void addFavoriteMarkers() {
        TransitDatabase db = CityBusApplication.getInstance().getDatabase();
        List<FavStop> favouriteStops = db.getFavStops();
        ArrayList<Long> ids = new ArrayList<>(favouriteStops.size());
        for (FavStop favStop : favouriteStops) {
            ids.add(favStop.getStopId());
        }
        List<Stop> stops = db.getStopsByIds(ids);
        Drawable pin = AppCompatResources.getDrawable(getContext(), R.drawable.ic_nav_fav);
        DrawableCompat.setTint(pin, getResources().getColor(R.color.colorAccent));
        BitmapDescriptor pinIcon = Utils.toMarkerIcon(pin, 16, 16);
        for (Stop stop : stops) {
            MarkerOptions options = new MarkerOptions();
            options.position(stop.getPosition());
            options.zIndex(-1f);
            options.anchor(0.5f, 0.55f);
            options.icon(pinIcon);
            Marker marker = map.addMarker(options);
            marker.setTag(stop);
        }
    }

    private void updateNavigation() {
        if (getActivity() == null) return;
        AdBlockMonitor abm = ((MainActivity) getActivity()).getAdBlockMonitor();

        // skipAnimation stays true until the monitor reports finished, and while true the button
        // column slides with zero duration.
        stateViewModel.skipAnimation = !AdBlockMonitor.isFinished();
        if (stateViewModel.skipAnimation) {
            // A pending monitor starts with the menu, route list and info views; otherwise it
            // starts with the status container, only while the view exists.
            if (abm.isPending()) {
                abm.start(this, menuButton, routesRecycler, infoView);
            } else {
                if (getView() != null) {
                    abm.start(this, statusContainer);
                }
            }
        } else {
            ((MainActivity) getActivity()).checkDatabaseUpdate();
        }
    }

    /**
     * Called by the map fragment once the map exists, and again after each attach; it returns if
     * the view is already gone. The routes controller and the bus layer get the map first, so
     * selected paths and vehicles appear before the listeners are set.
     */
    @Override
    public void onMapReady(GoogleMap m) {
        if (getView() == null) return;
        map = m;

        // Pass map instance to Routes data manager
        routesController.setMap(map);
        // Show vehicles in new map instance
        busManager.refreshOnMap(map);

        // Margins are in pixels, since getDimension returns pixels: top = 2 control sizes + 3
        // borderless margins, left = borderless minus 1 dp. For example, size 40 and borderless 8
        // at density 2 give top 104 and left 6.
        if (mapContainer != null && Prefs.isMapRotationEnabled()) {
            // Move the map's own control with view id 5 below the custom buttons
            View button = mapContainer.findViewById(0x5);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
            Resources r = getContext().getResources();
            float borderless = r.getDimension(R.dimen.map_controls_borderless_margin);
            float space = 2 * r.getDimension(R.dimen.map_controls_size);
            lp.topMargin = (int) (space + 3 * borderless);
            lp.leftMargin = (int) (borderless - 1 * r.getDisplayMetrics().density);
            button.setLayoutParams(lp);
        }

        // Check if permissions are in place
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request permission for GPS
            String[] permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            // Request code 1 is matched in onRequestPermissionsResult, which turns refreshing on
            // if either permission is granted.
            requestPermissions(permissions, 1);
        } else {
            // Refreshing set to true enables the map's my-location layer and shows the
            // controller's location buttons.
            stateViewModel.refreshing.setValue(true);
        }

        // Updates on the map state
        stateViewModel.refreshing.observe(getViewLifecycleOwner(), map::setMyLocationEnabled);
        // Updated auto-center position
        stateViewModel.location.observe(getViewLifecycleOwner(), (position) -> {
            // A null position, meaning no auto-center target, leaves the camera alone.
            if (position != null) {
                map.animateCamera(CameraUpdateFactory.newLatLng(position));
            }
        });
        // Updated map type
        viewModel.mapType.observe(getViewLifecycleOwner(), (type) -> {
            map.setMapType(type.intValue());
            int bg = 0;
            // Only type 4 gives the menu and layers buttons a selector background; any other type
            // sets resource 0, which removes the background.
            if (type == 4) {
                bg = R.drawable.map_btn_selector;
            }
            if (menuButton != null) menuButton.setBackgroundResource(bg);
            if (layersButton != null) layersButton.setBackgroundResource(bg);
        });
        // Separate live-data for traffic jams overlay
        viewModel.trafficEnabled.observe(getViewLifecycleOwner(), map::setTrafficEnabled);

        // The built-in zoom and my-location buttons are off because the controller's own buttons
        // do these jobs; compass and rotation follow the same preference that moves the control
        // above.
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(Prefs.isMapRotationEnabled());
        map.getUiSettings().setRotateGesturesEnabled(Prefs.isMapRotationEnabled());
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Restore saved position
        CameraPosition saved = Prefs.getBusesMapCamera();
        // The saved camera is restored with moveCamera, which jumps without animating.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(saved));
        // Update routes layers visibility
        disposables.add(Observable.create((ObservableOnSubscribe<CameraPosition>) (e) -> {
            // Each camera move immediately updates the bus layer's bearing, rebinds the info view
            // and emits the position; debounce then lets the subscriber run only after a full
            // second without moves, so a 3 second drag yields one save.
            map.setOnCameraMoveListener(() -> {
                busManager.onZoomChanged(map.getCameraPosition().bearing);
                infoController.bindVehicle();
                e.onNext(map.getCameraPosition());
            });
        }).subscribeOn(AndroidSchedulers.mainThread()).debounce(1L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe((CameraPosition position2) -> {
            Prefs.saveCameraPosition(position2);
            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            // The bus layer gets the visible bounds and zoom before updateVisibility recomputes
            // which vehicles show.
            busManager.setViewport(bounds, position2.zoom);
            busManager.updateVisibility(true);
            LatLng center = stateViewModel.location.getValue();
            // The last flag is true when there is no auto-center location or the camera target is
            // more than 10 m from it; for example, a target 25 m away gives true.
            EventBus.getDefault().postSticky(new ViewportState(bounds, busManager.isZoomHidden(),
                    center == null || SphericalUtil.computeDistanceBetween(map.getCameraPosition().target, center) > 10.0));
        }, (e) -> {}));

        // Marker clicks
        map.setOnMarkerClickListener((marker) -> {
            // A vehicle tap selects and expands it, and when follow mode is on also sets location,
            // whose observer animates the camera there.
            if (marker.getTag() instanceof Vehicle) {
                Vehicle vehicle = (Vehicle) marker.getTag();
                stateViewModel.selectedVehicle.setValue(vehicle);
                stateViewModel.expanded.setValue(true);
                if (stateViewModel.selected.getValue()) {
                    stateViewModel.location.setValue(vehicle.getPosition());
                }
            } else if (marker.getTag() instanceof Stop) {
                Stop stop = (Stop) marker.getTag();
                // Stops that are not visible consume the tap and open nothing.
                if (!stop.isVisible()) return true;
                Fragment fragment;
                String tag;
                Bundle args = new Bundle();
                args.putLong("args_stops_id", stop.getId());
                // Hidden stops open StopsSmartFragment2, all others StopsSmartFragment, under
                // distinct tags and back stack names.
                if (stop.isHidden()) {
                    fragment = new StopsSmartFragment2();
                    tag = "stops_smart_native_fragment";
                } else {
                    fragment = new StopsSmartFragment();
                    tag = "stops_smart_fragment";
                }
                fragment.setArguments(args);
                FragmentManager fm = getFragmentManager();
                // A saved state would make commit throw, so the tap opens nothing then.
                if (fm != null && !fm.isStateSaved()) {
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_container, fragment, tag);
                    fragmentTransaction.addToBackStack(tag);
                    fragmentTransaction.commit();
                }
            }
            // Returning true consumes every marker tap, so the map neither centers on the marker
            // nor opens its info window.
            return true;
        });
        map.setOnMapClickListener((point) -> {
            // Single click collapses the vehicle info or toggles auto-refresh
            boolean enabled = false;
            // While the info view is expanded, a map tap only collapses it; otherwise it flips
            // autoRefresh, which slides the controller's button column in or out.
            if (stateViewModel.expanded.getValue()) {
                stateViewModel.expanded.setValue(enabled);
            } else {
                enabled = !stateViewModel.autoRefresh.getValue();
                stateViewModel.autoRefresh.setValue(enabled);
            }
        });

        // Checked once per map: favourite pins appear only if the preference is on when the map
        // becomes ready.
        if (Prefs.isShowFavStops()) {
            // Show favorite stops
            addFavoriteMarkers();
        }
        // Adaptive navigation
        updateNavigation();
    }

    public void setFollowingEnabled(boolean enabled) {
        // Passed on as a status code
        stateViewModel.statusCode.setValue(enabled ? 402 : -402);
    }

    @Override
    public int getPageId() {
        return 1;
    }

    public BusLayer getBusManager() {
        return busManager;
    }

    /**
     * Shows the Play Services error dialog and stops when the services are unavailable. Otherwise
     * an existing map fragment found by tag is reused, so a recreated view adds no duplicate, and
     * getMapAsync delivers onMapReady either way.
     */
    public void attachMapFragment() {
        // Check Google Play Services availability
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(CityBusApplication.getInstance());
        if (status != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), status, 9001).show();
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        // Check if fragment already exists
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag("tracking_map_fragment");
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.map_container, mapFragment, "tracking_map_fragment");
            fragmentTransaction.commit();
        }
        mapFragment.getMapAsync(this);
    }

    /**
     * Priority 100 makes EventBus deliver each batch to this subscriber before lower-priority ones
     * on the same thread mode. Vehicles are drawn only when the count equals 200 and the map
     * exists, while the count is published as the status code in every case.
     */
    @Subscribe(priority = 100)
    public void onBusesUpdate(ItemsHolder data) {
        // Update markers when have data
        if (data.getCount() == 200 && map != null) {
            List<VehiclePosition> items = data.getItems();
            busManager.updateVehicles(items, map);
            // Update number of buses in routes if requested
            if (Prefs.isShowBusesCount()) {
                stateViewModel.messages.setValue(busManager.countByRoute());
            }
            // Update map if vehicle is selected
            Vehicle selected = stateViewModel.selectedVehicle.getValue();
            // Follow mode moves location to the selected vehicle's new position, and the location
            // observer then animates the camera.
            if (stateViewModel.selected.getValue() && selected != null) {
                stateViewModel.location.setValue(selected.getPosition());
            }
        }
        // Publish the status code
        stateViewModel.statusCode.setValue(data.getCount());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarkerAnimator.setMode(Prefs.getDrawMode());
        MarkerAnimator.setMinDetail(Prefs.getAnimationFramerate());

        // Shared with the activity
        viewModel = ViewModelProviders.of(getActivity()).get(TrackingViewModel.class);
        stateViewModel = ViewModelProviders.of(this).get(TrackingStateViewModel.class);
        busManager = stateViewModel.selection;
        BusLayer.setStaleMillis(Prefs.getTimeFilterThresholdMs());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppConfig.logScreenEvent(getContext(), "tracking");
        View view = inflater.inflate(R.layout.fragment_tracking_map, container, false);

        // Drawer toggle
        menuButton = view.findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(v -> {
            ((MainActivity) getActivity()).setDrawerOpen(true);
        });
        // Map layers
        layersButton = view.findViewById(R.id.btn_layers);
        layersButton.setOnClickListener((v) -> {
            MapLayersDialog dialog = new MapLayersDialog();
            dialog.setArguments(BaseDialogFragment.createArgs(v));
            FragmentManager fm = getFragmentManager();
            if (fm != null && !fm.isStateSaved()) {
                dialog.show(fm, "map_layers_dialog");
            }
        });
        routesRecycler = view.findViewById(R.id.map_routes_recycler);

        // Vehicle info view
        infoView = view.findViewById(R.id.info);

        // Status view
        statusContainer = view.findViewById(R.id.status_container);
        // Map container, its margins are adjusted once the map is ready
        mapContainer = view.findViewById(R.id.map_container);

        // Buttons container
        View rightContainer = view.findViewById(R.id.btn_container);
        // Must exist before attachMapFragment, because onMapReady calls routesController.setMap
        // and infoController.bindVehicle.
        routesController = new RoutesMapController(this, rightContainer);
        infoController = new VehicleInfoBinder(this, infoView);
        // The status binder is constructed but not stored by the fragment.
        new TrackingStatusBinder(this, statusContainer);

        attachMapFragment();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Disposing first keeps the debounced subscriber from touching the map after the view is
        // gone; map.clear then removes paths, stop markers and favourite pins.
        disposables.clear();
        infoController.stop();
        busManager.removeAll();
        if (map != null) {
            map.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches the request made in onMapReady; either permission being granted is enough to
        // start refreshing.
        if (requestCode == 1) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                stateViewModel.refreshing.setValue(true);
            }
        }
    }

    /**
     * Sticky delivery hands over the last posted selection as soon as onStart registers the
     * fragment. The ids go to the bus layer and to selectedRouteIds, whose observer in the routes
     * controller redraws the list and paths, and an empty list also publishes status 428.
     */
    @Subscribe(priority = 1, sticky = true)
    public void onRoutesSelectedChangedEvent(IdsHolder data) {
        ArrayList<Long> ids = data.getIds();
        // Pass the routes to the bus layer
        busManager.setRoutes(ids);
        // Update selected routes
        stateViewModel.selectedRouteIds.setValue(ids);

        // No routes selected
        if (ids.isEmpty()) {
            // Set corresponding status for listeners
            stateViewModel.statusCode.setValue(428);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Process bus location messages
        EventBus.getDefault().register(this);
        // Enable automatic requests
        busUpdates = ViewModelProviders.of(this).get(BusTrackingViewModel.class);
        busUpdates.start();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        busUpdates.stop();
        super.onStop();
    }
}
