/*
 * Forwards each settled bottom sheet state to the view model's zoom value, where the fragment's
 * observer applies it and treats HIDDEN as clearing the selected stop.
 */
package ua.in.citybus.j;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

class StopsBottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
    final StopsFragment fragment;

    StopsBottomSheetCallback(@NonNull StopsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStateChanged(@NonNull View view, int state) {
        switch (state) {
            // Dragging and settling are passing states, so they are not forwarded.
            case BottomSheetBehavior.STATE_DRAGGING:
            case BottomSheetBehavior.STATE_SETTLING:
                break;
            default:
                fragment.viewModel.zoom.setValue(state);
        }
    }

    @Override
    public void onSlide(@NonNull View view, float v) {
    }
}
