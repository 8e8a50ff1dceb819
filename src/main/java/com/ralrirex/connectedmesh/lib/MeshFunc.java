/*
 * Builds mesh profile command packets, sends them and parses the replies that come back. Each
 * outbound method picks an opcode, usually from the requested ack type, and packs a small payload.
 * It then hands the work to buildPacket, for units of one device, or to sendGroupControl, for a
 * broadcast to a group, and the bytes go out through MeshService by mesh address or by Bluetooth
 * MAC. Inbound bytes enter at dispatchMessage, which decodes the header into a PacketSource and
 * passes the payload to handleFuncMessage, which switches on the opcode. Replies update the
 * DeviceBean entries in MeshService's device list and are reported through MeshService's callback
 * when one is set.
 */
package com.ralrirex.connectedmesh.lib;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The only non-final field is the shared instance. Every outbound method allocates its own packet
 * buffer, so concurrent calls never write into the same array.
 */
public class MeshFunc {
    private static final String TAG = "MeshFunc";

    /**
     * Upper bound on a packet in bytes. Both builders reject a payload that would push header plus
     * payload past it, and with their 11-byte header that leaves room for at most 189 payload
     * bytes.
     */
    public static final int MAX_PACKET_LEN = 200;

    /**
     * Opcodes written into the 2-byte opcode field. Most command families run in the same order:
     * the acknowledged set, then the unacknowledged form, then ack-all, then the status reply that
     * handleFuncMessage matches on.
     */
    public static final short PL_PROFILE_CORE_OP_CONFIG_PING = 2;
    public static final short PL_PROFILE_CORE_OP_CONFIG_PING_STATUS = 3;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_GET = 16;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_SET = 17;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_UNACK = 18;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_ACKALL = 19;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS = 20;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_GET_BY_GROUPID = 21;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD = 22;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_UNACK = 23;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_ACKALL = 24;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS_BY_GROUPID = 25;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE = 26;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE_UNACK = 27;
    public static final short PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE_ACKALL = 28;

    public static final short PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH = 48;
    public static final short PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_UNACK = 49;
    public static final short PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_ACKALL = 50;
    public static final short PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_STATUS = 51;

    public static final short PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH = 52;
    public static final short PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_UNACK = 53;
    public static final short PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_ACKALL = 54;
    public static final short PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_STATUS = 55;

    public static final short PL_PROFILE_CORE_OP_CONFIG_REBOOT = 56;
    public static final short PL_PROFILE_CORE_OP_CONFIG_REBOOT_UNACK = 57;
    public static final short PL_PROFILE_CORE_OP_CONFIG_REBOOT_ACKALL = 58;
    public static final short PL_PROFILE_CORE_OP_CONFIG_REBOOT_STATUS = 59;

    public static final short PL_PROFILE_CORE_OP_CONFIG_NAME_GET = 60;
    public static final short PL_PROFILE_CORE_OP_CONFIG_NAME_SET = 61;
    public static final short PL_PROFILE_CORE_OP_CONFIG_NAME_SET_UNACK = 62;
    public static final short PL_PROFILE_CORE_OP_CONFIG_NAME_SET_ACKALL = 63;
    public static final short PL_PROFILE_CORE_OP_CONFIG_NAME_STATUS = 64;

    public static final short PL_PROFILE_CORE_OP_ONOFF_GET = 832;
    public static final short PL_PROFILE_CORE_OP_ONOFF_SET = 833;
    public static final short PL_PROFILE_CORE_OP_ONOFF_SET_UNACK = 834;
    public static final short PL_PROFILE_CORE_OP_ONOFF_SET_ACKALL = 835;
    public static final short PL_PROFILE_CORE_OP_ONOFF_STATUS = 836;
    
    public static final short PL_PROFILE_CORE_OP_LEVEL_GET = 864;
    public static final short PL_PROFILE_CORE_OP_LEVEL_SET = 865;
    public static final short PL_PROFILE_CORE_OP_LEVEL_SET_UNACK = 866;
    public static final short PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL = 867;
    public static final short PL_PROFILE_CORE_OP_LEVEL_STATUS = 868;
    
    public static final short PL_PROFILE_CORE_OP_SCENE_REGISTER_GET = 768;
    public static final short PL_PROFILE_CORE_OP_SCENE_REGISTER_STATUS = 769;
    public static final short PL_PROFILE_CORE_OP_SCENE_STORE = 770;
    public static final short PL_PROFILE_CORE_OP_SCENE_STORE_UNACK = 771;
    public static final short PL_PROFILE_CORE_OP_SCENE_STORE_ACKALL = 772;
    public static final short PL_PROFILE_CORE_OP_SCENE_STORE_STATUS = 773;
    public static final short PL_PROFILE_CORE_OP_SCENE_DELETE = 774;
    public static final short PL_PROFILE_CORE_OP_SCENE_DELETE_UNACK = 775;
    public static final short PL_PROFILE_CORE_OP_SCENE_DELETE_ACKALL = 776;
    public static final short PL_PROFILE_CORE_OP_SCENE_DELETE_STATUS = 777;
    public static final short PL_PROFILE_CORE_OP_SCENE_GET = 778;
    public static final short PL_PROFILE_CORE_OP_SCENE_RECALL = 779;
    public static final short PL_PROFILE_CORE_OP_SCENE_RECALL_UNACK = 780;
    public static final short PL_PROFILE_CORE_OP_SCENE_RECALL_ACKALL = 781;
    public static final short PL_PROFILE_CORE_OP_SCENE_STATUS = 782;

    /**
     * Vendor opcodes start here. sendVendorData and groupVendorData subtract this value before
     * writing, so vendor opcode 0x8005 goes on the wire as 5.
     */
    public static final short PL_PROFILE_CORE_OP_VENDOR_START = (short) 0x8000;
    public static final short PL_PROFILE_FUNCTION_ID_INVALID = 0x0000;
    /**
     * Function ids found in device info and status replies. ONOFF is followed by one state byte
     * and LEVEL by two. The parsers read state only for these two.
     */
    public static final short PL_PROFILE_FUNCTION_ID_CONFIG = 0x0001;
    public static final short PL_PROFILE_FUNCTION_ID_ONOFF = 0x0002;
    public static final short PL_PROFILE_FUNCTION_ID_LEVEL = 0x0003;

