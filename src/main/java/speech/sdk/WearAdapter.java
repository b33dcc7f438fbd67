/*
 * Lists the wear section's tracks and turns a long press on a row into an emission of that row's
 * track. Its header shows the batch-select button and hides rescan. CombinedMusicAdapter maps
 * these long presses and header clicks into selection events. The action button stays hidden, so
 * each row shows its size in the value column.
 */
package speech.sdk;

import android.view.View;

import com.torsazo.companion.R;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

import com.bumptech.glide.Glide;

public class WearAdapter extends MusicListAdapter<MusicTrack>{


    /**
     * Shared by all rows. Each holder forwards into it through the subscription made once in
     * createMusicViewHolder.
     */
    private final PublishSubject<MusicTrack> musicClicks = PublishSubject.create();

    @Override
    protected HeaderViewHolder createHeaderViewHolder(View headerView) {
        return new WearHeaderViewHolder(headerView);
    }

    @Override
    protected MusicViewHolder createMusicViewHolder(View musicViewHolder) {
        WearMusicViewHolder viewHolder = new WearMusicViewHolder(musicViewHolder);
        viewHolder.getLongClicks().subscribe(new Action1<MusicTrack>() {
            @Override
            public void call(MusicTrack musicTrack) {
                onMusicLongClick(musicTrack);
            }

            public void onMusicLongClick(MusicTrack musicTrack) {
                musicClicks.onNext(musicTrack);
            }
        });
        return viewHolder;
    }

    public Observable<MusicTrack> getMusicClicks() {
        return musicClicks;
    }

    public static class WearHeaderViewHolder extends HeaderViewHolder {

        public WearHeaderViewHolder(View itemView) {
            super(itemView);
            batchSelectButton.setVisibility(View.VISIBLE);
            rescanButton.setVisibility(View.GONE);
        }

        @Override
        public void setCount(int musicCount) {
            titleView.setText(titleView.getResources().getString(
                    R.string.music_list_header_wear_music, musicCount));
        }
    }

    public static class WearMusicViewHolder extends MusicViewHolder {

        public WearMusicViewHolder(View itemView) {
            super(itemView);
        }

        public Observable<MusicTrack> getLongClicks() {
            return ViewObservables.longClicks(itemView).map(new Func1<View, MusicTrack>() {
                @Override
                public MusicTrack call(View view) {
                    // Returns the track bound at the moment of the press, so a recycled holder
                    // reports its current track. It is null if the row was never bound.
                    return item;
                }
            });
        }

        @Override
        public void bind(MusicTrack item) {
            super.bind(item);

            // Shows the placeholder cover until the image for this path loads.
            Glide.with(itemView.getContext())
                    .load(new WearImageModel(item.path))
                    .placeholder(R.drawable.tm_musiclist_frontcover)
                    .into(albumImage);
        }
    }
}
