/*
 * Runs the peripheral side of the mesh as a GATT server that peers connect to. start opens the
 * server and builds one primary service holding a writable characteristic and a notifying one;
 * stop closes the server and empties the shared peer list. The server callback adds a PeerRecord
 * to the static peerRecords on each connection and removes it on disconnection, and it passes each
 * write to UUID_WRITE to MeshCommon.handleReceivedData. Within this class all outgoing data goes
 * through sendToDevice, which sets the notify characteristic's value and notifies one peer. start
 * must succeed before anything is sent, because sendToDevice returns early while no server is
 * open.
 */
package com.ralrirex.connectedmesh.lib.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;

/**
 * Singleton for peripheral mode: a GATT server with the mesh service that nodes connect to. Peers
 * write to UUID_WRITE and get data by notification on UUID_NOTIFY.
 */
public class PlMeshPeripheral {
    private static final String TAG = "PlMeshPeripheral";

    /**
     * One record is added per connection event, so a device that connects twice gets two records,
     * and a disconnection removes only the first match. The list is static so that
     * MeshService.API_send_profile_data can walk it in peripheral mode.
     */
    public static ArrayList<MeshCommon.PeerRecord> peerRecords = new ArrayList<MeshCommon.PeerRecord>();

    /**
     * Null until start succeeds and null again after stop; sendToDevice checks it before
     * notifying.
     */
    private BluetoothGattServer gattServer = null;
    /**
     * Shared by every peer: sendToDevice overwrites its value before each notification, so it only
     * ever holds the bytes of the latest send.
     */
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    private int dataEventCount = 0;
    private static PlMeshPeripheral instance = new PlMeshPeripheral();

    public static PlMeshPeripheral getInstance()
    {
        return instance;
    }

    /**
     * Returns PL_BT_ERR when there is no Bluetooth manager or adapter, when the adapter is off, or
     * when the server cannot be opened; otherwise it builds the service and returns PL_OK.
     */
    public final int start(Context ctx)
    {
        BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (null == manager || null == manager.getAdapter() || !manager.getAdapter().isEnabled()) {
            PlLog.e(TAG, "start: no bluetooth");
            return Util.PL_BT_ERR;
        }

        // serverCallback receives every connection change and write request for this server.
        gattServer = manager.openGattServer(ctx, serverCallback);
        if (null == gattServer) {
            PlLog.e(TAG, "start: no gatt server");
            return Util.PL_BT_ERR;
        }

        // The write characteristic accepts writes with and without a response. The notify
        // characteristic carries a client configuration descriptor so that peers can switch
        // notifications on, and onDescriptorWriteRequest acknowledges that write.
        BluetoothGattService service = new BluetoothGattService(Util.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Util.UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(Util.UUID_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(Util.UUID_CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        gattServer.addService(service);
        return Util.PL_OK;
    }

    public final void stop()
    {
        // When no server is open, the server is left alone, but peerRecords is emptied either way.
        if (null != gattServer) {
            gattServer.close();
            gattServer = null;
        }
        peerRecords.clear();
    }

    private final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
        {
            PlLog.d(TAG, "peer " + device.getAddress() + " state " + newState);
            // Only the connected and disconnected states change anything; any other state is just
            // logged.
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                MeshCommon.PeerRecord record = new MeshCommon.PeerRecord();
                record.device = device;
                peerRecords.add(record);
            } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                // Matches by exact address string. MeshCommon is told about the disconnection even
                // when no record matched.
                for (int i = 0; i < peerRecords.size(); i++) {
                    if (device.getAddress().equals(peerRecords.get(i).device.getAddress())) {
                        peerRecords.remove(i);
                        break;
                    }
                }
                MeshCommon.getInstance().deviceDisconnected(Util.hexStringToBytes(device.getAddress()));
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
        {
            // Writes to any other characteristic are dropped without a response, even when the
            // peer asked for one.
            if (!Util.UUID_WRITE.equals(characteristic.getUuid()))
                return;
            // The response echoes the offset and value with GATT_SUCCESS before the data is
            // handled. preparedWrite is not checked, so each write's value is handled on its own.
            if (responseNeeded)
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            MeshCommon.getInstance().handleReceivedData(value, device);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
        {
            // Every descriptor write is accepted and nothing is stored, so notifications go out
            // whatever the peer wrote to the descriptor.
            if (responseNeeded)
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
    };

    /**
     * Notifies one peer with the data.
     */
    public final void sendToDevice(byte[] data, BluetoothDevice dev)
    {
        // Does nothing before start or after stop.
        if (null == gattServer)
            return;
        PlLog.d(TAG, "notify " + dev.getAddress() + ": " + Util.byte2HexStr_haspace(data));
        notifyCharacteristic.setValue(data);
        // Passing false for confirm sends a notification, not an indication.
        gattServer.notifyCharacteristicChanged(dev, notifyCharacteristic, false);
    }

    public final void sendToAll(byte[] data)
    {
        for (int i = 0; i < peerRecords.size(); i++) {
            sendToDevice(data, peerRecords.get(i).device);
        }
    }

    /**
     * Answers a peer's password request with {2, 0x00} and the mesh password.
     */
    public final void handlePasswordRequest(byte[] data, BluetoothDevice device)
    {
        // The reply is two header bytes followed by the mesh password. For example, the password
        // '1','2','3','4' gives the six bytes {2, 0, '1', '2', '3', '4'}.
        byte[] rsp = new byte[2 + MeshService.pwd.length];
        rsp[0] = 2;
        rsp[1] = 0x00;
        System.arraycopy(MeshService.pwd, 0, rsp, 2, MeshService.pwd.length);
        sendToDevice(rsp, device);
    }

    public final void handleJoinConfirm(BluetoothDevice device)
    {
        PlLog.w(TAG, "Peripheral joined through " + device.getAddress());
        // Setting connection_st means API_send_profile_data no longer returns PL_MESH_NOT_JOINED.
        // Status 4 is then reported with the address of the peer that confirmed.
        MeshService.connection_st = true;
        if (null != MeshService.getInstance().mCallback)
            MeshService.getInstance().mCallback.onMeshStatusChanged(4, device.getAddress());
    }

    /**
     * Passes a peer's command on to every other peer, encrypted for each link.
     */
    public final void handlePeerCommand(byte[] data, BluetoothDevice device)
    {
        // The sender is skipped by address. Each other peer gets its own copy, passed through
        // sendEncry with that peer's address.
        for (int i = 0; i < peerRecords.size(); i++) {
            BluetoothDevice peer = peerRecords.get(i).device;
            if (peer.getAddress().equals(device.getAddress()))
                continue;
            byte[] encrypted = MeshCommon.getInstance().sendEncry(Util.hexStringToBytes(peer.getAddress()), data, data.length);
            sendToDevice(encrypted, peer);
        }
    }

    public final void onDataEvent()
    {
        dataEventCount++;
    }

    public final void updateVAddr(String btaddr, byte[] vaddr)
    {
        for (int i = 0; i < peerRecords.size(); i++) {
            // Matches addresses ignoring case, and every matching record gets the same vaddr array
            // reference.
            if (peerRecords.get(i).device.getAddress().equalsIgnoreCase(btaddr)) {
                peerRecords.get(i).vAddr = vaddr;
            }
        }
    }
}
