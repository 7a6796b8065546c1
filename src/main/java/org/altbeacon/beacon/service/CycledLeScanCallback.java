/*
 * Receives Bluetooth LE scan results, plus a signal at the end of each scan cycle.
 */
package org.altbeacon.beacon.service;

import android.bluetooth.BluetoothDevice;

public interface CycledLeScanCallback {
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
    public void onCycleEnd();
}
