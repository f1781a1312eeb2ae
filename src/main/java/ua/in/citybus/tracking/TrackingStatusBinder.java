/*
 * Drives the map's status icon from the bitmask in TrackingStateViewModel.statusBits. Incoming
 * statusCode values and the errorVisible flag set or clear individual bits. The icon is shown
 * whenever any bit is set, and the highest set bit picks its image and the dialog opened on tap.
 * The observers are bound to the fragment's view lifecycle, so the binder must be built after the
 * fragment's view exists. A pulse animation runs while any bit is set; otherwise the progress view
 * is shown only for code 1.
 */
package ua.in.citybus.tracking;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProviders;

import androidx.fragment.app.FragmentManager;

import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.dialogs.InfoDialogFragment;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.sumy.R;

class TrackingStatusBinder {
    static final int ICON_INFO = R.drawable.ic_info;
    static final int ICON_NO_NEW_VERSION = R.drawable.ic_new_releases;
    static final int ICON_NO_AD_ERROR = R.drawable.ic_warning;
    private static final int ICON_CRITICAL_ERROR = R.drawable.ic_error;

    private final TrackingMapFragment fragment;
    private final TrackingStateViewModel viewModel;
    private final ImageView statusIcon;
    /**
     * Loaded from the pulse animator resource and targeted at the status icon; the statusCode
     * observer starts and ends it.
     */
    private AnimatorSet pulseAnimator;

    TrackingStatusBinder(TrackingMapFragment fragment, View view) {
        this.fragment = fragment;
        this.viewModel = ViewModelProviders.of(this.fragment).get(TrackingStateViewModel.class);

        statusIcon = view.findViewById(R.id.status);

        View progressView = view.findViewById(R.id.progress);

        statusIcon.setOnClickListener(v -> {
            int resTitle = R.string.tracking_status_no_ads;
            int resMessage = R.string.tracking_status_no_ads_text;
            int resIcon = ICON_INFO;
            // The value is -1 when no bit is set, but the icon is hidden in that case.
            int status = getHighestStatus();

            switch (status) {
                // The default branch covers a highest bit of 0, 1 or 7 and shows the update
                // dialog; bit 2 keeps the initial info texts.
                default:
                    resIcon = ICON_NO_NEW_VERSION;
                    resTitle = R.string.tracking_status_update;
                    resMessage = R.string.tracking_status_update_text;
                    break;
                case 2:
                    break;
                case 3:
                    resIcon = ICON_NO_AD_ERROR;
                    resTitle = R.string.tracking_status_warning;
                    resMessage = R.string.tracking_status_warning_text;
                    break;
                case 4:
                case 5:
                    resIcon = ICON_CRITICAL_ERROR;
                    resTitle = R.string.tracking_status_error;
                    resMessage = R.string.tracking_status_error_text;
                    break;
                case 6:
                    resTitle = R.string.tracking_status_no_routes_selected;
                    resMessage = R.string.tracking_status_no_routes_selected_text;
                    break;
            }

            Bundle args = BaseDialogFragment.createArguments(v);
            args.putInt("resource_icon", resIcon);
            args.putInt("resource_title", resTitle);
            args.putInt("resource_message", resMessage);

            // Only when bit 0 is the highest status does the dialog get a button, whose link is
            // built from the package name.
            if (status == 0) {
                args.putBoolean("play_button", true);
                args.putString("button_name", v.getContext().getResources().getString(R.string.dialog_button_update));
                args.putString("button_url", "https://play.google.com/store/apps/details?id=" +
                        this.fragment.getContext().getPackageName());
            }

            InfoDialogFragment dialogFragment = new InfoDialogFragment();
            dialogFragment.setArguments(args);

            FragmentManager fragmentManager = this.fragment.getFragmentManager();

            // Showing a dialog after the state has been saved would throw, so the tap does nothing
            // then.
            if (fragmentManager != null && !fragmentManager.isStateSaved()) {
                dialogFragment.show(fragmentManager, "info_dialog");
            }
        });

        pulseAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this.fragment.getContext(), R.animator.pulse);
        pulseAnimator.setTarget(statusIcon);

