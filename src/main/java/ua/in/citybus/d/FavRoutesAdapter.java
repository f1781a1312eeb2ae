/*
 * Binds saved favourite route sets to rows in a reorderable list. Each row shows the set's name
 * and nests a RoutesAdapter for its routes. Taps are forwarded to a RouteActionListener with the
 * current adapter position. Pressing the reorder handle starts a drag through the ItemTouchHelper.
 * SwipeCallback reports moves and the end of a drag back here, and on drag end the new order is
 * written to every item and saved through the data manager.
 */
package ua.in.citybus.d;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.util.SwipeCallback;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.sumy.R;

class FavRoutesAdapter extends RecyclerView.Adapter<FavRoutesAdapter.FavRouteViewHolder> implements SwipeCallback.MoveListener {

    /**
     * Receives the clicked view and the row's adapter position; the view id lets the receiver tell
     * the remove icon from the row itself.
     */
    public interface RouteActionListener {

        void onItemAction(View v, int position);

    }

    static class FavRouteViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final ImageView reorderHandle;
        final ImageView removeButton;
        final RecyclerView routesList;

        FavRouteViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            routesList = (RecyclerView) view.findViewById(R.id.routes_list);
            reorderHandle = (ImageView) view.findViewById(R.id.reorder);
            removeButton = (ImageView) view.findViewById(R.id.remove);
        }

    }

    private final List<FavRoute> routes;
    /**
     * Set after construction by the hosting fragment; it must be set before any reorder handle is
     * touched, since the touch listener calls it.
     */
    private ItemTouchHelper itemTouchHelper;
    private final RouteActionListener listener;

    FavRoutesAdapter(List<FavRoute> routes, RouteActionListener listener) {
        this.routes = routes;
        this.listener = listener;
    }

    @Override
    public void onItemDismissed(int i) {
    }

    @Override
    public void onItemMoved(int from, int to) {
        // Moves one element within the list. For example, in [A, B, C] a move from 0 to 2 first
        // removes A, giving [B, C], then inserts it at 2, giving [B, C, A].
        routes.add(to, routes.remove(from));
        notifyItemMoved(from, to);
    }

    void setItemTouchHelper(ItemTouchHelper helper) {
        this.itemTouchHelper = helper;
    }

    @Override
    public void onBindViewHolder(FavRouteViewHolder holder, int position) {
        FavRoute data = (FavRoute) routes.get(position);
        // An empty name falls back to the fav_no_name string, so the row never shows a blank
        // title.
        if (data.getName().length() > 0) {
            holder.name.setText(data.getName());
        } else {
            holder.name.setText(R.string.fav_no_name);
        }
        // A fresh RoutesAdapter is created on each bind, so a recycled row always shows the routes
        // of the set now bound to it.
        holder.routesList.setAdapter(new RoutesAdapter(data.getRoutesList()));
    }

    @Override
    public void onDragEnded() {
        // Orders are assigned in descending steps from the list size. With three items the first
        // gets 3 and the last gets 1, so a higher order value means an earlier place in the list.
        int offset = routes.size();
        for (int i = 0; i < offset; i++) {
            FavRoute stop = (FavRoute) routes.get(i);
            stop.setOrder(offset - i);
        }

        // The whole list is passed for saving, not only the moved item, because every order value
        // may have changed.
        CityBusApplication.getInstance().getDataManager().updateFavRoutes(routes);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public FavRouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_fav_routes_list_item, parent, false);
        final FavRouteViewHolder holder = new FavRouteViewHolder(root);
        View.OnClickListener clickListener = (View v) -> {
            // The position is read at click time rather than captured at bind time; clicks that
            // land while the row has no position, as during a pending removal, are ignored.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                listener.onItemAction(v, pos);
            }
        };

        root.setOnClickListener(clickListener);
        holder.removeButton.setOnClickListener(clickListener);

        // Dragging starts on the first touch of the handle instead of waiting for a long press.
        // Returning false leaves the event unconsumed.
        holder.reorderHandle.setOnTouchListener((View v, MotionEvent event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                itemTouchHelper.startDrag(holder);
            }

            return false;
        });

        return holder;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

}
