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

import androidx.lifecycle.B;

import b.k.a.C;
import b.k.a.h_2;
import b.k.a.o;

import c.c.e.a.g_2;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.f_2;
import com.google.android.gms.maps.i;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.k;

import d.b.i_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.e_2;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.MainPageFragment;
import ua.in.citybus.b.BaseDialogFragment;
import ua.in.citybus.b.MapLayersDialog;
import ua.in.citybus.c.IdsHolder;
import ua.in.citybus.c.ItemsHolder;
import ua.in.citybus.c.ViewportState;
import ua.in.citybus.e.AdBlockMonitor;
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

/**
 * Hosts the tracking map; receives it through the map-ready callback and wires view models, event
 * bus updates and camera handling.
 */
public class TrackingMapFragment extends MainPageFragment implements f_2 {

    private d.b.b.a_2 disposables = new d.b.b.a_2();
    private com.google.android.gms.maps.c_2 map;
    private TrackingStateViewModel stateViewModel;
    private BusTrackingViewModel busUpdates;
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

    private void addFavoriteMarkers() {
        TransitDatabase db = CityBusApplication.getInstance().getDatabase();
        List<FavStop> favouriteStops = db.getFavStops();
        ArrayList<Long> ids = new ArrayList<>(favouriteStops.size());
        for (FavStop favStop : favouriteStops) {
            ids.add(favStop.getStopId());
        }
        List<Stop> stops = db.getStopsByIds(ids);
        Drawable pin = b.a.a.a.a_2.b(getContext(), R.drawable.ic_nav_fav);
        androidx.core.graphics.drawable.a_2.b(pin, getResources().getColor(R.color.colorAccent));
        com.google.android.gms.maps.model.a_2 pinIcon = Utils.toMarkerIcon(pin, 16, 16);
        for (Stop stop : stops) {
            k options = new k();
            options.a(stop.getPosition());
            // Favourite pins get z-index -1, above stop markers at -3.
            options.a(-1f);
            options.a(0.5f, 0.55f);
            options.a(pinIcon);
            com.google.android.gms.maps.model.j marker = map.a(options);
            marker.a(stop);
        }
    }