        Long upVersion = AppConfig.getNewestVersionCode();
        String upName = AppConfig.getNewestVersionName();

        // Sets bit 0 before the observers below attach; the statusBits observer then receives this
        // value once the view lifecycle is active.
        if (upVersion > 120 && !upName.equals("1.12.0")) {
            viewModel.statusBits.setValue(1);
        }

        viewModel.errorVisible.observe(fragment.getViewLifecycleOwner(), visible -> {
            int status = viewModel.statusBits.getValue();
            // Bit 5 mirrors errorVisible: e.g. a value of 1 becomes 33 when the error is visible
            // and returns to 1 when it is hidden.
            viewModel.statusBits.setValue(visible ? status | 1 << 5 : status & ~(1 << 5));
        });

        viewModel.statusBits.observe(fragment.getViewLifecycleOwner(), status -> {
            boolean hasStatus = hasStatus();
            statusIcon.setVisibility(hasStatus ? View.VISIBLE : View.GONE);
            // Example: a value of 9 (bits 0 and 3) gives highest status 3 and the warning icon.
            statusIcon.setImageResource(getStatusIcon(getHighestStatus()));
        });

        viewModel.statusCode.observe(fragment.getViewLifecycleOwner(), code -> {
            int status = viewModel.statusBits.getValue();

            // Each code changes specific bits and keeps the rest. Shifts bind tighter than |, and
            // & binds tighter than |, so code 204 computes (status & ~16) | 8, setting bit 3 and
            // clearing bit 4.
            switch (code) {
                case 402:
                    status = status | 1 << 2;
                    break;
                case 428:
                    status = status | 1 << 6;
                    break;
                case 1:
                    status = status & ~(1 << 6);
                    break;
                case 200:
                    // The mask 1<<6 | 1<<3 | 1<<4 equals 88, so bits 3, 4 and 6 are cleared
                    // together.
                    status = status & ~(1 << 6 | 1 << 3 | 1 << 4);
                    break;
                case -402:
                    status = status & ~(1 << 2);
                    break;
                case 204:
                    status = status & ~(1 << 4) | 1 << 3;
                    break;
                case 0:
                    // The initial 0 of statusCode is no response yet, so no bit changes.
                    break;
                default:
                    // Any unlisted code sets bit 4 and clears bit 3, so this observer never leaves
                    // bits 3 and 4 set together.
                    status = status & ~(1 << 3) | 1 << 4;
                    break;
            }

            // Writing statusBits runs the statusBits observer, which updates the icon's visibility
            // and image.
            viewModel.statusBits.setValue(status);

            int progressVisibility = View.GONE;

            if (hasStatus()) {
                // The running check keeps repeated codes from restarting the pulse mid-cycle.
                if (!pulseAnimator.isRunning()) {
                    pulseAnimator.start();
                }
            } else {
                // The progress view shows only while no bit is set and the code is 1.
                progressVisibility = code == 1 ? View.VISIBLE : View.GONE;
                pulseAnimator.end();
            }

            if (progressView != null) {
                progressView.setVisibility(progressVisibility);
            }
        });
    }

    // Index of the highest set status bit, or -1 when none is set
    private int getHighestStatus() {
        int status = viewModel.statusBits.getValue();

        // Scans from bit 7 downward, so the first set bit found is the highest; e.g. 0b1001000
        // returns 6.
        for (int i = 7; i >= 0; --i) {
            if ((status >> i & 1) > 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Maps a status index to an icon: 0 gives the update icon, 3 the warning icon, 4 and 5 the
     * error icon, and anything else, including -1, the info icon.
     */
    private int getStatusIcon(int status) {
        int icon;

        switch (status) {
            case 4:
            case 5:
                icon = ICON_CRITICAL_ERROR;
                break;
            case 3:
                icon = ICON_NO_AD_ERROR;
                break;
            case 0:
                icon = ICON_NO_NEW_VERSION;
                break;
            default:
                icon = ICON_INFO;
                break;
        }

        return icon;
    }

    private boolean hasStatus() {
        // A set bit anywhere from 0 through 7 makes the value positive.
        return viewModel.statusBits.getValue() > 0;
    }
}
