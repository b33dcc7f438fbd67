/*
 * Shows a button that asks the system to switch the Bluetooth adapter on, then waits for the
 * adapter-state broadcast instead of the call's return, since enabling finishes later. The
 * receiver is registered only between onStart and onStop, so a state change while the fragment is
 * stopped goes unreported. The host learns of it only through StateCallback.btEnable.
 */
package com.torsazo.wear.companion.setup;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;

/**
 * Asks for Bluetooth, with a button that turns it on; once it is on, the host (StateCallback)
 * goes on with the pairing.
 */
public class TurnOnBluetoothFragment extends Fragment {
    /**
     * Only adapter state changes are delivered; the intermediate turning-on and turning-off states
     * arrive too but are ignored below.
     */
    private static final IntentFilter BT_STATE_FILTER =
            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

    private StateCallback mStateCallback;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the state extra counts as off, so only a real STATE_ON reaches
            // the host; cycling the adapter while started calls btEnable again.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                    == BluetoothAdapter.STATE_ON) {
                mStateCallback.btEnable();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement StateCallback, or this cast throws ClassCastException
        // during attach.
        mStateCallback = (StateCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_turn_on_bluetooth, container, false);
        view.findViewById(R.id.open_bluetooth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().registerReceiver(mReceiver, BT_STATE_FILTER);
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop so it pairs exactly with the registration in onStart.
        getActivity().unregisterReceiver(mReceiver);
        super.onStop();
    }
}
