/*
 * Handles clicks on one saved favourite route set inside the routes page of the favourites dialog.
 * A click on the remove icon deletes the set from storage and from the shown list, then either
 * switches the page to its empty warning or animates the row out. Any other click copies the ids
 * of the set's selected routes into the application-wide selection and closes the parent dialog.
 */
package ua.in.citybus.d;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

class FavRoutesActionHandler implements FavRoutesAdapter.RouteActionListener {

    final FavRoutesPageFragment owner;
    /**
     * The same list instance the adapter displays, so removing an entry here is what makes the
     * adapter's row disappear.
     */
    final List routes;
    final View listContainer;
    final View warningContainer;
    final RecyclerView routesView;

    FavRoutesActionHandler(FavRoutesPageFragment owner,
                                   List routes,
                                   View listContainer,
                                   View warningContainer,
                                   RecyclerView routesView) {
        this.owner = owner;
        this.routes = routes;
        this.listContainer = listContainer;
        this.warningContainer = warningContainer;
        this.routesView = routesView;
    }

    @Override
    public void onItemAction(View v, int position) {
        // The adapter wires this listener to both the row root and the remove icon, so the view id
        // tells the two actions apart.
        if (v.getId() == R.id.remove) {
            FavRoute route = (FavRoute) routes.get(position);
            CityBusApplication.getInstance().getDataManager().deleteFavRoute(route);
            FirebaseAnalytics.getInstance(owner.getContext()).logEvent("favourites_delete", null);
            // The item is read and deleted from storage first, because removing it from the list
            // shifts every later position down by one.
            routes.remove(position);
            // When the last item goes, the list container is hidden instead of notifying the
            // adapter, because the page then shows only the warning.
            if (routes.size() == 0) {
                owner.showEmptyState(listContainer, warningContainer);
            } else {
                routesView.getAdapter().notifyItemRemoved(position);
            }
        } else {
            FirebaseAnalytics.getInstance(owner.getContext()).logEvent("favourites_apply", null);
            // Only routes whose selected flag is set are applied; RoutesAdapter toggles that flag
            // when a sub-row is tapped.
            ArrayList<Long> selected = new ArrayList<>();
            FavRoute fav = (FavRoute) routes.get(position);
            for (Route r : fav.getRoutesList()) {
                if (r.isSelected()) {
                    selected.add(r.getId());
                }
            }

            // The parent fragment is cast to FavouritesDialogFragment, so this page must be hosted
            // by that dialog.
            CityBusApplication.getInstance().setSelectedRouteIds(selected);
            ((FavouritesDialogFragment) owner.getParentFragment()).dismiss();
        }
    }

}
