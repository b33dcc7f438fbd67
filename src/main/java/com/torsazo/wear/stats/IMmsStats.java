package com.torsazo.wear.stats;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * The stats service's binder: bytes the data layer sent and received, per package.
 */
public interface IMmsStats extends IInterface {
    void noteSend(String packageName, long size) throws RemoteException;

    void noteReceive(String packageName, long size) throws RemoteException;

    Map<String, Long> getStats() throws RemoteException;

    abstract class Stub extends Binder implements IMmsStats {
        private static final String DESCRIPTOR = "com.torsazo.wear.stats.IMmsStats";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The stats service runs in this process, so its binder is the stats object itself.
         */
        public static IMmsStats asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            return iface instanceof IMmsStats ? (IMmsStats) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
