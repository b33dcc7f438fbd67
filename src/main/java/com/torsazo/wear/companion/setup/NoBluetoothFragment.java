/*
 * Inflates a fixed layout with no listeners or state; all of its content comes from that layout
 * resource.
 */
package com.torsazo.wear.companion.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;

public class NoBluetoothFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_bluetooth, container, false);
    }
}
