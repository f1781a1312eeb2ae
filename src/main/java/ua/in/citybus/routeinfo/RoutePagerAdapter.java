/*
 * Supplies the route dialog's three pages (summary, stop list and map) and their tab titles, each
 * title drawn with an icon span. Each page receives only the route id and looks up the route
 * itself.
 */
package ua.in.citybus.routeinfo;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentPagerAdapter;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

class RoutePagerAdapter extends FragmentPagerAdapter {
    private final Route route;

    RoutePagerAdapter(FragmentManager dataManager, Route route) {
        super(dataManager);
        this.route = route;
    }

    @Override
    public int getCount() {
        // The count is fixed at three; the default branches below serve position 2.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int iconId;
        switch (position) {
            case 0:
                iconId = route.getVehicleIconRes();
                break;
            case 1:
                iconId = R.drawable.ic_list;
                break;
            default:
                iconId = R.drawable.ic_map;
                break;
        }

        Drawable icon = AppCompatResources.getDrawable(CityBusApplication.getInstance(), iconId);
        // Bounds must be set, because an ImageSpan draws the drawable within its bounds.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

        // Position 0 reserves two leading spaces, so the icon replaces the first and one space
        // separates it from the name, as in "  12"; the other tabs are a single space that holds
        // only the icon.
        SpannableString sb = new SpannableString(position == 0 ? "  " + route.getName() : " ");
        // Enlarges everything after the icon by 1.2; on icon-only tabs this range is empty.
        sb.setSpan(new RelativeSizeSpan(1.2f), 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return RouteInfoDataFragment.newInstance(route.getId());
            case 1:
                return StopsListFragment.newInstance(route.getId());
            default:
                return RouteMapFragment.newInstance(route.getId());
        }
    }
}
