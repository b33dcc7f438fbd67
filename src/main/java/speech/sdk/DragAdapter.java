package speech.sdk;

import android.support.v7.widget.RecyclerView;

/**
 * A list whose rows between getStart and getEnd can be dragged to a new place. DragItemCallback
 * hands the moves to onItemMove; setDragRange recomputes the bounds after the rows change.
 */
public abstract class DragAdapter extends RecyclerView.Adapter {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((DragViewHolder) holder, position);
    }

    public void onBindViewHolder(DragViewHolder holder, int position) {
    }

    public abstract boolean onItemMove(int fromPosition, int toPosition);

    public abstract void onItemDismiss(int position);

    public abstract int getStart();

    public abstract int getEnd();

    public abstract void setDragRange();
}
