/*
 * Inflates the pairing-failure layout and wires two buttons. Retry passes the device from the
 * fragment's arguments back to the host activity through StateCallback.pairDevice. Help opens
 * BrowserActivity on a fixed help page, and is hidden when AppChecker.isAvailable returns true.
 */
package com.torsazo.wear.companion.setup;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.R;

import speech.sdk.AppChecker;

public class PairingFailedFragment extends Fragment {
    private StateCallback mStateCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement StateCallback, because this cast is unchecked.
        mStateCallback = (StateCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pairing_failure, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read once here and passed unchanged to pairDevice on every retry tap; it is null if the
        // arguments lack it.
        final BluetoothDevice bluetoothDevice = this.getArguments().getParcelable("pair_device_data");
        view.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                mStateCallback.pairDevice(bluetoothDevice);
            }
        });
        view.findViewById(R.id.video_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BrowserActivity.class);
                // The page address is passed to BrowserActivity under the "url" extra key.
                intent.putExtra("url", "http://help.example/watch/guide_2.html#pair");
                startActivity(intent);
            }
        });
        if (AppChecker.isAvailable(getActivity())) {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            view.findViewById(R.id.video_help).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.video_help).setVisibility(View.VISIBLE);
        }
    }
}
