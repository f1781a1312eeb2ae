/*
 * Lets the user pick two points, A and B, on a map and then opens a route list for them. A point
 * can come from a map tap, a dragged marker, a tapped stop marker, the last known location or,
 * when suggestions are enabled, a Places autocomplete pick for a typed address. Positions and
 * addresses live in LiveData on LocationPickerViewModel, and observers set up in onMapReady and
 * onCreateView move the markers, radius circles and text fields to match. Stop markers are kept in
 * a map keyed by stop id, which is diffed against the stops in the visible region each time the
 * camera settles at close zoom. All subscriptions share one CompositeDisposable that onDestroyView
 * clears together with every map object.
 */
package ua.in.citybus.search;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.MutableLiveData;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.jakewharton.rxbinding2.widget.RxAutoCompleteTextView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.MainPageFragment;
import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.model.Stop;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.MarkerIconFactory;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.util.ValueLiveData;
import ua.in.citybus.tracking.TrackingViewModel;

public class SearchFragment extends MainPageFragment implements OnMapReadyCallback, View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Map objects for point A; the colour resource sets its radius circle's tint, and the label
     * icon is set in onMapReady.
     */
    MarkerHolder markerA = new MarkerHolder(R.color.markerColor1);
    MarkerHolder markerB = new MarkerHolder(R.color.markerColor2);
    /**
     * The header and footer are kept so openRoutes can name them as shared elements for the
     * transition.
     */
    private View header;
    private View footer;
    /**
     * Stays null until onMapReady runs, so methods that touch the camera check it first.
     */
    private GoogleMap map;
    /**
     * Represents icon for stop marker.
     */
    private BitmapDescriptor stopIcon;

    /**
     * Created only when search suggestions are enabled; otherwise the address fields are disabled
     * and nothing uses it.
     */
    private PlacesClient placesClient;
    /**
     * Set in onCreate from the city bounds resource; every prediction request is limited to this
     * rectangle.
     */
    private RectangularBounds bounds;
    /**
     * Created lazily by getSessionToken and set back to null after a place is fetched, so each
     * search gets its own token.
     */
    private AutocompleteSessionToken sessionToken;
    private TrackingViewModel mainViewModel;
    private LocationPickerViewModel searchViewModel;

    /**
     * Holds every Rx subscription of the fragment so that onDestroyView can drop them all at once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Stop markers now on the map, keyed by stop id; the camera pipeline in onMapReady replaces
     * this array after each diff.
     */
    private LongSparseArray<Marker> stopMarkers = new LongSparseArray<>();

    /**
     * Index 0 means point A and any other value means B; nothing happens if the map is not ready
     * or the point is unset.
     */
    private void centerOnPoint(int index) {
        MutableLiveData<LatLng> position = index == 0 ? searchViewModel.positionA : searchViewModel.positionB;
        final LatLng latLng = position.getValue();
        if (map != null && latLng != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    /**
     * Stores the point and fills in its address: it either asks the view model to look one up
     * (when address is null) or stores the given one. The camera then widens the visible area just
     * enough to include the new point.
     */
    final void setPoint(int index, LatLng position, String address) {
        MutableLiveData<LatLng> point = index == 0 ? searchViewModel.positionA : searchViewModel.positionB;
        point.setValue(position);
        // A map tap or drag has no address, so a lookup is started; a Places pick already has its
        // name.
        if (address == null) {
            searchViewModel.loadAddress(position, index);
        } else {
            ValueLiveData<String> addressHolder = index == 0 ? searchViewModel.addressA : searchViewModel.addressB;
            addressHolder.setValue(address);
        }
        // The new point is joined to the current visible region rather than replacing it, so both
        // the old view and the point stay on screen.
        if (map != null) {
            LatLngBounds mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
            final LatLngBounds jointBounds = mapBounds.including(position);

            int padding = 0;
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // Takes 160dp off the screen height for the overlaid panels; at density 2, for
            // example, 320px are removed.
            height -= (int) (160 * getResources().getDisplayMetrics().density);
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(jointBounds, width, height, padding));
        }
    }

    /**
     * Turns a dropdown pick into a place: it reads the place id of the chosen Prediction, fetches
     * the name and coordinates on the io scheduler, and on the main thread sets the matching
     * point.
     */
    private void bindPlaceSearch(final AutoCompleteTextView addressView) {
        // The adapter at click time is the one that bindPredictions set last, so the item at the
        // clicked position is a Prediction.
        Observable<String> textChanges = RxAutoCompleteTextView.itemClickEvents(addressView)
                .map(event -> {
                    ArrayAdapter adapter = (ArrayAdapter) addressView.getAdapter();
                    Prediction prediction = (Prediction) adapter.getItem(event.position());
                    return prediction.placeId;
                });
        Observable<FetchPlaceResponse> find = textChanges.observeOn(Schedulers.io()).flatMap(placeId -> {
            FetchPlaceRequest placeRequest = FetchPlaceRequest.builder(
                    placeId,
                    Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG)
            ).setSessionToken(getSessionToken()).build();

            // Tasks.await blocks the io worker until the Places call ends; a failed task throws,
            // which reaches the error handler below.
            return Observable.just(Tasks.await(placesClient.fetchPlace(placeRequest)));
        }).observeOn(AndroidSchedulers.mainThread()).share();

        disposables.add(find.subscribe((fetchPlaceResponse -> {
            Place place = fetchPlaceResponse.getPlace();
            // The view id decides which point gets the result: the A field writes index 0, and any
            // other field writes index 1.
            int index = (addressView.getId() == R.id.search_address_a ? 0 : 1);
            setPoint(index, place.getLatLng(), place.getName());
            // Ends the autocomplete session once a place has been fetched, so the next search
            // creates a new token.
            sessionToken = null;

            Utils.hideKeyboard(addressView);
        }), error -> {
            Utils.showCenteredToast(getContext(), getString(R.string.search_service_unavailable), Toast.LENGTH_LONG);
        }));
    }

    /**
     * Searches for address predictions as the user types. Text is debounced by one second and
     * filtered, requested on the io scheduler, and the dropdown is filled with a fresh adapter on
     * the main thread.
     */
    private void bindPredictions(final AutoCompleteTextView addressView) {
        Observable<String> textChanges = RxTextView.textChanges(addressView)
                .debounce(1000, TimeUnit.MILLISECONDS)
                .map(charSequence -> charSequence.toString())
                .filter(newText -> {
                    // Compares against the address last stored for this field, so text written
                    // back by a selection or lookup does not start a new search.
                    ValueLiveData<String> address = addressView.getId() == R.id.search_address_a ? searchViewModel.addressA : searchViewModel.addressB;
                    String latestSelectedText = address.getValue();
                    if (addressView.getText().toString().equals(latestSelectedText)) {
                        return false;
                    }
                    // A query needs at least five characters; "Pari" is dropped and "Paris" goes
                    // through.
                    return newText.length() > 4;
                });
        // The same session token is used here and in the later place fetch, which ties both
        // requests to one session.
        Observable<FindAutocompletePredictionsResponse> predictions = textChanges.observeOn(Schedulers.io()).flatMap(searchQuery -> {
            FindAutocompletePredictionsRequest autocompleteRequest = buildPredictionRequest(searchQuery);
            return Observable.just(Tasks.await(placesClient.findAutocompletePredictions(autocompleteRequest)));
        }).observeOn(AndroidSchedulers.mainThread()).share();

        disposables.add(predictions.subscribe((response -> {
            List<Prediction> data = new ArrayList<>();

            // Each prediction becomes a Prediction holding its place id plus its primary and
            // secondary text; null is passed as the span style.
            for (int i = 0; i < response.getAutocompletePredictions().size(); i++) {
                AutocompletePrediction pred = response.getAutocompletePredictions().get(i);
                String address = pred.getSecondaryText(null).toString();
                data.add(new Prediction(pred.getPlaceId(), pred.getPrimaryText(null).toString(), address));
            }

            PredictionAdapter adapter = new PredictionAdapter(getContext(), R.layout.fragment_search_predictions_list_item, data);
            addressView.setAdapter(adapter);

            String query = addressView.getText().toString();
            // If the only result is exactly what the user typed, the list is hidden because there
            // is nothing left to choose.
            if (data.size() == 1 && query.equals(data.get(0).primaryText)) {
                addressView.dismissDropDown();
            } else {
                addressView.showDropDown();
            }
        }), error -> {
            addressView.dismissDropDown();
            Utils.showCenteredToast(getContext(), getString(R.string.search_service_unavailable), Toast.LENGTH_LONG);
        }));
    }

    /**
     * Requests address-type predictions in Ukraine inside the city rectangle set in onCreate,
     * tagged with the current session token.
     */
    private FindAutocompletePredictionsRequest buildPredictionRequest(String query) {
        return FindAutocompletePredictionsRequest.builder()
                .setLocationRestriction(bounds)
                .setCountry("UA")
                .setTypeFilter(TypeFilter.ADDRESS)
                .setSessionToken(getSessionToken())
                .setQuery(query)
                .build();

    }

    /**
     * Lazily creates the token; it persists across requests until bindPlaceSearch sets it back to
     * null.
     */
    private AutocompleteSessionToken getSessionToken() {
        if (sessionToken == null) {
            sessionToken = AutocompleteSessionToken.newInstance();
        }
        return sessionToken;
    }

    /**
     * Only if the activity's AdBlockMonitor reports active does this set both points to fixed
     * coordinates and attach the monitor to the search panel and menu. It returns early when there
     * is no activity or view.
     */
    private void setDefaultPoints() {
        if (getActivity() == null || getView() == null) {
            return;
        }
        AdBlockMonitor adBlock = ((MainActivity) getActivity()).getAdBlockMonitor();
        if (adBlock.isActive()) {
            // A null address makes setPoint start an address lookup for each fixed position.
            setPoint(0, new LatLng(50.8979988098144531, 34.82400131225585937), null);
            setPoint(1, new LatLng(50.9199981689453125, 34.81800079345703125), null);
            adBlock.attach(getView().findViewById(R.id.search_panel), getView().findViewById(R.id.search_menu), this);
        }
    }

    /**
     * Swaps the addresses and positions of A and B in the view model, and the observers then move
     * both markers and update both text fields.
     */
    private void swapPoints() {
        // Both markers must already be on the map, so a swap with only one point set is ignored.
        if (markerA.marker == null || markerB.marker == null) {
            return;
        }
        // The A values are saved first because writing B into A would overwrite them.
        String tempAddress = searchViewModel.addressA.getValue();
        LatLng tempPosition = searchViewModel.positionA.getValue();
        searchViewModel.addressA.setValue(searchViewModel.addressB.getValue());
        searchViewModel.positionA.setValue(searchViewModel.positionB.getValue());
        searchViewModel.addressB.setValue(tempAddress);
        searchViewModel.positionB.setValue(tempPosition);
    }

    /**
     * Wires the map to the view model once the map is ready: map type and traffic, location layer,
     * camera, circle radius, A/B markers, stop markers, and click and drag handling. Observers use
     * the view lifecycle, so they end with the view.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The view may already be gone when the async map callback arrives; in that case nothing
        // is wired.
        if (getView() == null) {
            return;
        }
        map = googleMap;
        mainViewModel.mapType.observe(getViewLifecycleOwner(), googleMap::setMapType);
        mainViewModel.trafficEnabled.observe(getViewLifecycleOwner(), googleMap::setTrafficEnabled);
        map.getUiSettings().setRotateGesturesEnabled(Prefs.isMapRotationEnabled());
        map.getUiSettings().setCompassEnabled(Prefs.isMapRotationEnabled());
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        // The location layer is enabled only when fine or coarse location is granted; otherwise
        // permission is requested with request code 1, which onRequestPermissionsResult handles.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
        } else {
            map.setMyLocationEnabled(true);
        }
        // A new search radius is applied to both circles, which also re-checks their zoom-based
        // visibility.
        searchViewModel.zoom.observe(getViewLifecycleOwner(), zoom -> {
            markerA.updateRadius(zoom, map);
            markerB.updateRadius(zoom, map);
        });
        // A camera position saved in the view model wins over the stored default, so the view
        // returns to where it was when the fragment's view is rebuilt.
        CameraPosition startPosition = searchViewModel.cameraPosition.getValue();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(startPosition == null ? Prefs.getBusesMapCamera() : startPosition));
        // The camera-idle listener below writes this value, and the equality check keeps that
        // write from starting another animation.
        searchViewModel.cameraPosition.observe(getViewLifecycleOwner(), newPosition -> {
            markerA.updateVisibility(map);
            markerB.updateVisibility(map);
            if (newPosition != null && !map.getCameraPosition().equals(newPosition)) {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(newPosition));
            }
        });

        // The stop icon is rendered once at 12 by 12 and shared by every stop marker.
        Drawable stopDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.bg_marker_stops);
        stopIcon = Utils.toMarkerIcon(stopDrawable, 12, 12);

        // Colour indexes 1 and 2 give the A and B labels their own looks before each is drawn to a
        // bitmap.
        MarkerIconFactory iconFactory = new MarkerIconFactory(getContext());
        iconFactory.applyColorIndex(1);
        markerA.icon = BitmapDescriptorFactory.fromBitmap(iconFactory.drawLabel(getString(R.string.search_marker_name_a)));
        iconFactory.applyColorIndex(2);
        markerB.icon = BitmapDescriptorFactory.fromBitmap(iconFactory.drawLabel(getString(R.string.search_marker_name_b)));
        // A null position removes marker A and its circle; a set one creates them or moves them.
        searchViewModel.positionA.observe(getViewLifecycleOwner(), point -> {
            if (point == null) {
                markerA.clear();
            } else {
                markerA.showAt(point, map, getContext());
            }
        });
        searchViewModel.positionB.observe(getViewLifecycleOwner(), point -> {
            if (point == null) {
                markerB.clear();
            } else {
                markerB.showAt(point, map, getContext());
            }
        });
        // Marker drags go to MapMarkerListener, which gets this fragment.
        map.setOnMarkerDragListener(new MapMarkerListener(this));
        // Turns each camera-idle event into the visible bounds, after saving the camera position.
        // Events are debounced by 500 ms, and the close-zoom filter runs on the main thread. Stops
        // are then looked up on the computation scheduler and diffed into markers on the main
        // thread.
        disposables.add(Observable.create((ObservableOnSubscribe<LatLngBounds>) emitter -> {
            map.setOnCameraIdleListener(() -> {
                searchViewModel.cameraPosition.setValue(map.getCameraPosition());
                LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                emitter.onNext(bounds);
            });
        }).subscribeOn(AndroidSchedulers.mainThread()).debounce(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).filter(bounds -> {
            // Stop markers are shown only at close zoom, otherwise they are cleared
            float zoom = map.getCameraPosition().zoom;
            // Zoom 15 itself is too far out: stops appear only above it, for example at 15.5.
            boolean appropriateZoom = zoom > 15;
            if (!appropriateZoom) {
                int markersCount = stopMarkers.size();

                // 1. remove all from Map
                for (int i = 0; i < markersCount; i++) {
                    stopMarkers.valueAt(i).remove();
                }
                // 2. drop container
                stopMarkers.clear();
            }
            return appropriateZoom;
        }).observeOn(Schedulers.computation()).map(bounds -> {
            // The repository query runs off the main thread because it can take a while; only its
            // list of stops comes back.
            final CityBusApplication app = CityBusApplication.getInstance();
            return app.getStopsRepository().findInBounds(bounds);
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(stops -> {
            // Split list to add, update and delete groups
            LongSparseArray<Marker> newStopMarkers = new LongSparseArray<>(stops.size());
            // For each stop in the new bounds, an existing marker is moved into the new array;
            // otherwise a new marker is created. Whatever is left in the old array afterwards is
            // outside the bounds.
            for (Stop stop : stops) {
                long stopId = stop.getId();
                int markerIndex = stopMarkers.indexOfKey(stopId);
                if (markerIndex < 0) {
                    // New marker
                    MarkerOptions config = new MarkerOptions();
                    config.position(stop.getPosition());
                    config.icon(stopIcon);
                    config.zIndex(0.0f);
                    config.anchor(0.5f, 0.5f);
                    // Stop markers use zIndex 0, so the A and B markers at zIndex 1 draw above
                    // them.
                    newStopMarkers.put(stopId, map.addMarker(config));
                } else {
                    // Keep the existing marker
                    newStopMarkers.put(stopId, stopMarkers.get(stopId));

                    // Remove from current list so only outdated markers remain
                    stopMarkers.remove(stopId);
                }
            }
            // Remove outdated items
            for (int i = 0; i < stopMarkers.size(); i++) {
                // Only markers whose stops left the visible bounds are still here, because every
                // kept one was removed from this array above.
                stopMarkers.valueAt(i).remove();
            }
            // Assign new items
            stopMarkers = newStopMarkers;
        }, throwable -> {
        }));
        // A tap on the map fills the first empty point; see pickPoint.
        map.setOnMapClickListener(this::pickPoint);
        map.setOnMarkerClickListener(marker -> {
            // Center on a picked point or pick a stop marker as a point
            if (marker.equals(markerA.marker) || marker.equals(markerB.marker)) {
                map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            } else {
                pickPoint(marker.getPosition());
            }
            // Returning true consumes the click, so the map does not run its default marker click
            // handling.
            return true;
        });
        // Runs last so that the marker observers above already exist when the default points are
        // set.
        setDefaultPoints();
    }

    @Override
    public int getPageId() {
        return 3;
    }

    /**
     * Fills point A if it is empty, or else point B; when both are set the tap is ignored, so the
     * user must clear a point first.
     */
    public void pickPoint(LatLng latLng) {
        int index;
        if (searchViewModel.positionA.getValue() == null) {
            index = 0;
        } else if (searchViewModel.positionB.getValue() == null) {
            index = 1;
        } else {
            return;
        }
        setPoint(index, latLng, null);
    }

    /**
     * Starts the route search only when both points are set. It passes both positions and
     * addresses as arguments and swaps in RoutesSearchListFragment with the header and footer as
     * shared elements.
     */
    public void openRoutes() {
        final LatLng point1 = searchViewModel.positionA.getValue();
        final LatLng point2 = searchViewModel.positionB.getValue();
        if (point1 != null && point2 != null) {
            // Start search routes between points
            Bundle bundle = new Bundle();
            bundle.putParcelable("position_a", point1);
            bundle.putParcelable("position_b", point2);
            bundle.putString("address_a", searchViewModel.addressA.getValue());
            bundle.putString("address_b", searchViewModel.addressB.getValue());
            Fragment routesFragment = new RoutesSearchListFragment();
            routesFragment.setArguments(bundle);

            FragmentManager manager = getFragmentManager();
            if (manager != null) {
                String headerTransitionName = getString(R.string.transition_search_header);
                String footerTransitionName = getString(R.string.transition_search_footer);
                // The views get their transition names just before the transaction, so they match
                // the names passed to addSharedElement.
                ViewCompat.setTransitionName(header, headerTransitionName);
                ViewCompat.setTransitionName(footer, footerTransitionName);
                FragmentTransaction routesTransaction = manager.beginTransaction();
                routesTransaction.addSharedElement(header, headerTransitionName);
                routesTransaction.addSharedElement(footer, footerTransitionName);
                routesTransaction.replace(R.id.fragment_container, routesFragment, "routes_search_list_fragment");
                // Adding to the back stack lets Back return to this map with the same view model
                // state.
                routesTransaction.addToBackStack("routes_search_list_fragment");
                routesTransaction.commit();
            }
        } else {
            Utils.showCenteredToast(getContext(), getString(R.string.search_two_points_required), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Handles taps on the two point labels, the two per-point clear buttons and every child of the
     * bottom menu, which covers clear, swap, config, find and current location.
     */
    @Override
    public void onClick(View view) {
        // A typed null local makes setValue resolve to LiveData<LatLng> with a null value, which
        // observers read as "no point".
        LatLng empty = null;
        switch (view.getId()) {
            case R.id.search_a:
                centerOnPoint(0);
                return;
            case R.id.search_b:
                centerOnPoint(1);
                return;
            case R.id.search_clear:
                // Clearing the addresses first and then the positions lets the marker observers
                // remove both markers and circles.
                searchViewModel.addressA.setValue("");
                searchViewModel.addressB.setValue("");
                searchViewModel.positionA.setValue(empty);
                searchViewModel.positionB.setValue(empty);
                return;
            case R.id.search_swap:
                swapPoints();
                return;
            // The dialog targets this fragment and is shown only when the state is not yet saved,
            // since a fragment transaction after that point would throw.
            case R.id.search_config: {
                SearchConfigDialog dialog = new SearchConfigDialog();
                dialog.setTargetFragment(SearchFragment.this, 1);
                dialog.setArguments(BaseDialogFragment.createArguments(view));
                FragmentManager manager = getFragmentManager();
                if (manager != null && !manager.isStateSaved()) {
                    dialog.show(manager, "search_config_dialog");
                }
                return;
            }
            case R.id.search_find:
                openRoutes();
                return;
            // Uses the last known location as the next empty point; without permission it asks for
            // it instead, and a failed or empty result shows a message.
            case R.id.search_current: {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            1);
                } else {
                    // getLastLocation may return a null result if no location is cached, which the
                    // null check below treats as a failure.
                    Task<Location> locationTask = LocationServices.getFusedLocationProviderClient(getContext()).getLastLocation();
                    if (locationTask != null) {
                        locationTask.addOnCompleteListener(getActivity(), task -> {
                            if (task.isSuccessful() && task.getResult() != null) {
                                Location location = task.getResult();
                                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                pickPoint(latLng);
                            } else {
                                Utils.showCenteredToast(getContext(), getString(R.string.search_no_location_message), Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }
                return;
            }
            case R.id.search_clear_a:
                searchViewModel.addressA.setValue("");
                searchViewModel.positionA.setValue(empty);
                return;
            case R.id.search_clear_b:
                searchViewModel.addressB.setValue("");
                searchViewModel.positionB.setValue(empty);
                return;
            default:
                return;
        }
    }

    /**
     * Gets the shared activity-scoped TrackingViewModel and this fragment's own
     * LocationPickerViewModel, sets slide transitions, and builds the prediction bounds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainViewModel = ViewModelProviders.of(getActivity()).get(TrackingViewModel.class);
        searchViewModel = ViewModelProviders.of(this).get(LocationPickerViewModel.class);
        // The transitions are set only on API 21 and above, because android.transition is
        // unavailable below that.
        if (Build.VERSION.SDK_INT >= 21) {
            Slide mainTransition = new Slide(Gravity.BOTTOM);
            setExitTransition(mainTransition);
            setReenterTransition(mainTransition);
        }
        // The array holds southwest lat, southwest lng, northeast lat and northeast lng in
        // hundredths of a degree, so a stored 5090 becomes 50.90.
        int[] cityBounds = getResources().getIntArray(R.array.search_city_bounds);
        LatLng southwest = new LatLng(cityBounds[0] / 100d, cityBounds[1] / 100d);
        LatLng northeast = new LatLng(cityBounds[2] / 100d, cityBounds[3] / 100d);
        bounds = RectangularBounds.newInstance(southwest, northeast);
    }

    /**
     * Inflates the layout, adds a new child SupportMapFragment that calls onMapReady later, binds
     * the address fields and click listeners, and mirrors view model addresses into the text
     * fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_search_map, container, false);
        AppConfig.logScreenEvent(getContext(), "search");
        FragmentManager manager = getChildFragmentManager();
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.map_container, mapFragment, "search_map_fragment");
        transaction.commit();
        // The map callback is async, so the map-dependent setup in onMapReady always runs after
        // this method returns.
        mapFragment.getMapAsync(this);
        AutoCompleteTextView addressA = inflate.findViewById(R.id.search_address_a);
        AutoCompleteTextView addressB = inflate.findViewById(R.id.search_address_b);
        header = inflate.findViewById(R.id.search_header);
        footer = inflate.findViewById(R.id.search_footer);
        // Each field gets two subscriptions: one for typed text to predictions and one for a
        // dropdown pick to a place.
        if (AppConfig.isSearchSuggestsEnabled()) {
            Places.initialize(CityBusApplication.getInstance(), getString(R.string.google_maps_key));
            placesClient = Places.createClient(getContext());
            bindPredictions(addressA);
            bindPredictions(addressB);
            bindPlaceSearch(addressA);
            bindPlaceSearch(addressB);
        } else {
            // Without suggests the address fields are not editable
            addressA.setEnabled(false);
            addressB.setEnabled(false);
            int color = getResources().getColor(android.R.color.transparent);
            addressA.setBackgroundColor(color);
            addressB.setBackgroundColor(color);
            addressA.setHint(R.string.search_address_hint_no_suggests_a);
            addressB.setHint(R.string.search_address_hint_no_suggests_b);
        }

        inflate.findViewById(R.id.search_clear_a).setOnClickListener(this);
        inflate.findViewById(R.id.search_clear_b).setOnClickListener(this);
        inflate.findViewById(R.id.search_a).setOnClickListener(this);
        inflate.findViewById(R.id.search_b).setOnClickListener(this);
        // Every child of the menu bar goes to onClick, which picks the action by view id.
        LinearLayout menuFooter = inflate.findViewById(R.id.search_menu);
        int itemsCount = menuFooter.getChildCount();
        for (int i = 0; i < itemsCount; i++) {
            View child = menuFooter.getChildAt(i);
            child.setOnClickListener(this);
        }
        searchViewModel.addressA.observe(getViewLifecycleOwner(), o -> {
            // Text is set only when it differs, which avoids moving the cursor and re-emitting
            // text changes on every update.
            if (!addressA.getText().toString().equals(o)) {
                addressA.setText(o);
            }
        });
        searchViewModel.addressB.observe(getViewLifecycleOwner(), o -> {
            if (!addressB.getText().toString().equals(o)) {
                addressB.setText(o);
            }
        });
        return inflate;
    }

    /**
     * Removes the A/B markers and circles, drops every subscription, forgets the stop markers and
     * clears the map before the view is destroyed. The map and markers then hold nothing from the
     * old view.
     */
    @Override
    public void onDestroyView() {
        markerA.clear();
        markerB.clear();
        disposables.clear();
        stopMarkers.clear();
        if (map != null) {
            map.clear();
        }
        super.onDestroyView();
    }

    /**
     * After a dialog closes, the radius and zoom-based visibility are re-applied to any circle
     * that exists.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (markerA.circle != null) {
            markerA.updateVisibility(map);
        }
        if (markerB.circle != null) {
            markerB.updateVisibility(map);
        }
    }

    /**
     * Enables the location layer after request code 1 is answered, provided some permission was
     * granted and the map is ready.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    && map != null) {
                map.setMyLocationEnabled(true);
            }
        }
    }

    /**
     * Keeps one point's marker and radius circle together with its radius and colour, creating
     * them on first show and moving them afterwards.
     */
    static class MarkerHolder {
        // Parameters without LiveData
        int radius = Prefs.getSearchRadiusValue();
        /**
         * A colour resource id, resolved to a colour only when the circle is first created.
         */
        int color;

        // Map related
        BitmapDescriptor icon;
        /**
         * Null until showAt first runs, and set back to null by clear, so a non-null value means
         * the point is on the map.
         */
        Marker marker;
        Circle circle;

        MarkerHolder(int color) {
            this.color = color;
        }

        /**
         * Removes the marker and circle and nulls the fields, so the next showAt creates new ones.
         */
        public void clear() {
            if (marker != null) {
                marker.remove();
                marker = null;
            }
            if (circle != null) {
                circle.remove();
                circle = null;
            }
        }

        void updateRadius(int searchRadius, GoogleMap map) {
            radius = searchRadius;
            updateVisibility(map);
        }

        /**
         * Only acts once a circle exists: it applies the current radius and shows the circle only
         * when the zoom is above a threshold that shrinks as the radius grows.
         */
        void updateVisibility(GoogleMap map) {
            if (circle != null) {
                circle.setRadius(radius);
                // The circle is shown only from a zoom level that depends on its radius
                float currentZoom = map.getCameraPosition().zoom;
                // The threshold is 14.2 minus the base-2 log of radius/100: a radius of 100 gives
                // 14.2, and a radius of 400 gives 12.2, so larger circles show from further out.
                final double specialRadius = 14.2 - (Math.log(radius / 100f) / Math.log(2));
                circle.setVisible(currentZoom > specialRadius);
            }
        }

        /**
         * Does nothing if the position, map or context is missing; otherwise it creates or moves
         * the draggable marker and its circle, then re-checks visibility.
         */
        void showAt(LatLng position, GoogleMap map, Context context) {
            if (position == null || map == null || context == null) {
                return;
            }
            if (marker == null) {
                MarkerOptions config = new MarkerOptions();
                config.position(position);
                config.draggable(true);
                config.anchor(0.5f, 0.5f);
                config.icon(icon);
                config.zIndex(1f);
                marker = map.addMarker(config);
            } else {
                marker.setPosition(position);
            }
            if (circle == null) {
                int radiusColor = ContextCompat.getColor(context, color);
                // The fill uses the same colour at alpha 64 of 255, which is about a quarter
                // opacity, while the stroke has width 0.
                int circleColor = ColorUtils.setAlphaComponent(radiusColor, 64);
                CircleOptions circleOptions = new CircleOptions();
                circleOptions.center(position);
                circleOptions.radius(radius);
                circleOptions.strokeWidth(0.0f);
                circleOptions.strokeColor(radiusColor);
                circleOptions.fillColor(circleColor);
                circle = map.addCircle(circleOptions);
            } else {
                circle.setCenter(position);
            }
            updateVisibility(map);
        }
    }

    /**
     * Fills the dropdown rows with each prediction's primary and secondary text, using the given
     * row layout.
     */
    private static class PredictionAdapter extends ArrayAdapter<Prediction> {
        private Context context;
        private int layoutRes;
        private List<Prediction> items;

        PredictionAdapter(Context context, int layoutRes, List<Prediction> items) {
            super(context, layoutRes, items);
            this.context = context;
            this.layoutRes = layoutRes;
            this.items = items;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View suggestionView = convertView;
            // A recycled row is reused, and only a new row is inflated.
            if (suggestionView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                suggestionView = inflater.inflate(layoutRes, parent, false);
            }
            TextView nameView = suggestionView.findViewById(R.id.name);
            TextView locationView = suggestionView.findViewById(R.id.location);
            nameView.setText(items.get(pos).primaryText);
            locationView.setText(items.get(pos).secondaryText);
            return suggestionView;
        }
    }

    /**
     * Holds one autocomplete result; the place id is used later to fetch its coordinates.
     */
    private static class Prediction {
        final String placeId;
        final String primaryText;
        final String secondaryText;

        Prediction(String placeId, String primaryText, String secondaryText) {
            this.placeId = placeId;
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
        }

        /**
         * ArrayAdapter's filter uses toString to turn a chosen item into field text, so a pick
         * fills the field with the primary text.
         */
        @Override
        public String toString() {
            return primaryText;
        }
    }
}
