package speech.sdk;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row of a DragAdapter list.
 */
public class DragViewHolder extends RecyclerView.ViewHolder {
    public DragViewHolder(View itemView) {
        super(itemView);
    }
}
