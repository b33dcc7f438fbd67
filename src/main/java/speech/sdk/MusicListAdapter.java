/*
 * Base list of tracks with an optional header row above them. setItems copies the given tracks
 * into items, sorts them with getComparator and refreshes. Each row then maps to an item by
 * subtracting getHeaderCount. Subclasses supply the header and track holders and may override the
 * comparator, header count and view types. Clicks on header buttons from every header holder are
 * merged into the single viewClicks stream.
 */
package speech.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.music.pojo.StorageAction;
import com.torsazo.companion.music.pojo.StorageState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public abstract class MusicListAdapter<M extends MusicTrack> extends SectionAdapter {

    /**
     * Emits the clicked header button view, from any header holder this adapter created.
     */
    private final PublishSubject<View> viewClicks = PublishSubject.create();
    private final List<M> items = new ArrayList<M>();
    /**
     * Orders by newest createAt first (the comparison is negated), then by title, artist and album
     * in ascending order.
     */
    private final Comparator<M> comparator = new Comparator<M>() {

        @Override
        public int compare(M item1, M item2) {
            int comp = -item1.createAt.compareTo(item2.createAt);
            if (comp != 0) {
                return comp;
            }

            comp = item1.title.compareTo(item2.title);
            if (comp != 0) {
                return comp;
            }

            comp = item1.artist.compareTo(item2.artist);
            if (comp != 0) {
                return comp;
            }

            return item1.album.compareTo(item2.album);
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup itemView, int viewType) {
        return createItemViewHolder(itemView, viewType);
    }

    /**
     * Only viewType 0 builds a header; any other value builds a track row. A subclass that never
     * reports type 0 therefore never has createHeaderViewHolder called.
     */
    public BaseViewHolder createItemViewHolder(ViewGroup itemView, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        if (viewType == 0) {
            final HeaderViewHolder headerViewHolder = createHeaderViewHolder(
                    inflater.inflate(R.layout.music_list_item_header, itemView, false));

            // Subscribing is what installs the buttons' click listeners, through
            // ViewObservables.clicks.
            headerViewHolder.getHeaderClicks().subscribe(new Action1<View>() {

                @Override
                public void call(View view) {
                    viewClicks.onNext(view);
                }
            });
            return headerViewHolder;
        }
        return createMusicViewHolder(inflater.inflate(R.layout.music_list_item_music, itemView, false));
    }

    /**
     * Example with one header row: position 3 binds items.get(2). The separator under a track is
     * hidden only for the last track and is set both ways because holders are recycled.
     */
    public void bindItem(BaseViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).setCount(getMusicCount());
        } else {
            int musicPosition = position - getHeaderCount();
            M item = items.get(musicPosition);
            MusicViewHolder viewHolder = (MusicViewHolder) holder;

            viewHolder.bind(item);
            boolean lastItem = musicPosition == getMusicCount() - 1;
            viewHolder.separatorView.setVisibility(lastItem ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return getMusicCount() + getHeaderCount();
    }

    public int getMusicCount() {
        return items.size();
    }

    /**
     * The caller's list is copied, so sorting never reorders it and later changes to it do not
     * reach the adapter.
     */
    public void setItems(List<M> items) {
        this.items.clear();
        this.items.addAll(items);
        // Sorts through getComparator rather than the field, so a subclass override takes effect.
        Collections.sort(this.items, getComparator());
        notifyDataSetChanged();
    }

    @NonNull
    public Comparator<M> getComparator() {
        return comparator;
    }

    /**
     * Returns the internal list itself; changes made through it are neither sorted nor announced
     * to the RecyclerView.
     */
    public List<M> getItems() {
        return items;
    }

    public Observable<View> getViewClicks() {
        return viewClicks;
    }

    /**
     * Two view types, header 0 and track 1. CombinedMusicAdapter uses this count to offset the
     * next section's types.
     */
    @Override
    public int getSectionCount() {
        return 2;
    }

    protected abstract HeaderViewHolder createHeaderViewHolder(View headerView);

    public int getHeaderCount() {
        return 1;
    }

    protected abstract MusicViewHolder createMusicViewHolder(View musicViewHolder);

    /**
     * Assumes the header sits at position 0. SelectionAdapter, with no header, overrides this
     * together with getHeaderCount.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends BaseViewHolder {

        protected final TextView titleView;
        protected final ImageButton batchSelectButton;
        protected final Button rescanButton;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = ViewObservables.findView(itemView, android.R.id.title);
            batchSelectButton = ViewObservables.findView(itemView, R.id.btn_batch_select);
            rescanButton = ViewObservables.findView(itemView, R.id.btn_rescan);
        }

        /**
         * Emits the button view itself so subscribers can tell which one was pressed. A button a
         * subclass sets to GONE cannot be pressed.
         */
        public Observable<View> getHeaderClicks() {
            return Observable.merge(ViewObservables.clicks(batchSelectButton),
                    ViewObservables.clicks(rescanButton));
        }

        /**
         * The plural resource picks the wording that fits the count.
         */
        public void setCount(int musicCount) {
            titleView.setText(titleView.getResources().getQuantityString(
                    R.plurals.music_list_header_music, musicCount, musicCount));
        }
    }

    public static class MusicViewHolder extends BaseViewHolder {

        protected final CheckBox selector;
        protected final ImageView albumImage;
        protected final TextView titleView;
        protected final TextView summaryView;
        protected final TextView valueView;
        protected final ImageButton actionButton;
        protected final ProgressBar loadingView;
        protected final View separatorView;

        @Nullable
        protected MusicTrack item;

        public MusicViewHolder(View itemView) {
            super(itemView);
            selector = ViewObservables.findView(itemView, R.id.selector);
            albumImage = ViewObservables.findView(itemView, R.id.image_album);
            titleView = ViewObservables.findView(itemView, android.R.id.title);
            summaryView = ViewObservables.findView(itemView, android.R.id.summary);
            valueView = ViewObservables.findView(itemView, R.id.text_value);
            actionButton = ViewObservables.findView(itemView, R.id.btn_action);
            loadingView = ViewObservables.findView(itemView, R.id.btn_loading);
            separatorView = ViewObservables.findView(itemView, R.id.layout_separator);
        }

        /**
         * Maps each click to the action for the storage state in the button's tag, paired with the
         * bound track. Clicks before any bind produce null and are dropped by the filter.
         */
        public Observable<StorageActionItem> getActionClicks() {
            return ViewObservables.clicks(actionButton).map(new Func1<View, StorageActionItem>() {
                @Override
                public StorageActionItem call(View view) {
                    StorageState storageState = (StorageState) view.getTag();
                    StorageAction action = toStorageAction(storageState);
                    return item != null ? new StorageActionItem(action, item) : null;
                }
            }).filter(new Func1<StorageActionItem, Boolean>() {
                @Override
                public Boolean call(StorageActionItem storageActionItem) {
                    return storageActionItem != null;
                }
            });
        }

        @NonNull
        private StorageAction toStorageAction(StorageState storageState) {
            if (storageState == null || storageState == StorageState.Unknown) {
                return StorageAction.Unknown;
            }

            if (storageState == StorageState.Mobile) {
                return StorageAction.Transfer;
            }

            if (storageState == StorageState.Waiting || storageState == StorageState.Transfer) {
                return StorageAction.Stop;
            }

            return StorageAction.None;
        }

        /**
         * With the action visible, the summary reads "artist, size". Otherwise the summary shows
         * the artist, the size moves to the value column, and the button and spinner are hidden.
         */
        public void bind(MusicTrack item) {
            this.item = item;
            titleView.setText(item.title);

            if (isActionVisible()) {
                actionButton.setVisibility(View.VISIBLE);
                valueView.setVisibility(View.GONE);
                summaryView.setText(String.format("%s, %s", item.artist,
                        formatSize(item.size)));
            } else {
                summaryView.setText(item.artist);

                actionButton.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                valueView.setVisibility(View.VISIBLE);
                valueView.setText(formatSize(item.size));
            }
        }

        /**
         * Example: 5,242,880 bytes gives "5.00 MB". Float division keeps the fraction, and
         * String.format uses the default locale's decimal separator.
         */
        private String formatSize(long size) {
            return String.format("%.2f MB", (float) size / 1024 / 1024);
        }

        public boolean isActionVisible() {
            return false;
        }
    }

    /**
     * Pairs a requested storage action with its track; toString, showing the track's path, appears
     * in the debug log.
     */
    public static class StorageActionItem {

        public final StorageAction action;
        public final MusicTrack item;

        public StorageActionItem(@NonNull StorageAction action, @NonNull MusicTrack track) {
            this.action = action;
            this.item = track;
        }

        @Override
        public String toString() {
            return String.format("Action {%s, %s}", action, item.path);
        }
    }
}
