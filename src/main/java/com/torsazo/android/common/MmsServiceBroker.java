/*
 * Implements the broker binder stub by refusing every broker request. Each of the four broker
 * methods throws IllegalArgumentException, whatever callback, version or package it gets. A static
 * helper checks whether a package name belongs to the UID of the current binder caller.
 */
package com.torsazo.android.common;

import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;

import speech.sdk.BrokerCallback;
import speech.sdk.MmsServiceBroker2;

import java.util.Arrays;

public class MmsServiceBroker extends MmsServiceBroker2.Stub {

    @Override
    public void brokerWearableService(BrokerCallback callback, int version, String packageName) throws RemoteException {
        // The exception is unchecked, so it leaves the method before the callback is touched.
        throw new IllegalArgumentException();
    }

    @Override
    public void brokerLocationService(BrokerCallback callback, int version, String packageName) throws RemoteException {
        throw new IllegalArgumentException();
    }

    @Override
    public void brokerSearchService(BrokerCallback callback, int version, String packageName) throws RemoteException {
        throw new IllegalArgumentException();
    }

    @Override
    public void brokerPushService(BrokerCallback callback, int version, String packageName) throws RemoteException {
        throw new IllegalArgumentException();
    }

    /** Whether packageName belongs to the app that makes this binder call. */
    protected static boolean isCallingPackage(Context context, String packageName) {
        // Binder.getCallingUid names the remote caller only while a binder transaction is being
        // handled. Otherwise it returns this process's own UID.
        String[] packages = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        // A null result means no packages are known for that UID. Several packages can share one
        // UID, and a match on any of them passes.
        return packages != null && Arrays.asList(packages).contains(packageName);
    }
}
