/*
 * Carries one pending characteristic write and performs it when its base callback reports
 * discovered services. The write goes to the characteristic found by service and characteristic
 * UUID, with or without response. The hook can first block for a set delay. If the GATT handle,
 * service or characteristic is missing, nothing is written, and the command is reported complete
 * to the BleCentralManager that PlMeshCentral holds.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ralrirex.connectedmesh.lib.util.BluetoothGattCallbackBase;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.UUID;

class GattWriteTask extends BluetoothGattCallbackBase
{
    private static final String TAG = GattWriteTask.class.getSimpleName();

    private byte[] data;
    private BluetoothDevice device;
    private UUID serviceUuid;
    private UUID characteristicUuid;
    private boolean noResponse;
    /**
     * Milliseconds to block before writing; zero or a negative value skips the wait.
     */
    private int delay = 0;

    public GattWriteTask(byte[] _data, BluetoothDevice _dev, int _delay_ms, boolean _noResponse, UUID _serviceUuid, UUID _characteristicUuid )
    {
        data = _data;
        device = _dev;
        characteristicUuid = _characteristicUuid;
        serviceUuid = _serviceUuid;
        noResponse = _noResponse;
        delay = _delay_ms;
    }

    @Override
    public final byte[] getValue() 
    {
        return data;
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt) 
    {
    	// The sleep blocks whichever thread invokes this callback.
    	if (delay > 0)
    		Util.sleep(delay);
        PlLog.d(TAG, "send " + data.length + ", " + Util.byte2HexStr_haspace(data));
        
        // A null handle still counts as a finished command, so the manager is told the command is
        // complete before returning.
        if (gatt == null) {
            PlLog.e(TAG, "lost connection");
            if (null != PlMeshCentral.getInstance().bleConnection)
	        	PlMeshCentral.getInstance().bleConnection.onCommandComplete();
            return;
        }
        
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null)
        {
        	PlLog.e(TAG, "service not found!");
	        if (null != PlMeshCentral.getInstance().bleConnection)
	        	PlMeshCentral.getInstance().bleConnection.onCommandComplete();
            return;
        }
        
        BluetoothGattCharacteristic charac = service.getCharacteristic(characteristicUuid);
        if (charac == null)
        {
            PlLog.e(TAG, "char not found!");
	        if (null != PlMeshCentral.getInstance().bleConnection)
	        	PlMeshCentral.getInstance().bleConnection.onCommandComplete();
            return;
        }

        // The value and write type are set on the characteristic object before
        // writeCharacteristic, which sends whatever that object holds.
        charac.setValue(data);

        // WRITE_TYPE_NO_RESPONSE sends without a remote acknowledgement; WRITE_TYPE_DEFAULT
        // requests one.
        if (noResponse)
        	charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    	else
    		charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        gatt.writeCharacteristic(charac);
        
    }
}
