/*
 * Mobile track list used as the transfer section of CombinedMusicAdapter. It has the same rows and
 * action clicks, but a different sort order and a header that shows only a count.
 */
package speech.sdk;

import android.support.annotation.NonNull;
import android.view.View;

import com.torsazo.companion.R;

import java.util.Comparator;

public class TransferAdapter extends MobileMusicAdapter {

    /**
     * Sorts by storage state in reverse enum declaration order, then newest createAt first, then
     * title, artist and album ascending. setItems sorts through getComparator, so this override
     * decides the order.
     */
    private final Comparator<StorageTrack> comparator2 = new Comparator<StorageTrack>() {

        @Override
        public int compare(StorageTrack item1, StorageTrack item2) {
            int comp = -item1.storage.compareTo(item2.storage);
            if (comp != 0) {
                return comp;
            }

            comp = -item1.createAt.compareTo(item2.createAt);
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

    @NonNull
    @Override
    public Comparator<StorageTrack> getComparator() {
        return comparator2;
    }

    @Override
    protected HeaderViewHolder createHeaderViewHolder(View headerView) {
        return new TransferHeaderViewHolder(headerView);
    }

    public static class TransferHeaderViewHolder extends HeaderViewHolder {

        public TransferHeaderViewHolder(View itemView) {
            super(itemView);
            // Both header buttons are hidden, so this header never feeds viewClicks.
            batchSelectButton.setVisibility(View.GONE);
            rescanButton.setVisibility(View.GONE);
        }

        @Override
        public void setCount(int musicCount) {
            titleView.setText(titleView.getResources().getString(
                    R.string.music_list_header_transfer_music, musicCount));
        }
    }
}
