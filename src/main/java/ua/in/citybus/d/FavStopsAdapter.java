/*
 * Binds saved favourite stops to rows in a reorderable list, each row showing the stop name. Taps
 * on a row or its remove icon go to a StopActionListener with the current adapter position.
 * Pressing the reorder handle starts a drag through the ItemTouchHelper. SwipeCallback calls back
 * on each move and when the drag ends, and at that point the new order is written to every stop
 * and saved through the data manager.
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
import ua.in.citybus.model.FavStop;
import ua.in.citybus.sumy.R;

class FavStopsAdapter extends RecyclerView.Adapter<FavStopsAdapter.StopViewHolder> implements SwipeCallback.MoveListener {

    /**
     * Gets the clicked view, either the row root or the remove icon, and the row's adapter
     * position at click time.
     */
    public interface StopActionListener {

        void onItemAction(View v, int position);

    }

    static class StopViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final ImageView reorderHandle;
        final ImageView removeButton;

        StopViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            reorderHandle = (ImageView) view.findViewById(R.id.reorder);
            removeButton = (ImageView) view.findViewById(R.id.remove);
        }

    }

    private final List<FavStop> stops;
    /**
     * Given by the hosting fragment after construction; it must be set before a reorder handle is
     * touched, because the touch listener calls startDrag on it.
     */
    private ItemTouchHelper itemTouchHelper;
    private final StopActionListener listener;

    FavStopsAdapter(List<FavStop> stops, StopActionListener listener) {
       this.stops = stops;
       this.listener = listener;
    }

    @Override
    public void onItemDismissed(int i) {
    }

    @Override
    public void onItemMoved(int from, int to) {
        // Removes the element at from and inserts it at to. For example, in [A, B, C] a move from
        // 2 to 0 gives [C, A, B], after which the RecyclerView is told to animate the same move.
        stops.add(to, stops.remove(from));
        notifyItemMoved(from, to);
    }

    void setItemTouchHelper(ItemTouchHelper helper) {
        this.itemTouchHelper = helper;
    }

    @Override
    public void onBindViewHolder(StopViewHolder holder, int position) {
        FavStop data = stops.get(position);
        holder.name.setText(data.getName());
    }

    @Override
    public void onDragEnded() {
        // Each stop gets an order of size minus index. With four stops the orders are 4, 3, 2 and
        // 1 from top to bottom, so a larger value sorts earlier.
        int offset = stops.size();
        for (int i = 0; i < offset; i++) {
            FavStop stop = stops.get(i);
            stop.setOrder(offset - i);
        }

        // The full list is saved because a single drag can shift the order value of every stop.
        CityBusApplication.getInstance().getDataManager().updateFavStops(stops);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_fav_stops_list_item, parent, false);
        final StopViewHolder holder = new StopViewHolder(root);
        View.OnClickListener clickListener = (View v) -> {
            // A click on a row with no adapter position, as while a removal is pending, is ignored
            // so the listener never gets a stale index.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                listener.onItemAction(v, pos);
            }
        };

        root.setOnClickListener(clickListener);
        holder.removeButton.setOnClickListener(clickListener);

        // Dragging begins on the touch down event of the handle instead of after a long press. The
        // listener returns false, so the event is not consumed.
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
        return stops.size();
    }

}
