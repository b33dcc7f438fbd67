package com.torsazo.harness;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;

import speech.sdk.GoogleFitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README): Android's start of the program under Robolectric. The Application
 * that the manifest names is created first; then the launcher activity, or -Dstart=CLASS starts
 * an activity. -Dsteps="STEP;STEP;..." then plays the user's and the system's part, one step at a
 * time, printing the top screen and writing target/screens/NN-STEP.png after each:
 *   click:ID_OR_TEXT (click:ID#N: a list's or grid's cell at N)   longclick:ID_OR_TEXT   type:ID=TEXT
 *   back   menu:ID_OR_TITLE   swipe:ID=left|right (turns a pager)   scroll:ID_OR_TEXT (into sight)
 *   start:CLASS_OR_ACTION?EXTRAS   service:CLASS_OR_ACTION?EXTRAS   broadcast:ACTION?EXTRAS
 *     (EXTRAS: key=value&...; a value is a string, or typed: key:int=1, key:long=1, key:boolean=true)
 *   grant:PERMISSION   wait:MILLIS (real time, then until background work is done)   install:PACKAGE?watchApp=true
 *   watch-on:ADDRESS=NAME   watch-connect:ADDRESS=NAME   watch-message:PATH=TEXT (or PATH?key=value&...)
 *   watch-data:PATH?key=value&... (value @FILE: an asset; values typed as in EXTRAS)   watch-delete:PATH
 *   watch-taxi:key=value&... (a TaxiContext on /taxi)   watch-disconnect   (the stand-in watch, see WatchLink)
 *   camera:TEXT   (the camera of the QR viewfinder sees a QR code of TEXT, see CameraLink)
 *   notify:PACKAGE?title=T&text=X&actions=A,B   sms:NUMBER=TEXT   contact:NAME=NUMBER   event:TITLE=MINUTES
 *   song:TITLE=ARTIST   picture:NAME   result:OK?key=value&...   alipay-sign   (other apps, the phone's data)
 *   push:JSON   release:HOST=JSON   code:ID   config-blacklist:PKG,PKG   (the servers, see Outside)
 *   setting:NAME=VALUE   adb:TEXT   (a system setting; adb through the phone's local socket /adb-hub)
 * A click takes a showing popup's item (a popup menu's) first, then the top activity's dialog's
 * views; in a list row that only a button answers, the button. After each step it also prints
 * what the stand-in watch received since the step before (messages and data items), and what
 * the app put in Google Fit's history (the stand-in's), and the notifications that the app posted or
 * cancelled. After each
 * step the system's download service fetches the downloads that are pending and completes them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHarness {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        // the binds that App.onCreate made (the speech client's) connect before install's clean-up
        host.settle();
        WatchLink.install();
        // the servers the program calls, each a stand-in on this machine (README, stand-ins)
        stubs.Servers.startAll();
        com.torsazo.stubs.ConfigServer.start();
        com.torsazo.stubs.LogServer.start();
        com.torsazo.stubs.UpdateServer.start();
        com.torsazo.stubs.AdServer.start();
        com.torsazo.stubs.BindServer.start();
        com.torsazo.stubs.MqttBroker.start();
        com.torsazo.stubs.PushServer.start();
        com.torsazo.stubs.PayServer.start();
        com.torsazo.stubs.WeatherServer.start();
        com.torsazo.stubs.TaxiServer.start();
        com.torsazo.stubs.SpeechServer.start();
        Outside.grantInstallTime(host);
        // the system's download service, as on Android
        android.content.pm.PackageInfo downloads = new android.content.pm.PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new android.content.pm.ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        Shadows.shadowOf(host.app().getPackageManager()).installPackage(downloads);
        System.out.println("application: " + host.app().getClass().getName());
        String start = System.getProperty("start", "");
        if (start.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app().getPackageName());
            List<ResolveInfo> found = host.app().getPackageManager()
                    .queryIntentActivities(launcher, PackageManager.MATCH_ALL);
            start = found.get(0).activityInfo.name;
            host.start(launcher.setClassName(host.app(), start));
        } else {
            host.start(intent(host, start));
        }
        report(host, 0, "start " + start);
        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            n++;
            try {
                play(host, step.trim());
                // the system's download service fetches what the step asked for
                ShadowSystemDownloads.completePending(host.app());
                host.settle();
            } catch (RuntimeException e) {
                System.out.println("step failed: " + e);
            }
            report(host, n, step.trim());
        }
    }

    private static void play(Host host, String step) throws Exception {
        String kind = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (kind) {
            case "click": host.click(arg); break;
            case "longclick": host.longClick(arg); break;
            case "type": host.type(arg.substring(0, arg.indexOf('=')),
                    arg.substring(arg.indexOf('=') + 1)); break;
            case "back": host.back(); break;
            case "menu": host.menu(arg); break;
            case "swipe": host.swipe(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
            case "scroll": host.scroll(arg); break;
            case "start": host.start(intent(host, arg)); break;
            case "service": host.startService(intent(host, arg)); break;
            case "broadcast": host.broadcast(extras(new Intent(arg.split("\\?")[0]), arg)); break;
            case "grant": grant(host, arg); break;
            case "install": install(host, arg); break;
            case "wait": host.elapse(Long.parseLong(arg)); break;
            case "camera": CameraLink.show(host.top(), arg); host.settle(); break;
            case "watch-on": case "watch-connect": case "watch-message": case "watch-data": case "watch-disconnect":
            case "watch-delete": case "watch-taxi":
                WatchLink.step(kind, arg); host.settle(); break;
            case "notify": case "sms": case "contact": case "event": case "song": case "picture": case "result":
            case "push": case "release": case "code": case "alipay-sign": case "config-blacklist": case "setting": case "adb":
                Outside.step(host, kind, arg); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * The user's answer in the system's permission dialog: grants PERMISSION (or, for *, every
     * permission of the top screen's open request), and answers that request, as the dialog does.
     */
    private static void grant(Host host, String arg) {
        if ("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE".equals(arg)) {
            Outside.notificationAccess(host); // notification access, which the system's settings give
            host.settle();
            return;
        }
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = host.top() == null ? null
                : Shadows.shadowOf(host.top()).getLastRequestedPermission();
        if (request == answered) {
            request = null;
        }
        Shadows.shadowOf(host.app()).grantPermissions(
                "*".equals(arg) && request != null ? request.requestedPermissions : new String[] {arg});
        if (request != null) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = host.app().checkSelfPermission(request.requestedPermissions[i]);
            }
            host.top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        host.settle();
    }

    private static org.robolectric.shadows.ShadowActivity.PermissionsRequest answered;

    /**
     * The user installs another app, PACKAGE (e.g. UnionPay's TSM app, which bank cards need), with
     * a launcher screen (PACKAGE.MainActivity, labelled PACKAGE). PACKAGE?watchApp=true: a phone app
     * with a watch part, as its build makes it: its meta-data com.torsazo.ticwear.app names its
     * descriptor (res/xml/wearable_app_desc.xml), which names the watch's apk among its assets
     * (a placeholder file: its package name); aapt packs them, as the app's own resources are.
     */
    public static void install(Host host, String spec) throws IOException, InterruptedException {
        String pkg = spec.split("\\?")[0];
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        if ("true".equals(extras(new Intent(), spec).getStringExtra("watchApp"))) {
            android.content.res.Resources resources = watchAppResources(pkg);
            info.applicationInfo.metaData = new android.os.Bundle();
            info.applicationInfo.metaData.putInt("com.torsazo.ticwear.app",
                    resources.getIdentifier("wearable_app_desc", "xml", pkg));
            org.robolectric.shadows.ShadowPackageManager.resources.put(pkg, resources);
        }
        Shadows.shadowOf(host.app().getPackageManager()).installPackage(info);
        android.content.ComponentName main = new android.content.ComponentName(pkg, pkg + ".MainActivity");
        Shadows.shadowOf(host.app().getPackageManager()).addActivityIfNotPresent(main).exported = true;
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(host.app().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** The resources of a phone app PKG with a watch part: its descriptor and the watch's apk. */
    private static android.content.res.Resources watchAppResources(String pkg) throws IOException, InterruptedException {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("watch-app");
        java.nio.file.Files.createDirectories(dir.resolve("res/xml"));
        java.nio.file.Files.createDirectories(dir.resolve("assets"));
        java.nio.file.Files.write(dir.resolve("AndroidManifest.xml"), ("<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\"/>").getBytes());
        java.nio.file.Files.write(dir.resolve("res/xml/wearable_app_desc.xml"), ("<wearableApp package=\"" + pkg
                + "\"><versionCode>1</versionCode><versionName>1.0</versionName><path>watch.apk</path>"
                + "</wearableApp>").getBytes());
        java.nio.file.Files.write(dir.resolve("assets/watch.apk"), pkg.getBytes());
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-S", "res",
                "-A", "assets", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "app.apk")
                .directory(dir.toFile()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt could not pack " + pkg);
        }
        android.content.res.AssetManager assets = org.robolectric.util.ReflectionHelpers.callConstructor(android.content.res.AssetManager.class);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(assets, "addAssetPath",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, dir.resolve("app.apk").toString()));
        android.content.res.Resources system = android.content.res.Resources.getSystem();
        return new android.content.res.Resources(assets, system.getDisplayMetrics(), system.getConfiguration());
    }

    /** NAME?EXTRAS: a component of this app by its class, else an action that its manifest resolves. */
    private static Intent intent(Host host, String spec) {
        String name = spec.split("\\?")[0];
        try {
            Class.forName(name);
            return extras(new Intent().setClassName(host.app(), name), spec);
        } catch (ClassNotFoundException action) {
            return extras(new Intent(name).setPackage(host.app().getPackageName()), spec);
        }
    }

    /** NAME?key=value&...: the intent with those extras (values). */
    static Intent extras(Intent intent, String spec) {
        if (spec.contains("?")) {
            intent.putExtras(values(spec.substring(spec.indexOf('?') + 1)));
        }
        return intent;
    }

    /**
     * key=value&...: string values, or typed ones (key:int=1, key:long=1, key:boolean=true), as the
     * extras and the watch's DataMaps take them.
     */
    static android.os.Bundle values(String pairs) {
        android.os.Bundle values = new android.os.Bundle();
        for (String pair : pairs.split("&")) {
            String[] key = pair.substring(0, pair.indexOf('=')).split(":");
            String value = pair.substring(pair.indexOf('=') + 1);
            String type = key.length > 1 ? key[1] : "string";
            switch (type) {
                case "string": values.putString(key[0], value); break;
                case "int": values.putInt(key[0], Integer.parseInt(value)); break;
                case "long": values.putLong(key[0], Long.parseLong(value)); break;
                case "boolean": values.putBoolean(key[0], Boolean.parseBoolean(value)); break;
                default: throw new IllegalArgumentException("no value type " + type);
            }
        }
        return values;
    }

    private static final Set<DataPoint> fitSeen = new HashSet<>();

    /** The points that the app put in Google Fit's history (the stand-in's) since the step before. */
    private static List<String> fitReceived(Host host) {
        List<String> received = new ArrayList<>();
        for (DataType type : new DataType[]{DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_DISTANCE_DELTA,
                DataType.TYPE_CALORIES_EXPENDED, DataType.TYPE_HEART_RATE_BPM, DataType.TYPE_WEIGHT}) {
            DataSource source = GoogleFitHelper.getDataSource(host.app(), type);
            for (DataPoint point : Fitness.getHistoryClient(host.app(), null).readData(new DataReadRequest.Builder()
                    .read(source).setTimeRange(0, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS)
                    .build()).getResult().getDataSet(source).getDataPoints()) {
                if (fitSeen.add(point)) {
                    received.add(type.getName() + " " + point.getValue(type.getFields().get(0)));
                }
            }
        }
        return received;
    }

    private static void report(Host host, int n, String step) throws Exception {
        String name = step.replaceAll("[^A-Za-z0-9]+", "_");
        // a long step (a message's JSON) names its file by its beginning
        File png = new File("target/screens",
                String.format("%02d-%s.png", n, name.substring(0, Math.min(name.length(), 80))));
        System.out.println("== " + n + ": " + step);
        System.out.print(host.describe());
        for (String received : WatchLink.received()) {
            System.out.println("watch received: " + received);
        }
        for (String received : fitReceived(host)) {
            System.out.println("Google Fit received: " + received);
        }
        if (host.top() != null) {
            host.screenshot(png);
            System.out.println("screen: " + png.getPath());
        }
    }
}
