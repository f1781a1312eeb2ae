package ua.in.citybus.j;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Span size lookup for Routes list
 */
class RoutesSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final StopsFragment fragment;
    final int spanCount;

    /**
     * @param spanCount number of grid columns; a Route Group header spans all of them
     */
    RoutesSpanSizeLookup(@NonNull StopsFragment fragment, int spanCount) {
        this.fragment = fragment;
        this.spanCount = spanCount;
    }

    @Override
    public int getSpanSize(int position) {
        // Before the list exists, every cell spans one column.
        if (fragment.routesList == null) {
            return 1;
        }

        // View type 1 is a group header, which fills the whole row. Every route takes a single
        // column.
        return fragment.routesList.getAdapter().getItemViewType(position) == 1
                ? spanCount // Route Group header
                : 1;        // route
    }
}
