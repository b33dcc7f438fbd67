package com.torsazo.companion.packagemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.torsazo.companion.WatchTestBase;
import com.torsazo.harness.StartHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import speech.sdk.DataMap;
import speech.sdk.PackagePathUtil;

/**
 * App sync: with compatibility mode off, a phone app whose watch part is only a Wear beta one is
 * taken off the watch when the watch lists it; a removed phone app is taken off the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSyncTest extends WatchTestBase {

    private DataMap packageItem(String pkg) {
        return phoneItem(PackagePathUtil.withPath(pkg));
    }

    @Test
    public void betaOnlyAppsLeaveTheWatchAndRemovedAppsToo() throws Exception {
        PackageInfo beta = new PackageInfo();
        beta.packageName = "com.example.beta";
        beta.applicationInfo = new ApplicationInfo();
        beta.applicationInfo.packageName = beta.packageName;
        beta.applicationInfo.metaData = new Bundle();
        beta.applicationInfo.metaData.putInt("com.google.android.wearable.beta.app", 0x7f100001);
        shadowOf(app.getPackageManager()).installPackage(beta);

        String pkg = app.getPackageName();
        watch.sendMessage("/apks/sendapplist", "com.example.beta:com.example.other".getBytes(), pkg,
                speech.sdk.SignatureDigests.getAppKey(app, pkg).signature);
        runStarted(PackageUpdateService.class);
        idleUntil(() -> packageItem("com.example.beta") != null);
        assertEquals(1, packageItem("com.example.beta").getInt("status"));
        assertEquals(null, packageItem("com.example.other"));

        // addressed to the receiver: Robolectric registers manifest receivers without their <data> scheme
        host.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone"))
                .setClass(app, PackageBroadcastReceiver.class));
        Intent removal = nextStarted(PackageUpdateService.class);
        while (removal != null && !Intent.ACTION_PACKAGE_REMOVED.equals(removal.getAction())) {
            removal = nextStarted(PackageUpdateService.class);
        }
        assertTrue(removal != null); // the host runs it
        idleUntil(() -> packageItem("com.example.gone") != null);
        assertEquals(1, packageItem("com.example.gone").getInt("status"));
        assertEquals(0, packageItem("com.example.gone").getDataMap("wearables").getDataMap("com.example.gone").size());
    }

    /** A phone app with a watch part (its descriptor and the watch's apk) goes to the watch at the watch's list. */
    @Test
    public void aPhoneAppWithAWatchPartReachesTheWatch() throws Exception {
        StartHarness.install(host, "com.example.fit?watchApp=true");
        String pkg = app.getPackageName();
        watch.sendMessage("/apks/sendapplist", "com.example.other".getBytes(), pkg,
                speech.sdk.SignatureDigests.getAppKey(app, pkg).signature);
        runStarted(PackageUpdateService.class);
        idleUntil(() -> packageItem("com.example.fit") != null);
        assertEquals(0, packageItem("com.example.fit").getInt("status"));
        // the watch part's apk, as the descriptor names it among the app's assets, goes with the item,
        // and the watch fetches its bytes (the placeholder apk's: the package name)
        speech.sdk.MmsProto.Item[] apk = new speech.sdk.MmsProto.Item[1];
        host.waitFor(watch, () -> {
            for (speech.sdk.MmsProto.Document document : watch.dataItems.values()) {
                if (document.getUrl().endsWith(PackagePathUtil.withPath("com.example.fit")) && document.items.length > 0) {
                    apk[0] = document.items[0];
                }
            }
            return apk[0] != null && watch.assets.containsKey(apk[0].getValue());
        });
        assertEquals("wearables_@_com.example.fit_@_apk", apk[0].getKey());
        assertArrayEquals("com.example.fit".getBytes(), watch.assets.get(apk[0].getValue()));
    }
}
