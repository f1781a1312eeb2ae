/*
 * Reacts to page changes in the favourites dialog pager. Each newly selected page index is stored
 * in Prefs so the dialog reopens on that tab, and the Save button is shown only while the routes
 * page, index 0, is selected.
 */
package ua.in.citybus.d;

import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import ua.in.citybus.util.Prefs;

class PagerVisibilityListener implements ViewPager.OnPageChangeListener {

    /**
     * Kept for the dialog that owns the pager; the callbacks here only use the button.
     */
    final FavouritesDialogFragment owner;
    final Button button;

    PagerVisibilityListener(FavouritesDialogFragment owner, Button button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int pos) {
        Prefs.setLatestFavTypeIndex(pos);
        button.setVisibility(pos == 0 ? View.VISIBLE : View.GONE);
    }

}
