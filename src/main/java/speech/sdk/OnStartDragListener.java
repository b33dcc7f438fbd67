package speech.sdk;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a row's drag handle is pressed, so it can start the ItemTouchHelper drag.
 */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
