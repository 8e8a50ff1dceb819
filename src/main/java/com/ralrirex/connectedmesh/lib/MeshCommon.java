/*
 * Bridges Bluetooth LE links and the native mesh library. Incoming bytes are reassembled if they
 * are segmented, passed to the native processData, and the decoded frame is routed by its first
 * byte to command, response or data-event handling. That handling updates MeshService state, its
 * device list and the app callback. Outgoing frames reach the radio through sendData, which picks
 * the central link or a peripheral peer by join mode, and through startAdvertise, which wraps a
 * payload in manufacturer data. One eagerly built instance holds the reassembly buffer and the
 * advertiser, and per-peer flags live in the PlMeshPeripheral peer list.
 */
package com.ralrirex.connectedmesh.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.lib.util.UtilLog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

/**
 * 这个类主要来处理一些mesh回调，或者对部分mesh功能在App层面实现
 *
 */

public class MeshCommon {
    static {
        // The library must load before any native method below is called; if it is not found,
        // class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    private static final String TAG = "MeshCommon";


    //JNI interfaces
    public native String helloFromJNI();
    public native void setHomeidPassword(byte[] homeId, byte[] password);
    /**
     * Called by handleReceivedData with the sender's MAC bytes and the whole frame. A null or
     * empty result means the native layer consumed the frame; otherwise byte 0 of the result
     * selects the handler.
     */
    public native byte[] processData(byte[] src,byte[] data, int len);
    public native byte[] sendEncry(byte[] src,byte[] data, int len);
    public native void meshExited();
    public native void deviceDisconnected(byte[] src);
    public native byte[] genCreateData(byte[] passwd, int len);
    /**
     * Static initialisers run in textual order, so the library is already loaded when this single
     * shared instance is built.
     */
    private static MeshCommon instance = new MeshCommon();
    public static MeshCommon getInstance() { return instance;}


    public int packetSize = 20;



    public static String lastStatus;

    private BluetoothAdapter bluetoothAdapter;

    private BluetoothLeAdvertiser advertiser;

    /**
     * One entry of PlMeshPeripheral.peerRecords, looked up by the device's Bluetooth address.
     */
    public static final class PeerRecord {
        public BluetoothDevice device;
        /**
         * Starts at FLAG_OFF and becomes FLAG_ON once the peer sends a frame starting with 1,
         * 0x19. handleCommand skips password requests from flagged peers.
         */
        public int flag;
        public byte[] vAddr;

        public PeerRecord() {
            this.flag = 0;
        }
    }


    /**
     * The only two values stored in PeerRecord.flag.
     */
    private static int FLAG_OFF = 0;
    private static int FLAG_ON = 1;

    /**
     * Walks the whole peer list and marks every record whose address matches dev, so duplicate
     * records for one address are all set to FLAG_ON. dev and each record's device must be
     * non-null.
     */
    public static void setDeviceFlag(BluetoothDevice dev, int type) {
        for(int i=0; i< PlMeshPeripheral.peerRecords.size(); i++) {
            if (dev.getAddress().equals(PlMeshPeripheral.peerRecords.get(i).device.getAddress())) {
                PlMeshPeripheral.peerRecords.get(i).flag = FLAG_ON;
            }
        }
    }
    /**
     * Returns the flag of the first record whose address matches, or FLAG_OFF when no record
     * matches, for example for a peer that never joined.
     */
    public static int getDeviceFlag(BluetoothDevice dev) {
        for(int i=0; i< PlMeshPeripheral.peerRecords.size(); i++) {
            if (dev.getAddress().equals(PlMeshPeripheral.peerRecords.get(i).device.getAddress())) {
                return PlMeshPeripheral.peerRecords.get(i).flag;
            }
        }
        return FLAG_OFF;
    }


    private static int STATE_INIT       = 0;
    private static int STATE_READY      = 1;
    private static int STATE_CONNECTED  = 2;
    private static int STATE_ERROR      = 3;

    public final void setBluetoothAdapter(final BluetoothAdapter b) {
        bluetoothAdapter = b;
    }

    /**
     * Chooses the link by MeshService.join_mode. In central mode the device argument is not used
     * and the frame goes over the single central link; in any other mode nothing is sent.
     */
    static void sendData(byte[] device, byte[] data, int len) {
        PlLog.d(TAG, "jni send: " + Util.byte2HexStr_haspace(data, 0, len));
        switch (MeshService.join_mode) {
            case Util.PL_JOIN_MODE_CENTRAL:
                PlMeshCentral.getInstance().sendRawData(data);
                break;
            case Util.PL_JOIN_MODE_PERIPHERAL:
                for(int i=0; i< PlMeshPeripheral.peerRecords.size(); i++) {
                    // Compares only the first six bytes of device with the bytes derived from the
                    // peer's address string; the first match gets the frame and the search stops.
                    if(Util.byte_equal( device, Util.hexStringToBytes(PlMeshPeripheral.peerRecords.get(i).device.getAddress()), 0, 6) ) {
                        PlMeshPeripheral.getInstance().sendToDevice(data, PlMeshPeripheral.peerRecords.get(i).device);
                        return;
                    }
                }
                // If no peer matches, for example with a broadcast or unknown destination, the
                // frame is sent to every connected peer.
                PlMeshPeripheral.getInstance().sendToAll(data);
                break;

            default:
                break;
        }
    }


    //
    //=============================== Mesh Common ====================================//
    //

    public static byte[] buildMeshPacket(byte[] vaddr, byte channel, byte[] data) {
        // Ten header bytes precede the data: two bytes of data give a 12-byte packet.
        byte[] payload = new byte[10+data.length];

        final byte MIN_DATA_LEN = 8;

        if (payload.length < MIN_DATA_LEN) {
            return null;
        }
        // Layout: byte 0 is 3, then vaddr from byte 1, then the channel right after it, then the
        // local vaddr at bytes 6 to 9, then the data. With a 4-byte vaddr the channel lands at
        // byte 5 and the fields meet exactly.
        payload[0] = 3;
        System.arraycopy(vaddr, 0, payload, 1, 
				vaddr.length);
        payload[1 + vaddr.length] = channel;
        // MeshService.own_vAddr is filled by command 0x0A in handleCommand, so packets built
        // before that carry whatever it held at that point.
        System.arraycopy(MeshService.own_vAddr, 0, payload, 6, 4);
        System.arraycopy(data, 0, payload, 10, data.length);

        return payload;
    }

    /**
     * Reassembly state kept across calls. It holds at most 255 payload bytes, and it is reset
     * after a message completes, after an overflow, or when a segment with sequence 1 arrives.
     */
    private byte[] segmentBuffer = new byte[255];
    private int segmentLength = 0;
    private int lastSegmentSeq = 0;

    /**
     * Segments carry three header bytes, and byte 2 holds the sequence position. It returns the
     * joined payload once the last segment arrives, and null for every earlier, out-of-order or
     * too-short segment.
     */
    public byte[] processSegmentPDU(byte[] data_in) {

        if (data_in.length < 3) {
            return null;
        }

        // The low nibble is this segment's number and the high nibble is the total. Byte 0x32
        // gives segment 2 of 3; a total of 0 never matches a valid seq, so such a message never
        // completes.
        int seq = data_in[2] & 0x0f;
        int total_seq = (data_in[2] >> 4) & 0x0f;

        PlLog.d(TAG, "segment packet, in seq:" + seq + ", local seq:" + lastSegmentSeq);

        // Segments must arrive strictly in order starting at 1; a repeat or gap is dropped. A
        // first segment always starts a new message, discarding a partial one whose rest was lost.
        if (seq == 1) {
            lastSegmentSeq = 0;
            segmentLength = 0;
        }
        if (seq != (lastSegmentSeq + 1)) {
            return null;
        }

        // Each segment adds length minus 3 bytes. With 250 bytes already buffered, a 10-byte
        // segment adds 7, which exceeds the 5 bytes left, so the partial message is dropped.
        if (data_in.length - 3 > segmentBuffer.length - segmentLength) {
            PlLog.e(TAG, "segment packet too long, len:" + segmentLength + "+" + (data_in.length - 3));
            lastSegmentSeq = 0;
            segmentLength = 0;
            return null;
        }

        System.arraycopy(data_in, 3, segmentBuffer, segmentLength, data_in.length - 3);
        segmentLength += data_in.length - 3;
        lastSegmentSeq = seq;

        // When seq equals the total, an exact-length copy is returned and the buffer is freed for
        // the next message. For example, segments 1/3, 2/3 and 3/3 with 17 payload bytes each
        // yield 51 bytes.
        if (total_seq == seq) {
            byte[] ret_data = new byte[segmentLength];
            System.arraycopy(segmentBuffer, 0, ret_data, 0, segmentLength);

            PlLog.d(TAG, "unsegment ok." + Util.byte2HexStr(ret_data));
            lastSegmentSeq = 0;
            segmentLength = 0;
            return ret_data;
        } else {
            return null;
        }
    }

    /**
     * Entry point for raw bytes from a peer or from the central link. An empty frame is ignored, a
     * segmented frame waits until it is complete, and the decoded result is then dispatched.
     */
    public final void handleReceivedData(byte[] data_in, BluetoothDevice device) {
        if (0 == data_in.length) return;

        // A frame starting with 1, 0x19 marks the sender's peer record before decoding, which
        // later stops handleCommand from answering that peer's password requests.
        if ((data_in.length >= 2) && (1 == data_in[0]) && (0x19 == data_in[1])) {
            setDeviceFlag(device, FLAG_ON);
        }


        // Frames starting with 4, 4 are segments; only the fully reassembled payload, without
        // segment headers, reaches the native decoder.
        if ((data_in.length >= 2) && (4 == data_in[0]) && (4 == data_in[1])) {

            data_in = processSegmentPDU(data_in);
            if (data_in == null) {
                PlLog.d(TAG, "segment return");
                return;
            }

        }

        // The sender's MAC is passed as bytes so the native layer can tell peers apart.
        byte data[] = processData(Util.hexStringToBytes(device == null ? null : device.getAddress()), data_in, data_in.length);

        if (data == null || 0 == data.length) {
            PlLog.d(TAG, "jni processed: " + Util.byte2HexStr_haspace(data_in));
            return;
        }

        PlLog.d(TAG, "mesh recv: " + Util.byte2HexStr_haspace(data));

        // Byte 0 of the decoded frame selects the path: 1 is a command, 2 is a response, 3 is a
        // data event; other values are dropped.
        switch( data[0] ) {
            case 1:
                handleCommand(data, device);
                break;

            case 2:
                if(data.length < 2) {
                    PlLog.e(TAG, "process_mesh_response len err " + data.length);
                    break;
                }


                switch(data[1]) {
                    case 0x16:

                        //Welcome to mesh
                        if(data.length >= 3)
                        {
                            if(MeshService.join_mode == Util.PL_JOIN_MODE_CENTRAL) {
                                // Byte 2 is a result code: 0 marks the central as connected,
                                // clears the device list, broadcasts the connected intent and
                                // reports status 6. Any other value reports status 9.
                                if (0 == data[2]) {
                                    MeshService.connection_st = true;
                                    MeshService.getInstance().API_get_list().clear();
                                    MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED", "");
                                    if (null != MeshService.getInstance().mCallback) {
                                        MeshService.getInstance().mCallback.onMeshStatusChanged(6, "");
                                    }
                                    PlLog.w(TAG, "Central Welcome ");
                                    UtilLog.writeData(UtilLog.refFormatNowDate() + "#Central Welcome");
                                } else {
                                    if (null != MeshService.getInstance().mCallback) {
                                        MeshService.getInstance().mCallback.onMeshStatusChanged(9, "");
                                    }
                                }
                            }
                        }
                        break;
                    case 0x20:
                        if(null != MeshService.getInstance().mCallback)
                        {
                            MeshService.getInstance().mCallback.onMeshStatusChanged(9, "");
                        }
                        break;
                    case 0x22:
                        //Add device result
                        if(data.length >= 3 && MeshService.g_is_add_device)
                        {
                            // The result is used only while an add-device request is pending, and
                            // g_is_add_device is cleared only on success.
                            if(data[2]==0)
                            {
                                PlLog.w(TAG, "Add success ");
                                MeshService.g_is_add_device = false;
                                MeshService.connection_st = true;
                                // After a successful add, the frame 1, 0x20 is sent over the
                                // central link and g_central_joined is set before the app hears of
                                // it.
                                byte gateway_config[] = {(byte)0x01, (byte)0x20};
                                PlMeshCentral.getInstance().sendRawData(gateway_config);
                                MeshService.getInstance().g_central_joined = true;

                                //log
                                UtilLog.writeData(UtilLog.refFormatNowDate()+"#Central READY");

                                if(null != MeshService.getInstance().mCallback)
                                {
                                    MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, Util.PL_OK);

                                    MeshService.getInstance().mCallback.onMeshStatusChanged(4, "");
                                }
                            }
                            else {
                                // A nonzero result leaves the mesh, and the raw result byte is
                                // handed to the app as the add status.
                                MeshService.getInstance().API_exit_mesh();

                                if (null != MeshService.getInstance().mCallback) {
                                    MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, data[2]);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 3:

                // In peripheral mode every data event notifies PlMeshPeripheral, even one that
                // then fails the length check.
                if( Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode) {
                    PlMeshPeripheral.getInstance().onDataEvent();
                }



                if(data.length < 6) {
                    PlLog.e(TAG, "process_mesh_data_event len err " + data.length);
                    return;
                }

                // Data-event layout: bytes 1 to 4 are the source vaddr, byte 5 is the channel, and
                // the rest is the payload. A channel listed in type_list goes straight to the app
                // and skips the built-in channels below.
                if (MeshService.getInstance().mCallback != null &&
                    MeshService.getInstance().type_list.contains(data[5]))
                {

                    byte[] srcAddr = Arrays.copyOfRange(data, 1, 5);
                    byte channel = data[5];
                    byte[] newData = Arrays.copyOfRange(data, 6, data.length);

                    boolean flag = false;
                    // The flag passed to the app is true only when the source address equals
                    // MeshService.broadcast_addr.
                    if(Util.compareVAddr(MeshService.broadcast_addr, srcAddr)) {

                        flag = true;
                    }

                    MeshService.getInstance().mCallback.onDataReceived(channel, newData , flag);
                    return;
                }


                switch (data[5]) {
                    // Channel 0xFF carries a device-info reply: the device list is updated, then
                    // an intent and status 8 tell listeners to refresh.
                    case (byte) 0xFF:
                        upsertDevice(data);
                        // let all the devices information refresh
                        MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.UPDATE_DEVICE_LIST", "");
                        if (null != MeshService.getInstance().mCallback) {
                            MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");

                        }

                        break;
                    case 0x20: {
                        // The whole frame, header included, goes to MeshFunc together with its
                        // length cast to a byte.
                        MeshFunc.getInstance().dispatchMessage(data, (byte)data.length);
                        break;
                    }
                    default:
                        PlLog.d(TAG, "ignore channel " + Integer.toHexString(data[5] & 0x00ff) + " " + Util.byte2HexStr(data));
                        break;
                }

                break;

            default:
                break;
        }
    }

    /**
     * Handles decoded frames whose byte 0 is 1, keyed by byte 1. The peer handlers run only in
     * peripheral mode, and the other commands update MeshService state.
     */
    private static void handleCommand(byte[] data, BluetoothDevice device) {
        if(data.length < 2)
            return;

        switch(data[1]) {
            case 0x00:
                if( Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode) {
                    // A password request is answered only for a peer not yet flagged by a 1, 0x19
                    // frame.
                    if (0 == getDeviceFlag(device)) {
                        PlMeshPeripheral.getInstance().handlePasswordRequest(data, device);
                    } else {
                        PlLog.d(TAG, "skip no encry get pwd");
                    }
                }
                break;

            case 0x01:
                if( Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode) {
                    PlMeshPeripheral.getInstance().handleJoinConfirm(device);
                }
                break;

            case 0x02:
                if (data.length < 10) {
                    PlLog.e(TAG, "mesh info len err " + data.length);
                    break;
                }
                // Little-endian 16-bit count from bytes 8 and 9: byte 8 = 0x05 and byte 9 = 0x01
                // give 0x0105 = 261.
                MeshService.device_num = (data[9] & 0x000000FF) << 8 | (data[8]  & 0x000000FF);
                // A count of 0 is stored as 1, so the value read from MeshService.device_num is at
                // least 1 after this command.
                if(0 == MeshService.device_num) {
                    MeshService.device_num = 1;//in case confide err,make sure not 0
                }
                PlLog.w(TAG,  "mesh dev_num: " + MeshService.device_num);
                UtilLog.writeData(UtilLog.refFormatNowDate()+"#mesh dev_num: "+MeshService.device_num);

                // The device list is emptied so that later 0xFF data events rebuild it, then
                // status 7 and two intents announce the change.
                MeshService.getInstance().API_get_list().clear();
                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(7, "");
                }

                MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.UPDATE_DEVICE_LIST", "");

                MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.MESHINFO_UPDATE", "");
                break;

            case 0x0A:
                if (data.length < 6) {
                    PlLog.e(TAG, "own vaddr len err " + data.length);
                    break;
                }
                // Bytes 2 to 5 become the local vaddr that buildMeshPacket stamps into bytes 6 to
                // 9 of every packet.
                System.arraycopy(data, 2, MeshService.own_vAddr, 0, 4);
                PlLog.d(TAG, "get own vaddr " + Util.byte2HexStr(data, 2, 6));
                break;

            case 0x12:
                if( Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode) {
                    PlMeshPeripheral.getInstance().handlePeerCommand(data, device);
                }
                break;

            default:
                PlLog.e(TAG, "Unknow CMD " + Integer.toHexString(data[1] & 0xff) + " " + Util.byte2HexStr(data));
                break;
        }
    }

    /**
     * Handles response frames keyed by byte 1, with the same steps as the byte-0 = 2 branch of
     * handleReceivedData: 0x16 reports the joining result, 0x20 reports status 9, and 0x22
     * completes or aborts a pending add-device.
     */
    private static void handleResponse(byte[] data){
        if(data.length < 2) {
            PlLog.e(TAG, "process_mesh_response len err " + data.length);
            return;
        }


        switch(data[1]) {
            case 0x16:

                //Welcome to mesh
                if(data.length >= 3)
                {
                    if(MeshService.join_mode == Util.PL_JOIN_MODE_CENTRAL) {
                        if (0 == data[2]) {
                            MeshService.connection_st = true;
                            MeshService.getInstance().API_get_list().clear();
                            MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED", "");
                            if (null != MeshService.getInstance().mCallback) {
                                MeshService.getInstance().mCallback.onMeshStatusChanged(6, "");
                            }
                            PlLog.w(TAG, "Central Welcome ");
                            UtilLog.writeData(UtilLog.refFormatNowDate() + "#Central Welcome");
                        } else {
                            if (null != MeshService.getInstance().mCallback) {
                                MeshService.getInstance().mCallback.onMeshStatusChanged(9, "");
                            }
                        }
                    }
                }
                break;

            case 0x20:
                if(null != MeshService.getInstance().mCallback)
                {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(9, "");
                }
                break;
            case 0x22:
                if(data.length >=3 && MeshService.g_is_add_device)
                {
                    if(data[2]==0)
                    {
                        PlLog.w(TAG, "Add success ");
                        MeshService.g_is_add_device = false;
                        MeshService.connection_st = true;
                        // On success the frame 1, 0x20 goes out over the central link before the
                        // add status and status 4 reach the app.
                        byte[] start_login = {0x01, 0x20};
                        PlMeshCentral.getInstance().sendRawData(start_login);
                        MeshService.getInstance().g_central_joined = true;


                        UtilLog.writeData(UtilLog.refFormatNowDate()+"#Central READY");
                        //Callback to APP,the add device is ready to fetch data
                        if(null != MeshService.getInstance().mCallback)
                        {
                            MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, Util.PL_OK);

                            MeshService.getInstance().mCallback.onMeshStatusChanged(4, "");
                        }
                    }
                    else {
                        MeshService.getInstance().API_exit_mesh();

                        if (null != MeshService.getInstance().mCallback) {
                            MeshService.getInstance().mCallback.onDeviceAddStatus(MeshService.g_add_device_str, data[2]);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Handles a data event with the same steps as the byte-0 = 3 branch of handleReceivedData,
     * without the peripheral notification. Frames shorter than 6 bytes are logged and dropped.
     */
    private void handleDataEvent(byte[] data) {
        if(data.length < 6) {
            PlLog.e(TAG, "process_mesh_data_event len err " + data.length);
            return;
        }

        if (MeshService.getInstance().mCallback != null &&
                MeshService.getInstance().type_list.contains(data[5]))
        {

            byte[] srcAddr = Arrays.copyOfRange(data, 1, 5);
            byte channel = data[5];
            byte[] newData = Arrays.copyOfRange(data, 6, data.length);

            boolean flag = false;
            if(Util.compareVAddr(MeshService.broadcast_addr, srcAddr)) {

                flag = true;
            }

            MeshService.getInstance().mCallback.onDataReceived(channel, newData , flag);
            return;
        }


        switch (data[5]) {
            case (byte) 0xFF:
                upsertDevice(data);
                // let all the devices information refresh
                MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.UPDATE_DEVICE_LIST", "");
                if (null != MeshService.getInstance().mCallback) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");

                }

                break;
            case 0x20:
                MeshFunc.getInstance().dispatchMessage(data, (byte)data.length);
                break;
            default:
                PlLog.d(TAG, "ignore channel " + Integer.toHexString(data[5] & 0xff) + " " + Util.byte2HexStr(data));
                break;
        }
    }

    /**
     * Adds or refreshes a device-list entry from a device-info frame, matched by Bluetooth
     * address. It returns 0 when the frame is shorter than 20 bytes, which is the end of the
     * version field, and 1 otherwise.
     */
    private static int upsertDevice(byte[] src) {

        if (src.length < 20) {
            return 0;
        }

        // Field offsets in the frame: MAC at bytes 6 to 11, vaddr at bytes 12 to 15, version at
        // bytes 16 to 19.
        final int deviceMac = 6;
        final int deviceAddr = 12;
        final int deviceVer = 16;

        final int macAddrLen = 6;
        final int vAddrLen = 4;

        byte[] bTAddr = new byte[macAddrLen];
        System.arraycopy(src, deviceMac, bTAddr, 0, macAddrLen);

        String str_btaddr = Util.byte2BtAddr(bTAddr, 0, bTAddr.length);

        // Round-trip time is measured from MeshService.startTime, so it is only meaningful if that
        // was set when the request went out.
        long rtt = System.currentTimeMillis() - MeshService.startTime;


        byte[] vAddr = new byte[vAddrLen];
        System.arraycopy(src, deviceAddr, vAddr, 0, vAddrLen);

        // In peripheral mode the peer list also learns this device's vaddr, keyed by the same
        // address string.
        if(Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode) {
            PlMeshPeripheral.getInstance().updateVAddr(str_btaddr, vAddr);
        }


        // An existing entry keeps its version and name, and only its vaddr and round-trip time are
        // replaced.
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {

            if (MeshService.getInstance().API_get_list().get(i).getBtAddrStr().equals(str_btaddr)) {
                System.arraycopy(src, deviceAddr, vAddr, 0, vAddrLen);
                MeshService.getInstance().API_get_list().get(i).setvAddr(vAddr);
                MeshService.getInstance().API_get_list().get(i).setRtt(rtt);

                // The list is re-sorted after every change using DeviceBean's natural ordering, so
                // listeners see it in sorted order.
                Collections.sort(MeshService.getInstance().API_get_list());
                return 1;
            }
        }

        DeviceBean deviceBean = new DeviceBean();
        deviceBean.setvAddr(vAddr);
        // The first two bytes form a little-endian number, followed by two more bytes as a dotted
        // pair: bytes 0x02, 0x01, 3, 7 give "258 3.7".
        deviceBean.ver = String.valueOf((src[deviceVer + 1] & 0xff) << 8 | (src[deviceVer] & 0xff)) + " " + String.valueOf(src[deviceVer + 2]) + "." + String.valueOf(src[deviceVer + 3]);
        deviceBean.setBtAddrStr(str_btaddr);
        deviceBean.setDeviceName("Tigerkin");
        deviceBean.setRtt(rtt);
        MeshService.getInstance().API_get_list().add(deviceBean);
        Collections.sort(MeshService.getInstance().API_get_list());
        PlLog.d(TAG, "ping response received, size:" + MeshService.getInstance().API_get_list().size());
        return 1;
    }



    /**
     * Builds settings for low-latency, connectable, high-power advertising with a timeout of 0,
     * which Android treats as no time limit.
     */
    private static AdvertiseSettings buildAdvertiseSettings(boolean connectable, int timeoutMillis)
    {
        final int timeoutPermanent = 0;

        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setConnectable(true);
        settingsBuilder.setTimeout(timeoutPermanent);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

        return settingsBuilder.build();
    }

    /**
     * Returns an AdvertiseData object which carries the mesh payload as manufacturer data.
     */
    private static AdvertiseData buildAdvertiseData(byte[] data, byte type) {
        // 32 bytes hold a flow-control marker, 0xFF, the type byte and the payload. A payload over
        // 29 bytes makes put throw BufferOverflowException.
        ByteBuffer ledMapBuffer = ByteBuffer.allocate(32);
        ledMapBuffer.clear();

        // The first byte tells receivers whether flow control is enabled: 0xC1 if it is, 0xC0 if
        // not.
        if (MeshService.getInstance().flow_control_enable) {
            ledMapBuffer.put((byte)0xC1);
        } else {
            ledMapBuffer.put((byte)0xC0);//C0 flow unenable
        }

        ledMapBuffer.put((byte)0xff);

        ledMapBuffer.put(type);//advertising type

        for (int k=0; k < data.length; k++)
        {
            ledMapBuffer.put(data[k]);
        }

        // flip sets the limit to the bytes written and the position to 0, so the copy takes
        // exactly those bytes: a 5-byte payload gives 8 bytes of manufacturer data.
        ledMapBuffer.flip();
        byte[] led_data = new byte[ledMapBuffer.limit()];
        ledMapBuffer.get(led_data, ledMapBuffer.position(), ledMapBuffer.limit());



        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        dataBuilder.addManufacturerData(0, led_data);

        return dataBuilder.build();
    }


    /**
     * Begin Advertising
     */
    public final void startAdvertise(byte[] src, byte type) {
        // Failures are reported through onAdvertiseCallback: 101 means there is no adapter, 102
        // means Bluetooth is off, and 103 means no advertiser. With Bluetooth off and no
        // advertiser, both 102 and 103 are sent.
        if (bluetoothAdapter == null) {
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onAdvertiseCallback(101);
            }
            PlLog.e(TAG, "mBTAdapter is null.");
            return;
        }

        // The advertiser is fetched once and cached; while Bluetooth is off this can return null,
        // and it is fetched again on the next call.
        if (advertiser == null) {
            advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        }
        if (!bluetoothAdapter.isEnabled()) {
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onAdvertiseCallback(102);
            }
        }

        // Starting again with the same callback object lets stopAdvertise stop it, since Android
        // identifies an advertisement by its callback.
        if (advertiser != null && bluetoothAdapter.isEnabled()) {
            advertiser.startAdvertising(buildAdvertiseSettings(true, 0), buildAdvertiseData(src, type), advertiseCallback);
        } else {
            if (MeshService.getInstance().mCallback != null && advertiser == null) {
                MeshService.getInstance().mCallback.onAdvertiseCallback(103);
            }
            PlLog.e(TAG, "mBTAdvertiser = null. can't use mesh function.");
        }


    }

    /**
     * If the advertiser is non-null, the adapter is too, because the advertiser only ever comes
     * from it. Nothing is stopped while Bluetooth is off.
     */
    public final void stopAdvertise() {
        if (advertiser != null && bluetoothAdapter.isEnabled()) {
            PlLog.d(TAG, "stopAdvertise");
            advertiser.stopAdvertising(advertiseCallback);
        }
    }

    /**
     * Advertise callback
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback()
    {
        // Reports 0 to the app on success, alongside the Android failure codes passed on below.
        @Override
        public final void onStartSuccess(AdvertiseSettings settingsInEffect)
        {
            PlLog.d(TAG, "AdvertiseCallback onStartSuccess");
            if(MeshService.getInstance().mCallback != null)
            {
                MeshService.getInstance().mCallback.onAdvertiseCallback(0);
            }
        }

        // The Android error code is passed on unchanged, so the app sees these codes and the 101
        // to 103 codes from startAdvertise through the same callback.
        @Override
        public final void onStartFailure(int errorCode)
        {
            PlLog.e(TAG, "AdvertiseCallback onStartFailure errorCode=" + errorCode);
            if(MeshService.getInstance().mCallback != null)
            {
                MeshService.getInstance().mCallback.onAdvertiseCallback(errorCode);
            }
        }
    };




}
