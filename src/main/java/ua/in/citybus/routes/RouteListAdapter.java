/*
 * Binds Route objects into rows of a RecyclerView, filling each row with a coloured badge, the
 * name, type and price, the stops split out of the description, the two lengths, a tracking icon
 * and a checkbox. onCreateViewHolder inflates a row and caches its views in a RouteViewHolder.
 * onBindViewHolder then fills those views for the route at that position. The checkbox state comes
 * from the selectedIds list, which can be swapped through setSelectedIds. A click on either the
 * row or its checkbox is passed to the ItemClickListener with the row's current adapter position.
 */
package ua.in.citybus.routes;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.util.Utils;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

class RouteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Route> routes;
    /**
     * Not final so the owner can replace it. Each bind only asks it whether it contains the route
     * id.
     */
    private List<Long> selectedIds;
    private final ItemClickListener clickListener;

    RouteListAdapter(List<Route> routes, List<Long> selectedIds, ItemClickListener clickListener) {
        this.routes = routes;
        this.selectedIds = selectedIds;
        this.clickListener = clickListener;
    }

    private Route getRoute(int position) {
        return routes.get(position);
    }

    /**
     * Only swaps the reference. Rows already on screen keep their old checkbox state until the
     * caller notifies the adapter.
     */
    void setSelectedIds(List<Long> ids) {
        selectedIds = ids;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        RouteViewHolder holder = (RouteViewHolder)rawHolder;
        Route route = getRoute(position);

        // Set marker color.
        String key = String.format(Locale.US, "markerColor%d", route.getColorIndex());
        // The colour resource is looked up by a name built from the route's colour index. For
        // example, index 3 gives the key "markerColor3".
        int resId = Utils.getAppResourceId(key, "color");
        int color = ContextCompat.getColor(CityBusApplication.getInstance(), resId);
        // An alpha of 192 out of 255 leaves the badge about 75% opaque.
        color = ColorUtils.setAlphaComponent(color, 192);
        holder.badgeLayout.setBackgroundColor(color);

        // Set route name.
        holder.nameView.setText(route.getName());

        // Set route type.
        holder.typeView.setText(route.getTypeName());

        // Set route price.
        if (route.getPrice() > 0) {
            holder.priceView.setVisibility(View.VISIBLE);
            holder.priceView.setText(String.format(
                    Locale.getDefault(),
                    holder.priceView.getContext().getString(R.string.search_price),
                    route.getPrice()));
        } else {
            // Visibility is set in both branches because holders are recycled. Without this, a
            // free route could keep the price view shown for a previous paid route.
            holder.priceView.setVisibility(View.GONE);
        }

        // Set route start, middle and finish names.
        String[] tokens = route.getDescription().split("\\s-\\s");
        // Splits on " - " with whitespace around the dash. For example, "A - B - C - D" gives four
        // tokens: start A, finish D and middle B, C. The guard covers the empty array that split
        // returns when the description holds nothing but separators.
        if (tokens.length > 0) {
            holder.startNameView.setText(Utils.fromHtml(tokens[0]));
            holder.finishNameView.setText(Utils.fromHtml(tokens[tokens.length - 1]));
        }
        // With a single token, start and finish get the same text, so the finish view is hidden.
        // With two tokens there is no middle part.
        holder.finishNameView.setVisibility(tokens.length > 1 ? View.VISIBLE : View.GONE);
        holder.middleView.setVisibility(tokens.length > 2 ? View.VISIBLE : View.GONE);
        if (tokens.length > 2) {
            // Keeps every token except the first and last and joins them with <br>. For four
            // tokens that is subList(1, 3), which gives "B<br>C" and shows one stop per line.
            String middle = TextUtils.join("<br>", Arrays.asList(tokens).subList(1, tokens.length-1).toArray(new String[tokens.length-2]));
            holder.middleNameView.setText(Utils.fromHtml(middle));
        }

        // Set route lengths.
        String format = holder.forwardLengthView.getContext().getString(R.string.route_info_length);
        // The stored length is scaled by 0.001 before formatting. For example, 12500 is shown as
        // 12.5 through the route_info_length format.
        holder.forwardLengthView.setText(String.format(Locale.getDefault(), format, route.getLengthForward() * 0.001f));
        holder.backwardLengthView.setText(String.format(Locale.getDefault(), format, route.getLengthBackward() * 0.001f));
        // The backward badge shows only when the backward length is non-zero.
        holder.backwardBadgeView.setVisibility(route.getLengthBackward() != 0f ? View.VISIBLE : View.GONE);

        // Set tracking icon.
        int icon;
        // A positive count wins over the tracking flag. A route with a count shows ic_location_on
        // whatever its tracking value is.
        if (route.getCount() > 0) {
            icon = R.drawable.ic_location_on;
        } else if (route.getTracking() != 0) {
            icon = R.drawable.ic_location;
        } else {
            icon = R.drawable.ic_location_off;
        }
        holder.trackingIcon.setImageResource(icon);

        // Mark selected routes.
        holder.checkBox.setChecked(selectedIds.contains(route.getId()));
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_routes_item, parent, false);
        final RouteViewHolder holder = new RouteViewHolder(v);
        // One listener serves both the row and the checkbox, so the callback receives whichever of
        // the two views was tapped.
        View.OnClickListener listener = v1 -> {
            int position = holder.getAdapterPosition();
            // The position can be NO_POSITION while the holder is being removed or the data is
            // changing. Clicks at that time are dropped rather than passed on with an invalid
            // index.
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(v1, position);
            }
        };
        holder.itemView.setOnClickListener(listener);
        holder.checkBox.setOnClickListener(listener);
        return holder;
    }

    /**
     * Looks up each child view once when the row is created, so binding never calls findViewById
     * again.
     */
    private static class RouteViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout infoLayout;
        final LinearLayout badgeLayout;
        final TextView nameView;
        final TextView priceView;
        final TextView typeView;
        final TextView startNameView;
        final TextView finishNameView;
        final TextView middleNameView;
        final View middleView;
        final TextView forwardLengthView;
        final TextView backwardLengthView;
        final View backwardBadgeView;
        final ImageView trackingIcon;
        final CheckBox checkBox;

        RouteViewHolder(View v) {
            super(v);
            infoLayout = (LinearLayout)v.findViewById(R.id.routes_info);
            badgeLayout = (LinearLayout)v.findViewById(R.id.routes_badge);
            nameView = (TextView)v.findViewById(R.id.routes_name);
            priceView = (TextView)v.findViewById(R.id.routes_price);
            typeView = (TextView)v.findViewById(R.id.routes_type);
            startNameView = (TextView)v.findViewById(R.id.routes_start_name);
            finishNameView = (TextView)v.findViewById(R.id.routes_finish_name);
            middleNameView = (TextView)v.findViewById(R.id.routes_middle_name);
            middleView = v.findViewById(R.id.routes_middle);
            forwardLengthView = (TextView)v.findViewById(R.id.routes_length_forward);
            backwardLengthView = (TextView)v.findViewById(R.id.routes_length_backward);
            backwardBadgeView = v.findViewById(R.id.routes_length_backward_badge);
            trackingIcon = (ImageView)v.findViewById(R.id.routes_tracking_enabled);
            checkBox = (CheckBox)v.findViewById(R.id.routes_check);
        }
    }

    /**
     * Receives the tapped view and its adapter position. The owner maps the position back to its
     * own route list.
     */
    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }
}