    /**
     * Control mode is the first header field. buildPacket writes CONTROL_MODE_UNIT, and
     * dispatchMessage handles only that mode.
     */
    public static final byte CONTROL_MODE_UNIT = 0;
    public static final byte CONTROL_MODE_GROUP = 1;
    public static final byte CONTROL_MODE_CHANNEL = 2;
    /**
     * Source address types. dispatchMessage accepts only SOURCE_ADDRESS_VIRTUAL, whose address is
     * PL_PROFILE_ADDRESS_VIRTUAL_LEN bytes long.
     */
    public static final byte SOURCE_ADDRESS_NONE = 0;
    public static final byte SOURCE_ADDRESS_VIRTUAL = 1;
    public static final byte SOURCE_ADDRESS_PUBLIC = 2;
    /**
     * Ack types that callers pass to the set, store, recall and group methods to choose between
     * the unacknowledged, acknowledged and ack-all opcodes. Any other value makes those methods
     * return without sending.
     */
    public static final byte ACK_TYPE_NONE = 0;
    public static final byte ACK_TYPE_REMOTE = 1;
    public static final byte ACK_TYPE_ALL = 2;
    public static final int PL_PROFILE_ADDRESS_VIRTUAL_LEN = 4;
    public static final int PL_PROFILE_ADDRESS_PUBLIC_LEN = 6;

    /**
     * Unit index that name and group configuration requests are addressed to. unitListToMask turns
     * it into mask 1.
     */
    public static final byte CONFIG_UNIT = 0;

    public static final byte UNIT_0 = 0x00;
    public static final byte PHONE_DEFUALT_UNIT = 0x00;


    public static final byte UNIT0 = 0x00;
    public static final byte UNIT1 = 0x01;
    public static final byte UNIT2 = 0x02;
    public static final byte UNIT3 = 0x03;
    public static final byte UNIT4 = 0x04;
    public static final byte UNIT5 = 0x05;
    public static final byte UNIT6 = 0x06;
    public static final byte UNIT7 = 0x07;
    public static final byte UNIT8 = 0x08;
    public static final byte UNIT9 = 0x09;
    public static final byte UNIT10 = 0x0a;
    public static final byte UNIT11 = 0x0b;
    public static final byte UNIT12 = 0x0c;
    public static final byte UNIT13 = 0x0d;
    public static final byte UNIT14 = 0x0e;
    public static final byte UNIT15 = 0x0f;

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static MeshFunc instance = new MeshFunc();

    public static MeshFunc getInstance() {
        return instance;
    }

    /**
     * Sets bit n of a 16-bit mask for each unit n in the list, so units [0, 2] give 0b101 = 5.
     * Duplicates set the same bit again and an empty list gives 0. Only units 0 to 15 get a bit of
     * their own, because each |= narrows the int result back to short.
     */
    public static short unitListToMask(ArrayList<Integer> unitlist){
        short unitmask = 0;

        for(int i=0; i<unitlist.size(); i++){
            unitmask |= (1<<unitlist.get(i));
        }

        return unitmask;
    }

    /**
     * Sends a PING with no payload to unit 0 of the target. The PING_STATUS reply is parsed by
     * parseDeviceInfo into the device list. isBtMac picks whether targetAddr goes to the
     * MAC-addressed send call or to the mesh-address one.
     */
    public final void ping(byte[] targetAddr, boolean isBtMac)
    {
        byte[] packet = new byte[MAX_PACKET_LEN];
        short packetlen;

        ArrayList<Integer> unitlist = new ArrayList<Integer>();
        unitlist.add(0);

        packetlen = buildPacket(packet,
                unitListToMask(unitlist),
                ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_PING, null, (short) 0);

        // A zero length means buildPacket refused the payload, in which case nothing is sent. With
        // no payload, as here, it always fits.
        if(packetlen > 0 && !isBtMac)
            MeshService.getInstance().API_send_profile_data(targetAddr, packet, packetlen);
        else if(packetlen > 0)
            MeshService.getInstance().API_send_btmac_profile_data(targetAddr, packet, packetlen);
    }

    /**
     * Switches the units in targetUnitMask on or off with a one-byte payload. The ack type picks
     * the opcode: NONE sends ONOFF_SET_UNACK, REMOTE sends ONOFF_SET and ALL sends
     * ONOFF_SET_ACKALL. Other values return before anything is built.
     */
    public final void sendOnOff(byte[]targetAddr, short targetUnitMask, byte onoff, byte ackType, boolean isBtMac)
    {
        byte[] packet = new byte[MAX_PACKET_LEN];
        byte[] data = new byte[1];
        data[0] = onoff;

        short opcode;
        if(ACK_TYPE_NONE == ackType){
            opcode = PL_PROFILE_CORE_OP_ONOFF_SET_UNACK;
        } else if(ACK_TYPE_REMOTE == ackType){
            opcode = PL_PROFILE_CORE_OP_ONOFF_SET;
        } else if(ACK_TYPE_ALL == ackType){
            opcode = PL_PROFILE_CORE_OP_ONOFF_SET_ACKALL;
        } else {
            return;
        }

        short packetlen;

        packetlen = buildPacket(packet,
                targetUnitMask, ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                opcode, data, (short)data.length);

        // isBtMac false sends by mesh address and true sends by Bluetooth MAC, matching ping,
        // setName and getName.
        if(packetlen > 0) {
            if(!isBtMac) {
                MeshService.getInstance().API_send_profile_data(targetAddr, packet, packetlen);
            }
            else {
                MeshService.getInstance().API_send_btmac_profile_data(targetAddr, packet, packetlen);
            }
        }
    }

    /**
     * Group form of sendOnOff, with the same opcode choice and one-byte payload. It is broadcast
     * through sendGroupControl, so it carries a group id instead of a device address and unit
     * mask.
     */
    public final void groupOnOff(byte groupId, byte onoff, byte ackType)
    {
        byte[] data = new byte[1];
        data[0] = onoff;

        short opcode;
        if(ACK_TYPE_NONE == ackType){
            opcode = PL_PROFILE_CORE_OP_ONOFF_SET_UNACK;
        } else if(ACK_TYPE_REMOTE == ackType){
            opcode = PL_PROFILE_CORE_OP_ONOFF_SET;
        } else if(ACK_TYPE_ALL == ackType){
            opcode = PL_PROFILE_CORE_OP_ONOFF_SET_ACKALL;
        } else {
            return;
        }

        sendGroupControl(groupId,
                ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                opcode, data, (short)data.length);
    }
    
    /**
     * Sets a 16-bit level on the units in targetUnitMask. Util.short2byte writes the level into
     * two payload bytes. Unlike sendOnOff, this always sends by mesh address.
     */
    public final void sendLevel(byte[]targetAddr, short targetUnitMask, short level, byte ackType)
    {
        byte[] packet = new byte[MAX_PACKET_LEN];
        byte[] data = new byte[2];

        Util.short2byte(level, data, 0);

        short opcode;
        if(ACK_TYPE_NONE == ackType){
            opcode = PL_PROFILE_CORE_OP_LEVEL_SET_UNACK;
        } else if(ACK_TYPE_REMOTE == ackType){
            opcode = PL_PROFILE_CORE_OP_LEVEL_SET;
        } else if(ACK_TYPE_ALL == ackType){
            opcode = PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL;
        } else {
            return;
        }

        short packetlen;

        packetlen = buildPacket(packet,
                targetUnitMask, ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                opcode, data, (short)data.length);

        if(packetlen > 0)
            MeshService.getInstance().API_send_profile_data(targetAddr, packet, packetlen);
    }

