/*
 * Backs a grid of routes grouped by vehicle type, where each group starts with a header cell.
 * setRoutes flattens a SparseArray of route lists into one list in which a null entry marks a
 * header. getItemViewType turns null into type 1 and a route into type 2, and onCreateViewHolder
 * and onBindViewHolder choose the header or route holder by that type. Only route cells get a
 * click handler, which passes the clicked Route to the listener.
 */
package ua.in.citybus.j;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ua.in.citybus.util.Utils;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

class RoutesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Flat list read by every adapter method; a null element stands for a group header.
     */
    private List<Route> routes;
    private final OnRouteClickListener listener;

    RoutesAdapter(@NonNull List<Route> routes, @NonNull OnRouteClickListener listener) {
        this.routes = routes;
        this.listener = listener;
    }

    /**
     * Puts a null before each group's routes, with groups in ascending key order as
     * SparseArray.valueAt yields them. For example {3:[A,B], 5:[C]} becomes [null, A, B, null, C],
     * so positions 0 and 3 are headers and the item count is 5.
     */
    private List<Route> flattenRoutes(SparseArray<List<Route>> routes) {
        ArrayList<Route> routeList = new ArrayList<>();
        for (int i = 0; i < routes.size(); i++) {
            routeList.add(null);
            routeList.addAll(routes.valueAt(i));
        }

        return routeList;
    }

    void setRoutes(@NonNull SparseArray<List<Route>> routes) {
        this.routes = flattenRoutes(routes);
        // Refreshes the whole list, because the flattened list is replaced rather than edited.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.routes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The values 1 and 2 are also tested in onCreateViewHolder, onBindViewHolder and the span
        // lookup, so all of them must change together.
        return routes.get(position) == null ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            List<Route> routes = this.routes;
            HeaderViewHolder hHolder = (HeaderViewHolder) holder;

            // A header entry holds no route, so its vehicle type is read from the entry right
            // after it, which is the first route of its group.
            Route route = routes.get(position + 1);

            int vehicleType = route.getType();
            // Icon and label resources are found by names built from the type number; type 2, for
            // example, gives "ic_vehicle_type_2" and "vehicle_type_2".
            hHolder.typeIcon.setImageResource(Utils.getAppResourceId(String.format(Locale.US, "ic_vehicle_type_%d", vehicleType), "drawable"));
            hHolder.typeName.setText(Utils.getAppResourceId(String.format(Locale.US, "vehicle_type_%d", vehicleType), "string"));
        } else {
            RouteViewHolder rHolder = (RouteViewHolder) holder;

            Route route = routes.get(position);
            rHolder.nameView.setText(route.getName());
            // A route with tracker id 0 gets the gray background, and any other route gets the
            // primary one.
            rHolder.nameView.setBackgroundResource(route.getTrackerId() == 0
                    ? R.drawable.bg_rounded_selector_gray : R.drawable.bg_rounded_selector_primary);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 1) {
            // Route Group header
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_stops_routes_header, parent, false);
            holder = new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_stops_routes_item, parent, false);
            final RouteViewHolder h = new RouteViewHolder(view);
            view.setOnClickListener(v -> {
                // The position is read at click time because items may have moved since binding;
                // NO_POSITION means the item is being removed, so the click is dropped.
                int adapterPosition = h.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onRouteClick(v, adapterPosition, routes.get(adapterPosition));
                }
            });

            holder = h;
        }

        return holder;
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final ImageView typeIcon;
        final TextView typeName;

        HeaderViewHolder(@NonNull View view) {
            super(view);
            typeIcon = (ImageView) view.findViewById(R.id.stops_routes_type_icon);
            typeName = (TextView) view.findViewById(R.id.stops_routes_type_name);
        }
    }

    private static class RouteViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        RouteViewHolder(@NonNull View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.route_name);
        }
    }

    public interface OnRouteClickListener {
        void onRouteClick(@NonNull View view, int position, Route route);
    }

}
