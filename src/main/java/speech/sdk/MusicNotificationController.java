/*
 * Turns successive track lists into a single notification under one id. While any track is waiting
 * or transferring, it shows an ongoing progress notification. When the remembered tracks remain
 * but none is active, it shows a tappable completion notice. Otherwise it cancels.
 * PendingTransfers remembers, by path and across updates, every track seen in transfer, so
 * progress can count how many have since reached the watch. Callers are expected to pass each new
 * track list to updateTransferState.
 */
package speech.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.torsazo.companion.R;
import com.torsazo.companion.music.pojo.StorageState;
import com.torsazo.companion.music.ui.MusicCenterActivity;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class MusicNotificationController {
    private final Context context;
    private final NotificationManager notificationManager;

    private final PendingTransfers transferState;

    public MusicNotificationController(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        this.transferState = new PendingTransfers();
    }

    public void cancelNotification() {
        Logger4.tag("music.notification").d("cancel notification.");

        // Forgets the remembered tracks as well, so the next progress notification starts counting
        // from zero.
        transferState.clear();
        notificationManager.cancel(NOTIFY_ID);
    }

    public void cancelIfTransferring() {
        Logger4.tag("music.notification").d("cancel notification with transferring %s.",
                transferState.isTransferring());

        if (transferState.isTransferring()) {
            cancelNotification();
        }
    }

    public void updateTransferState(@NonNull List<StorageTrack> musics) {
        // Read before the update, so a set that has just emptied still cancels the progress
        // notification that is showing.
        boolean wasTransferring = transferState.isTransferring();
        transferState.updateMusics(musics);

        if (transferState.isTransferring()) {
            showProgressNotification(transferState.getMusics());
        } else if (transferState.hasMusics()) {
            showTransferFinishedNotification();
            transferState.clear();
        } else if (wasTransferring) {
            cancelNotification();
        }
    }

    private void showProgressNotification(Collection<StorageTrack> musics) {
        Intent intentForMname = new Intent(context, MusicCenterActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent that opens the music
        // center.
        PendingIntent intentForReceiver = PendingIntent.getActivity(context, 0,
                intentForMname, PendingIntent.FLAG_UPDATE_CURRENT);

        // For example, three remembered tracks with one on Wear, one in Transfer and one Waiting
        // give "1/3" with the transferring track's title.
        int progressMax = musics.size();
        int progressCurr = 0;
        String title = null;
        for (StorageTrack track : musics) {
            if (track.storage == StorageState.Wear) {
                ++progressCurr;
            }

            if (track.storage == StorageState.Transfer) {
                // If several tracks are in Transfer, the last one in path order supplies the
                // title.
                title = track.title;
            }
        }
        // No track is being transferred yet, so the progress is indeterminate.
        boolean uncertain = (title == null);

        String content;
        if (uncertain) {
            content = context.getString(R.string.music_notify_transfer_waiting);
        } else {
            content = context.getString(R.string.music_notify_transfer_music, title);
        }
        Logger4.tag("music.notification").d(
                "update progress %d/%d, with current syncing %s",
                progressCurr, progressMax, title);

        // Ongoing, so the user cannot swipe it away. The bar is indeterminate while no title was
        // found.
        Notification notification = NotificationListenerHelper.createNotificationBuilder(
                "notification_music_id", "notification_music_name")
                .setSmallIcon(R.drawable.tm_homelist_icon)
                .setContentTitle(context.getString(R.string.music_notify_transfer_progress,
                        progressCurr, progressMax))
                .setContentText(content)
                .setProgress(progressMax, progressCurr, uncertain)
                .setOngoing(true)
                .setWhen(0)
                .setShowWhen(false)
                .setLocalOnly(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(intentForReceiver)
                .build();

        // Uses the same id, so each update replaces the previous notification instead of adding
        // another.
        notificationManager.notify(NOTIFY_ID, notification);
    }

    private void showTransferFinishedNotification() {
        Logger4.tag("music.notification").d("notify transfer finished.");

        Intent intentForMname = new Intent(context, MusicCenterActivity.class);
        PendingIntent intentForReceiver = PendingIntent.getActivity(context, 0,
                intentForMname, PendingIntent.FLAG_UPDATE_CURRENT);

        // Replaces the progress notification under the same id and removes itself when tapped,
        // because of auto-cancel.
        Notification notification = NotificationListenerHelper.createNotificationBuilder(
                "notification_music_id", "notification_music_name")
                .setSmallIcon(R.drawable.tm_homelist_icon)
                .setContentTitle(AppChecker.getAppName(context))
                .setContentText(context.getString(R.string.music_notify_transfer_complete))
                .setAutoCancel(true)
                .setContentIntent(intentForReceiver)
                .build();

        notificationManager.notify(NOTIFY_ID, notification);
    }

    static class PendingTransfers {
        /**
         * With the path comparator, two track objects that share a path count as one entry,
         * whatever their other fields hold.
         */
        private final TreeSet<StorageTrack> transferMusics;
        // Tracks are identified by their path.
        private static final Comparator<StorageTrack> pathComparator =
                new Comparator<StorageTrack>() {
                    @Override public int compare(StorageTrack lhs, StorageTrack rhs) {
                        return lhs.path.compareTo(rhs.path);
                    }
                };
        private boolean transferring;

        private PendingTransfers() {
            this.transferMusics = new TreeSet<>(pathComparator);
        }

        public void updateMusics(@NonNull List<StorageTrack> musics) {
            // Reset on every call, so the flag reflects only the latest list.
            transferring = false;

            for (StorageTrack music : musics) {
                if (music.storage == StorageState.Transfer
                        || music.storage == StorageState.Waiting) {
                    // Remove-then-add swaps in the newer object with its current state. add alone
                    // would keep the old object, because a TreeSet ignores an element that
                    // compares equal.
                    transferMusics.remove(music);
                    transferMusics.add(music);

                    transferring = true;
                } else if (music.storage == StorageState.Mobile
                        || music.storage == StorageState.Unknown) {
                    // A track back on the phone or in an unknown state is dropped, for example
                    // when its transfer was stopped.
                    transferMusics.remove(music);
                } else if (music.storage == StorageState.Wear) {
                    // Updated only if already remembered, so tracks that were on the watch before
                    // any transfer are not counted.
                    if (transferMusics.contains(music)) {
                        transferMusics.remove(music);
                        transferMusics.add(music);
                    }
                }
            }
        }

        public Collection<StorageTrack> getMusics() {
            // Returns the backing set itself, sorted by path.
            return transferMusics;
        }

        private void clear() {
            transferring = false;
            transferMusics.clear();
        }

        private boolean hasMusics() {
            return !transferMusics.isEmpty();
        }

        private boolean isTransferring() {
            // Requires both a remembered track and an active track in the latest update.
            return hasMusics() && transferring;
        }
    }

    /**
     * One id is shared by both the progress and the completion notification, so each replaces the
     * other.
     */
    private static final int NOTIFY_ID = 1;
}
