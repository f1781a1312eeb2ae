/*
 * RecyclerView adapter that shows live Arrival rows on the smart stop screen. Each arrival's trip
 * route id is looked up in the application route cache for the badge colour, type, name,
 * description, and price. The trip gives the plates and low-floor flag, and the Arrival gives the
 * estimate, distance, time, and text colour. StopsSmartFragment swaps lists with setItems and then
 * dispatches a SmartStopsDiffCallback result, because setItems itself notifies nothing. Clicks go
 * to SmartStopClickListener with the current adapter position, which the fragment uses to open
 * that route's dialog.
 */
package ua.in.citybus.j;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.util.Utils;
import ua.in.citybus.model.Arrival;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

class StopsSmartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference. The fragment reads it back through getItems() as the "old" side of the
     * next diff.
     */
    private List<Arrival> items;
    private final SmartStopClickListener clickListener;

    StopsSmartAdapter(List<Arrival> items, SmartStopClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    private Arrival getItem(int position) {
        return items.get(position);
    }

    /**
     * Does not notify the adapter. The caller must compute the diff against getItems() before
     * calling this, then dispatch it.
     */
    public void setItems(List<Arrival> items) {
        this.items = items;
    }

    public List<Arrival> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final SmartStopViewHolder viewHolder = (SmartStopViewHolder) holder;
        final Arrival arrival = getItem(position);
        final Route route = CityBusApplication.getInstance().getRouteCache().getRoute(arrival.getTrip().getRoute().getId());
        // The colour index picks a resource by name, so index 2 resolves the "markerColor2"
        // colour. Locale.US keeps the digits ASCII.
        int colorResId = Utils.getAppResourceId(String.format(Locale.US, "markerColor%d", route.getColorIndex()), "color");
        // An alpha of 192 out of 255 gives the route badge about 75% opacity.
        int badgeColor = ColorUtils.setAlphaComponent(ContextCompat.getColor(CityBusApplication.getInstance(), colorResId), 192);
        viewHolder.badge.setBackgroundColor(badgeColor);
        viewHolder.typeText.setText(route.getTypeName());
        viewHolder.nameText.setText(route.getName());
        viewHolder.platesText.setVisibility(arrival.getTrip().getPlates().isEmpty() ? View.GONE : View.VISIBLE);
        viewHolder.platesText.setText(arrival.getTrip().getPlates());
        final String description = route.getDescription();
        // For "A - B - C - D", A is the start, D is the finish, and "B<br>C" goes into the middle
        // view.
        String[] routes = description.split(" - ");
        // With a single part the start and finish texts stay empty, so a recycled row keeps no
        // earlier route's endpoints.
        viewHolder.startNameText.setText("");
        viewHolder.finishNameText.setText("");
        if (routes.length > 1) {
            viewHolder.startNameText.setText(Utils.fromHtml(routes[0]));
            viewHolder.finishNameText.setText(Utils.fromHtml(routes[routes.length - 1]));
        }
        // The middle block is shown only when there are at least three parts.
        viewHolder.middleLayout.setVisibility(routes.length > 2 ? View.VISIBLE : View.GONE);
        if (routes.length > 2) {
            // Adding 3 steps past the first " - ". For "A - B - C", substring(4,5) is "B".
            // Remaining separators turn into HTML line breaks.
            int from = description.indexOf(" - ") + 3;
            int to = description.lastIndexOf(" - ");
            viewHolder.middleNameText.setText(Utils.fromHtml(description.substring(from, to).replace(" - ", "<br>")));
        }
        // A non-positive price hides the whole price badge, so recycled rows never keep an old
        // price.
        if (route.getPrice() > 0) {
            viewHolder.priceBadge.setVisibility(View.VISIBLE);
            viewHolder.priceText.setVisibility(route.getPrice() > 0 ? View.VISIBLE : View.GONE);
            viewHolder.priceText.setText(String.format(Locale.getDefault(), viewHolder.priceText.getContext().getString(R.string.search_price), route.getPrice()));
        } else viewHolder.priceBadge.setVisibility(View.GONE);
        viewHolder.lowFloorBadge.setVisibility(arrival.getTrip().isLowFloor() ? View.VISIBLE : View.GONE);
        viewHolder.estimateText.setText(String.valueOf(arrival.getEstimate()));
        // The distance is divided by 1000 before formatting with stops_distance_format, so 1500
        // becomes 1.5.
        viewHolder.distanceText.setText(String.format(Locale.getDefault(), viewHolder.distanceText.getContext().getString(R.string.stops_distance_format), arrival.getDistance() / 1000d));
        String time = arrival.getTime();
        // An empty time string hides the time view.
        if (time.length() > 0) {
            viewHolder.timeText.setVisibility(View.VISIBLE);
            viewHolder.timeText.setText(time);
        } else viewHolder.timeText.setVisibility(View.GONE);
        // The colour comes from the Arrival itself and tints the distance, estimate, units, and
        // time together.
        int color = arrival.getColor();
        viewHolder.distanceText.setTextColor(color);
        viewHolder.estimateText.setTextColor(color);
        viewHolder.unitsText.setTextColor(color);
        viewHolder.timeText.setTextColor(color);
    }

    @Override
    public SmartStopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_stops_smart_item, parent, false);
        final SmartStopViewHolder vh = new SmartStopViewHolder(v);
        // Reads the position at click time so the index matches the list after diff moves.
        // NO_POSITION clicks during removal are ignored.
        View.OnClickListener clickListener = view -> {
            int position = vh.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                this.clickListener.onItemClick(view, position);
        };
        vh.itemView.setOnClickListener(clickListener);
        return vh;
    }

    /**
     * Caches every child view once per inflated row so binding does no lookups.
     */
    private static class SmartStopViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout badge;
        final TextView typeText, nameText, platesText;
        final LinearLayout infoLayout;
        final TextView startNameText;
        final View middleLayout;
        final TextView middleNameText, finishNameText;
        final LinearLayout priceBadge, lowFloorBadge;
        final TextView priceText, estimateText, unitsText, timeText, distanceText;

        SmartStopViewHolder(View view) {
            super(view);
            badge = (LinearLayout) view.findViewById(R.id.badge);
            typeText = (TextView) view.findViewById(R.id.type);
            nameText = (TextView) view.findViewById(R.id.name);
            platesText = (TextView) view.findViewById(R.id.plates);
            infoLayout = (LinearLayout) view.findViewById(R.id.info);
            startNameText = (TextView) view.findViewById(R.id.start_name);
            middleLayout = view.findViewById(R.id.middle);
            middleNameText = (TextView) view.findViewById(R.id.middle_name);
            finishNameText = (TextView) view.findViewById(R.id.finish_name);
            priceBadge = (LinearLayout) view.findViewById(R.id.price_badge);
            lowFloorBadge = (LinearLayout) view.findViewById(R.id.low_floor_badge);
            priceText = (TextView) view.findViewById(R.id.price);
            estimateText = (TextView) view.findViewById(R.id.estimate);
            unitsText = (TextView) view.findViewById(R.id.units);
            timeText = (TextView) view.findViewById(R.id.time);
            distanceText = (TextView) view.findViewById(R.id.distance);
        }
    }

    /**
     * Identifies rows by trip id, so one vehicle's trip keeps its row as it reorders. Contents are
     * equal only when the estimate, time, and distance all match, so a changed distance rebinds
     * the row.
     */
    static class SmartStopsDiffCallback extends DiffUtil.Callback {
        private List<Arrival> oldList, newList;

        SmartStopsDiffCallback(List<Arrival> oldList, List<Arrival> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).getTrip().getId() == newList.get(newItemPosition).getTrip().getId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            Arrival oldItem = oldList.get(oldItemPosition);
            Arrival newItem = newList.get(newItemPosition);
            // The distance is compared with exact equality, so any change in distance counts as
            // changed content.
            return oldItem.getEstimate() == newItem.getEstimate() && oldItem.getTime().equals(newItem.getTime()) && oldItem.getDistance() == newItem.getDistance();
        }
    }

    public interface SmartStopClickListener {
        void onItemClick(View view, int position);
    }
}
