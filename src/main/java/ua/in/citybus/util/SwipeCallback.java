/*
 * Forwards swipes and drags of a RecyclerView list to a MoveListener. Each onMove reports one step
 * at once, while startPosition and targetPosition track the whole drag so that clearView sends
 * onDragEnded only when the item ends somewhere other than where it started. The constructor flags
 * switch swipe and drag on separately.
 */
package ua.in.citybus.util;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeCallback extends ItemTouchHelper.Callback {

    private final MoveListener listener;
    private final boolean swipeEnabled;
    private final boolean dragEnabled;
    private int startPosition = -1;
    private int targetPosition = -1;

    public SwipeCallback(MoveListener listener, boolean swipe, boolean drag) {
        this.listener = listener;
        this.swipeEnabled = swipe;
        this.dragEnabled = drag;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fades the item as it slides: dX of 270 on a list 1080 pixels wide gives alpha 0.75,
            // and a full-width offset gives 0.
            float alpha = 1 - Math.abs(dX) / recyclerView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemDismissed(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Only the first move of a drag records the starting position; later moves update just the
        // target.
        if (startPosition == -1)
            startPosition = viewHolder.getAdapterPosition();
        targetPosition = target.getAdapterPosition();
        listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // A drag that returns to its start, or a gesture with no move where both are still -1,
        // sends no onDragEnded; the reset readies both fields for the next drag.
        if (targetPosition != startPosition)
            listener.onDragEnded();
        startPosition = targetPosition = -1;
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long press never starts a drag here, so a drag begins only when startDrag is called on
        // the ItemTouchHelper.
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = dragEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        int swipeFlags = swipeEnabled ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    public interface MoveListener {
        void onItemMoved(int from, int to);
        void onItemDismissed(int position);
        void onDragEnded();
    }

}
