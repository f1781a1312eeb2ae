/*
 * Binds Route objects into compact checkable rows with a name, a multi-line description, a
 * tracking icon and a checkbox. RoutesFragment2 uses it for each vehicle-type page.
 * onCreateViewHolder inflates a row and attaches a click listener to the row root.
 * onBindViewHolder fills the row and sets the checkbox from the selectedIds list. The fragment
 * replaces that list through setSelectedIds before it notifies the adapter.
 */
package ua.in.citybus.routes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ua.in.citybus.util.Utils;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

class SelectRouteAdapter extends RecyclerView.Adapter<SelectRouteAdapter.SelectRouteViewHolder> {
    private final List<Route> routes;
    private List<Long> selectedIds;
    private final ItemClickListener clickListener;

    SelectRouteAdapter(List<Route> routes, List<Long> selectedIds, ItemClickListener clickListener) {
        this.routes = routes;
        this.selectedIds = selectedIds;
        this.clickListener = clickListener;
    }

    private Route getRoute(int position) {
        return routes.get(position);
    }

    /**
     * Only swaps the reference. Existing rows update once the caller notifies the adapter.
     */
    void setSelectedIds(List<Long> ids) {
        selectedIds = ids;
    }

    @Override
    public void onBindViewHolder(SelectRouteViewHolder holder, int position) {
        Route route = getRoute(position);

        // Set route name.
        holder.nameView.setText(route.getName());

        // Set the description.
        String description = route.getDescription().replaceAll("\\s-\\s", "<br>");
        // Every " - " separator becomes a line break, so "A - B - C" is rendered as three lines.
        holder.descriptionView.setText(Utils.fromHtml(description));

        // Set tracking icon.
        int icon;
        // A positive count takes precedence over the tracking flag. The else branch covers routes
        // with neither.
        if (route.getCount() > 0) {
            icon = R.drawable.ic_location_on;
        } else if (route.getTracking() != 0) {
            icon = R.drawable.ic_location;
        } else {
            icon = R.drawable.ic_location_off;
        }
        holder.iconView.setImageResource(icon);

        // Mark selected routes.
        holder.checkBox.setChecked(selectedIds.contains(route.getId()));
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public SelectRouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_routes_select_item, parent, false);
        final SelectRouteViewHolder holder = new SelectRouteViewHolder(v);
        // Only the row root gets a listener. The fragment's callback toggles the checkbox it finds
        // inside the row.
        v.setOnClickListener(v1 -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(v1, position);
            }
        });
        return holder;
    }

    /**
     * Caches the four child views of a row so binding avoids repeated lookups.
     */
    static class SelectRouteViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView descriptionView;
        final ImageView iconView;
        final CheckBox checkBox;

        SelectRouteViewHolder(View v) {
            super(v);
            nameView = (TextView)v.findViewById(R.id.routes_select_name);
            descriptionView = (TextView)v.findViewById(R.id.routes_select_description);
            iconView = (ImageView)v.findViewById(R.id.routes_select_tracking);
            checkBox = (CheckBox)v.findViewById(R.id.routes_select_checkbox);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }
}
