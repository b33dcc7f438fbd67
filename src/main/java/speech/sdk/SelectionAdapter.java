/*
 * Track list for picking tracks, with no header row, so every row is a selectable track.
 * selectedPaths holds the selection state. A row tap toggles that holder's checkbox and reports a
 * SelectionChange, which updates the set, and bindItem reapplies the set whenever a row is bound.
 * Every change, from a tap or from setSelectedPaths, selectAll or clearSelection, republishes the
 * same list instance through selectionSubject.
 */
package speech.sdk;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torsazo.companion.R;

import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

import com.bumptech.glide.Glide;

public class SelectionAdapter extends MusicListAdapter {

    /**
     * Emits the live selectedPaths list rather than a copy, so it keeps changing after emission.
     */
    private final PublishSubject<List<String>> selectionSubject = PublishSubject.create();
    /**
     * Taps keep paths unique through the contains checks. setSelectedPaths and selectAll add
     * whatever paths they are given.
     */
    private final List<String> selectedPaths = new LinkedList<String>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    public Observable<List<String>> getSelectionChanges() {
        return selectionSubject;
    }

    @Override
    protected MusicViewHolder createMusicViewHolder(View musicViewHolder) {
        SelectionViewHolder viewHolder = new SelectionViewHolder(musicViewHolder);

        viewHolder.getSelectionClicks().subscribe(new Action1<SelectionChange>() {
            @Override
            public void call(SelectionChange selectionChange) {
                // Only a real change to the set is published; a tap reporting a state the set
                // already has emits nothing.
                if (selectionChange.selected && !selectedPaths.contains(selectionChange.path)) {
                    selectedPaths.add(selectionChange.path);
                    selectionSubject.onNext(selectedPaths);
                } else if (!selectionChange.selected && selectedPaths.contains(selectionChange.path)) {
                    selectedPaths.remove(selectionChange.path);
                    selectionSubject.onNext(selectedPaths);
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position) {
        super.bindItem(holder, position);

        // A recycled holder's own flag may be stale, so every bind resets it from selectedPaths. A
        // holder with no item looks up a null path.
        SelectionViewHolder selectionViewHolder = (SelectionViewHolder) holder;

        String path = selectionViewHolder.item == null ? null : selectionViewHolder.item.path;
        selectionViewHolder.setSelected(selectedPaths.contains(path));
    }

    public void setSelectedPaths(List<String> paths) {
        selectedPaths.clear();
        selectedPaths.addAll(paths);
        // Rows are refreshed before subscribers hear about the new selection.
        notifyDataSetChanged();
        selectionSubject.onNext(selectedPaths);
    }

    public void selectAll() {
        selectedPaths.clear();
        // The raw MusicListAdapter type makes items plain Objects, hence the cast.
        for (Object item : getItems()) {
            selectedPaths.add(((MusicTrack) item).path);
        }

        notifyDataSetChanged();
        selectionSubject.onNext(selectedPaths);
    }

    public void clearSelection() {
        selectedPaths.clear();
        notifyDataSetChanged();
        selectionSubject.onNext(selectedPaths);
    }

    @Override
    public int getSectionCount() {
        return 1;
    }

    /**
     * Not reached, because getItemViewType always returns 1 and createItemViewHolder then builds
     * track rows.
     */
    @Override
    protected HeaderViewHolder createHeaderViewHolder(View headerView) {
        return null;
    }

    @Override
    public int getHeaderCount() {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    static class SelectionViewHolder extends MusicViewHolder {

        public boolean selected = false;

        public SelectionViewHolder(View itemView) {
            super(itemView);
            // The checkbox is made non-clickable so taps go to the row's click listener and the
            // box only mirrors the state.
            selector.setVisibility(View.VISIBLE);
            selector.setClickable(false);
        }

        @Override
        public void bind(MusicTrack item) {
            super.bind(item);

            Glide.with(itemView.getContext())
                    .load(new WearImageModel(item.path))
                    .placeholder(R.drawable.tm_musiclist_frontcover)
                    .into(albumImage);
        }

        public Observable<SelectionChange> getSelectionClicks() {
            return ViewObservables.clicks(itemView).map(new Func1<View, SelectionChange>() {
                @Override
                public SelectionChange call(View view) {
                    // Toggles first, so the emitted change carries the new state.
                    setSelected(!selected);
                    return new SelectionChange(item.path, selected);
                }
            });
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
            selector.setChecked(selected);
        }
    }

    public static class SelectionChange {

        public final String path;
        public final boolean selected;

        public SelectionChange(String path, boolean selected) {
            this.path = path;
            this.selected = selected;
        }
    }
}
