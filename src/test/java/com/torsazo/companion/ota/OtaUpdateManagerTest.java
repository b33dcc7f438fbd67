package com.torsazo.companion.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.torsazo.companion.TorsazoClient;
import com.torsazo.harness.ShadowSystemDownloads;
import com.torsazo.harness.WatchLink;
import com.torsazo.stub.watch.StandInWatch;
import com.torsazo.stub.watch.WatchSystem;
import com.torsazo.stubs.UpdateServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import speech.sdk.MmsProto;
import speech.sdk.SignatureDigests;
import speech.sdk.StartupHelper;

/**
 * The watch's ROM update through the phone: the phone forwards the OTA server's latest.json to
 * the watch, reports the download's progress and result, and hands a package whose MD5 matches
 * over to the watch as the /companion data item.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateManagerTest {
    private static final byte[] ROM = "ticwear rom v5.1.0".getBytes(StandardCharsets.UTF_8);
    private Application app;
    private StandInWatch watch;
    private WatchSystem system;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UpdateServer.start();
        UpdateServer.withdraw();
        // the phone's system download service
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = OtaUpdateManager.DOWN_LOAD_MANAGER_PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(downloads);
        WatchLink.install();
        watch = WatchLink.startWatch("00:11:22:33:44:66", "Ticwatch 3", "watch-ota");
        // as pairing does, once the app's client is up
        for (int i = 0; i < 1000 && !TorsazoClient.getInstance(app).isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        WatchLink.pair("00:11:22:33:44:66", "Ticwatch 3");
        for (int i = 0; i < 1000 && watch.getPhoneNodeId() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ReflectionHelpers.setStaticField(OtaUpdateManager.class, "instance", null);
        StartupHelper.init(app); // the app's start: its receivers of the watch's messages
        String pkg = app.getPackageName();
        system = new WatchSystem(watch, pkg, SignatureDigests.getAppKey(app, pkg).signature, "Ticwatch 3", true);
    }

    @After
    public void tearDown() {
        watch.disconnect();
        WatchLink.uninstall();
    }

    /** Waits for the next message from the phone on path after the first seen ones. */
    private JSONObject awaitMessage(String path, int seen) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (watch) {
                int n = 0;
                for (Map.Entry<String, byte[]> message : watch.messages) {
                    if (message.getKey().equals(path) && n++ == seen) {
                        return new JSONObject(new String(message.getValue(), StandardCharsets.UTF_8));
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message " + seen + " on " + path);
    }

    /** The watch checks for an update, and asks for the download of the ROM it is offered: its id. */
    private long checkAndDownload() throws Exception {
        system.checkUpdate();
        JSONObject latest = awaitMessage("/ota/ota_update_rep", 0);
        assertEquals("5.1.0", latest.getString("version"));
        // the download's id, as the phone keeps it by URL, once the phone has looked at its status
        // (it does so on the message's thread right after the id is kept: a download completed
        // before that first look was reported done by it, before its MD5 was checked)
        SharedPreferences downloads = app.getSharedPreferences(OtaUpdateManager.SP_NAME, 0);
        int poll = ReflectionHelpers.getStaticField(OtaUpdateManager.class, "MSG_QUERY_DOWNLOAD_STATUS");
        for (int i = 0; i < 1000 && (downloads.getLong(latest.getString("url"), 0) == 0
                || !OtaUpdateManager.getInstance().handler.hasMessages(poll)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        long id = downloads.getLong(latest.getString("url"), 0);
        assertTrue("no download", id > 0);
        return id;
    }

    /** The system's download service: the file fetched to its destination, then completion. */
    private void completeDownload(long id) throws Exception {
        ShadowSystemDownloads.complete(app, id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean handedOver() {
        synchronized (watch) {
            MmsProto.Document item = watch.dataItem("/companion");
            return item != null && item.items.length == 1 && watch.assets.containsKey(item.items[0].getValue());
        }
    }

    @Test
    public void theWatchGetsTheLatestInfoTheProgressAndThePackage() throws Exception {
        UpdateServer.release("ota.example", "{\"app\":\"ticwear\",\"channel\":\"main\",\"version\":\"5.1.0\","
                + "\"number\":510,\"description\":\"Security update\"}", ROM);
        long id = checkAndDownload();

        ShadowDownloadManager.ShadowRequest download = Shadow.extract(
                ((ShadowDownloadManager) Shadow.extract(app.getSystemService(DownloadManager.class))).getRequest(id));
        download.setStatus(DownloadManager.STATUS_RUNNING);
        download.setTotalSize(ROM.length);
        download.setBytesSoFar(ROM.length / 2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        JSONObject progress = awaitMessage("/ota/ota_download_rep", 0);
        assertEquals("running", progress.getString("type"));
        assertEquals(50, progress.getInt("progress"));

        completeDownload(id);
        JSONObject done;
        int seen = 1;
        do { // the once-a-second poll may have reported the progress again before the completion
            done = awaitMessage("/ota/ota_download_rep", seen++);
        } while (done.getString("type").equals("running"));
        assertEquals("success", done.getString("type"));
        for (int i = 0; i < 1000 && !handedOver(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(handedOver());
        MmsProto.Document item = watch.dataItem("/companion");
        assertEquals("ticwearupdate", item.items[0].getKey());
        assertArrayEquals(ROM, watch.assets.get(item.items[0].getValue()));
    }

    @Test
    public void aPackageThatDoesNotMatchItsMd5IsReportedFailedAndNotHandedOver() throws Exception {
        UpdateServer.release("ota.example", "{\"app\":\"ticwear\",\"channel\":\"main\",\"version\":\"5.1.0\","
                + "\"number\":510,\"description\":\"Security update\","
                + "\"md5\":\"" + UpdateServer.md5("another rom".getBytes(StandardCharsets.UTF_8)) + "\"}", ROM);
        completeDownload(checkAndDownload());

        JSONObject result = awaitMessage("/ota/ota_download_rep", 0);
        assertEquals("failed", result.getString("type"));
        assertTrue(result.getBoolean("downloadFailed"));
        assertNull(watch.dataItem("/companion"));
    }
}
