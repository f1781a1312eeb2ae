/*
 * Binds the bottom info panel to the vehicle held in TrackingStateViewModel.selectedVehicle.
 * Setting a vehicle starts a one-second timer that redraws the panel so the age of its last update
 * keeps counting; clearing it stops the timer and deselects the panel. The expanded flag slides
 * the panel in or out and clears the vehicle on collapse. statusCode drives a spinning refresh
 * icon and a rebind on each successful update. A tap toggles the selected flag, a long press opens
 * the route dialog for the vehicle's route, and stop cancels the timer and lets the spin finish.
 */
package ua.in.citybus.tracking;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.core.content.ContextCompat;

import androidx.fragment.app.FragmentManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Observable;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.routeinfo.RouteDialog;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.model.MarkerAnimator;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.sumy.R;

class VehicleInfoBinder {
    /**
     * Positive values get a plus sign and negative ones a minus sign: 3 prints "+3", -2 prints
     * "-2" and 0 prints "+0".
     */
    private static final NumberFormat deltaFormat = new DecimalFormat("+#;-#");

    private final ImageView typeIcon;
    private float density;
    private TextView platesView;
    private TextView routeView;
    private ImageView lowFloorIcon;
    private TextView scheduleView;
    private TextView delayView;
    private ImageView headingIcon;
    private TextView speedView;
    private TextView lastUpdatedView;
    private ImageView refreshIcon;


    private RotateAnimation refreshAnimation;
    private View itemView;
    private View iconView;
    private final TrackingMapFragment fragment;
    private final TrackingStateViewModel viewModel;
    private CompositeDisposable subscriptions = new CompositeDisposable();

    VehicleInfoBinder(TrackingMapFragment fragment, View view) {
        this.fragment = fragment;
        viewModel = ViewModelProviders.of(this.fragment).get(TrackingStateViewModel.class);

        // Pixels per dp, used to turn the 64dp collapse offset into pixels.
        density = fragment.getResources().getDisplayMetrics().density;

        itemView = view;
        // The panel's first child is the icon whose selected state follows viewModel.selected.
        iconView = ((ViewGroup) itemView).getChildAt(0);
        itemView.setOnClickListener(v -> {
            // Toggles the selection; the vehicle's position is written to location only on the
            // selecting half of the toggle, and only when a vehicle is set.
            boolean mustSelect = !viewModel.selected.getValue();
            viewModel.selected.setValue(mustSelect);
            Vehicle vehicle = viewModel.selectedVehicle.getValue();

            if (mustSelect && vehicle != null) {
                viewModel.location.setValue(vehicle.getPosition());
            }
        });
        itemView.setOnLongClickListener(v -> {
            Vehicle vehicle = viewModel.selectedVehicle.getValue();

            // With no vehicle, the long press is still consumed so it does not also produce a
            // click.
            if (vehicle == null) {
                return true;
            }

            Bundle args = BaseDialogFragment.createArguments(v);
            args.putLong("route_id", vehicle.getRoute().getId());
            args.putBoolean("show_neutral_button", true);

            RouteDialog dialogFragment = new RouteDialog();
            dialogFragment.setArguments(args);

            FragmentManager fragmentManager = fragment.getFragmentManager();

            // Showing the dialog after the state is saved would throw, so the dialog is skipped
            // then.
            if (fragmentManager != null && !fragmentManager.isStateSaved()) {
                dialogFragment.show(fragmentManager, "routes_info_dialog");
            }

            return true;
        });

        platesView = itemView.findViewById(R.id.plates);
        routeView = itemView.findViewById(R.id.route);
        typeIcon = itemView.findViewById(R.id.type);
        lowFloorIcon = itemView.findViewById(R.id.low_floor);
        headingIcon = itemView.findViewById(R.id.heading);
        speedView = itemView.findViewById(R.id.speed);
        lastUpdatedView = itemView.findViewById(R.id.last_updated);
        scheduleView = itemView.findViewById(R.id.schedule);
        delayView = itemView.findViewById(R.id.delay);
        refreshIcon = itemView.findViewById(R.id.refresh);

        // The schedule and delay block is shown or hidden once, from the preference as it stands
        // when the binder is built.
        itemView.findViewById(R.id.additional_info).setVisibility(Prefs.isShowRouteSchedule() ? View.VISIBLE : View.GONE);

        viewModel.expanded.observe(fragment.getViewLifecycleOwner(), expanded -> {
            if (itemView != null) {
                // Expanded rests at 0 and collapsed moves down by 64dp, e.g. 128 px at density 2;
                // skipAnimation makes the move instant.
                itemView.animate()
                        .setDuration(viewModel.skipAnimation ? 0 : 200)
                        .translationY(expanded ? 0 : 64 * density);
            }

            if (!expanded) {
                // Collapsing clears the vehicle, which in turn stops the timer and deselects the
                // panel through the observer below.
                viewModel.selectedVehicle.setValue(null);
            }
        });

        viewModel.selectedVehicle.observe(fragment.getViewLifecycleOwner(), vehicle -> {
            if (vehicle != null) {
                // A new vehicle replaces any earlier timer, because startUpdates clears the
                // subscriptions first.
                startUpdates();
            } else {
                clearSubscriptions();
                viewModel.selected.setValue(false);
            }
        });

        viewModel.selected.observe(fragment.getViewLifecycleOwner(), selected -> {
            if (iconView != null) {
                iconView.setSelected(selected);
            }
        });

        viewModel.statusCode.observe(fragment.getViewLifecycleOwner(), statusCode -> {
            switch (statusCode) {
                // Code 200 rebinds and then falls through to stop the spin, as 204 does; code 1
                // starts the spin; other codes leave it as it is.
                case 200:
                    bindVehicle();
                case 204:
                    stopRefreshAnimation();
                    break;
                case 1:
                    startRefreshAnimation();
                    break;
            }
        });
    }

