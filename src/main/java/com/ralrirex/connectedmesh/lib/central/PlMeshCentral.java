/*
 * Eagerly created singleton that sits between BleCentralManager and the mesh layer (MeshService,
 * MeshCommon). init must run first; until then the scan, connect and disconnect methods return
 * PL_INTERNAL_ERR and sendRawData does nothing. Scan results are filtered by the mode and enable
 * flag set by the last start*Scan call. A matching connectable device during a join is connected,
 * and each later status change drives a short setup handshake and numbered status callbacks.
 * Outgoing encrypted data is split into packets sized by the MTU reported through setMtuSize.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.lib.util.UtilLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;

public class PlMeshCentral implements CentralEventListener, ScanResultListener{
	private static final String TAG = "PlMeshCentral";
	/**
	 * Package-private so GattWriteTask can reach the manager through getInstance().
	 */
	BleCentralManager bleConnection = null;
	private int scanMode = Util.PL_BLE_SCAN_TYPE_HOMEID;
    private boolean scanEnabled = false;
    /**
     * The device last passed to connect; its address is used for status callbacks, received-data
     * handling and encryption, so it is null until connect runs.
     */
    private BluetoothDevice connectedDevice;
    private static PlMeshCentral instance = new PlMeshCentral();

    public static PlMeshCentral getInstance()
    {
        return instance;
    }

    public final void init(Context ctx)
    {
        bleConnection = BleCentralManager.getInstance();
        bleConnection.init(ctx);
        // Registering this object as both listeners routes link events and scan results into the
        // methods below.
        bleConnection.listener = this;
        bleConnection.scanListener = this;
    }

    @Override
    public final void onConnected()
    {
    }
    
    @Override
    public final void onDisconnected()
    {
    }
    
    @Override
    public final void onDataReceived(byte[] value)
    {
        MeshCommon.getInstance().handleReceivedData(value, connectedDevice);
    }

    @Override
    public final void onScanResult(BluetoothDevice device, byte[] advData)
    {
        // Results that arrive after a scan was disabled, for example by startJoinScan(false), are
        // dropped here.
        if (!scanEnabled) return;
        if (null == MeshService.getInstance().mCallback) return;

        if (Util.PL_BLE_SCAN_TYPE_HOMEID == scanMode)
        {
            String homeid = get_mesh_homeid(advData);
            String advname = device.getName();
            // A name "m_abc" is reported as "abc"; a null name or one without the prefix becomes
            // an empty string.
            if (advname != null && advname.startsWith("m_")) {
            	advname = advname.substring(2);
            }
            else {
            	advname = "";
            }
            if ( homeid != null)
            	MeshService.getInstance().mCallback.onHomeidFound(homeid, advname);
        }
        else if (Util.PL_BLE_SCAN_TYPE_CONNECTABLE == scanMode)
        {
            if (Util.isMeshConnectable(advData, MeshService.getInstance().API_get_mesh_info()))
            {
                PlLog.d(TAG, "##device found " + device.getAddress());
                // Only a join_state of 1 triggers a connect; setting it to 2 and stopping the scan
                // keeps later matches from connecting again.
                if (MeshService.join_state == 1)
                {
                    PlLog.d(TAG, "device found, central join " + device.getAddress());
                    startJoinScan(false);
                    MeshService.getInstance().clear_central_join_timeout();
                    MeshService.join_state = 2;
                    MeshService.join_mode = Util.PL_JOIN_MODE_CENTRAL;
                    MeshCommon.lastStatus = device.getAddress();
                    // connect sets connectedDevice, so the callback below reads this device's
                    // address, reported with status 1.
                    connect(device);
                    if (null != MeshService.getInstance().mCallback)
                    	MeshService.getInstance().mCallback.onMeshStatusChanged(1, connectedDevice.getAddress());
                }
            }
        }
        else if (Util.PL_BLE_SCAN_TYPE_DISCOVERABLE == scanMode)
        {
            if (Util.is_device_discoverable(advData))
            {
            	if (null != MeshService.getInstance().mCallback)
            		MeshService.getInstance().mCallback.onDiscoverableDeviceFound(device);
            }
        }
    }
    @Override
    public final void onDeviceStatusChanged(String address, int newState)
    {

        PlLog.d(TAG, "onDeviceStatusChanged status:" + newState + ", addr:" + address);

        if (newState == Util.PL_BLE_STATUS_READY)
        {
            // In add-device mode a 13-byte packet is built: header bytes 1 and 34, then the first
            // 11 bytes of genMeshSetData, which must hold at least 11; a null result exits the
            // mesh instead.
            if (MeshService.g_is_add_device) {
                byte [] tmp_set = MeshService.getInstance().genMeshSetData();
                if (tmp_set == null) {
                    MeshService.getInstance().API_exit_mesh();// exit mesh
                } else {
                    byte [] set = new byte [13];
                    set[0] = 1;
                    set[1] = 34;
                    System.arraycopy(tmp_set, 0, set, 2, 11);
                    sendRawData(set);
                }
            } else {
                MeshService.connection_st = true;
                // Otherwise the two-byte packet {1, 32} is sent and READY is reported as status 4.
                byte w_data[] = new byte[]{1, 32};
                sendRawData(w_data);
                MeshService.getInstance().g_central_joined = true;
                UtilLog.writeData(UtilLog.refFormatNowDate()+"#Central READY");
                if (null != MeshService.getInstance().mCallback)
                	MeshService.getInstance().mCallback.onMeshStatusChanged(4, connectedDevice.getAddress());
            }
        }
        else if (newState == Util.PL_BLE_STATUS_CONNECTED)
        {
            if (null != MeshService.getInstance().mCallback)
            	MeshService.getInstance().mCallback.onMeshStatusChanged(3, connectedDevice.getAddress());
        }
        else if (newState == Util.PL_BLE_STATUS_RECONNECTING)
        {
            if (null != MeshService.getInstance().mCallback)
            	MeshService.getInstance().mCallback.onMeshStatusChanged(2, connectedDevice.getAddress());
        }
        else
        {
            // Every other state is treated as an exit: the mesh is torn down, packetSize falls
            // back to 20 and status 5 is reported with an empty address.
            MeshService.connection_st = false;
            MeshCommon.getInstance().meshExited();
            MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED", "");
            PlLog.w(TAG, "Central Exited");
            UtilLog.writeData(UtilLog.refFormatNowDate()+"#Central Exited");
            MeshCommon.getInstance().packetSize = 20;
            if (null != MeshService.getInstance().mCallback)
            	MeshService.getInstance().mCallback.onMeshStatusChanged(5, "");
        }
    }

    @Override
    public final void setMtuSize(int new_size)
    {
        // The reported MTU becomes packetSize, the limit sendEncryptedData splits against.
        MeshCommon.getInstance().packetSize = new_size;
    }
    /**
     * Each start*Scan method sets the enable flag and mode before starting or stopping the scan,
     * so disabling also changes the mode; it returns the result of scanDevices.
     */
    public final int startHomeIdScan(boolean enable)
    {
    	if (null == bleConnection) {
    		return Util.PL_INTERNAL_ERR;
    	}
        scanEnabled = enable;
        scanMode = Util.PL_BLE_SCAN_TYPE_HOMEID;
        return bleConnection.scanDevices(enable);
    }
    public final int startJoinScan(boolean enable)
    {
    	if (null == bleConnection) {
    		return Util.PL_INTERNAL_ERR;
    	}
        scanEnabled = enable;
        scanMode = Util.PL_BLE_SCAN_TYPE_CONNECTABLE;
        return bleConnection.scanDevices(enable);
    }

    public final int startDiscoverScan(boolean enable)
    {
    	if (null == bleConnection) {
    		return Util.PL_INTERNAL_ERR;
    	}
        scanEnabled = enable;
        scanMode = Util.PL_BLE_SCAN_TYPE_DISCOVERABLE;
        return bleConnection.scanDevices(enable);
    }
    public final int connect(BluetoothDevice dev)
    {
    	if (null == bleConnection) {
    		return Util.PL_INTERNAL_ERR;
    	}
        // One write and one notify characteristic UUID are passed, along with
        // MeshService.MAX_MTU_SIZE as the MTU to request.
        ArrayList<UUID> char_uuid_write = new ArrayList<UUID>();
        ArrayList<UUID> char_uuid_notify = new ArrayList<UUID>();
        char_uuid_write.clear();
        char_uuid_write.add(Util.UUID_WRITE);
        char_uuid_notify.clear();
        char_uuid_notify.add(Util.UUID_NOTIFY);
        connectedDevice = dev;
        return bleConnection.connect(dev, MeshService.MAX_MTU_SIZE, char_uuid_write, char_uuid_notify, null);
    }
    public final int disconnect()
    {
    	if (null == bleConnection) {
    		return Util.PL_INTERNAL_ERR;
    	}
        return bleConnection.disconnect();
    }
    /**
     * encrypt data and send it to remote, split into segments when larger than the packet size
     *
     * @param value data send
     */
    public final void sendEncryptedData(byte[] value) {
        byte[] encryptedSend = MeshCommon.getInstance().sendEncry(Util.hexStringToBytes(connectedDevice.getAddress()), value, value.length);
        PlLog.d(TAG, encryptedSend.length + "/" + MeshCommon.getInstance().packetSize + ", sendBtDataEncry:" + Util.byte2HexStr_haspace(encryptedSend));
        // A result that fits in one packet is sent whole; otherwise each segment carries a 3-byte
        // header, so packetSize must exceed 3.
        if (MeshCommon.getInstance().packetSize >= encryptedSend.length) {
            BleCentralManager.getInstance().sendPacket(encryptedSend, 0, true, Util.UUID_SERVICE, Util.UUID_WRITE);
        } else {
            byte[] segmentData;
            byte count = 1;
            int pos = 0;
            byte total_packet_num = 0;
            // Segment count is a ceiling division; with packetSize 20 and 40 encrypted bytes, 40 %
            // 17 is 6, so the count is 40/17 + 1 = 3.
            if (encryptedSend.length%(MeshCommon.getInstance().packetSize - 3) == 0) {
                total_packet_num = (byte)(encryptedSend.length / (MeshCommon.getInstance().packetSize-3));
            } else {
                total_packet_num = (byte)(encryptedSend.length / (MeshCommon.getInstance().packetSize-3) + 1);
            }
            while (pos < encryptedSend.length) {
                // Continuing the example, segments are 20, 20 and 9 bytes long, carrying 17, 17
                // and 6 payload bytes.
                int size = ((encryptedSend.length - pos) >= (MeshCommon.getInstance().packetSize - 3))?MeshCommon.getInstance().packetSize:(encryptedSend.length-pos+3);
                segmentData = new byte[size];
                segmentData[0] = 1;
                segmentData[1] = 33;
                // The total sits in the high nibble and the 1-based index in the low nibble,
                // giving 0x31, 0x32, 0x33; both are masked to four bits.
                segmentData[2] = (byte)((total_packet_num & 0x0f) << 4 | (count++ & 0x0f));
                System.arraycopy(encryptedSend, pos, segmentData, 3, size - 3);
                pos += (size - 3);
                BleCentralManager.getInstance().sendPacket(segmentData, 0, true, Util.UUID_SERVICE, Util.UUID_WRITE);
                // Blocks the caller 15 ms between segments.
                Util.sleep(15);
            }
        }
    }
    /**
     * Sends the bytes as given, with no encryption or splitting, and silently drops them if init
     * has not run.
     */
    public final void sendRawData(byte[] data) {
    	if (null != bleConnection) {
	        bleConnection.sendPacket(data, 0, true, Util.UUID_SERVICE, Util.UUID_WRITE);
    	}
    }

    private static byte[] homeIdPattern = {(byte)0xFF, (byte)0xFF, (byte)0xC0, (byte)0xFF, 0x02};
    //return the homeid as a string when found, otherwise null
    private String get_mesh_homeid(byte[] advData) {
        // The advertisement is walked as a series of length/type/data records, where length counts
        // the type byte plus the data.
        ByteBuffer buf = ByteBuffer.wrap(advData).order(ByteOrder.LITTLE_ENDIAN);
        byte type = 0;
        byte length = 0;
        byte[] strBytes = new byte[5];
        while (buf.remaining() > 2) {  // At least 3 bytes to be present (length, type and single byte of data)
            length = buf.get();
            if (length == 0) {  // Data with zero length field means that there is no more actual data
                break;
            } else {
                type =  buf.get();
                // Only manufacturer-specific records (type 0xFF) with length above 5 are tested
                // against homeIdPattern and a fifth byte of 1 or 2. On a match, the next 4 bytes
                // are converted by Util.byte2int and returned as a decimal string.
                if (type == (byte)0xFF && length > 5) {
                    buf.get(strBytes, 0, 5);
                    if (Util.byte_equal(strBytes, homeIdPattern, 0, 4) && (strBytes[4] == 0x01 || strBytes[4]==0x02)) {
                        byte[] strInt = new byte[4];
                        buf.get(strInt, 0, 4); //get homeid 4bytes
                        return String.valueOf(Util.byte2int(strInt));
                    }
                    // A failed match moves back over the 5 bytes just read, so the skip below
                    // starts from just after the type byte.
                    buf.position(buf.position()-5); //if not match, rewind
                }
                // advance the buffer position to the next item
                byte skip = (byte)(length-1);
                if (skip > 0) {
                    buf.position(buf.position() + skip);
                }
            }
        }
        return null;
    }
}
