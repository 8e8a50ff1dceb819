/*
 * Receives the platform's GATT callbacks for the link opened by BleCentralManager and advances its
 * connection sequence by editing the manager's package-level fields. On connect it requests the
 * MTU; the MTU answer starts service discovery; discovery checks the expected characteristics and
 * starts enabling notifications; each descriptor write enables the next until the link is reported
 * READY. A drop either schedules a reconnect or reports the disconnect, depending on connectIntent
 * and retryCount. Write completions release the manager's write queue, and notification values go
 * straight to the listener.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

final class GattEventCallback extends BluetoothGattCallback
{
    private static final String TAG = "PlBleService";

    final BleCentralManager manager;

    GattEventCallback(BleCentralManager manager)
    {
        super();
        this.manager = manager;
    }

    /**
     * Only the connected and disconnected states are acted on; the status code is logged but does
     * not choose a branch.
     */
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        PlLog.d(TAG, "connection status = " + status + ", newState = " + newState + ", " + manager.connectIntent + " " + manager.retryCount);

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Util.sleep(100);

            // Uses the handle stored by connectGatt; the stored MTU already includes the 3-byte
            // header.
            manager.gatt.requestMtu(manager.mtu);

            // retry requestMtu until onMtuChanged arrives
            manager.mtuRetries = 3;
            BleCentralManager.mHandler.postDelayed(manager.mtuRetryTask, 1500);

            manager.connectionState = Util.PL_BLE_STATUS_CONNECTED;
            if(null != manager.listener)
                manager.listener.onDeviceStatusChanged(gatt.getDevice().getAddress(), Util.PL_BLE_STATUS_CONNECTED);

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            manager.cancelMtuRetry();

            // Closing here is what releases the handle, since disconnect only calls
            // gatt.disconnect and drops the reference.
            gatt.close();

            manager.gatt = null;
            manager.connectionState = Util.PL_BLE_STATUS_DISCONNECTED;

            // Reconnects only if no disconnect was requested and retries remain: starting from 8,
            // drops seeing 8 down to 1 each schedule a retry, and the next drop, seeing 0, is
            // reported as DISCONNECTED.
            if (0 == manager.connectIntent && manager.retryCount > 0) {

                // Passes mtu - 3 because connectInternal adds the header again; the manager's own
                // lists are safe to pass because connectInternal copies them before clearing.
                manager.reconnect(manager.mtu - 3, manager.writeUuids, manager.notifyUuids, manager.readUuids);

                if (null != manager.listener)
                    manager.listener.onDeviceStatusChanged(
                            gatt.getDevice().getAddress(),
                            Util.PL_BLE_STATUS_RECONNECTING);

            } else {    //connectIntent != CONNECT (0) or no more retry


                if (null != manager.listener)
                    manager.listener.onDeviceStatusChanged(
                            gatt.getDevice().getAddress(),
                            Util.PL_BLE_STATUS_DISCONNECTED);

            }
        }
    }

    /**
     * A failed discovery status ends the link through disconnect, which also stops automatic
     * reconnection.
     */
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        PlLog.d(TAG, "onServicesDiscovered: status = " + status);

        if(status != BluetoothGatt.GATT_SUCCESS)
        {
            PlLog.e(TAG, "service call# " + status);
            manager.disconnect();
            return ;
        }

        // Cleared each time so a rediscovery does not keep characteristics from an earlier handle.
        manager.foundCharacteristics.clear();

        int char_find_num = 0;

        // Every characteristic of every service is compared with all three lists by string form;
        // each match adds one, so a UUID listed twice or present under two services counts more
        // than once.
        for(BluetoothGattService gattService : gatt.getServices())
        {
            for(BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics())
            {
                for(int i = 0 ; i < manager.writeUuids.size() ; i++)
                {
                    if(manager.writeUuids.get(i).toString().equals(gattCharacteristic.getUuid().toString()))
                    {
                        char_find_num++;
                    }
                }

                for(int i = 0 ; i < manager.readUuids.size() ; i++)
                {
                    if(manager.readUuids.get(i).toString().equals(gattCharacteristic.getUuid().toString()))
                    {
                        char_find_num++;
                    }
                }

                for(int i = 0 ; i < manager.notifyUuids.size() ; i++)
                {
                    if(manager.notifyUuids.get(i).toString().equals(gattCharacteristic.getUuid().toString()))
                    {
                        // Only notify matches are kept, since they are the ones needing a
                        // descriptor write after discovery.
                        manager.foundCharacteristics.add(gattCharacteristic);
                        char_find_num++;
                    }
                }
            }
        }

        //Disconnect if not all expected characteristics were found
        if(char_find_num < manager.expectedCharCount)
        {
            if(null != manager.listener)
                manager.listener.onDeviceStatusChanged(
                        gatt.getDevice().getAddress(),
                        Util.PL_BLE_STATUS_CHAR_ERR);

            PlLog.e(TAG, "char found " + char_find_num + "/" + manager.expectedCharCount + ", call disconnect");

            for(BluetoothGattService gattService : gatt.getServices())
            {
                PlLog.w(TAG, "serv " + gattService.getUuid().toString());
                for(BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics())
                {
                    PlLog.w(TAG, "char " + gattCharacteristic.getUuid().toString());
                }
            }


            manager.disconnect();

            return;
        }

        // Starts the notification chain at the first kept characteristic; onDescriptorWrite moves
        // on from here.
        manager.charIndex = 0;

        if (manager.foundCharacteristics.size() > 0) {
            Util.sleep(100);
            manager.enableNotification(
                manager.foundCharacteristics.get(manager.charIndex));
        } else {// Characteristics found but no notification defined.
            manager.connectionState = Util.PL_BLE_STATUS_READY;
            // Zeroing retries means a later drop of this ready link is reported rather than
            // retried.
            manager.retryCount = 0;

            if (null != manager.listener)
                manager.listener.onDeviceStatusChanged(
                    gatt.getDevice().getAddress(),
                    Util.PL_BLE_STATUS_READY);
        }
    }

    /**
     * Forwards each notification's value to the listener as received.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        PlLog.d(TAG, "recv data:" + Util.byte2HexStr_haspace(characteristic.getValue()));
        if(null != manager.listener)
            manager.listener.onDataReceived(characteristic.getValue());
    }

    /**
     * Frees the next queued write whatever the status, so a failed write does not stall the queue.
     */
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status)
    {
        if(null != manager.listener)
        {
            manager.commandQueue.getFirst();
        }

        //Release the serialized gatt-write queue
        manager.onCommandComplete();
    }

    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status)
    {

        PlLog.d(TAG, "onCharacteristicRead " + status);
    }

    /**
     * The status is not checked: any MTU answer stops the retries and starts service discovery,
     * keeping MTU negotiation before discovery. The listener gets the payload size, e.g. 247
     * becomes 244.
     */
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

        manager.cancelMtuRetry();

        PlLog.d(TAG, "onMtuChanged " + (mtu - 3));
        manager.gatt.discoverServices();

        if(null != manager.listener)
            manager.listener.setMtuSize(mtu - 3);
    }

    /**
     * On success it advances charIndex and enables the next kept characteristic, or, with none
     * left, marks the link READY and zeroes retries. On failure it reports the error and
     * disconnects 200 ms later on mHandler, which also ends automatic reconnection.
     */
    public void onDescriptorWrite(BluetoothGatt gatt,
                           BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            manager.charIndex++;
            if (manager.charIndex < manager.foundCharacteristics.size()) {
                // enable the next notification, continued in the next onDescriptorWrite
                manager.enableNotification(manager.foundCharacteristics.get(manager.charIndex));
            } else {
                manager.connectionState = Util.PL_BLE_STATUS_READY;
                manager.retryCount = 0;
                if(null != manager.listener)
                {
                    PlLog.w(TAG, "onDescriptorWrite PL_BLE_STATUS_READY ");
                    manager.listener.onDeviceStatusChanged(
                            gatt.getDevice().getAddress(),
                            Util.PL_BLE_STATUS_READY);
                }
            }
        } else {
            PlLog.e(TAG, "onDescriptorWrite NOTIFY_ERR ");
            if(null != manager.listener)
                manager.listener.onDeviceStatusChanged(
                        gatt.getDevice().getAddress(),
                        Util.PL_BLE_STATUS_ENABLE_NOTIFY_ERR);

            BleCentralManager.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    manager.disconnect();
                }
            }, 200);

        }
    }
}
