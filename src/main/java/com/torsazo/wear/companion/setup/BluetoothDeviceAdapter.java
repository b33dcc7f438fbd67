package com.torsazo.wear.companion.setup;

public class BluetoothDeviceAdapter {
}
