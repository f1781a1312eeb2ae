/*
 * Feeds a RecyclerView with one chip per selected route id, plus a trailing "more" item at the end
 * of the list. Route details are looked up by id in the application's RouteCache at bind time. A
 * type label is shown on each chip only when the selected routes span more than one route type,
 * and bus counts appear only if the preference was on when the adapter was built. Clicks on any
 * item, the trailing one included, are forwarded to the listener with the item's current adapter
 * position.
 */
package ua.in.citybus.tracking;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.RouteCache;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

class RoutesAdapter extends RecyclerView.Adapter {
    private OnRouteClickListener listener;
    private ArrayList<Long> routeIds;
    /**
     * True when the routes found in the cache do not all share the first route's type; it is
     * recomputed on each list change.
     */
    private boolean mixedTypes;
    /**
     * Read once at construction, so a change to the preference takes effect only with a new
     * adapter.
     */
    private boolean showRouteCounts = Prefs.isShowBusesCount();
    private RouteCache routeRepository;

    public interface OnRouteClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    RoutesAdapter(ArrayList<Long> routeIds, OnRouteClickListener listener) {
        // The caller's list is kept by reference, not copied.
        this.routeIds = routeIds;
        this.listener = listener;
        this.routeRepository = CityBusApplication.getInstance().getRouteCache();

        updateMixedTypes();
    }

    private void updateMixedTypes() {
        synchronized (this) {
            // An empty list, or a first id missing from the cache, leaves mixedTypes false; later
            // ids missing from the cache are skipped rather than counted as a different type. E.g.
            // types [A, A, B] set it true at the third id and return early.
            if (routeIds.size() > 0) {
                Route route = routeRepository.getRoute(routeIds.get(0));

                if (route != null) {
                    int type = route.getType();

                    for (int i = 1; i < routeIds.size(); ++i) {
                        Route other = routeRepository.getRoute(routeIds.get(i));

                        if (other != null && type != other.getType()) {
                            mixedTypes = true;
                            return;
                        }
                    }
                }
            }
            mixedTypes = false;
        }
    }

    void setRouteIds(ArrayList<Long> routeIds) {
        this.routeIds = routeIds;

        updateMixedTypes();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra slot is the "more" item, so an empty selection still shows one item.
        return routeIds.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position equal to the list size, which is the last one, gets view type 1.
        return position != routeIds.size() ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            RouteViewHolder h = (RouteViewHolder) holder;
            Route route = routeRepository.getRoute(routeIds.get(position));

            h.rootView.setSelected(route.isSelected());
            h.nameView.setText(route.getName());
            // Names longer than four characters drop to 12sp to fit the chip; "12" stays at 14sp,
            // while "12A/B" goes to 12sp.
            h.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, route.getName().length() > 4 ? 12 : 14);
            h.nameView.setTextColor(route.getColor());
            h.countView.setVisibility(showRouteCounts ? View.VISIBLE : View.GONE);

            // The count text is set only when it is visible, so hidden count views keep whatever
            // text they had.
            if (showRouteCounts) {
                h.countView.setText(String.valueOf(route.getBusCount()));
                h.countView.setTextColor(route.getColor());
            }

            h.typeView.setVisibility(mixedTypes ? View.VISIBLE : View.GONE);

            if (mixedTypes) {
                h.typeView.setText(route.getTypeName());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;

        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_routes_list_item, parent, false);
            viewHolder = new RouteViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_routes_more, parent, false);
            viewHolder = new MoreRoutesViewHolder(view);
        }

        RecyclerView.ViewHolder boundHolder = viewHolder;

        view.setOnClickListener(v -> {
            // The position is read at click time rather than captured at creation, because holders
            // are recycled across positions. Clicks that yield NO_POSITION, such as those during a
            // removal or right after the data set was invalidated, are dropped.
            int position = boundHolder.getAdapterPosition();

            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, position);
            }
        });

        view.setOnLongClickListener(v -> {
            if (boundHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemLongClick(v, boundHolder.getAdapterPosition());
            }

            // Returning true consumes the long press even when it was dropped, so no ordinary
            // click follows it.
            return true;
        });

        return viewHolder;
    }

    private static class RouteViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView nameView;
        TextView typeView;
        TextView countView;

        RouteViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            nameView = itemView.findViewById(R.id.route_name);
            typeView = itemView.findViewById(R.id.route_type);
            countView = itemView.findViewById(R.id.route_count);
        }
    }

    /**
     * The "more" item has no bound data; only its click listeners matter.
     */
    private static class MoreRoutesViewHolder extends RecyclerView.ViewHolder {
        MoreRoutesViewHolder(View itemView) {
            super(itemView);
        }
    }
}
