package com.torsazo.companion.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torsazo.companion.R;
import com.torsazo.companion.music.service.TransferService;
import com.torsazo.companion.music.ui.MusicCenterActivity;
import com.torsazo.harness.Host;
import com.torsazo.harness.MediaStoreRows;
import com.torsazo.harness.WatchLink;
import com.torsazo.stub.watch.StandInWatch;
import com.torsazo.stub.watch.WatchMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import speech.sdk.AppContext;
import speech.sdk.CompanionTracker;
import speech.sdk.PhoneAnalytics;
import speech.sdk.SignatureDigests;

/**
 * The music centre with the stand-in watch: the phone's songs go to the
 * watch, songs that don't fit are refused, and songs chosen on the watch are deleted there.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicCenterTest {
    /**
     * The same address starts the watch and pairs it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Host host = new Host();
    private StandInWatch watch;
    private WatchMedia media;

    @Before
    public void setUp() throws Exception {
        // as App.onCreate does
        AppContext.init(host.app());
        CompanionTracker.init(PhoneAnalytics.getInstance(host.app()));
        WatchLink.install();
        MediaStoreRows.install();
    }

    @After
    public void tearDown() {
        if (watch != null) {
            watch.disconnect();
        }
        WatchLink.uninstall();
    }

    /** The watch, with one song and a disk of diskTotal bytes, connected; the transfer service bound. */
    private void connect(long diskTotal) throws Exception {
        Context app = host.app();
        watch = WatchLink.startWatch(ADDRESS, "Ticwatch 3", "watch-1");
        String pkg = app.getPackageName();
        // diskTotal sets the watch's disk size, which decides whether a sent song fits.
        media = new WatchMedia(watch, pkg, SignatureDigests.getAppKey(app, pkg).signature, diskTotal);
        // Because the watch already holds this song, songPaths counts start at 1.
        media.addSong("/sdcard/Music/rain.mp3", "Rain", "Band", 300_000, 200_000);
        WatchLink.pairAndAwaitPeer(host, ADDRESS, "Ticwatch 3", "watch-1");
        Intent bind = new Intent(app, TransferService.class);
        // Robolectric does not bind real services, so a created TransferService's binder is
        // registered for the bind intent, and the app's bindService then connects to it.
        shadowOf(host.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, TransferService.class),
                Robolectric.buildService(TransferService.class, bind).create().get().onBind(bind));
    }

    /**
     * Writes a file of size bytes that are all zero except the first, which is (byte) id, so songs
     * with different ids have different contents. It then adds a media store row whose duration of
     * 180_000 + id also differs per song, and returns the bytes for comparison.
     */
    private byte[] phoneSong(long id, String title, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".mp3");
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        bytes[0] = (byte) id;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        Map<String, Object> row = new HashMap<>();
        row.put("_id", id);
        row.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.ARTIST, "Phone band");
        row.put(MediaStore.Audio.Media.ALBUM, "Colours");
        row.put(MediaStore.Audio.Media.DURATION, 180_000L + id);
        row.put(MediaStore.Audio.Media.SIZE, (long) size);
        row.put(MediaStore.Audio.Media.DATE_ADDED, 1_700_000_000L);
        MediaStoreRows.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        return bytes;
    }

    /** Clicks the send button of the phone list's row showing title. */
    private void send(String title) {
        // Only the rows laid out as children are scanned, and btn_action is clicked on each row
        // whose texts contain the title; host.settle() then runs what the clicks queued.
        RecyclerView list = (RecyclerView) host.top().findViewById(R.id.list_mobile_music);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Host.texts(row).contains(title)) {
                row.findViewById(R.id.btn_action).performClick();
            }
        }
        host.settle();
    }

    private void openMusicCentre() throws InterruptedException {
        host.start(new Intent(host.app(), MusicCenterActivity.class));
        host.waitFor(watch, () -> host.screenTexts().contains("Rain"));
    }

    @Test
    public void phoneSongsGoToTheWatchAndBothListsFollow() throws Exception {
        // over 1 MB, as a song is: the link sends it in pieces 200 ms apart, so the batch lasts
        // longer than the 1 s the transfer notification waits for the list to settle
        byte[] blue = phoneSong(1, "Blue", 1_100_000);
        phoneSong(2, "Green", 120_000);
        // A 10_000_000-byte disk has room for both songs (1_100_000 and 120_000 bytes) besides
        // Rain.
        connect(10_000_000);
        openMusicCentre();
        host.click("Phone");
        host.waitFor(watch, () -> host.screenTexts().containsAll(java.util.Arrays.asList("Blue", "Green")));
        send("Blue");
        send("Green");
        // The watch holds three songs: Rain plus Blue and Green.
        host.waitFor(watch, () -> media.songPaths().size() == 3);
        // The watch's assets are matched by content, so Blue's 1_100_000 bytes must arrive whole.
        assertTrue(watch.assets.values().stream().anyMatch(bytes -> java.util.Arrays.equals(bytes, blue)));
        NotificationManager notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        host.waitFor(watch, () -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                "Songs sent to the watch".equals(shadowOf(n).getContentText())));
        host.click("Watch");
        host.waitFor(watch, () -> host.screenTexts().containsAll(java.util.Arrays.asList("Blue", "Green", "Rain")));
    }

    @Test
    public void aSongBiggerThanTheWatchsFreeSpaceIsRefused() throws Exception {
        // A 900_000-byte song against a 1_000_000-byte disk that already holds Rain.
        phoneSong(3, "Huge", 900_000);
        connect(1_000_000);
        openMusicCentre();
        host.click("Phone");
        host.waitFor(watch, () -> host.screenTexts().contains("Huge"));
        send("Huge");
        assertTrue(Host.texts(host.dialog().getWindow().getDecorView())
                .contains("Not enough space on the watch for these songs"));
        // Idling 3000 ms gives a transfer time to start; the watch must still hold only Rain
        // afterwards.
        host.idle(3000);
        assertEquals(1, media.songPaths().size());
    }

    @Test
    public void songsChosenOnTheWatchAreDeletedThere() throws Exception {
        connect(10_000_000);
        openMusicCentre();
        // Batch select opens SelectionActivity, where Rain is picked, deleted and the deletion
        // confirmed in the dialog.
        host.click("btn_batch_select");
        assertEquals("SelectionActivity", host.top().getClass().getSimpleName());
        host.click("Rain");
        host.click("btn_delete");
        host.click("Delete");
        host.waitFor(watch, () -> media.songPaths().isEmpty());
        host.waitFor(watch, () -> !host.screenTexts().contains("Rain"));
    }
}