    /**
     * Group form of sendLevel, broadcasting the same two-byte level payload to every member of
     * groupId.
     */
    public final void groupLevel(byte groupId, short level, byte ackType)
    {
        byte[] data = new byte[2];

        Util.short2byte(level, data, 0);

        short opcode;
        if(ACK_TYPE_NONE == ackType){
            opcode = PL_PROFILE_CORE_OP_LEVEL_SET_UNACK;
        } else if(ACK_TYPE_REMOTE == ackType){
            opcode = PL_PROFILE_CORE_OP_LEVEL_SET;
        } else if(ACK_TYPE_ALL == ackType){
            opcode = PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL;
        } else {
            return;
        }

        sendGroupControl(groupId,
                ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                opcode, data, (short)data.length);
    }

    /**
     * Sends EXIT_MESH to mask 1, which is unit 0, with a single payload byte of 0x01. The
     * EXIT_MESH_STATUS reply reaches onDeviceExited.
     */
    public final void exitMesh(byte[]targetAddr)
    {
        byte[] packet = new byte[MAX_PACKET_LEN];
        byte[] data = new byte[1];

        data[0] = (byte)0x01;
        short packetlen;

        packetlen = buildPacket(packet,
                (short)1, ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH, data, (short)data.length);

        if(packetlen > 0)
            MeshService.getInstance().API_send_profile_data(targetAddr, packet, packetlen);
    }

    /**
     * Sends DELETE_MESH to unit 0 with the first four bytes of MeshService.pwd as payload.
     * System.arraycopy throws if pwd holds fewer than four bytes.
     */
    public final void deleteMesh(byte[] targetAddr)
    {
        byte[] packet = new byte[MAX_PACKET_LEN];
        byte[] data = new byte[4];
        System.arraycopy(MeshService.pwd, 0, data, 0, 4);
        short packetlen;

        packetlen = buildPacket(packet,
                (short)1, ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH, data, (short)data.length);

        if(packetlen > 0)
            MeshService.getInstance().API_send_profile_data(targetAddr, packet, packetlen);
    }

    /**
     * Sends REBOOT to unit 0 (mask 1) with an empty payload. The REBOOT_STATUS reply is passed to
     * onDeviceRebooted.
     */
    public final void reboot(byte[] targetAddr)
    {
        byte[] packet = new byte[MAX_PACKET_LEN];
        byte[] data = new byte[4];
        System.arraycopy(MeshService.pwd, 0, data, 0, 4);
        short packetlen;

        packetlen = buildPacket(packet,
                (short)1, ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_REBOOT, null, (short)0);

        if(packetlen > 0)
            MeshService.getInstance().API_send_profile_data(targetAddr, packet, packetlen);
    }

    /**
     * Sends vendor data to the units in targetMask, with the opcode shifted down by VENDOR_START.
     * Nothing is sent when data is longer than 189 bytes, and a null data throws on data.length.
     */
    public final void sendVendorData(byte[] targetAddr, short targetMask, short opcode, final byte[] data)
    {
        byte[] packet = new byte[MAX_PACKET_LEN];
        short packetlen;

        packetlen = buildPacket(packet,
                targetMask, ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                (short) (opcode - PL_PROFILE_CORE_OP_VENDOR_START), data, (short)data.length);

        if(packetlen > 0)
            MeshService.getInstance().API_send_profile_data(targetAddr, packet, packetlen);
    }

    /**
     * Group form of sendVendorData. datalen comes from the caller and must not exceed data.length,
     * because exactly that many bytes are copied.
     */
    public final void groupVendorData(byte groupId, short opcode, final byte[] data, short datalen){
        sendGroupControl(groupId,
                ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                (short)(opcode - PL_PROFILE_CORE_OP_VENDOR_START), data, datalen);
    }

    /**
     * Stores or deletes scene sceneid on the units in targetMask. store chooses the STORE opcode
     * family and false the DELETE family, and the ack type then picks the variant within it.
     */
    public final void sendSceneStoreDelete(byte[] targetAddr, short targetMask, byte sceneid, boolean store, byte ackType){
        byte[] packet = new byte[MAX_PACKET_LEN];
        byte[] data = new byte[1];

        data[0] = sceneid;
        short opcode;
        if(store) {
            if (ACK_TYPE_NONE == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_STORE_UNACK;
            } else if (ACK_TYPE_REMOTE == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_STORE;
            } else if (ACK_TYPE_ALL == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_STORE_ACKALL;
            } else {
                return;
            }
        }
        else{
            if (ACK_TYPE_NONE == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_DELETE_UNACK;
            } else if (ACK_TYPE_REMOTE == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_DELETE;
            } else if (ACK_TYPE_ALL == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_DELETE_ACKALL;
            } else {
                return;
            }
        }

        short packetlen;

        packetlen = buildPacket(packet,
                targetMask, ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                opcode, data, (short)data.length);

        if(packetlen > 0)
            MeshService.getInstance().API_send_profile_data(targetAddr, packet, packetlen);
    }

    /**
     * Group form of sendSceneStoreDelete, with the same two-level opcode choice and one-byte scene
     * id payload.
     */
    public final void groupSceneStoreDelete(byte groupId, byte sceneid, boolean store, byte ackType){
        byte[] data = new byte[1];

        data[0] = sceneid;
        short opcode;
        if(store) {
            if (ACK_TYPE_NONE == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_STORE_UNACK;
            } else if (ACK_TYPE_REMOTE == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_STORE;
            } else if (ACK_TYPE_ALL == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_STORE_ACKALL;
            } else {
                return;
            }
        }
        else{
            if (ACK_TYPE_NONE == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_DELETE_UNACK;
            } else if (ACK_TYPE_REMOTE == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_DELETE;
            } else if (ACK_TYPE_ALL == ackType) {
                opcode = PL_PROFILE_CORE_OP_SCENE_DELETE_ACKALL;
            } else {
                return;
            }
        }

        sendGroupControl(groupId,
                ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                opcode, data, (short)data.length);
    }
    
    /**
     * Requests the scene register of the units in targetMask with no payload. handleFuncMessage
     * decodes the SCENE_REGISTER_STATUS reply into a list of scene ids.
     */
    public final void getSceneRegister(byte[]targetAddr, short targetMask){
        byte[] packet = new byte[MAX_PACKET_LEN];
        short packetlen;

        packetlen = buildPacket(packet,
                targetMask, ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_SCENE_REGISTER_GET, null, (short)0);

        if(packetlen > 0)
            MeshService.getInstance().API_send_profile_data(targetAddr, packet, packetlen);
    }

