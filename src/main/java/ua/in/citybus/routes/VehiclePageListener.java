/*
 * Copies the selected page index into the dialog's view model, where the toggle button reads it
 * and onCleared saves it.
 */
package ua.in.citybus.routes;

import androidx.viewpager.widget.ViewPager;

class VehiclePageListener implements ViewPager.OnPageChangeListener {
    final RoutesSelectDialog fragment;

    VehiclePageListener(RoutesSelectDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageSelected(int position) {
        // Stores the page index, not the vehicle type value.
        fragment.viewModel.selectedVehicleType = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) { }
}
