/*
 * Records the pager's selected position in the shared view model, so RoutesFragment can reopen the
 * same tab; scroll callbacks are ignored.
 */
package ua.in.citybus.routes;

import androidx.viewpager.widget.ViewPager;

/**
 * Routes sub-page transition listener.
 */
class RoutesPageChangeListener implements ViewPager.OnPageChangeListener {

    final RoutesFragment fragment;

    RoutesPageChangeListener(RoutesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // Do nothing.
    }

    @Override
    public void onPageSelected(int position) {
        // Stores the tab index, a position in vehicleTypes, not the type value itself.
        fragment.viewModel.selectedVehicleType = position;
    }
}
