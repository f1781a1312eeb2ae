/*
 * Lists a route's stops for a RecyclerView, forward stops first and then backward stops, with null
 * entries standing for the "Forward" and "Backward" section headers unless the route is a loop.
 * The constructor builds the list once, loading stops by direction and marking favourites. View
 * types, binding and click handling all branch on whether an entry is null. Taps on visible stops
 * are passed to the StopClickListener.
 */
package ua.in.citybus.routeinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.sumy.R;

class StopsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    interface StopClickListener {

        void onStopClick(View v, int position, Stop stop);

    }

    private final StopClickListener listener;
    private final List<Stop> stops;

    StopsAdapter(Route route, StopClickListener listener) {
        this.listener = listener;

        // This is the same flag that puts the map page in loop mode; here it drops both headers,
        // so the list holds only stops.
        boolean forwardLoop = route.hasIncompleteLength();
        stops = new ArrayList<>();

        /* Compose stop list */

        if (!forwardLoop) {
            stops.add(null); // Mark to put "Forward" section
        }

        // Direction 1 is treated as forward and direction 2 as backward.
        ArrayList<Long> forwardIds = route.getRouteIdsByDirection((byte) 1);
        ArrayList<Long> backwardIds = route.getRouteIdsByDirection((byte) 2);

        stops.addAll(CityBusApplication.getInstance().getDatabase().getStops(forwardIds));

        if (!forwardLoop) {
            stops.add(null); // Mark to put "Backward" section
        }

        stops.addAll(CityBusApplication.getInstance().getDatabase().getStops(backwardIds));

        /* Mark favourite stops */

        List<Long> stopIds = new ArrayList<>();
        stopIds.addAll(forwardIds);
        stopIds.addAll(backwardIds);

        List<FavStop> favStops = CityBusApplication.getInstance().getDatabase().getFavStops(stopIds);
        // Flags are written only when at least one favourite exists; otherwise each Stop keeps
        // whatever favourite flag it already had.
        if (favStops != null && favStops.size() > 0) {
            ArrayList<Long> favSelectedStopIds = new ArrayList<>(favStops.size());
            for (FavStop stop : favStops) favSelectedStopIds.add(stop.getStopId());

            for (Stop stop : stops) {
                if (stop == null) continue;
                // A stop that appears in both directions is flagged in each of its entries.
                stop.setFavourite(favSelectedStopIds.contains(stop.getId()));
            }
        }
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a header (a null entry) and type 2 is a stop; onCreateViewHolder and
        // onBindViewHolder rely on these same two values.
        return stops.get(position) == null ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();

        if (viewType != 1) {
            StopHolder stopHolder = (StopHolder) holder;
            Stop stop = stops.get(position);

            stopHolder.name.setText(stop.getName());
            // A visible stop shows the smart icon and is clickable; otherwise the plain icon shows
            // and clicks are ignored.
            stopHolder.smartIcon.setVisibility(stop.isVisible() ? View.VISIBLE : View.INVISIBLE);
            stopHolder.icon.setVisibility(stop.isVisible() ? View.INVISIBLE : View.VISIBLE);
            stopHolder.itemView.setClickable(stop.isVisible());
            stopHolder.favIcon.setVisibility(stop.isFavourite() ? View.VISIBLE : View.INVISIBLE);
        } else {
            HeaderHolder headerHolder = (HeaderHolder) holder;

            // Only the forward header sits at position 0, so a header anywhere else is the
            // backward one; with three forward stops, for example, the second header is at
            // position 4.
            headerHolder.icon.setImageResource(position == 0 ? R.drawable.ic_arrow_downward : R.drawable.ic_arrow_upward);
            headerHolder.text.setText(position == 0 ? R.string.route_info_forward : R.string.route_info_backward);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_routes_info_stops_header, parent, false);
            return new HeaderHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_routes_info_stops_item, parent, false);
            StopHolder holder = new StopHolder(itemView);

            itemView.setOnClickListener(view -> {
                // The position is read at click time rather than captured at creation, because
                // holders are reused; NO_POSITION means the item is no longer laid out.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                Stop stop = stops.get(position);
                // Clicks on stops that are not visible are also dropped here, matching the
                // clickable state set during binding.
                if (stop.isVisible()) listener.onStopClick(view, position, stop);
            });

            return holder;
        }
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView text;

        HeaderHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.icon);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    private static class StopHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final View icon, smartIcon, favIcon;
        final TextView name;

        StopHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.name = (TextView) itemView.findViewById(R.id.text);
            this.icon = itemView.findViewById(R.id.icon);
            this.smartIcon = itemView.findViewById(R.id.icon_smart);
            this.favIcon = itemView.findViewById(R.id.fav);
        }
    }
}
