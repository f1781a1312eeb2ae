/*
 * Supplies one RoutesFragment2 page per vehicle type to the dialog's ViewPager. Each tab title is
 * a drawable icon chosen by the type value rather than text.
 */
package ua.in.citybus.routes;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.util.Utils;

class VehicleTypePagerAdapter extends FragmentPagerAdapter {
    private final List<Integer> vehicleTypes;

    VehicleTypePagerAdapter(FragmentManager fm, List<Integer> vehicleTypes) {
        super(fm);
        this.vehicleTypes = vehicleTypes;
    }

    @Override
    public int getCount() {
        return vehicleTypes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String key = String.format(Locale.US, "ic_vehicle_type_%d", vehicleTypes.get(position));
        int resId = Utils.getAppResourceId(key, "drawable");
        Drawable icon = AppCompatResources.getDrawable(CityBusApplication.getInstance(), resId);
        // ImageSpan draws the drawable at its bounds, so these are set to the intrinsic size.
        // Without bounds the icon would have zero size.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        // A single space carries the ImageSpan, which replaces that one character with the icon.
        SpannableString string = new SpannableString(" ");
        string.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    @Override
    public RoutesFragment2 getItem(int position) {
        return RoutesFragment2.newInstance(vehicleTypes.get(position));
    }
}
