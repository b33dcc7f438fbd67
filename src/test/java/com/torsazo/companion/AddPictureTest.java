package com.torsazo.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.torsazo.harness.Host;
import com.torsazo.harness.MediaStoreRows;
import com.torsazo.harness.WatchLink;
import com.torsazo.stub.watch.StandInWatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import speech.sdk.AppContext;
import speech.sdk.MmsProto;

/** A picture chosen from the phone's images goes to the watch as the /picture item's asset. */
@RunWith(RobolectricTestRunner.class)
public class AddPictureTest {
    private final Host host = new Host();
    /**
     * Set once the watch starts; it stays null if the test fails earlier, which tearDown checks.
     */
    private StandInWatch watch;

    @Test
    public void aChosenPictureIsSentToTheWatch() throws Exception {
        // The SDK's app context is set first, before the media and watch helpers run.
        AppContext.init(host.app());
        MediaStoreRows.install();
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.png");
        file.getParentFile().mkdirs();
        // A 40 by 30 solid blue bitmap written as PNG gives a real, decodable file on external
        // storage.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // One media store row: id 7, the file's absolute path as DATA and a fixed modification
        // time in epoch seconds, added under the external images URI.
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.Images.Media._ID, 7);
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Images.Media.DATE_MODIFIED, 1_700_000_000L);
        MediaStoreRows.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        WatchLink.install();
        // The watch is started before pairing so that pairAndAwaitPeer finds a peer at that
        // address and name.
        watch = WatchLink.startWatch("00:11:22:33:44:55", "Ticwatch 3", "watch-1");
        WatchLink.pairAndAwaitPeer(host, "00:11:22:33:44:55", "Ticwatch 3", "watch-1");

        host.start(new Intent(host.app(), AddPictureActivity.class));
        GridView grid = (GridView) host.top().findViewById(R.id.sdcard);
        // Waits for both the adapter count and a laid-out child, since the click below needs a
        // real cell view to tap.
        host.waitFor(watch, () -> grid.getCount() == 1 && grid.getChildCount() == 1);
        host.click("sdcard#0"); // the grid's first cell: a picture, with no id or text
        assertEquals("Sending the picture to the watch", host.newToast());
        // The data item and its single asset are awaited together, so neither is read before both
        // are on the watch.
        host.waitFor(watch, () -> watch.dataItem("/picture") != null && watch.assets.size() == 1);
        MmsProto.Document item = watch.dataItem("/picture");
        assertEquals("picture", item.items[0].getKey());
        // The asset is looked up by the item's first value, so this checks both that the item
        // points at the transferred bytes and that they equal the file on disk.
        assertArrayEquals(Files.readAllBytes(file.toPath()), watch.assets.get(item.items[0].getValue()));

    }

    @After
    public void tearDown() {
        if (watch != null) {
            watch.disconnect();
        }
        WatchLink.uninstall(); // the app's client goes with it
    }
}