    private void updateNavigation() {
        if (getActivity() == null) return;
        AdBlockMonitor abm = ((MainActivity) getActivity()).getAdBlockMonitor();

        // While AdBlockMonitor is unfinished, animations are skipped and the monitor is started on
        // the views; otherwise the database update check runs.
        stateViewModel.skipAnimation = !AdBlockMonitor.isFinished();
        if (stateViewModel.skipAnimation) {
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

    @Override
    public void a(com.google.android.gms.maps.c_2 m) {
        if (getView() == null) return;
        map = m;

        // Pass map instance to Routes data manager
        routesController.setMap(map);
        // Show vehicles in new map instance
        busManager.refreshOnMap(map);

        // Only with rotation enabled is the map's control moved below the two custom button rows,
        // e.g. a 48dp button size and 8dp margin give a 120dp top margin.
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
        if (b.h.a.a_2.a(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && b.h.a.a_2.a(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request permission for GPS
            String[] permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            // Request code 1 is matched in onRequestPermissionsResult.
            requestPermissions(permissions, 1);
        } else {
            stateViewModel.refreshing.setValue(true);
        }

        // Updates on the map state
        stateViewModel.refreshing.a(getViewLifecycleOwner(), map::a);
        // Updated auto-center position
        stateViewModel.location.a(getViewLifecycleOwner(), (position) -> {
            if (position != null) {
                com.google.android.gms.maps.a_2 update = com.google.android.gms.maps.b_2.a(position);
                TrackingMapFragment.this.map.a(update);
            }
        });
        // Updated map type
        viewModel.mapType.a(getViewLifecycleOwner(), (type) -> {
            map.a(type.intValue());
            int bg = 0;
            // Map type 4 gets the selector background on the menu and layers buttons; other types
            // clear it with 0.
            if (type == 4) {
                bg = R.drawable.map_btn_selector;
            }
            if (menuButton != null) menuButton.setBackgroundResource(bg);
            if (layersButton != null) layersButton.setBackgroundResource(bg);
        });
        // Separate live-data for traffic jams overlay
        viewModel.autoCenter.a(getViewLifecycleOwner(), map::b);

        // Map UI settings are applied after listeners are registered; rotation-related ones follow
        // the preference.
        map.d().d(false);
        map.d().a(Prefs.isMapRotationEnabled());
        map.d().c(Prefs.isMapRotationEnabled());
        map.d().b(false);

        // Restore saved position
        CameraPosition saved = Prefs.getBusesMapCamera();
        com.google.android.gms.maps.a_2 position = com.google.android.gms.maps.b_2.a(saved);
        // Starts at the saved camera position without animation.
        map.b(position);
        // Update routes layers visibility
        disposables.b(i_2.a((d.b.k<CameraPosition>) (e) -> {
            map.a(() -> {
                CameraPosition camera = map.b();
                busManager.onZoomChanged(camera.d);
                infoController.bindVehicle();
                e.a(map.b());
            });
        }).b(d.b.a.b.b_2.a()).a(1L, TimeUnit.SECONDS).a(d.b.a.b.b_2.a()).a((CameraPosition position2) -> {
            Prefs.saveCameraPosition(position2);
            LatLngBounds bounds = map.c().a().e;
            busManager.setViewport(bounds, position2.b);
            busManager.updateVisibility(true);
            LatLng center = stateViewModel.location.getValue();
            // The last flag is true when there is no auto-center point or the camera has drifted
            // more than 10 units from it.
            e_2.a().b(new ViewportState(bounds, busManager.isZoomHidden(),
                    center == null || g_2.b(map.b().a, center) > 10.0));
        }, (e) -> {}));

        // Marker clicks
        map.a((marker) -> {
            if (marker.b() instanceof Vehicle) {
                Vehicle vehicle = (Vehicle) marker.b();
                stateViewModel.selectedVehicle.setValue(vehicle);
                stateViewModel.expanded.setValue(true);
                // While following a vehicle, tapping it also recenters the map on it.
                if (stateViewModel.selected.getValue()) {
                    stateViewModel.location.setValue(vehicle.getPosition());
                }
            } else if (marker.b() instanceof Stop) {
                Stop stop = (Stop) marker.b();
                // Invisible stops consume the tap without navigating.
                if (!stop.isVisible()) return true;
                h_2 fragment;
                String tag;
                Bundle args = new Bundle();
                args.putLong("args_stops_id", stop.getId());
                if (stop.isHidden()) {
                    fragment = new StopsSmartFragment2();
                    tag = "stops_smart_native_fragment";
                } else {
                    fragment = new StopsSmartFragment();
                    tag = "stops_smart_fragment";
                }
                fragment.setArguments(args);
                o fm = getFragmentManager();
                if (fm != null && !fm.d()) {
                    C fragmentTransaction = fm.a();
                    fragmentTransaction.b(R.id.fragment_container, fragment, tag);
                    fragmentTransaction.a(tag);
                    fragmentTransaction.a();
                }
            }
            // Returning true consumes the click for every marker.
            return true;
        });
        // A map tap collapses the info panel if it is expanded, otherwise toggles auto-refresh.
        map.a((position2) -> {
            // Single click collapses the vehicle info or toggles auto-refresh
            boolean enabled = false;
            if (stateViewModel.expanded.getValue()) {
                stateViewModel.expanded.setValue(enabled);
            } else {
                enabled = !stateViewModel.autoRefresh.getValue();
                stateViewModel.autoRefresh.setValue(enabled);
            }
        });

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

    public void attachMapFragment() {
        // Check Google Play Services availability
        int status = com.google.android.gms.common.f_2.a().b(CityBusApplication.getInstance());
        // Without Play Services an error dialog is shown with request code 9001 and no map is
        // attached.
        if (status != ConnectionResult.SUCCESS) {
            com.google.android.gms.common.f_2.a().a(getActivity(), status, 9001).show();
            return;
        }

        o fm = getChildFragmentManager();
        // Check if fragment already exists
        i mapFragment = (i) fm.a("tracking_map_fragment");
        if (mapFragment == null) {
            mapFragment = i.c();
            C fragmentTransaction = fm.a();
            fragmentTransaction.b(R.id.map_container, mapFragment, "tracking_map_fragment");
            fragmentTransaction.a();
        }
        mapFragment.a(this);
    }

    @org.greenrobot.eventbus.o(priority = 100)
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
        viewModel = B.a(getActivity()).a(TrackingViewModel.class);
        // busManager comes from the fragment-scoped state view model so vehicles persist across
        // view recreation.
        stateViewModel = B.a(this).a(TrackingStateViewModel.class);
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
            o fm = getFragmentManager();
            if (fm != null && !fm.d()) {
                dialog.a(fm, "map_layers_dialog");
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
        routesController = new RoutesMapController(this, rightContainer);
        infoController = new VehicleInfoBinder(this, infoView);
        new TrackingStatusBinder(this, statusContainer);

        attachMapFragment();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Disposes camera subscriptions and clears vehicles before the view goes, since they
        // reference the dying map.
        disposables.a();
        infoController.stop();
        busManager.removeAll();
        if (map != null) {
            map.a();
        }
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Reads grantResults[1] only when the first entry is not granted, assuming both
            // requested permissions are returned.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                stateViewModel.refreshing.setValue(true);
            }
        }
    }

    /**
     * Sticky, so the last selection is delivered as soon as the fragment registers.
     */
    @org.greenrobot.eventbus.o(priority = 1, sticky = true)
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
        e_2.a().c(this);
        // Enable automatic requests
        busUpdates = B.a(this).a(BusTrackingViewModel.class);
        busUpdates.start();
    }

    @Override
    public void onStop() {
        e_2.a().d(this);
        busUpdates.stop();
        super.onStop();
    }
}
