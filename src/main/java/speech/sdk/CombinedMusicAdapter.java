/*
 * Combines a storage-usage row, an optional transfer section and a wear section into one
 * RecyclerView list by delegating to two inner section adapters. Position 0 is always the usage
 * row. When transfer items exist, a separator and the transfer adapter's rows follow it. A
 * separator and the wear adapter's rows always come last. View types are remapped: 0 is usage, 1
 * is separator, transfer types are shifted by 2, and wear types are shifted by 2 plus the transfer
 * section count. getItemViewType, createSectionViewHolder, bindItem and getItemCount all walk this
 * same layout, so a change to one must be mirrored in the others.
 */
package speech.sdk;

import android.content.res.Resources;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.companion.R;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class CombinedMusicAdapter extends RecyclerView.Adapter {

    /**
     * Both start at -1, meaning unknown: bindUsage shows "-" for negative sizes and a full bar
     * when the total is not positive.
     */
    private long usedBytes = -1;
    private long totalBytes = -1;

    /**
     * These are not attached to any RecyclerView here; this adapter calls their type, create and
     * bind methods with section-local types and positions.
     */
    private final TransferAdapter transferAdapter = new TransferAdapter();
    private final WearAdapter wearAdapter = new WearAdapter();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MusicListAdapter.BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup itemView, int viewType) {
        return createSectionViewHolder(itemView, viewType);
    }

    /**
     * Example with a transfer section count of 2: viewType 3 gives 3-2=1, which is below 2, so it
     * becomes transfer type 1, a track row. viewType 4 gives wear type 4-2-2=0, the wear header.
     * Types past both ranges throw when debugging is on and otherwise return null.
     */
    public MusicListAdapter.BaseViewHolder createSectionViewHolder(ViewGroup itemView, int viewType) {
        if (viewType == 0) {
            return new StorageUsageViewHolder(itemView);
        } else if (viewType == 1) {
            return new SeparatorViewHolder(itemView);
        }

        int transferSectionCount = transferAdapter.getSectionCount();
        MusicListAdapter.BaseViewHolder viewHolder = null;
        SectionAdapter sectionAdapter = null;
        int type = -1;

        if (viewType - 2 < transferSectionCount) {
            sectionAdapter = transferAdapter;
            type = viewType - 2;
        } else {
            sectionAdapter = wearAdapter;
            type = viewType - 2 - transferSectionCount;
            if (type >= wearAdapter.getSectionCount()) {
                sectionAdapter = null;
                if (DebugConfig.debugEnabled) {
                    throw new IndexOutOfBoundsException(
                            "viewType " + viewType + " is too large for the adapter");
                }
            }
        }

        if (sectionAdapter != null) {
            viewHolder = (MusicListAdapter.BaseViewHolder) sectionAdapter.onCreateViewHolder(itemView, type);
        }
        return viewHolder;
    }

    /**
     * Usage and separator holders are recognised by class rather than position. Every other
     * position is translated to a section-local index. Example with 2 transfer tracks: position 3
     * becomes pos 2, then 1 after the separator, which is transfer position 1, its first track
     * after its header.
     */
    public void bindItem(MusicListAdapter.BaseViewHolder holder, int position) {
        if (holder instanceof StorageUsageViewHolder) {
            StorageUsageViewHolder temp = (StorageUsageViewHolder) holder;
            temp.bindUsage(usedBytes, totalBytes);
            return;
        } else if (holder instanceof SeparatorViewHolder) {
            return;
        }

        int pos = position - 1;

        // The transfer separator and rows exist only when it has items, matching getItemCount.
        if (!transferAdapter.getItems().isEmpty()) {
            // Skip the separator view
            pos--;
            if (pos < transferAdapter.getItemCount()) {
                transferAdapter.onBindViewHolder(holder, pos);
                return;
            }
            pos -= transferAdapter.getItemCount();
        }

        // Skip the separator view
        pos--;
        // The wear item count includes its header row, so with no wear tracks this still binds the
        // header at local position 0.
        if (pos < wearAdapter.getItemCount()) {
            wearAdapter.onBindViewHolder(holder, pos);
            return;
        }

        if (DebugConfig.debugEnabled) {
            throw new IndexOutOfBoundsException(
                    "position " + position + " is too large for the adapter");
        }
    }

    /**
     * Example with 2 transfer tracks and 3 wear tracks: position 6 gives pos 5, then 4 past the
     * transfer separator, then 1 past the 3 transfer rows (header plus tracks), then 0 past the
     * wear separator, so the type is wear type 0 plus offset 4, which is 4.
     */
    @Override
    public int getItemViewType(int position) {
        // Usage view
        if (position < 1) {
            return 0;
        }

        int pos = position - 1;

        if (!transferAdapter.getItems().isEmpty()) {
            // Separator view
            if (pos < 1) {
                return 1;
            }

            pos--;
            if (pos < transferAdapter.getItemCount()) {
                return transferAdapter.getItemViewType(pos) + 2;
            }
            pos -= transferAdapter.getItemCount();
        }

        // Wear view types follow the usage, separator and transfer view types
        int wearTypeOffset = 2 + transferAdapter.getSectionCount();

        // Separator view
        if (pos < 1) {
            return 1;
        }

        pos--;
        if (pos < wearAdapter.getItemCount()) {
            return wearAdapter.getItemViewType(pos) + wearTypeOffset;
        }

        if (DebugConfig.debugEnabled) {
            throw new IndexOutOfBoundsException(
                    "position " + position + " is too large for the adapter");
        }

        // When the position is out of range and debugging is off, this falls back to the separator
        // type.
        return 1;
    }

    @Override
    public int getItemCount() {
        // With both lists empty only the usage row is counted. Example with 2 transfer and 3 wear
        // tracks: 1 + (1 + 3) + 1 + (3 + 1) = 10 rows, each section count including its header.
        boolean isTransferEmpty = transferAdapter.getItems().isEmpty();
        boolean isWearEmpty = wearAdapter.getItems().isEmpty();
        if (isTransferEmpty && isWearEmpty) {
            return 1;
        }

        int itemCount = 1;
        if (!isTransferEmpty) {
            itemCount += 1;
            itemCount += transferAdapter.getItemCount();
        }

        itemCount += 1;
        itemCount += wearAdapter.getItemCount();
        return itemCount;
    }

    /**
     * The usage row is always position 0, so only that row is redrawn.
     */
    public void setUsage(long usedBytes, long totalBytes) {
        this.usedBytes = usedBytes;
        this.totalBytes = totalBytes;
        notifyItemChanged(0);
    }

    /**
     * Transfer items decide whether the transfer separator exists and shift every later position,
     * so the whole combined list is refreshed.
     */
    public void setTransferItems(List<StorageTrack> items) {
        transferAdapter.setItems(items);
        notifyDataSetChanged();
    }

    public void setWearItems(List<MusicTrack> items) {
        wearAdapter.setItems(items);
        notifyDataSetChanged();
    }

    public Observable<MusicListAdapter.StorageActionItem> getActionClicks() {
        return transferAdapter.getActionClicks();
    }

    /**
     * Emits the wear item list paired with paths. A long press on a wear track gives that track's
     * path, and a click on a wear header button gives an empty path list.
     */
    public Observable<Pair<List<MusicTrack>, List<String>>> getSelectionEvents() {
        return Observable.merge(getWearClickPairs(), getHeaderClickPairs());
    }

    private Observable<Pair<List<MusicTrack>, List<String>>> getWearClickPairs() {
        return wearAdapter.getMusicClicks().map(new Func1<MusicTrack, Pair<List<MusicTrack>, List<String>>>() {
            @Override
            public Pair<List<MusicTrack>, List<String>> call(MusicTrack musicTrack) {
                return toPair(musicTrack);
            }

            // The first element is the list object wearAdapter.getItems() returns, its own item
            // list rather than a copy.
            public Pair<List<MusicTrack>, List<String>> toPair(MusicTrack musicTrack) {
                return Pair.create(
                        wearAdapter.getItems(),
                        Collections.singletonList(musicTrack.path));
            }
        });
    }

    private Observable<Pair<List<MusicTrack>, List<String>>> getHeaderClickPairs() {
        return wearAdapter.getViewClicks().map(new Func1<View, Pair<List<MusicTrack>, List<String>>>() {
            @Override
            public Pair<List<MusicTrack>, List<String>> call(View view) {
                return toPair(view);
            }

            public Pair<List<MusicTrack>, List<String>> toPair(View view) {
                return Pair.create(
                        wearAdapter.getItems(),
                        Collections.<String>emptyList());
            }
        });
    }

    static class SeparatorViewHolder extends MusicListAdapter.BaseViewHolder {

        public SeparatorViewHolder(ViewGroup supportItemView) {
            super(LayoutInflater.from(supportItemView.getContext()).inflate(
                    R.layout.music_view_list_separator, supportItemView, false));
        }
    }

    static class StorageUsageViewHolder extends MusicListAdapter.BaseViewHolder {

        private TextView usedText;
        private TextView totalText;
        private ProgressBar usageBar;

        public StorageUsageViewHolder(ViewGroup supportItemView) {
            super(LayoutInflater.from(supportItemView.getContext()).inflate(
                    R.layout.music_view_storage_usage, supportItemView, false));

            usedText = ViewObservables.findView(itemView, R.id.text_usage_used);
            totalText = ViewObservables.findView(itemView, R.id.text_usage_total);
            usageBar = ViewObservables.findView(itemView, R.id.progress_usage);
        }

        /**
         * Example: 512 MB used of 2048 MB gives 100*used/total = 25. Multiplying before dividing
         * keeps integer division from truncating the ratio to 0.
         */
        public void bindUsage(long usedBytes, long totalBytes) {
            Resources res = itemView.getResources();
            setSizeText(res, usedText, usedBytes);
            setSizeText(res, totalText, totalBytes);

            int progress = 100;
            if (totalBytes > 0) {
                progress = (int) (100 * usedBytes / totalBytes);
            }
            usageBar.setProgress(progress);
        }

        private void setSizeText(Resources res, TextView textView, long sizeBytes) {
            // Sizes show as whole megabytes by integer division, so 1,572,864 bytes shows 1.
            if (sizeBytes >= 0) {
                textView.setText(res.getString(
                        R.string.music_list_usage_number, (int) (sizeBytes / 1024 / 1024)));
            } else {
                textView.setText("-");
            }
        }
    }
}
