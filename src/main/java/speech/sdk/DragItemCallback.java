package speech.sdk;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Vertical drags of a DragAdapter's rows, started from the handle (no long press), kept inside
 * the adapter's drag range; no swipe.
 */
public class DragItemCallback extends ItemTouchHelper.Callback {
    private final DragAdapter mAdapter;

    public DragItemCallback(DragAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(inRange(viewHolder.getAdapterPosition())
                ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
            RecyclerView.ViewHolder target) {
        if (!inRange(target.getAdapterPosition())) {
            return false;
        }
        return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    /** The rows after getStart up to getEnd move; the row at getStart (a header or fixed row) stays. */
    private boolean inRange(int position) {
        return position > mAdapter.getStart() && position <= mAdapter.getEnd();
    }
}