    /**
     * Broadcasts the scene register request to a group. The empty payload lets sendGroupControl
     * accept a null array.
     */
    public final void groupGetSceneRegister(byte groupId){
        sendGroupControl(groupId,
                ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_SCENE_REGISTER_GET, null, (short)0);
    }

    /**
     * Recalls scene sceneid on the units in targetMask. SCENE_STATUS replies are reported through
     * onSceneRecallStatus and can carry the unit's new state.
     */
    public final void sendSceneRecall(byte[] targetAddr, short targetMask, byte sceneid, byte ackType){
        byte[] packet = new byte[MAX_PACKET_LEN];
        byte[] data = new byte[1];

        data[0] = sceneid;
        short opcode;
        if(ACK_TYPE_NONE == ackType){
            opcode = PL_PROFILE_CORE_OP_SCENE_RECALL_UNACK;
        } else if(ACK_TYPE_REMOTE == ackType){
            opcode = PL_PROFILE_CORE_OP_SCENE_RECALL;
        } else if(ACK_TYPE_ALL == ackType){
            opcode = PL_PROFILE_CORE_OP_SCENE_RECALL_ACKALL;
        } else {
            return;
        }

        short packetlen;

        packetlen = buildPacket(packet,
                targetMask, ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                opcode, data, (short)data.length);

        if(packetlen > 0)
            MeshService.getInstance().API_send_profile_data(targetAddr, packet, packetlen);
    }
    /**
     * Group form of sendSceneRecall, with the same opcode choice and one-byte scene id.
     */
    public final void groupSceneRecall(byte groupId, byte sceneid, byte ackType)
    {
        byte[] data = new byte[1];

        data[0] = sceneid;
        short opcode;
        if(ACK_TYPE_NONE == ackType){
            opcode = PL_PROFILE_CORE_OP_SCENE_RECALL_UNACK;
        } else if(ACK_TYPE_REMOTE == ackType){
            opcode = PL_PROFILE_CORE_OP_SCENE_RECALL;
        } else if(ACK_TYPE_ALL == ackType){
            opcode = PL_PROFILE_CORE_OP_SCENE_RECALL_ACKALL;
        } else {
            return;
        }

        sendGroupControl(groupId,
                ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                opcode, data, (short)data.length);
    }

    /**
     * Sets the device name on the configuration unit using the first namelen bytes of name as
     * payload. namelen must not exceed name.length, and above 189 nothing is sent. isBtMac selects
     * MAC or mesh addressing as in ping.
     */
    public final void setName(byte[]targetAddr, byte[]name, short namelen, byte ackType, boolean isBtMac)
    {
        byte[] packet = new byte[MAX_PACKET_LEN];
        short opcode;
        if(ACK_TYPE_NONE == ackType){
            opcode = PL_PROFILE_CORE_OP_CONFIG_NAME_SET_UNACK;
        } else if(ACK_TYPE_REMOTE == ackType){
            opcode = PL_PROFILE_CORE_OP_CONFIG_NAME_SET;
        } else if(ACK_TYPE_ALL == ackType){
            opcode = PL_PROFILE_CORE_OP_CONFIG_NAME_SET_ACKALL;
        } else {
            return;
        }

        ArrayList<Integer> unitlist = new ArrayList<Integer>();
        unitlist.add((int) CONFIG_UNIT);

        short packetlen;

        packetlen = buildPacket(packet,
                unitListToMask(unitlist),
                ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                opcode, name, namelen);

        if(packetlen > 0 && !isBtMac)
            MeshService.getInstance().API_send_profile_data(targetAddr, packet, packetlen);
        else if(packetlen > 0)
            MeshService.getInstance().API_send_btmac_profile_data(targetAddr, packet, packetlen);
    }
    /**
     * Group form of setName. Here the whole name array is the payload, so its length decides
     * whether the packet fits.
     */
    public final void groupSetName(byte groupid, byte[]name, byte ackType)
    {
        short opcode;
        if(ACK_TYPE_NONE == ackType){
            opcode = PL_PROFILE_CORE_OP_CONFIG_NAME_SET_UNACK;
        } else if(ACK_TYPE_REMOTE == ackType){
            opcode = PL_PROFILE_CORE_OP_CONFIG_NAME_SET;
        } else if(ACK_TYPE_ALL == ackType){
            opcode = PL_PROFILE_CORE_OP_CONFIG_NAME_SET_ACKALL;
        } else {
            return;
        }

        sendGroupControl(groupid,
                ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                opcode, name, (short)name.length);
    }

    /**
     * Requests the name from the configuration unit. The NAME_STATUS reply carries a status byte
     * and then the name bytes, which Util.FromUtf8 turns into a string.
     */
    public final void getName(byte[]targetAddr, boolean isBtMac)
    {
        byte[] packet = new byte[MAX_PACKET_LEN];
        short packetlen;

        ArrayList<Integer> unitlist = new ArrayList<Integer>();
        unitlist.add((int) CONFIG_UNIT);

        packetlen = buildPacket(packet,
                unitListToMask(unitlist),
                ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_NAME_GET, null, (short)0);

        if(packetlen > 0 && !isBtMac)
            MeshService.getInstance().API_send_profile_data(targetAddr, packet, packetlen);
        else if(packetlen > 0)
            MeshService.getInstance().API_send_btmac_profile_data(targetAddr, packet, packetlen);
    }

    /**
     * Asks the configuration unit for the groups of another unit. The packet header targets mask
     * 1, and the unit being queried travels in the one-byte payload.
     */
    public final void getGroup(byte[] targetAddr, byte unit)
    {
        byte[] packet = new byte[MAX_PACKET_LEN];
        byte[] data = new byte[1];
        data[0] = unit;

        PlLog.d(TAG, "groupGet " + unit);
        short packetlen;

        ArrayList<Integer> unitlist = new ArrayList<Integer>();
        unitlist.add((int) CONFIG_UNIT);

        packetlen = buildPacket(packet,
                unitListToMask(unitlist),
                ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_GROUP_GET, data, (short) data.length);

        if (packetlen > 0)
            MeshService.getInstance().API_send_profile_data(targetAddr, packet, packetlen);
    }

