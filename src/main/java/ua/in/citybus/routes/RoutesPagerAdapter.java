/*
 * Supplies one RoutesSelectFragment per entry of vehicleTypes, in list order, and draws each tab
 * title as that vehicle type's icon instead of text.
 */
package ua.in.citybus.routes;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.content.ContextCompat;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.util.Utils;

class RoutesPagerAdapter extends FragmentPagerAdapter {

    /**
     * The list passed in is kept as given, so getCount follows its size.
     */
    private final List<Integer> vehicleTypes;

    RoutesPagerAdapter(FragmentManager fragmentManager,
                       List<Integer> vehicleTypes) {
        super(fragmentManager);
        this.vehicleTypes = vehicleTypes;
    }

    @Override
    public int getCount() {
        return vehicleTypes.size();
    }

    // Tab titles show only the vehicle type icon.
    @Override
    public CharSequence getPageTitle(int position) {
        // The drawable name is built from the type, so type 3 looks up "ic_vehicle_type_3".
        // Locale.US keeps the digits ASCII in any locale.
        int iconId = Utils.getAppResourceId(
                String.format(Locale.US, "ic_vehicle_type_%d", vehicleTypes.get(position)),
                "drawable");

        Drawable icon = AppCompatResources.getDrawable(CityBusApplication.getInstance(), iconId);
        // mutate gives this icon its own state, so the white tint does not change the drawable
        // shared elsewhere.
        icon = icon.mutate();
        DrawableCompat.setTint(icon,
                ContextCompat.getColor(CityBusApplication.getInstance(), android.R.color.white));

        // ImageSpan draws within the drawable's bounds, so they are set to its intrinsic size.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

        // A single space gives the image span one character to replace.
        SpannableString sb = new SpannableString(" ");
        ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    @Override
    public RoutesSelectFragment getItem(int position) {
        return RoutesSelectFragment.newInstance(vehicleTypes.get(position));
    }
}
