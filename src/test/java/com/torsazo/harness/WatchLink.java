package com.torsazo.harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.IBinder;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.stub.watch.StandInWatch;
import com.torsazo.stub.watch.WatchAdb;
import com.torsazo.ticwear.apps.taxi.TaxiContext;
import com.torsazo.watch.apps.adboverbluetooth.AdbHubService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import speech.sdk.DataMap;
import speech.sdk.MmsProto;
import speech.sdk.Node2;
import speech.sdk.NodeApi;
import speech.sdk.SignatureDigests;
import speech.sdk.WearableApi;

/**
 * The host's part for the data layer: the package is signed (with the build's stub certificate),
 * a bind by action gets the real onBind binder of the app's declared service (the data-layer
 * listener service by its bind and peer actions), and the stand-in watch sits at the far end of
 * the RFCOMM socket that the phone opens.
 */
public class WatchLink {
    private static final UUID SECURE_UUID = UUID.fromString("58724AF1-54FA-9D9E-E9F0-5FE143DBD517");
    private static StandInWatch watch;

    /** Signs the app and routes the binds of the app's declared services to their binders. */
    public static void install() throws Exception {
        dropStaleClient();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        try (FileInputStream in = new FileInputStream("target/stub-tls/stub.crt")) {
            byte[] cert = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
            info.signatures = new Signature[]{new Signature(cert)};
        }
        Map<String, IBinder> binders = new HashMap<>();
        for (String action : new String[]{"com.torsazo.android.wearable.BIND", "com.torsazo.android.location.BIND",
                "com.torsazo.android.push.BIND", "com.torsazo.android.push.BIND_LISTENER",
                "com.torsazo.android.search.BIND",
                "com.torsazo.android.wearable.BIND_LISTENER",
                "com.torsazo.android.wearable.NODE_CHANGED"}) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            for (ResolveInfo found : app.getPackageManager().queryIntentServices(intent, 0)) {
                String name = found.serviceInfo.name;
                if (!binders.containsKey(name)) {
                    binders.put(name, build(name, intent));
                }
                if (binders.get(name) != null) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                            new ComponentName(app, name), binders.get(name));
                }
            }
        }
    }

    /** The onBind binder of the running service, or null when its class is not in the build. */
    private static IBinder build(String name, Intent intent) {
        Service service = service(name, intent);
        return service == null ? null : service.onBind(intent);
    }

    /**
     * The running service of this class, else a newly created one that the app's later binds reach
     * too (one service, as on Android); null when its class is not in the build.
     */
    @SuppressWarnings("unchecked")
    static Service service(String name, Intent intent) {
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the creations that the app's binds queued
        Service running = boundService(name);
        if (running != null) {
            return running;
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            Service created = Robolectric.buildService(cls, intent).create().get();
            Object record = ReflectionHelpers.callConstructor(
                    Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord"),
                    ReflectionHelpers.ClassParameter.from(ComponentName.class, new ComponentName(created, cls)));
            ReflectionHelpers.setField(record, "service", created);
            synchronized (realBinds()) {
                ((Map<ComponentName, Object>) boundRecords()).put(new ComponentName(created, cls), record);
            }
            return created;
        } catch (ClassNotFoundException | LinkageError e) {
            System.out.println("service not in the build: " + name);
            return null;
        }
    }

    /** Destroys a service that nothing binds any more (a bound one stays), as the system does. */
    static void destroyIfUnbound(Service service) {
        synchronized (realBinds()) {
            ComponentName name = new ComponentName(service, service.getClass());
            Object record = boundRecords().get(name);
            if (record == null || !ReflectionHelpers.<java.util.Set<?>>getField(record, "connections").isEmpty()) {
                return;
            }
            boundRecords().remove(name);
        }
        service.onDestroy();
    }

    /** Robolectric's real binds of the app's services (robolectric.bindRealServices). */
    private static Object realBinds() {
        return ReflectionHelpers.getField(shadowOf(InstrumentationRegistry.getInstrumentation()), "realBoundServices");
    }

    private static Map<?, ?> boundRecords() {
        return ReflectionHelpers.getField(realBinds(), "records");
    }

    /**
     * The service of this class that a bind of the app created (Robolectric's real binds, which
     * a bind from a background thread changes under their lock).
     */
    private static Service boundService(String name) {
        synchronized (realBinds()) {
            for (Object record : boundRecords().values()) {
                Service service = ReflectionHelpers.getField(record, "service");
                if (service != null && service.getClass().getName().equals(name)) {
                    return service;
                }
            }
        }
        return null;
    }

    /** Destroys the services that the binds of the instrumentation's app created. */
    public static void destroyBoundServices() {
        Map<?, ?> records;
        try {
            records = boundRecords();
        } catch (RuntimeException noInstrumentation) {
            return;
        }
        List<Object> all;
        synchronized (realBinds()) { // a background thread's bind changes them under this lock
            all = new ArrayList<>(records.values());
        }
        for (Object record : all) { // an onDestroy may unbind
            if (ReflectionHelpers.getField(record, "service") == null) {
                continue; // its creation was still queued on the main looper
            }
            try {
                ReflectionHelpers.callInstanceMethod(record, "unbindAndDestroy");
            } catch (RuntimeException e) {
                System.out.println("a bound service did not stop: " + e);
            }
        }
        synchronized (realBinds()) {
            records.clear();
            ((Map<?, ?>) ReflectionHelpers.getField(realBinds(), "recordsByConnection")).clear();
        }
    }

    /**
     * The API client goes with its process: one that a thread of the last process made after that
     * process ended (its work, e.g. an Rx timeout, went on) is not this process's.
     */
    static void dropStaleClient() {
        TorsazoApiClient client = ReflectionHelpers.getStaticField(TorsazoClient.class, "torsazoApiClient");
        if (client != null && client.getContext().getApplicationContext() != RuntimeEnvironment.getApplication()) {
            TorsazoClient.destroy();
        }
    }

    /** Destroys the app's services (bound, started, routed), as the system does when the app stops. */
    public static void uninstall() {
        // the process-wide API client goes with the app's process
        if (ReflectionHelpers.getStaticField(TorsazoClient.class, "torsazoApiClient") != null) {
            TorsazoClient.destroy();
        }
        destroyBoundServices();
    }

    /**
     * Starts the stand-in watch (node id, name) at the far end of the phone's RFCOMM socket to
     * address, with Bluetooth on; the watch is in range (ShadowSystemBluetoothDevice), and its end
     * of ADB over Bluetooth (WatchAdb) listens on the relay's service.
     */
    public static StandInWatch startWatch(String address, String name, String nodeId) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ShadowSystemBluetoothDevice.inRange.add(address); // discovery finds it, a bond request bonds
        ShadowSystemBluetoothDevice.services.put(address + "/" + AdbHubService.serviceUuid, WatchAdb::new);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SECURE_UUID);
        ReflectionHelpers.setField(socket, "mDevice", device);
        return new StandInWatch(nodeId, name, shadowOf(socket).getOutputStreamSink(),
                shadowOf(socket).getInputStreamFeeder()).start();
    }

    private static String nodeId(String address) {
        return "standin-" + address.replace(":", "");
    }

    /**
     * The watch at address comes back in range after it dropped the link, with its data and apps:
     * it listens on a new RFCOMM socket in place of Robolectric's one (which the app closed), and
     * the app's next connect (its retry) takes it.
     */
    public static void comeBack(StandInWatch watch, String address) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowBluetoothDevice.class, "bluetoothSocket", null);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SECURE_UUID);
        ReflectionHelpers.setField(socket, "mDevice", device);
        watch.reconnect(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    /**
     * Pairs the app with the watch at address as ConnectDeviceFragment does, once the app's client
     * is up and the wearable service has done the client's start-up set-up (an empty
     * configuration), as it has long done when a user pairs: both run on the service's pool, and
     * the later one would win. The watch is bonded too, as pairing bonds it.
     */
    public static void pair(String address, String name) throws Exception {
        TorsazoApiClient client = TorsazoClient.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 1000 && !(client.isConnected() && serviceIdle()); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createBond();
        WearableApi.DATA_API.connect(client, new ConnectionConfiguration(name, address, 1, 5002, true));
    }

    /** Pairs as pair does, and waits until the app's client has the watch (nodeId) as a peer. */
    public static void pairAndAwaitPeer(Host host, String address, String name, String nodeId) throws Exception {
        List<String> peers = new CopyOnWriteArrayList<>();
        WearableApi.CHANNEL_API.addPeerListener(TorsazoClient.getInstance(host.app()), new NodeApi.PeerListener() {
            public void onPeerConnected(Node2 peer) {
                peers.add(peer.getId());
            }

            public void onPeerDisconnected(Node2 peer) {
            }
        });
        pair(address, name);
        host.waitFor(null, () -> peers.contains(nodeId));
    }

    private static boolean serviceIdle() {
        Service bound = boundService(WearableService.class.getName());
        if (bound != null) {
            ThreadPoolExecutor pool = WearableService.getExecutor((WearableService) bound).pool;
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        }
        return true;
    }

    private static int messagesSeen;
    private static final Map<String, Integer> itemsSeen = new HashMap<>();

    /**
     * What the stand-in watch received from the phone since the last call: the path and the first
     * bytes of each message and of each new or changed data item.
     */
    public static List<String> received() {
        List<String> out = new ArrayList<>();
        if (watch == null) {
            return out;
        }
        List<Map.Entry<String, byte[]>> messages = new ArrayList<>(watch.messages);
        for (Map.Entry<String, byte[]> message : messages.subList(messagesSeen, messages.size())) {
            out.add("message " + message.getKey() + preview(message.getValue()));
        }
        messagesSeen = messages.size();
        synchronized (watch) {
            for (Map.Entry<String, MmsProto.Document> item : watch.dataItems.entrySet()) {
                byte[] data = item.getValue().getData();
                if (!item.getValue().getName().equals(watch.getNodeId())
                        && !Integer.valueOf(Arrays.hashCode(data)).equals(itemsSeen.put(item.getKey(), Arrays.hashCode(data)))) {
                    out.add("data item " + item.getKey().replaceFirst("wear://[^/]*", "") + preview(data));
                }
            }
        }
        return out;
    }

    /** The size and the first 200 bytes (enough to read a message's values), printable ones as they are. */
    private static String preview(byte[] data) {
        StringBuilder out = new StringBuilder(" (" + (data == null ? 0 : data.length) + " bytes) ");
        for (int i = 0; data != null && i < Math.min(data.length, 200); i++) {
            out.append(data[i] >= 0x20 && data[i] < 0x7f ? String.valueOf((char) data[i])
                    : String.format("\\x%02x", data[i] & 0xff));
        }
        return out.toString();
    }

    /**
     * The start command's watch steps: watch-on:ADDRESS=NAME (the stand-in watch comes up with its
     * apps, in range and unpaired, showing its pairing code), watch-connect:ADDRESS=NAME (and the
     * app connects to it as ConnectDeviceFragment does; a watch that was connected before comes
     * back, see comeBack), watch-message:PATH=TEXT or
     * PATH?key=value&... (a DataMap), watch-data:PATH?key=value&... (a value @FILE is that file as
     * an asset), a DataMap's values strings or typed as extras are (key:int=1, key:long=1,
     * key:boolean=true), watch-delete:PATH (the watch deletes the data item, e.g. the user dismisses
     * a phone notification's /notify/... item), watch-taxi:key=value&... (the watch's taxi app sends
     * onebox's answer to its order, a TaxiContext) and watch-disconnect. Each lets 2 s run.
     */
    public static void step(String kind, String arg) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        String sig = SignatureDigests.getAppKey(app, pkg).signature;
        switch (kind) {
            case "watch-on":
            case "watch-connect":
                String address = arg.substring(0, arg.indexOf('='));
                String name = arg.substring(arg.indexOf('=') + 1);
                if (kind.equals("watch-connect") && watch != null && watch.getNodeId().equals(nodeId(address))
                        && watch.getPhoneNodeId() != null) {
                    comeBack(watch, address); // a watch that was connected before: the app's retry connects
                    break;
                }
                watch = startWatch(address, name, nodeId(address));
                messagesSeen = 0;
                itemsSeen.clear();
                new com.torsazo.stub.watch.WatchPay(watch, pkg, sig, true); // its payment app, screen lock set
                com.torsazo.stub.watch.WatchFaces faces = new com.torsazo.stub.watch.WatchFaces(watch, pkg, sig);
                faces.addFace("com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.Classic", "Classic", 1, null);
                faces.addFace("com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.Sport", "Sport", 2, null);
                new com.torsazo.stub.watch.WatchMedia(watch, pkg, sig, 4L << 30); // 4 GiB for music
                new com.torsazo.stub.watch.WatchSetup(watch, pkg, sig);
                new com.torsazo.stub.watch.WatchSystem(watch, pkg, sig, name, true); // its details (NFC), battery, update
                if (kind.equals("watch-connect")) {
                    pair(address, name);
                } else {
                    System.out.println("watch: shows its pairing code http://qr.example/pair?deviceName="
                            + android.net.Uri.encode(name) + "&deviceAddress=" + address
                            + "&versionName=2.0&versionNumber=13002");
                }
                break;
            case "watch-message":
                String path = arg.substring(0, arg.indexOf('='));
                watch.sendMessage(path.split("\\?")[0], path.contains("?") ? dataMap(arg, null).toByteArray()
                        : arg.substring(arg.indexOf('=') + 1).getBytes("UTF-8"), pkg, sig);
                break;
            case "watch-data":
                Map<String, byte[]> files = new HashMap<>();
                DataMap map = dataMap(arg, files);
                watch.putDataItem(arg.split("\\?")[0], map, files, pkg, sig);
                break;
            case "watch-delete":
                if (watch.dataItem(arg) == null) {
                    throw new IllegalArgumentException("no data item " + arg + " on the watch");
                }
                watch.deleteDataItem(arg);
                break;
            case "watch-taxi":
                watch.sendMessage("/taxi", taxiContext(app, arg), pkg, sig);
                break;
            case "watch-disconnect":
                watch.disconnect();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + kind);
        }
        for (int i = 0; i < 200; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("watch: phone node " + watch.getPhoneNodeId() + ", messages from the phone "
                + watch.messages.size() + ", data items " + watch.dataItems.keySet());
        if (kind.equals("watch-delete")) {
            System.out.println("phone notifications: " + Outside.notifications());
        }
    }

    /**
     * The DataMap of PATH?key=value&...: values as the extras take them (StartHarness.values); a
     * value @FILE goes to files as an asset.
     */
    private static DataMap dataMap(String spec, Map<String, byte[]> files) throws java.io.IOException {
        String[] parts = spec.split("\\?", 2);
        android.os.Bundle values = parts.length > 1 ? StartHarness.values(parts[1]) : new android.os.Bundle();
        for (String key : new ArrayList<>(values.keySet())) {
            Object value = values.get(key);
            if (files != null && value instanceof String && ((String) value).startsWith("@")) {
                files.put(key, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(((String) value).substring(1))));
                values.remove(key);
            }
        }
        return DataMap.fromBundle(values);
    }

    /**
     * watch-taxi's payload: the TaxiContext of key=value&... (status, step, errMsg) written with
     * Parcel.writeValue, as RequestParam reads it. At the code step (2) onebox, the taxi
     * stand-in, has texted the user (this phone's id) the login code that the order needs.
     */
    private static byte[] taxiContext(Application app, String spec) throws ReflectiveOperationException {
        TaxiContext context = new TaxiContext();
        for (String pair : spec.split("&")) {
            java.lang.reflect.Field field = TaxiContext.class.getField(pair.substring(0, pair.indexOf('=')));
            String value = pair.substring(pair.indexOf('=') + 1);
            field.set(context, field.getType() == int.class ? (Object) Integer.parseInt(value) : value);
        }
        if (context.step == 2) {
            com.torsazo.stubs.TaxiServer.textLoginCode(speech.sdk.DeviceIdUtil.getDeviceId(app));
        }
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            parcel.writeValue(context);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
