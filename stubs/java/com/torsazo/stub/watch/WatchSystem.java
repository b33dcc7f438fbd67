package com.torsazo.stub.watch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * STAND-IN for the watch's system side of the companion link (on the device, not rebuilt here),
 * working on a StandInWatch:
 * - its details: it reports them once the phone has connected, and answers
 *   /companion/sync_wear_info with them on the same path, as JSON (wearDeviceId: its node id,
 *   wearModel, wearVersion, wearVersionNumber, wearVersionRegion, wearChannel, wearHasNfcFeature,
 *   wearCapabilities: the four health capabilities, which it has);
 * - /companion/sync_wear_battery: answers on the same path with its battery level (decimal text);
 * - /apks/getapplist: answers /apks/sendapplist with its apps (':' between them), the packages
 *   that the phone has handed it (its /package_manager/package/ items);
 * - its system update: {@link #checkUpdate} asks the phone (/ota/ota_update_req); the ROM that the
 *   phone's answer offers (a latest.json on /ota/ota_update_rep) is asked for at once
 *   (/ota/ota_download_req, its url); the download's reports (/ota/ota_download_rep) and the ROM
 *   (the /companion item's asset) are kept as the watch keeps what the phone sends.
 */
public class WatchSystem {
    private final StandInWatch watch;
    private final String pkg;
    private final String sig;
    public final String model;
    public final boolean nfc;
    public volatile String version = "4.2.0";
    public volatile int versionNumber = 420000;
    public volatile String region = "cn";
    public volatile String channel = "main";
    public volatile int battery = 80;

    public WatchSystem(StandInWatch watch, String pkg, String sig, String model, boolean nfc) {
        this.watch = watch;
        this.pkg = pkg;
        this.sig = sig;
        this.model = model;
        this.nfc = nfc;
        watch.serveMessages("StandInWatch-system", this::onMessage);
        Thread reporter = new Thread(() -> {
            try {
                watch.await(() -> watch.getPhoneNodeId() != null, Long.MAX_VALUE / 4);
                send("/companion/sync_wear_info", details());
            } catch (InterruptedException e) {
                // the watch is gone
            }
        }, "StandInWatch-system-report");
        reporter.setDaemon(true);
        reporter.start();
    }

    private String details() {
        JSONObject details = new JSONObject();
        details.put("wearDeviceId", watch.getNodeId());
        details.put("wearModel", model);
        details.put("wearVersion", version);
        details.put("wearVersionNumber", versionNumber);
        details.put("wearVersionRegion", region);
        details.put("wearChannel", channel);
        details.put("wearHasNfcFeature", nfc);
        details.put("wearCapabilities", Arrays.asList("sleep_application", "heart_tracking",
                "sensor_tic_motion", "sensor_act_recognition"));
        return details.toJSONString();
    }

    /** The packages that the phone has handed the watch. */
    private java.util.List<String> apps() {
        String prefix = speech.sdk.PackagePathUtil.withPath("");
        java.util.List<String> apps = new java.util.ArrayList<>();
        synchronized (watch) {
            for (speech.sdk.MmsProto.Document document : watch.dataItems.values()) {
                String url = document.getUrl();
                if (url.contains(prefix)) {
                    apps.add(url.substring(url.indexOf(prefix) + prefix.length()));
                }
            }
        }
        return apps;
    }

    /** The watch's user checks for a system update. */
    public void checkUpdate() {
        send("/ota/ota_update_req", "");
    }

    private void send(String path, String text) {
        watch.sendMessage(path, text.getBytes(StandardCharsets.UTF_8), pkg, sig);
    }

    private void onMessage(String path, byte[] data) {
        if ("/companion/sync_wear_info".equals(path)) {
            send(path, details());
        } else if ("/companion/sync_wear_battery".equals(path)) {
            send(path, String.valueOf(battery));
        } else if ("/apks/getapplist".equals(path)) {
            send("/apks/sendapplist", String.join(":", apps()));
        } else if ("/ota/ota_update_rep".equals(path)) {
            send("/ota/ota_download_req", JSON.parseObject(new String(data, StandardCharsets.UTF_8))
                    .getString("url"));
        }
    }
}
