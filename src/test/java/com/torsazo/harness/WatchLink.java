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

import com.torsazo.stub.watch.StandInWatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.util.UUID;

/**
 * The host's part for the data layer: the package is signed (with the build's stub certificate),
 * a bind by action gets the real onBind binder of the app's declared service (the listener
 * service, whose bind intents carry paths, is the default), and the stand-in watch sits at the
 * far end of the RFCOMM socket that the phone opens.
 */
public class WatchLink {
    private static final UUID SECURE_UUID = UUID.fromString("58724AF1-54FA-9D9E-E9F0-5FE143DBD517");

    /** Signs the app and routes the binds of the app's declared services to their binders. */
    public static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        try (FileInputStream in = new FileInputStream("target/stub-tls/stub.crt")) {
            byte[] cert = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
            info.signatures = new Signature[]{new Signature(cert)};
        }
        bindByAction("com.torsazo.android.wearable.BIND", false);
        bindByAction("com.torsazo.android.location.BIND", false);
        bindByAction("com.torsazo.android.push.BIND", false);
        bindByAction("com.torsazo.android.wearable.BIND_LISTENER", true);
    }

    private static void bindByAction(String action, boolean asDefault) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        for (ResolveInfo found : app.getPackageManager().queryIntentServices(intent, 0)) {
            ComponentName component = new ComponentName(app, found.serviceInfo.name);
            IBinder binder;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(found.serviceInfo.name);
                binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
            } catch (ClassNotFoundException | LinkageError e) {
                System.out.println("service not in the build: " + found.serviceInfo.name);
                continue;
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
            if (asDefault) {
                shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            }
        }
    }

    /**
     * Starts the stand-in watch (node id, name) at the far end of the phone's RFCOMM socket to
     * address, with Bluetooth on.
     */
    public static StandInWatch startWatch(String address, String name, String nodeId) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SECURE_UUID);
        ReflectionHelpers.setField(socket, "mDevice", device);
        return new StandInWatch(nodeId, name, shadowOf(socket).getOutputStreamSink(),
                shadowOf(socket).getInputStreamFeeder()).start();
    }
}
