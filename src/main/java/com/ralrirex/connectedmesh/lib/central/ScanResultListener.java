/*
 * Callback that receives each scanned device with its raw advertisement bytes.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;

public interface ScanResultListener
{
    public void onScanResult(BluetoothDevice dev, byte[] advData);
}