    /**
     * Adds or removes the units in targetUnitMask for group groupId. The packet header targets the
     * configuration unit, while targetUnitMask rides in the payload. add picks the ADD or DELETE
     * family and ackType picks the variant.
     */
    public final void groupAddDel(byte[] targetAddr, short targetUnitMask, byte groupId, boolean add, byte ackType){
        byte[] packet = new byte[MAX_PACKET_LEN];
        byte[] data = new byte[3];
        short opcode;
        PlLog.d(TAG, "groupAddDel");
        if(add){
            if (ACK_TYPE_NONE == ackType) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_UNACK;
            } else if (ACK_TYPE_REMOTE == ackType) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD;
            } else if (ACK_TYPE_ALL == ackType) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_ACKALL;
            } else {
                return;
            }
        }
        else{
            if (ACK_TYPE_NONE == ackType) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE_UNACK;
            } else if (ACK_TYPE_REMOTE == ackType) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE;
            } else if (ACK_TYPE_ALL == ackType) {
                opcode = PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE_ACKALL;
            } else {
                return;
            }
        }
        // The payload is 3 bytes: groupId at 0 and the unit mask at 1-2 in short2byte's byte
        // order. For example, group 5 for units 0 and 2 gives 5 followed by mask 5.
        data[0] = groupId;
        Util.short2byte(targetUnitMask, data, 1);
        short packetlen;

        ArrayList<Integer> unitlist = new ArrayList<Integer>();
        unitlist.add((int) CONFIG_UNIT);

        packetlen = buildPacket(packet,
                unitListToMask(unitlist),
                ACK_TYPE_NONE,
                SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr,
                opcode, data, (short)(data.length));

        if(packetlen > 0)
            MeshService.getInstance().API_send_profile_data(targetAddr, packet, packetlen);
    }

    /**
     * Broadcasts a command to group groupId through MeshService.broadcast_addr using its own
     * 11-byte header instead of buildPacket. A payload that would push the packet past
     * MAX_PACKET_LEN makes it return without sending or logging.
     */
    public static void sendGroupControl(byte groupId, byte ctrlFlag, byte srcAddrLen, byte[] srcAddr, short opcode, byte[]asdu, short asduLen){
        byte[] packet= new byte[MAX_PACKET_LEN];
        int i = 0;
        PlLog.d(TAG, "GenGroupControlPacket");

        // Header layout: byte 0 is 1, the value of CONTROL_MODE_GROUP; byte 1 is 1; byte 2 is the
        // group id. Bytes 3 and 4 hold 0 and 1, the same pair buildPacket writes just before the
        // source address.
        packet[i++] = 1;
        packet[i++] = 1;
        packet[i++] = groupId;
        packet[i++] = 0;
        packet[i++] = 1;

        // Only four source bytes are copied, the virtual address length. A srcAddr shorter than
        // four bytes throws.
        System.arraycopy(srcAddr, 0, packet, i, 4);
        i += 4;

        Util.short2byte(opcode, packet, i);
        i += 2;

        if(i + asduLen > MAX_PACKET_LEN)
            return;

        // With a zero asduLen the copy is skipped, so asdu may be null, as groupGetSceneRegister
        // relies on.
        if(asduLen > 0) {
            System.arraycopy(asdu, 0, packet, i, asduLen);
            i += asduLen;
        }

        PlLog.d(TAG, "Group Control: " + Util.byte2HexStr(packet, 0, (short)i));

        MeshService.getInstance().API_send_profile_data(MeshService.broadcast_addr, packet, (short)i);
    }

    /**
     * Fills buf with a unit-mode packet and returns its length, or 0 when the payload does not
     * fit. Layout: mode at 0, target unit mask at 1-2, 0 and 1 at 3-4, four source address bytes
     * at 5-8, opcode at 9-10 and payload from 11. These fields come in the same order
     * dispatchMessage reads after its offset. A one-byte on/off payload gives a length of 12.
     */
    public static short buildPacket(byte[]buf, short target_unit_mask,
                                     byte ctrlFlag, byte srcAddrLen, byte[] srcAddr, short opcode, byte[]asdu, short asdu_len){
        short dataLen = 0;

        buf[dataLen++] = CONTROL_MODE_UNIT;
        Util.short2byte(target_unit_mask, buf, dataLen);
        dataLen += 2;
        buf[dataLen++] = 0;
        buf[dataLen++] = 1;
        // Copies the first four bytes of srcAddr only. A shorter array makes arraycopy throw
        // before any length check.
        System.arraycopy(srcAddr, 0, buf, dataLen, 4);
        dataLen += 4;

        Util.short2byte(opcode, buf, dataLen);
        dataLen += 2;

        // Checked before any payload copy, so a rejected call leaves only the header in buf. For
        // example, asdu_len 190 gives 11 + 190 = 201 > 200 and returns 0.
        if(dataLen + asdu_len > MAX_PACKET_LEN)
            return 0;

        if(asdu_len > 0) {
            System.arraycopy(asdu, 0, buf, dataLen, asdu_len);
            dataLen += asdu_len;
        }

        return dataLen;
    }

    /**
     * Sender details that dispatchMessage decodes from an inbound header. addr has room for a
     * 6-byte public address, but dispatchMessage fills only its first four bytes, for a virtual
     * source.
     */
    public static final class PacketSource{
        byte unitIndex;
        byte addrType;
        byte [] addr = new byte[6];

        private void print(){
            PlLog.d(TAG, "PacketSource unit:" + unitIndex + ", addrType: " + addrType + ", addr:" + Util.byte2HexStr(addr));
        }
    }

    /**
     * True when bytes pos through pos+count-1 lie inside both the declared length and the array.
     * len is read unsigned, so a length byte of (byte)0xC8 counts as 200 rather than -56. A
     * negative pos or count always fails.
     */
    private static boolean hasBytes(byte[] packet, byte len, int pos, int count){
        int end = pos + count;
        return pos >= 0 && count >= 0 && end <= (len & 0xff) && end <= packet.length;
    }

    /**
     * Builds a DeviceBean from a PING_STATUS payload at pos and merges it into MeshService's
     * device list. The fixed part needs 16 bytes: app id 2, version major and minor 1 each,
     * company id 2, product id 2, Bluetooth address 6, unit count 1 and group bitmap length 1.
     * Shorter payloads leave the list unchanged.
     */
    private static void parseDeviceInfo(PacketSource source, short pos, byte[]packet, byte len){
        if(!hasBytes(packet, len, pos, 16))
            return;

        DeviceBean d = new DeviceBean();

        // rtt is measured from MeshService.startTime to the moment this reply is parsed.
        d.rtt = System.currentTimeMillis() - MeshService.startTime;
        d.setDeviceName("MeshLight");

        // vAddr is copied from the source only when the reply came from a virtual address.
        if(MeshFunc.SOURCE_ADDRESS_VIRTUAL == source.addrType){
            System.arraycopy(source.addr, 0, d.vAddr, 0, 4);
        }
        d.appId = Util.byte2short(packet, pos);
        pos += 2;
        d.versionMajor = packet[pos++];
        d.versionMinor = packet[pos++];
        // The masks keep the numbers unsigned, so app id 258 with version bytes 1 and 3 gives "258
        // 1.3".
        d.ver = (d.appId &0xffff)+" "+(d.versionMajor & 0xff) +"." + (d.versionMinor & 0xff);
        d.companyId = Util.byte2short(packet, pos);
        pos += 2;
        d.productId = Util.byte2short(packet, pos);
        pos += 2;
        d.btAddrStr = Util.byte2BtAddr(packet, pos, pos + 6);
        pos += 6;
        d.unitNum = packet[pos++];
        d.unitInfoList.clear();
        // One UnitInfo is created per advertised unit. A unit count byte above 127 is negative and
        // creates none.
        for(int i=0; i<d.unitNum; i++){
            DeviceBean.UnitInfo info = new DeviceBean.UnitInfo();
            d.unitInfoList.add(info);
        }

        // Each unit has groupLen bitmap bytes, where bit j%8 of byte j/8 marks membership of group
        // j. With groupLen 1, byte 0x05 gives groups 0 and 2. The bitmaps are skipped as a whole
        // unless all unitNum of them fit.
        byte groupLen = packet[pos++];

        if(groupLen > 0) {
            if (hasBytes(packet, len, pos, groupLen * d.unitNum)) {
                byte[] groupinfo = null;
                for (int i = 0; i < d.unitNum; i++) {
                    DeviceBean.UnitInfo unit = d.unitInfoList.get(i);
                    groupinfo = new byte[groupLen];
                    System.arraycopy(packet, pos, groupinfo, 0, groupLen);
                    pos += groupLen;
                    unit.groupList.clear();
                    for (int j = 0; j < (groupLen << 3); j++) {
                        if (((groupinfo[j / 8]) & (1 << (j % 8))) != 0)
                            unit.groupList.add(j);
                    }
                }
            }

            // The remaining bytes are read as a 2-byte function id plus its state: one on/off byte
            // for ONOFF, or a two-byte level for LEVEL with on/off set to level non-zero. Each
            // record is written to the first unit entry. The loop ends at the declared length,
            // when no units exist, or when a state value does not fit.
            while ((len & 0xff) - pos > 0 && !d.unitInfoList.isEmpty() && hasBytes(packet, len, pos, 2)) {
                DeviceBean.UnitInfo unit = d.unitInfoList.get(0);

                unit.functionId = Util.byte2short(packet, pos);
                pos += 2;
                if (PL_PROFILE_FUNCTION_ID_ONOFF == unit.functionId) {
                    if (!hasBytes(packet, len, pos, 1))
                        break;
                    unit.onoff = packet[pos++] != 0;
                } else if (PL_PROFILE_FUNCTION_ID_LEVEL == unit.functionId) {
                    if (!hasBytes(packet, len, pos, 2))
                        break;
                    // The mask keeps the stored level in 0..65535, so wire value 0xFFFF becomes
                    // 65535.
                    unit.level = 0x0000FFFF & Util.byte2short(packet, pos);
                    pos += 2;
                    unit.onoff = unit.level != 0;
                }
            }
        }

        d.print();

        // Entries are matched by Bluetooth address. A matching entry gets only vAddr, rtt and the
        // new unit list, while a new address is appended. Either way the list is re-sorted by
        // DeviceBean's natural order.
        for(int i=0; i<MeshService.getInstance().API_get_list().size(); i++){
            if(MeshService.getInstance().API_get_list().get(i).getBtAddrStr().equals(d.btAddrStr)){
                MeshService.getInstance().API_get_list().get(i).setvAddr(d.vAddr);
                MeshService.getInstance().API_get_list().get(i).setRtt(d.rtt);
                MeshService.getInstance().API_get_list().get(i).unitInfoList = d.unitInfoList;

                Collections.sort(MeshService.getInstance().API_get_list());

                return;
            }
        }

        MeshService.getInstance().API_get_list().add(d);

        Collections.sort(MeshService.getInstance().API_get_list());
    }

    /**
     * Decodes one payload at packetAsduPos: a 2-byte opcode, then opcode-specific fields. Status
     * replies from a virtual source update the DeviceBean found by its 4-byte address. Most cases
     * then notify MeshService's callback when one is set and the source type is not NONE. Fewer
     * than two bytes does nothing.
     */
    public final void handleFuncMessage(PacketSource source, short packetAsduPos, byte[] packet, byte len){
        short pos = packetAsduPos;
        if(!hasBytes(packet, len, pos, 2))
            return;
        short opcode = Util.byte2short(packet, pos);
        pos+=2;
        // Scratch buffer shared by every case that looks up a device by its virtual address.
        byte[] vaddr = new byte[4];
        PlLog.d(TAG, "FuncMsgHandler0x" + Integer.toHexString(opcode&0xffff));

        switch (opcode){
            // Device info starts right after the opcode. The list is updated before the broadcast
            // and callback, so listeners already see the new or refreshed entry.
            case PL_PROFILE_CORE_OP_CONFIG_PING_STATUS:
                parseDeviceInfo(source, (short)(packetAsduPos + 2), packet, len);
                MeshService.getInstance().broadcastUpdate("com.example.bluetooth.le.UPDATE_DEVICE_LIST", "");

                if(null != MeshService.getInstance().mCallback)
                    MeshService.getInstance().mCallback.onMeshStatusChanged(8, "");

                break;
            // One state byte follows. For a known device and a unit index inside its unit list,
            // that unit's on/off is set. The callback fires for any source type but NONE, even
            // when no device matched.
            case PL_PROFILE_CORE_OP_ONOFF_STATUS:
                if(!hasBytes(packet, len, pos, 1))
                    break;
                byte onoff = packet[pos++];
                PlLog.d(TAG, "onoff status:" + onoff);
                if(SOURCE_ADDRESS_VIRTUAL == source.addrType){
                    System.arraycopy(source.addr, 0, vaddr, 0, 4);

                    DeviceBean bean = MeshService.getInstance().API_get_device_by_vaddr(vaddr);

                    if(null != bean){
                        if(source.unitIndex >= 0 && bean.unitInfoList.size() > source.unitIndex) {
                            bean.unitInfoList.get(source.unitIndex).onoff = 0 != onoff;

                            // packetAsduPos+3 is just past the opcode and state byte, so at least
                            // three more declared bytes are needed to read a function id here. A
                            // LEVEL id then needs two further bytes for the level.
                            if(len - (packetAsduPos+3) > 2){
                                short function_id = Util.byte2short(packet, pos);
                                pos += 2;

                                if(PL_PROFILE_FUNCTION_ID_LEVEL == function_id && len - (packetAsduPos+5) >= 2 && hasBytes(packet, len, pos, 2)){
                                    short level = Util.byte2short(packet, pos);
                                    pos += 2;
                                    bean.unitInfoList.get(source.unitIndex).level = 0x0000FFFF & level;
                                }
                            }
                        }
                    }
                }

                if(null != MeshService.getInstance().mCallback && (MeshFunc.SOURCE_ADDRESS_NONE != source.addrType))
                    MeshService.getInstance().mCallback.onOnoffStatus(source.addrType, source.addr, source.unitIndex, onoff);
                break;
            // Four bytes follow: status, group id and a 2-byte unit mask. For each unit of the
            // device, bit i of the mask decides membership. With group 3 and mask 0x0005 on a
            // 3-unit device, units 0 and 2 gain group 3 and unit 1 loses it.
            case PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS_BY_GROUPID:
                if(!hasBytes(packet, len, pos, 4))
                    break;
                // status, and later sceneId and level, are declared in earlier case labels and
                // reassigned by later ones through the shared switch block scope. Wrapping a
                // declaring case in braces would hide the variable from the cases below it.
                byte status = packet[pos++];
                byte groupId = packet[pos++];
                short unit_mask = Util.byte2short(packet, pos);
                pos += 2;
                PlLog.d(TAG, "groupId:" + groupId + ", unitMask:"+unit_mask);
                if(SOURCE_ADDRESS_VIRTUAL == source.addrType){
                    System.arraycopy(source.addr, 0, vaddr, 0, 4);
                    DeviceBean bean = MeshService.getInstance().API_get_device_by_vaddr(vaddr);

                    if(null != bean){
                        int i;
                        for(i=0; i<bean.unitNum && i<bean.unitInfoList.size(); i++){
                            if(0 != ((1<<i) & unit_mask)){
                                // contains and indexOf box an Integer, while remove(index) uses
                                // the int overload and removes by position. That is why the
                                // position is looked up first.
                                if(!bean.unitInfoList.get(i).groupList.contains(groupId & 0xff)){
                                    bean.unitInfoList.get(i).groupList.add(groupId & 0xff);
                                    PlLog.d(TAG, "add to unit:"+i+", " + bean.unitInfoList.get(i).groupList.toString());
                                }
                            }
                            else if(-1 !=bean.unitInfoList.get(i).groupList.indexOf(groupId & 0xff)){
                                int index = bean.unitInfoList.get(i).groupList.indexOf(groupId & 0xff);
                                bean.unitInfoList.get(i).groupList.remove(index);
                            }
                        }
                    }

                    // This callback runs only for virtual sources and may receive a null bean when
                    // the address matched no device.
                    if(null != MeshService.getInstance().mCallback && (MeshFunc.SOURCE_ADDRESS_NONE != source.addrType)) {
                        PlLog.d(TAG, "onGroupStatus");
                        MeshService.getInstance().mCallback.onGroupStatus(source.addrType, source.addr, status, groupId, bean);
                    }
                }
                break;
            // The payload is a 256-group bitmap for the source unit and must be exactly 32
            // declared bytes after the opcode; any other length returns from the method with no
            // callback. Bit j%8 of byte j/8 marks group j. The callback gets 0 as both status and
            // group id.
            case PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS:
                if(SOURCE_ADDRESS_VIRTUAL == source.addrType) {
                    System.arraycopy(source.addr, 0, vaddr, 0, 4);
                    DeviceBean bean = MeshService.getInstance().API_get_device_by_vaddr(vaddr);

                    if(null != bean && source.unitIndex >= 0 && bean.unitInfoList.size() > source.unitIndex){
                        if((len - pos) == 32 && hasBytes(packet, len, pos, 32)){
                            bean.unitInfoList.get(source.unitIndex).groupList.clear();
                            for (int j = 0; j < (32 << 3); j++) {
                                if (((packet[pos + j / 8]) & (1 << (j % 8))) != 0)
                                    bean.unitInfoList.get(source.unitIndex).groupList.add(j);
                            }
                        }
                        else
                            return;

                        if(null != MeshService.getInstance().mCallback) {
                            PlLog.d(TAG, "onGroupStatus# ");
                            MeshService.getInstance().mCallback.onGroupStatus(source.addrType, source.addr, (byte) 0, (byte) 0, bean);
                        }

                    }
                }
                break;
            // EXIT_MESH, DELETE_MESH and REBOOT status each read one status byte and forward it
            // with the source address. No device entry changes.
            case PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_STATUS:
                if(!hasBytes(packet, len, pos, 1))
                    break;
                byte exit_status = packet[pos++];
                PlLog.d(TAG, "exit ok:" + exit_status);

                if(null != MeshService.getInstance().mCallback && (MeshFunc.SOURCE_ADDRESS_NONE != source.addrType))
                    MeshService.getInstance().mCallback.onDeviceExited(source.addrType, source.addr, exit_status);
                break;
            case PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_STATUS:
                if(!hasBytes(packet, len, pos, 1))
                    break;
                byte delete_status = packet[pos++];
                PlLog.d(TAG, "delete_status:" + delete_status);
                if(null != MeshService.getInstance().mCallback && (MeshFunc.SOURCE_ADDRESS_NONE != source.addrType))
                    MeshService.getInstance().mCallback.onDeviceDeleted(source.addrType, source.addr, delete_status);
                break;
            case PL_PROFILE_CORE_OP_CONFIG_REBOOT_STATUS:
                if(!hasBytes(packet, len, pos, 1))
                    break;
                byte reboot_status = packet[pos++];
                PlLog.d(TAG, "reboot_status:" + reboot_status);
                if(null != MeshService.getInstance().mCallback && (MeshFunc.SOURCE_ADDRESS_NONE != source.addrType))
                    MeshService.getInstance().mCallback.onDeviceRebooted(source.addrType, source.addr, reboot_status);
                break;
            case PL_PROFILE_CORE_OP_CONFIG_NAME_STATUS:
                if(!hasBytes(packet, len, pos, 1))
                    break;
                byte name_status = packet[pos++];
                // The name runs from after the status byte to the declared end, clamped to the
                // array and to zero, so a truncated packet gives a shorter or empty name. For
                // example, asdu at 15 with len 22 yields 22 - 18 = 4 name bytes.
                int nameLen = Math.max(0, Math.min((len & 0xff) - (packetAsduPos+3), packet.length - pos));
                byte[] name = new byte[nameLen];
                System.arraycopy(packet, pos, name, 0, nameLen);
                pos += nameLen;

                PlLog.d(TAG, "name_status:" + name_status + ", name:" + Util.FromUtf8(name));
                if(null != MeshService.getInstance().mCallback && (MeshFunc.SOURCE_ADDRESS_NONE != source.addrType))
                    MeshService.getInstance().mCallback.onNameChanged(source.addrType, source.addr, name_status, Util.FromUtf8(name));
                break;
            // The stored level is masked to 0..65535 and on/off follows level non-zero. The
            // callback gets the raw short, so 0xFFFF is stored as 65535 but reported as -1.
            case PL_PROFILE_CORE_OP_LEVEL_STATUS:
                if(!hasBytes(packet, len, pos, 2))
                    break;
                short level = Util.byte2short(packet, pos);
                pos += 2;
                PlLog.d(TAG, "level status:" + (level&0xffff));
                if(SOURCE_ADDRESS_VIRTUAL == source.addrType){
                    System.arraycopy(source.addr, 0, vaddr, 0, 4);

                    DeviceBean bean = MeshService.getInstance().API_get_device_by_vaddr(vaddr);

                    if(null != bean){
                        if(source.unitIndex >= 0 && bean.unitInfoList.size() > source.unitIndex) {
                            bean.unitInfoList.get(source.unitIndex).level = 0x0000FFFF&level;
                            bean.unitInfoList.get(source.unitIndex).onoff = level != 0;
                        }
                    }
                }

                if(null != MeshService.getInstance().mCallback && (MeshFunc.SOURCE_ADDRESS_NONE != source.addrType))
                    MeshService.getInstance().mCallback.onLevelStatus(source.addrType, source.addr, source.unitIndex, level);
                break;
            // Status 0 followed by a 32-byte bitmap yields the scene ids 0 to 255 whose bits are
            // set. Any other status, or a bitmap that does not fit, gives an empty list.
            case PL_PROFILE_CORE_OP_SCENE_REGISTER_STATUS:
                if(!hasBytes(packet, len, pos, 1))
                    break;
                status = packet[pos++];
                List<Integer> list = new ArrayList<Integer>();
                if(status == 0 && hasBytes(packet, len, pos, 32)) {
                    for (int j = 0; j < (32 << 3); j++) {
                        if (((packet[pos + j / 8]) & (1 << (j % 8))) != 0) {
                            list.add(j);
                        }
                    }
                }

                PlLog.d(TAG, "scene reg status:" + status + ", sceneList:" + list.toString());
                if(null != MeshService.getInstance().mCallback && (MeshFunc.SOURCE_ADDRESS_NONE != source.addrType))
                    MeshService.getInstance().mCallback.onSceneRegStatus(source.addrType, source.addr, source.unitIndex, status, list);
                break;
            // A status byte and a scene id are forwarded with the source unit. The device list is
            // not touched.
            case PL_PROFILE_CORE_OP_SCENE_STORE_STATUS:
                if(!hasBytes(packet, len, pos, 2))
                    break;
                status = packet[pos++];
                byte sceneId = packet[pos++];
                PlLog.d(TAG, "scene store status:" + status);
                if(null != MeshService.getInstance().mCallback && (MeshFunc.SOURCE_ADDRESS_NONE != source.addrType))
                    MeshService.getInstance().mCallback.onSceneRegStoreStatus(source.addrType, source.addr, source.unitIndex, status, sceneId);
                break;
            case PL_PROFILE_CORE_OP_SCENE_DELETE_STATUS:
                if(!hasBytes(packet, len, pos, 2))
                    break;
                status = packet[pos++];
                sceneId = packet[pos++];
                PlLog.d(TAG, "scene delete status:" + status);
                if(null != MeshService.getInstance().mCallback && (MeshFunc.SOURCE_ADDRESS_NONE != source.addrType))
                    MeshService.getInstance().mCallback.onSceneRegDeleteStatus(source.addrType, source.addr, source.unitIndex, status, sceneId);
                break;
            // Status and scene id come first, then optionally a function id and the unit's
            // resulting state. These are applied as in ONOFF_STATUS: one byte for ONOFF, or two
            // for LEVEL with on/off set to level non-zero.
            case PL_PROFILE_CORE_OP_SCENE_STATUS:
                if(!hasBytes(packet, len, pos, 2))
                    break;
                status = packet[pos++];
                sceneId = packet[pos++];
                PlLog.d(TAG, "scene status:" + status);
                if(SOURCE_ADDRESS_VIRTUAL == source.addrType){
                    System.arraycopy(source.addr, 0, vaddr, 0, 4);

                    DeviceBean bean = MeshService.getInstance().API_get_device_by_vaddr(vaddr);

                    if(null != bean){
                        // packetAsduPos+4 is past the opcode, status and scene id. The later
                        // packetAsduPos+6 checks measure what is left after the function id.
                        if(source.unitIndex >= 0 && bean.unitInfoList.size() > source.unitIndex && (len - (packetAsduPos+4)) > 2 && hasBytes(packet, len, pos, 2)) {
                            short function_id = Util.byte2short(packet, pos);
                            pos += 2;

                            PlLog.d(TAG, "scene status functionId:" + function_id +" " + (len - (packetAsduPos+6)));

                            if(PL_PROFILE_FUNCTION_ID_ONOFF == function_id && (len - (packetAsduPos+6)) > 0 && hasBytes(packet, len, pos, 1)){
                                bean.unitInfoList.get(source.unitIndex).onoff = packet[pos++] != 0;
                            }
                            else if(PL_PROFILE_FUNCTION_ID_LEVEL == function_id && (len - (packetAsduPos+6)) >= 2 && hasBytes(packet, len, pos, 2)){
                                level = Util.byte2short(packet, pos);
                                PlLog.d(TAG, "scene status set level:" + function_id);
                                pos += 2;
                                bean.unitInfoList.get(source.unitIndex).level = 0x0000FFFF&level;
                                bean.unitInfoList.get(source.unitIndex).onoff = level != 0;
                            }
                        }
                    }
                }

                if(null != MeshService.getInstance().mCallback && (MeshFunc.SOURCE_ADDRESS_NONE != source.addrType))
                    MeshService.getInstance().mCallback.onSceneRecallStatus(source.addrType, source.addr, source.unitIndex, status, sceneId);
                break;
            // Unknown opcodes are only logged, with no state change or callback.
            default:
                PlLog.d(TAG, "unkonw op 0x" + Integer.toHexString(opcode&0xffff));
                break;
        }
    }

    /**
     * Entry point for inbound bytes, where len is the declared length read unsigned. From offset 6
     * come the control mode, a 2-byte target mask, the source unit index, the source address type
     * and a 4-byte virtual address, and the payload after them goes to handleFuncMessage. Other
     * control modes, other address types and short packets are dropped without logging.
     */
    public final void dispatchMessage(byte[] packet, byte len){
        PacketSource source;
        // the control mode follows a 6-byte header
        short pos = 6;
        // Five bytes cover mode, mask, unit index and address type. The address is checked
        // separately once its type gives its length.
        if(!hasBytes(packet, len, pos, 5))
            return;
        byte ctrlMode = packet[pos++];
        source = new PacketSource();

        if(CONTROL_MODE_UNIT == ctrlMode){
            short targetMask = Util.byte2short(packet, pos);
            pos += 2;
            // The unit index is a signed byte. Every handler that indexes a unit list first checks
            // it against 0 and the list size, so a value above 127 never indexes one.
            source.unitIndex = packet[pos++];
            source.addrType = packet[pos++];

            if(SOURCE_ADDRESS_VIRTUAL == source.addrType){
                if(!hasBytes(packet, len, pos, 4))
                    return;
                System.arraycopy(packet, pos, source.addr, 0, 4);
                pos+=4;

                handleFuncMessage(source, pos, packet, len);
            }
            else
                return;     //invalid src address
        }
        else
            return;     // other control mode
    }
}
