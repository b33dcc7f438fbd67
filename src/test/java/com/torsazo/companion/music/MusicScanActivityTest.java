/*
 * Creates three empty files under the Music folder (two .mp3 files and one .txt file) and records
 * only known.mp3 in the media store's files table. It then starts the scan activity and polls
 * until the scan path text shows fresh.mp3. The test also checks that the media scanner was handed
 * exactly that one path.
 */
package com.torsazo.companion.music;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.music.ui.MusicScanActivity;
import com.torsazo.harness.Host;
import com.torsazo.harness.MediaStoreRows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Collections;

import speech.sdk.AppContext;
import speech.sdk.CompanionTracker;
import speech.sdk.PhoneAnalytics;

/**
 * The phone's song scan: the audio files that the media store does not hold yet go to the media
 * scanner, and the screen shows the path scanned.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicScanActivityTest {
    private final Host host = new Host();

    /**
     * Creates an empty file, making the Music folder first if needed.
     */
    private File file(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void onlyNewAudioFilesAreScannedAndTheScannedPathShows() throws Exception {
        AppContext.init(host.app());
        CompanionTracker.init(PhoneAnalytics.getInstance(host.app()));
        MediaStoreRows.install();
        File known = file("known.mp3");
        File fresh = file("fresh.mp3");
        file("notes.txt");
        // Only known.mp3 is recorded, so fresh.mp3 is the one audio file the store lacks.
        MediaStoreRows.add(MediaStore.Files.getContentUri("external"),
                Collections.singletonMap(MediaStore.MediaColumns.DATA, known.getAbsolutePath()));

        host.start(new Intent(host.app(), MusicScanActivity.class));
        TextView path = (TextView) host.top().findViewById(R.id.text_scan_path);
        // Polls for at most 500 rounds, each of a settle and a 10 ms sleep (about 5 s plus
        // settling), and stops early once the text matches; if it never matches, the assertion
        // below fails.
        for (int i = 0; i < 500 && !fresh.getAbsolutePath().equals(path.getText().toString()); i++) {
            host.settle();
            Thread.sleep(10);
        }
        assertEquals(fresh.getAbsolutePath(), path.getText().toString());
        // The set must hold fresh.mp3 alone: notes.txt is left out, and so is known.mp3, which the
        // store already has.
        assertEquals(Collections.singleton(fresh.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
    }
}
