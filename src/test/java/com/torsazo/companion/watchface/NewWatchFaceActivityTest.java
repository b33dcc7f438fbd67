package com.torsazo.companion.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.torsazo.companion.R;
import com.torsazo.companion.WatchFacesDataSetting;
import com.torsazo.companion.WatchTestBase;
import com.torsazo.stub.watch.WatchFaces;
import com.torsazo.watch.apps.watchface.depthdiy.WatchDepthDiyActivity;
import com.torsazo.wear.watchface.WatchFaceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import speech.sdk.DataMap;
import speech.sdk.SignatureDigests;

/**
 * The gallery: the watch's faces with their previews, the current one marked; a tap sets a face
 * on the watch, a long press hides a known face there and sends an unknown one to uninstall; a
 * configurable face opens its editor.
 */
@RunWith(RobolectricTestRunner.class)
public class NewWatchFaceActivityTest extends WatchTestBase {
    private static final String CLASSIC = "com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.Classic";
    private static final String SPORT = "com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.Sport";
    private static final String MOON = "com.example.faces/com.example.faces.Moon";
    private static final String PHOTO =
            "com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.depthdiy.MyPhotoWatchface";

    /** The grid cell of the face named name, once the grid has laid out its changes. */
    private View row(String name) {
        host.idle(50);
        return (View) host.find(name).getParent();
    }

    @Test
    public void galleryListsSetsAndHidesTheWatchsFaces() throws Exception {
        String pkg = app.getPackageName();
        WatchFaces faces = new WatchFaces(watch, pkg, SignatureDigests.getAppKey(app, pkg).signature);
        faces.addFace(SPORT, "Sport", 2, null);
        faces.addFace(CLASSIC, "Classic", 1, null);
        faces.addFace(MOON, "Moon", 3, null);
        faces.addFace(PHOTO, "My photo", 4, "com.torsazo.ticwear.watchface.depthdiy.CONFIG");
        idleUntil(() -> itemsOnPhone("/watchface/info/") == 4);
        WatchFacesDataSetting.getInstance(app).setCurrentWFName(CLASSIC);
        host.start(new Intent(app, NewWatchFaceActivity.class));
        RecyclerView grid = host.top().findViewById(R.id.watchface_recycler_view);
        idleUntil(() -> grid.getAdapter().getItemCount() == 5); // the faces and the download tile
        assertEquals(Arrays.asList("Classic", "Sport", "Moon", "My photo"), host.screenTexts().subList(
                host.screenTexts().indexOf("Classic"), host.screenTexts().indexOf("My photo") + 1));
        assertTrue(row("Classic").isSelected());
        ImageView preview = row("Sport").findViewById(R.id.WatchfacesImage);
        idleUntil(() -> preview.getDrawable() != null);

        // a tap sets Sport on the watch; its answer keeps the mark there
        preview.performClick();
        host.waitFor(watch, () -> SPORT.equals(faces.current));
        idleUntil(() -> SPORT.equals(WatchFacesDataSetting.getInstance(app).getCurrentWFName()));
        assertTrue(row("Sport").isSelected() && !row("Classic").isSelected());

        // hide Classic: the watch's item turns invisible, the gallery dims it
        row("Classic").findViewById(R.id.WatchfacesImage).performLongClick();
        host.click("Hide");
        host.waitFor(watch, () -> DataMap.fromByteArray(watch.dataItem("/watchface/info/" + CLASSIC).getData())
                .getInt("visibility") == WatchFaceInfo.VISIBILITY_INVISIBLE);
        assertEquals(View.VISIBLE, row("Classic").findViewById(R.id.icon_invisible).getVisibility());

        // delete the face of another maker: the system's uninstall screen for its package
        row("Moon").findViewById(R.id.WatchfacesImage).performLongClick();
        host.click("Delete");
        Intent uninstall = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.faces", uninstall.getDataString());

        // a configurable face of the maker's opens its editor, the depth DIY screen
        row("My photo").findViewById(R.id.iv_diy_watchface).performClick();
        host.settle();
        assertTrue(host.top() instanceof WatchDepthDiyActivity);
        assertEquals(PHOTO, host.top().getIntent().getStringExtra("package_name"));
        assertEquals("My photo", host.top().getIntent().getStringExtra("title_name"));
    }
}
