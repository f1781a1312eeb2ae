/*
 * Supplies the two pages of the favourites dialog pager: routes at position 0 and stops at every
 * other position. Each tab title is a one-character SpannableString whose character is drawn as
 * the page's icon through an ImageSpan, so the tabs show icons rather than text.
 */
package ua.in.citybus.d;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.sumy.R;

class FavouritesPagerAdapter extends FragmentPagerAdapter {

    FavouritesPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Fixed at two pages. FavouritesDialogFragment compares the stored tab index against this
        // count.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int icon = position == 0 ? R.drawable.ic_nav_routes : R.drawable.ic_nav_stops;
        Drawable drawable = AppCompatResources.getDrawable(CityBusApplication.getInstance(), icon);
        // ImageSpan draws the drawable within its bounds, so they are set to the intrinsic size
        // here; without bounds the icon would have no size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        SpannableString sb = new SpannableString(" "); // placeholder character that the icon replaces
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    @Override
    public Fragment getItem(int position) {
        // A new page fragment is created on each call; any position other than 0 yields the stops
        // page.
        return position == 0 ? new FavRoutesPageFragment() : new FavStopsPageFragment();
    }

}