    private void clearSubscriptions() {
        subscriptions.clear();
    }

    private RotateAnimation getRefreshAnimation() {
        if (refreshAnimation == null) {
            // Turns half a circle about the icon's centre every 500 ms, restarting from 0°
            // indefinitely at a constant rate.
            refreshAnimation = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            refreshAnimation.setRepeatCount(Animation.INFINITE);
            refreshAnimation.setRepeatMode(Animation.RESTART);
            refreshAnimation.setDuration(500);
            refreshAnimation.setInterpolator(new LinearInterpolator());
        }
        return refreshAnimation;
    }

    private void startUpdates() {
        // Clearing first keeps only one timer alive; unlike dispose, clear leaves the container
        // usable for the new subscription.
        clearSubscriptions();
        // Binding immediately fills the panel without waiting a full second for the first tick.
        bindVehicle();
        // interval ticks on RxJava's computation scheduler, so observeOn moves each rebind to the
        // main thread, where views may be touched.
        subscriptions.add(Observable.interval(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        tick -> bindVehicle(),
                        throwable -> {
                        }
                ));
    }

    void stop() {
        clearSubscriptions();
        stopRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // The spin starts only while the panel is expanded; clearing first restarts it from 0° if
        // it is already running.
        if (viewModel.expanded.getValue()) {
            refreshIcon.clearAnimation();
            refreshIcon.startAnimation(getRefreshAnimation());
        }
    }

    private void stopRefreshAnimation() {
        Animation animation = refreshIcon.getAnimation();

        if (animation != null) {
            // Setting the repeat count to 0 lets the current half turn finish instead of snapping
            // the icon back.
            animation.setRepeatCount(0);
        }
    }

    void bindVehicle() {
        Vehicle vehicle = viewModel.selectedVehicle.getValue();

        // Ticks and status codes can arrive after the vehicle was cleared; in that case nothing is
        // bound.
        if (vehicle == null) {
            return;
        }

        platesView.setText(vehicle.getPlates());
        routeView.setText(vehicle.getRoute().getName());
        routeView.setTextColor(vehicle.getRoute().getColor());
        typeIcon.setImageResource(vehicle.getRoute().getIconRes());
        typeIcon.setColorFilter(vehicle.getRoute().getColor());
        lowFloorIcon.setVisibility(vehicle.isLowFloor() ? View.VISIBLE : View.GONE);
        scheduleView.setText(vehicle.getSchedule());
        delayView.setText(deltaFormat.format(vehicle.getDelay()));
        // A negative delay takes markerColor0, and zero or a positive delay takes markerColor2.
        delayView.setTextColor(ContextCompat.getColor(
                delayView.getContext(),
                vehicle.getDelay() < 0 ? R.color.markerColor0 : R.color.markerColor2));
        // Over 200 ms, the heading arrow turns to the vehicle's heading minus
        // MarkerAnimator.getLastZoom().
        headingIcon.animate().rotation(vehicle.getHeading() - MarkerAnimator.getLastZoom()).setDuration(200);
        speedView.setText(vehicle.hasSpeed() ? String.valueOf(vehicle.getSpeed()) : speedView.getContext().getString(R.string.tracking_info_no_speed));

        // Age of the last update in the units of Utils.getServerTime. The text shows it divided by
        // 1000, e.g. 45500 prints 45, and anything above 199999 prints the infinity string.
        long delta = Utils.getServerTime() - vehicle.getUpdatedAt();
        lastUpdatedView.setText(delta > 199999 ? lastUpdatedView.getContext().getString(R.string.tracking_info_infinity) : String.valueOf(delta / 1000));

        int resId = R.color.green;

        // An age up to 20000 is green, 20001 to 40000 is orange and above 40000 is red, so 45500
        // is red; a negative age stays green.
        if (delta > 20000 && delta <= 40000) {
            resId = R.color.orange;
        } else if (delta > 40000) {
            resId = R.color.red;
        }

        int color = ContextCompat.getColor(refreshIcon.getContext(), resId);
        // The icon and the age text share the same freshness colour.
        refreshIcon.setColorFilter(color);
        lastUpdatedView.setTextColor(color);
    }
}
