package com.torsazo.wear.companion.setup;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torsazo.companion.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import speech.sdk.AppChecker;

/**
 * The devices a Bluetooth scan found, strongest signal first, one entry per address (a device
 * found again gets its new signal and name). Each entry shows its name; its icon tells a watch
 * from other devices.
 */
public class BluetoothDeviceAdapter extends BaseAdapter {
    public static final short UNKNOWN_RSSI = Short.MIN_VALUE;

    public static class BtDevice {
        public final BluetoothDevice device;
        public String name;
        public short rssi;

        BtDevice(BluetoothDevice device, String name, short rssi) {
            this.device = device;
            this.name = name;
            this.rssi = rssi;
        }

        public int getIconRes() {
            return AppChecker.isWatchName(name) ? R.drawable.bt_device_watch : R.drawable.bt_device_other;
        }
    }

    private final Context mContext;
    private final List<BtDevice> mDevices = new ArrayList<>();

    public BluetoothDeviceAdapter(Context context) {
        mContext = context;
    }

    /** Adds or updates a found device; a null name takes the device's own, else its address. */
    public void add(BluetoothDevice device, String name, BluetoothClass btClass, short rssi) {
        if (name == null) {
            name = device.getName() != null ? device.getName() : device.getAddress();
        }
        BtDevice found = null;
        for (BtDevice item : mDevices) {
            if (item.device.getAddress().equals(device.getAddress())) {
                found = item;
            }
        }
        if (found == null) {
            mDevices.add(new BtDevice(device, name, rssi));
        } else {
            found.name = name;
            found.rssi = rssi;
        }
        Collections.sort(mDevices, new Comparator<BtDevice>() {
            @Override
            public int compare(BtDevice a, BtDevice b) {
                return b.rssi - a.rssi;
            }
        });
    }

    /** Forgets the devices of an earlier scan. */
    public void clearCache() {
        mDevices.clear();
    }

    /** Forgets the devices and empties the list on screen. */
    public void clear() {
        mDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public BtDevice getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.bluetooth_device_item, parent, false);
        BtDevice item = getItem(position);
        TextView name = (TextView) view.findViewById(R.id.device_name);
        name.setText(item.name);
        name.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
        return view;
    }
}
