/*
 * RecyclerView adapter that shows ArrivalItem.Entry rows for a stop. Each entry's routeId is
 * looked up in the application route cache, and the Route supplies the badge colour, type, name,
 * description, and price. The entry itself supplies the plates, low-floor flag, estimate, time,
 * and type. The list is swapped with setItems without any notification, so callers compute a
 * NativeStopsDiffCallback between the old and new lists and dispatch the result. Row clicks are
 * reported to NativeStopClickListener with the row's current adapter position.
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
import ua.in.citybus.data.ArrivalItem;
import ua.in.citybus.util.Utils;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

class StopsNativeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list passed in is kept by reference, and every bind and count reads from it directly.
     */
    private List<ArrivalItem.Entry> items;
    private final NativeStopClickListener clickListener;

    StopsNativeAdapter(List<ArrivalItem.Entry> items, NativeStopClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    private ArrivalItem.Entry getItem(int position) {
        return items.get(position);
    }

    /**
     * Does not notify the adapter. The caller must dispatch changes, for example with a DiffUtil
     * result built from getItems() and the new list, or the rows will not match the data.
     */
    public void setItems(List<ArrivalItem.Entry> items) {
        this.items = items;
    }

    public List<ArrivalItem.Entry> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final NativeStopViewHolder viewHolder = (NativeStopViewHolder) holder;
        final ArrivalItem.Entry arrival = getItem(position);
        // Assumes the route cache holds this routeId. A missing route fails on the next line.
        final Route route = CityBusApplication.getInstance().getRouteCache().getRoute(arrival.routeId);
        // Builds the colour resource name from the route's colour index, so index 3 looks up the
        // "markerColor3" colour. Locale.US keeps the digits ASCII.
        int colorResId = Utils.getAppResourceId(String.format(Locale.US, "markerColor%d", route.getColorIndex()), "color");
        // An alpha of 192 out of 255 makes the badge about 75% opaque over the row.
        int badgeColor = ColorUtils.setAlphaComponent(ContextCompat.getColor(CityBusApplication.getInstance(), colorResId), 192);
        viewHolder.badge.setBackgroundColor(badgeColor);
        viewHolder.typeText.setText(route.getTypeName());
        viewHolder.nameText.setText(route.getName());
        viewHolder.platesText.setVisibility(arrival.plates.isEmpty() ? View.GONE : View.VISIBLE);
        viewHolder.platesText.setText(arrival.plates);
        final String description = route.getDescription();
        // Splits a description such as "A - B - C - D" into four parts. A becomes the start, D the
        // finish, and B and C go into the middle text.
        String[] routes = description.split(" - ");
        // Only one part leaves the start and finish views empty, not as a recycled row last set them.
        viewHolder.startNameText.setText("");
        viewHolder.finishNameText.setText("");
        if (routes.length > 1) {
            viewHolder.startNameText.setText(Utils.fromHtml(routes[0]));
            viewHolder.finishNameText.setText(Utils.fromHtml(routes[routes.length - 1]));
        }
        // The middle block appears only with three or more parts. With two parts, only the start
        // and finish show.
        viewHolder.middleLayout.setVisibility(routes.length > 2 ? View.VISIBLE : View.GONE);
        if (routes.length > 2) {
            // Adding 3 skips the " - " separator. For "A - B - C", from is 1+3=4 and to is 5, so
            // substring(4,5) gives "B". Inner separators become line breaks for fromHtml.
            int from = description.indexOf(" - ") + 3;
            int to = description.lastIndexOf(" - ");
            viewHolder.middleNameText.setText(Utils.fromHtml(description.substring(from, to).replace(" - ", "<br>")));
        }
        // The price badge is shown only for a positive price. Otherwise the whole badge is hidden,
        // so a recycled row never keeps an old price.
        if (route.getPrice() > 0) {
            viewHolder.priceBadge.setVisibility(View.VISIBLE);
            viewHolder.priceText.setVisibility(route.getPrice() > 0 ? View.VISIBLE : View.GONE);
            // The search_price string is the format pattern, and the route price fills it.
            viewHolder.priceText.setText(String.format(Locale.getDefault(), viewHolder.priceText.getContext().getString(R.string.search_price), route.getPrice()));
        } else viewHolder.priceBadge.setVisibility(View.GONE);
        viewHolder.lowFloorBadge.setVisibility(arrival.lowFloor ? View.VISIBLE : View.GONE);
        viewHolder.estimateText.setText(String.valueOf(arrival.estimate));
        String time = arrival.time;
        // An empty time hides the time view entirely instead of leaving a blank line.
        if (time.length() > 0) {
            viewHolder.timeText.setVisibility(View.VISIBLE);
            viewHolder.timeText.setText(time);
        } else viewHolder.timeText.setVisibility(View.GONE);
        // Entries of type 1 colour the estimate, units, and time with the accent colour. Every
        // other type uses the primary colour.
        int color = ContextCompat.getColor(CityBusApplication.getInstance(), arrival.type == 1 ? R.color.colorAccent : R.color.colorPrimary);
        viewHolder.estimateText.setTextColor(color);
        viewHolder.unitsText.setTextColor(color);
        viewHolder.timeText.setTextColor(color);
    }

    @Override
    public NativeStopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_stops_smart_native_item, parent, false);
        final NativeStopViewHolder vh = new NativeStopViewHolder(v);
        // The position is read when the click happens, not when the row is bound, so rows moved by
        // diff updates still report the right index. Clicks during a removal animation return
        // NO_POSITION and are dropped.
        View.OnClickListener clickListener = view -> {
            int position = vh.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                this.clickListener.onItemClick(view, position);
        };
        vh.itemView.setOnClickListener(clickListener);
        return vh;
    }

    /**
     * Looks up every child view once per inflated row, so binding does no findViewById calls.
     */
    private static class NativeStopViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout badge;
        final TextView typeText, nameText, platesText;
        final LinearLayout infoLayout;
        final TextView startNameText;
        final View middleLayout;
        final TextView middleNameText, finishNameText;
        final LinearLayout priceBadge, lowFloorBadge;
        final TextView priceText, estimateText, unitsText, timeText;

        NativeStopViewHolder(View view) {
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
        }
    }

    /**
     * Matches entries by id and treats them as unchanged when the estimate and time are equal. A
     * change only to the plates, low-floor flag, or route is not detected as a content change.
     */
    static class NativeStopsDiffCallback extends DiffUtil.Callback {
        private List<ArrivalItem.Entry> oldList, newList;

        NativeStopsDiffCallback(List<ArrivalItem.Entry> oldList, List<ArrivalItem.Entry> newList) {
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
            return oldList.get(oldItemPosition).id == newList.get(newItemPosition).id;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            ArrivalItem.Entry oldItem = oldList.get(oldItemPosition);
            ArrivalItem.Entry newItem = newList.get(newItemPosition);
            // Assumes time is non-null in the old list's entries.
            return oldItem.estimate == newItem.estimate && oldItem.time.equals(newItem.time);
        }
    }

    public interface NativeStopClickListener {
        void onItemClick(View view, int position);
    }
}
