package speech.sdk;

import android.support.v7.widget.RecyclerView;

/**
 * A {@link android.support.v7.widget.RecyclerView.Adapter} that reports how many item view
 * types it produces, so its view types can be offset when it is combined with other adapters.
 */
public abstract class SectionAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    /**
     * Number of distinct item view types, numbered from 0.
     */
    public abstract int getSectionCount();
}
