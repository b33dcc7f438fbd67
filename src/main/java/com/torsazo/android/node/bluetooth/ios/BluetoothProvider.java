/*
 * Moves raw RFCOMM bytes between a Bluetooth socket and the iOS server object. The state that init
 * sets is static and shared by every instance, so init must run before any read or write. Reads
 * return a length-prefixed buffer. Any I/O failure sets a failed flag that stays set and tells the
 * server it has disconnected.
 */
package com.torsazo.android.node.bluetooth.ios;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import speech.sdk.IosBluetoothServer;

public class BluetoothProvider {
    private static final String TAG = "BluetoothProvider";

    private static final int BUF_SIZE = 2048 + 2; // 2 byte length + max frame size
    /**
     * All reads share this one buffer: each readRfcomm returns the same array, so the next read
     * overwrites its contents.
     */
    private static byte[] mBuffer = new byte[BUF_SIZE];

    private static BluetoothSocket mmSocket;
    private static InputStream mmInStream;
    private static OutputStream mmOutStream;
    private static IosBluetoothServer mBluetoothServer;
    /**
     * Once this is set, reads and writes return early until init clears it again.
     */
    private static boolean mIsFailed;


    public static void init(final BluetoothSocket socket,
                            final InputStream inputStream,
                            final OutputStream outputStream,
                            final IosBluetoothServer bluetoothServer) {
        mmSocket = socket;
        mmInStream = inputStream;
        mmOutStream = outputStream;
        mBluetoothServer = bluetoothServer;
        mIsFailed = false;
    }

    /**
     * The field stays set if close throws, so a later call tries the close again.
     */
    public static void closeSocket() {
        if (mmSocket != null) {
            try {
                mmSocket.close();
                mmSocket = null;
            } catch (IOException e) {
                Log.e(TAG, "Error when clsoing socket", e);
            }
        }
    }

    /**
     * Returns 0 when the whole array was handed to the output stream and -1 otherwise. Only an
     * IOException marks the provider failed.
     */
    public int writeRfcomm(byte[] data) {
        if (mIsFailed) {
            Log.w(TAG, "writerfcomm even though it's failed");
            return -1;
        }

        try {
            if (mmSocket != null && !mmSocket.isConnected()) {
                Log.i(TAG, "rfcomm is not connected");
                return -1;
            }
            mmOutStream.write(data);
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "write error", e);
            mIsFailed = true;
            mBluetoothServer.onDisconnected();
            return -1;
        }
    }

    public byte[] readRfcomm() {
        if (mIsFailed) {
            Log.w(TAG, "readrfcomm even though it's failed");
            return null;
        }
        if (mmSocket == null || !mmSocket.isConnected()) {
            Log.i(TAG, "rfcomm is not connected");
            return null;
        }

        try {
            mmInStream = mmSocket.getInputStream();

            // Reads at most 2048 bytes and leaves the first two slots for the length. A result of
            // -1 means end of stream.
            int bytes = mmInStream.read(mBuffer, 2, BUF_SIZE - 2);
            if (bytes == -1) {
                Log.e(TAG, "rfcomm read  is -1");
                mIsFailed = true;
                mBluetoothServer.onDisconnected();
                return null;
            }

            // The length prefix is big-endian: a read of 300 bytes gives 0x01 then 0x2C. Bytes
            // past 2 + length are left over from earlier reads.
            mBuffer[0] = (byte) ((bytes >> 8) & 0xFF);
            mBuffer[1] = (byte) (bytes & 0xFF);
        } catch (IOException e) {
            Log.e(TAG, "rfcomm read exception", e);
            mIsFailed = true;
            mBluetoothServer.onDisconnected();
            return null;
        }

        return mBuffer;
    }

    public void onIapConnectionStatus(int status) {
        Log.i(TAG, "onIapConnectionStatus: " + status);

        // 1000 reports an established iAP link; anything else is treated as a disconnect
        if (status == 1000) {
            mBluetoothServer.startIapTransport();
        } else {
            mBluetoothServer.onDisconnected();
        }
    }
}
