/*
 * Lists tracks stored on the phone with a per-row action button whose icon reflects each track's
 * storage state. Taps on those buttons are funnelled into one stream. Each row holder's action
 * clicks are subscribed once, at creation, and forwarded to actionSubject, so callers subscribe
 * through getActionClicks. The header hides batch selection and shows the rescan button.
 */
package speech.sdk;

import android.view.View;

import com.torsazo.companion.R;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

import com.bumptech.glide.Glide;

public class MobileMusicAdapter extends MusicListAdapter<StorageTrack> {

    /**
     * Shared by all rows. As a PublishSubject it delivers only clicks that happen after a
     * subscriber attaches.
     */
    private final PublishSubject<StorageActionItem> actionSubject = PublishSubject.create();

    @Override
    protected HeaderViewHolder createHeaderViewHolder(View headerView) {
        return new MobileHeaderViewHolder(headerView);
    }

    @Override
    protected MusicViewHolder createMusicViewHolder(View musicViewHolder) {
        MobileMusicViewHolder viewHolder = new MobileMusicViewHolder(musicViewHolder);
        // Holders are rebound on recycling rather than recreated, so each row keeps this single
        // forwarding subscription.
        viewHolder.getActionClicks().subscribe(new Action1<StorageActionItem>() {
            @Override
            public void call(StorageActionItem action) {
                handleStorageAction(action);
            }

            public void handleStorageAction(StorageActionItem action) {
                Logger.withTag("music.ui.adpt.storage").debug("Click storage action %s", action);
                actionSubject.onNext(action);
            }
        });
        return viewHolder;
    }

    public Observable<StorageActionItem> getActionClicks() {
        return actionSubject;
    }

    public static class MobileHeaderViewHolder extends HeaderViewHolder {

        public MobileHeaderViewHolder(View itemView) {
            super(itemView);
            batchSelectButton.setVisibility(View.GONE);
            rescanButton.setVisibility(View.VISIBLE);
        }
    }

    public static class MobileMusicViewHolder extends MusicViewHolder {

        public MobileMusicViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(MusicTrack item) {
            super.bind(item);
            // Hidden first because holders are recycled; only the Transfer state shows it again.
            loadingView.setVisibility(View.GONE);
            StorageTrack track = (StorageTrack) item;
            // MusicViewHolder.getActionClicks reads this tag back to choose the action, so it is
            // set on every bind.
            actionButton.setTag(track.storage);
            switch (track.storage) {
                case Mobile:
                    actionButton.setImageResource(R.drawable.tm_musiclist_default);
                    break;
                case Waiting:
                    actionButton.setImageResource(R.drawable.tm_musiclist_wait);
                    break;
                case Transfer:
                    loadingView.setVisibility(View.VISIBLE);
                    actionButton.setImageResource(R.drawable.tm_musiclist_loading);
                    break;
                case Wear:
                    actionButton.setImageResource(R.drawable.tm_musiclist_done);
                    break;
                default:
                    actionButton.setImageResource(R.drawable.tm_musiclist_default);
                    break;
            }

            Glide.with(itemView.getContext())
                    .load(new StatusImageModel(item.path))
                    .placeholder(R.drawable.tm_musiclist_frontcover)
                    .into(albumImage);
        }

        /**
         * Returning true makes the base bind show the action button and put the size into the
         * summary line.
         */
        @Override
        public boolean isActionVisible() {
            return true;
        }
    }
}
