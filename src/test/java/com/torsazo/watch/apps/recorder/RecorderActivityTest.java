package com.torsazo.watch.apps.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torsazo.harness.Host;
import com.torsazo.harness.WatchLink;
import com.torsazo.stub.watch.StandInWatch;
import com.torsazo.stub.watch.WatchMedia;
import com.torsazo.watch.TransmitionClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import speech.sdk.AppContext;
import speech.sdk.DataMap;
import speech.sdk.FileShareUtils;
import speech.sdk.SignatureDigests;
import speech.sdk.VoicePlayer;

/**
 * The watch's recordings: listed and loaded into the folder, played, renamed (an empty name is
 * refused) and deleted, with the stand-in watch.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {
    private final Host host = new Host();
    private StandInWatch watch;
    private WatchMedia media;

    private byte[] recording(String title, int seconds) {
        // an AMR recording: its header, then a 20 ms frame (mode 0: a header byte and 12 bytes) at a time
        byte[] audio = new byte[6 + seconds * 50 * 13];
        System.arraycopy("#!AMR\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, audio, 0, 6);
        for (int at = 6; at < audio.length; at += 13) {
            audio[at] = 0x04;
        }
        DataMap map = new DataMap();
        map.putString("title", title);
        map.putInt("duration", seconds);
        map.putLong("create_time", 1_700_000_000_000L);
        String pkg = host.app().getPackageName();
        watch.putDataItem("/voice_recorder/voice/" + title, map, Collections.singletonMap("file", audio),
                pkg, sig());
        return audio;
    }

    private String sig() {
        try {
            return SignatureDigests.getAppKey(host.app(), host.app().getPackageName()).signature;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void recordingsAreListedPlayedRenamedAndDeleted() throws Exception {
        AppContext.init(host.app());
        WatchLink.install();
        watch = WatchLink.startWatch("00:11:22:33:44:55", "Ticwatch 3", "watch-1");
        media = new WatchMedia(watch, host.app().getPackageName(), sig(), 0);
        byte[] first = recording("first.amr", 75);
        recording("second.amr", 30);
        DataMap list = new DataMap();
        list.putLong("first.amr", 1L);
        list.putLong("second.amr", 2L);
        watch.putDataItem("/voice_recorder/list", list, host.app().getPackageName(), sig());
        WatchLink.pairAndAwaitPeer(host, "00:11:22:33:44:55", "Ticwatch 3", "watch-1");
        host.waitFor(watch, () -> watch.fetched.size() == 2);
        // the phone acknowledges a file before it stores the item that holds it
        host.waitFor(watch, () -> speech.sdk.DataItemService.getInstance().getAllDataItems().stream()
                .filter(item -> item.content.getUri().contains("/voice_recorder/voice/")).count() == 2);
        TransmitionClient.getInstance().setIsConnected(true);

        host.start(new Intent(host.app(), RecorderActivity.class));
        host.waitFor(watch, () -> host.screenTexts().contains("first.amr") && host.screenTexts().contains("second.amr"));
        File firstFile = new File(FileShareUtils.recorderDir, "first.amr");
        assertArrayEquals(first, Files.readAllBytes(firstFile.toPath()));
        assertTrue(host.screenTexts().contains("Duration: 01:15"));
        // its creation time, 1_700_000_000_000 ms: 14 or 15 November 2023, by the time zone
        assertTrue(host.screenTexts().stream().anyMatch(text -> text.matches("2023-11-1[45] .*")));

        // the row's own click plays it; the player reads its length from the file
        host.click("first.amr");
        VoicePlayer player = ReflectionHelpers.getField(host.top(), "player");
        assertEquals(2, player.getState());
        assertTrue(host.screenTexts().toString(), host.screenTexts().contains("01:15"));
        host.click("first.amr");
        assertEquals(3, player.getState());

        host.longClick("second.amr");
        host.click("Rename");
        host.type("rename_edit", " ");
        host.click("OK");
        assertNotNull(host.dialog());
        assertTrue(media.renames.isEmpty());
        host.type("rename_edit", "third.amr");
        host.click("OK");
        host.waitFor(watch, () -> media.renames.size() == 1);
        assertEquals("second.amr", media.renames.get(0).getString("rename_old"));
        assertEquals("third.amr", media.renames.get(0).getString("rename_new"));
        // the screen's own reload may have read the items before the rename: opened again, it lists
        host.start(new Intent(host.app(), RecorderActivity.class));
        host.waitFor(watch, () -> host.screenTexts().contains("third.amr") && !host.screenTexts().contains("second.amr"));

        host.longClick("third.amr");
        host.click("Delete");
        host.click("Delete");
        host.waitFor(watch, () -> !watch.dataItems.containsKey("wear://watch-1/voice_recorder/voice/second.amr"));
        // the screen's own reload may have read the items before the delete: opened again, it lists
        host.start(new Intent(host.app(), RecorderActivity.class));
        host.waitFor(watch, () -> !host.screenTexts().contains("third.amr") && host.screenTexts().contains("first.amr"));
    }

    @After
    public void tearDown() {
        TransmitionClient.getInstance().setIsConnected(false);
        if (watch != null) {
            watch.disconnect();
        }
        WatchLink.uninstall();
    }
}
