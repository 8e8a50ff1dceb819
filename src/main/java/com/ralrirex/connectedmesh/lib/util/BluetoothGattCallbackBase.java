/*
 * Base type whose hooks default to doing nothing and returning null.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.bluetooth.BluetoothGatt;

public abstract class BluetoothGattCallbackBase {
	public void onServicesDiscovered(BluetoothGatt gatt){}; 
	
	public byte[] getValue(){return null;}
	
}
