/*
 * Builds the routes page of the favourites dialog. It loads the saved favourite route sets from
 * the data manager and inflates the shared favourites page layout. If the list is empty it shows
 * the warning container; otherwise it sets up a FavRoutesAdapter with a FavRoutesActionHandler,
 * dividers and drag reordering. The adapter and the handler share one list instance, so deletions
 * made by the handler are what the adapter shows.
 */
package ua.in.citybus.d;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.util.SwipeCallback;
import ua.in.citybus.sumy.R;

public class FavRoutesPageFragment extends Fragment {

    /**
     * Hides the list and shows the warning; called both on first build with no items and by the
     * handler after the last item is removed.
     */
    public void showEmptyState(View listContainer, View warningContainer) {
        listContainer.setVisibility(View.GONE);
        warningContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A raw List is used here; the adapter and the handler cast each element to FavRoute.
        final List routes = CityBusApplication.getInstance().getDataManager().getFavRoutes();
        View v = inflater.inflate(R.layout.dialog_fav_page, container, false);

        TextView warning = v.findViewById(R.id.fav_warning);
        warning.setText(R.string.fav_routes_warning);

        final View warningContainer = v.findViewById(R.id.fav_warning_container);
        final View listContainer = v.findViewById(R.id.fav_list_container);

        final RecyclerView routesView = v.findViewById(R.id.fav_list);
        // With no items, no adapter or touch helper is created at all, and the empty state is
        // shown directly.
        if (routes.size() > 0) {
            final FavRoutesAdapter adapter = new FavRoutesAdapter(routes,
                    new FavRoutesActionHandler(this, routes, listContainer, warningContainer, routesView));
            routesView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

            // The helper is attached to the RecyclerView and then given to the adapter, whose
            // reorder handles call startDrag on it.
            ItemTouchHelper helper = new ItemTouchHelper(new SwipeCallback(adapter, false, true));
            helper.attachToRecyclerView(routesView);
            adapter.setItemTouchHelper(helper);

            routesView.setAdapter(adapter);
        } else {
            showEmptyState(listContainer, warningContainer);
        }

        return v;
    }

}
