/*
 * Handles taps and long presses in the route list over the tracking map. A tap on a route item
 * shows or hides that route's path through the controller's routeIds, adapter and highlight
 * methods, then refreshes the route in the fragment's bus layer. When Prefs disables multiple
 * paths, every other selected route is deselected first. Other items open the route selection
 * dialog on tap, and long presses open either a route info dialog or the favourites dialog, each
 * only while the fragment manager exists and has not saved its state.
 */
package ua.in.citybus.tracking;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.d.FavouritesDialogFragment;
import ua.in.citybus.routes.RoutesSelectDialog;
import ua.in.citybus.routeinfo.RouteDialog;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.RouteCache;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

class RouteItemListener implements RoutesAdapter.OnRouteClickListener {

    /**
     * Package-visible fields of this controller (routeIds, adapter, fragment) are read directly.
     * routeIds is reassigned whenever the selection changes, so each call reads the current list.
     */
    final RoutesMapController controller;

    RouteItemListener(RoutesMapController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Any view without this id falls to the else branch and opens the route selection dialog
        // instead.
        if (view.getId() == R.id.tracking_routes_item) {
            // Drops a position that is stale after the list was replaced by a shorter one; for
            // example, with 3 ids, position 3 returns with no effect.
            if (position >= controller.routeIds.size()) return;
            RouteCache routes = CityBusApplication.getInstance().getRouteCache();
            Route route = routes.getRoute(controller.routeIds.get(position));

            if (route != null) {
                // A selected route is only hidden here; the toggle below then flips it to
                // unselected.
                if (route.isSelected()) {
                    controller.clearRouteHighlight(route.getId());
                } else {
                    // Restrict single path only
                    if (!Prefs.isMultiplePathsEnabled()) {
                        // Unselects each other selected route, redraws its row, refreshes its
                        // vehicles and hides its path, so at most one path stays visible. The
                        // tapped route is still unselected at this point, so this loop skips it.
                        for (int i = 0; i < controller.routeIds.size(); i++) {
                            Route r = routes.getRoute(controller.routeIds.get(i));
                            if (r.isSelected()) {
                                r.toggleSelected();
                                controller.adapter.notifyItemChanged(i);
                                controller.fragment.getBusManager().refreshRoute(r);
                                controller.clearRouteHighlight(r.getId());
                            }
                        }
                    }

                    // Runs before the toggle, so the path is drawn while the route still reports
                    // unselected; the zoom flag frames the whole path when Prefs asks for it.
                    controller.showRoute(route, Prefs.isZoomToFit());
                }

                // Toggle state
                route.toggleSelected();
                // The row redraw and the bus layer refresh come after the toggle, so both read the
                // new selection state.
                controller.adapter.notifyItemChanged(position);
                controller.fragment.getBusManager().refreshRoute(route);
            }
        } else {
            FragmentManager fm = controller.fragment.getFragmentManager();
            if (fm == null) return;
            // DialogFragment.show commits a fragment transaction, and committing after state is
            // saved throws, so the tap is ignored instead.
            if (fm.isStateSaved()) return;
            RoutesSelectDialog dialog = new RoutesSelectDialog();
            dialog.setArguments(BaseDialogFragment.createArgs(view));
            dialog.show(fm, "routes_select_dialog");
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        FragmentManager fm = controller.fragment.getFragmentManager();
        if (fm == null) return;
        if (fm.isStateSaved()) return;
        BaseDialogFragment dialog;
        String tag;
        if (view.getId() == R.id.tracking_routes_item) {
            Bundle args = BaseDialogFragment.createArgs(view);
            // The dialog gets the pressed route's id and a flag for its neutral button, added to
            // the anchor arguments built from the pressed view.
            args.putLong("route_id", controller.routeIds.get(position));
            args.putBoolean("show_neutral_button", true);
            dialog = new RouteDialog();
            dialog.setArguments(args);
            tag = "routes_info_dialog";
        } else {
            dialog = new FavouritesDialogFragment();
            Bundle args = BaseDialogFragment.createArgs(view);
            dialog.setArguments(args);
            tag = "favourites_dialog";
        }
        dialog.show(fm, tag);
    }
}
