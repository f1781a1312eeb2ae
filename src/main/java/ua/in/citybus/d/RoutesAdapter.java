/*
 * Shows a list of routes with each route's name and vehicle icon, and marks a row selected
 * according to that route's selected flag. Tapping a row flips the flag on the Route object itself
 * and redraws the list. The flag therefore stays with the routes passed in, so whoever owns that
 * list sees the change. FavRoutesActionHandler relies on this when it applies only the selected
 * routes of a favourite set.
 */
package ua.in.citybus.d;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

// nested list of items
// shows icon and name of each route, a click toggles its selection
class RoutesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Route> routes;

    RoutesAdapter(List<Route> routes) {
        this.routes = routes;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast is needed because the list can come in as a raw List from a favourite route
        // set.
        Route data = (Route) routes.get(position);
        RouteViewHolder h = (RouteViewHolder) holder;
        h.name.setText(data.getName());
        h.icon.setImageResource(data.getVehicleIconRes());
        // The selected state drives the row's look through the view's selected state; it is the
        // only place the flag is shown.
        h.root.setSelected(data.isSelected());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_fav_routes_list_subitem,
                parent, false);
        final RouteViewHolder holder = new RouteViewHolder(root);
        root.setOnClickListener((View v) -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                // The tapped Route is changed in place, so the selection is held in the shared
                // Route objects and not in this adapter.
                Route data = (Route) routes.get(pos);
                data.toggleSelected();
                // The whole list is redrawn, not only the tapped row, so every row is bound again
                // from its route's current flag.
                notifyDataSetChanged();
            }
        });

        return holder;
    }

    static class RouteViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final ImageView icon;
        final View root;

        RouteViewHolder(View view) {
            super(view);
            root = view;
            name = (TextView) view.findViewById(R.id.name);
            icon = (ImageView) view.findViewById(R.id.icon);
        }

    }

}
