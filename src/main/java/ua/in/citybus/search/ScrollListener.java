/*
 * Hides the search button while the list scrolls down and shows it again when the list scrolls up,
 * reading the button from the fragment it holds.
 */
package ua.in.citybus.search;

import androidx.recyclerview.widget.RecyclerView;

class ScrollListener extends RecyclerView.OnScrollListener {
    final RoutesSearchListFragment fragment;

    ScrollListener(RoutesSearchListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0 && fragment.searchFab.isShown()) {
            fragment.searchFab.hide();
        } else if (dy < 0 && !fragment.searchFab.isShown()) {
            fragment.searchFab.show();
        }
    }
}
