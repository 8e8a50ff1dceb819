/*
 * Tests the mesh data path after a central join: frames the node sends change MeshService's state,
 * device list and callbacks, and commands from MeshFunc go out as frames on the write
 * characteristic. Each test starts from joinAsCentral in MeshTestHost. Inbound frames are handed
 * over synchronously with fromNode, so assertions can follow them at once. Outbound frames come
 * from the library's write thread and are collected with awaitWrites. Expected frames are built
 * from the hex heads OUT, UNIT and GROUP plus an opcode tail.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Mesh state, commands to one device or a group, status reports, data channels. */
public class MeshDataTest extends MeshTestHost {
    /**
     * Given low byte first, so its text form, MAC_TEXT, lists the same bytes in reverse order.
     */
    private static final byte[] MAC = {1, 2, 3, 4, 5, 6};
    private static final String MAC_TEXT = "06:05:04:03:02:01";
    /**
     * Head of every frame sent to the device: 03, DEVICE_VADDR (0a0b0c0d), 0x20, then OWN_VADDR
     * (21222324), which joinAsCentral sets.
     */
    private static final String OUT = "030a0b0c0d2021222324";
    private static final String UNIT = "000100000121222324";
    /**
     * The same head addressed to ffffffff; group 7 appears in the middle part, and OWN_VADDR again
     * at the end.
     */
    private static final String GROUP = "03ffffffff2021222324" + "0101070001" + "21222324";

    /**
     * Builds a 20-byte device record: 1 + 4 + 1 + 6 + 4 + 4 bytes. Its last four bytes, 2, 0, 1,
     * 3, become the version text "2 1.3".
     */
    private static byte[] deviceInfo(byte[] mac, byte[] vaddr) {
        return concat(bytes(3), DEVICE_VADDR, bytes(0xFF), mac, vaddr, bytes(2, 0, 1, 3));
    }

    /** A ping status: device info with one unit in groups 0 and 2, on/off function, on. */
    private static byte[] pingStatus() {
        return statusFrame(MeshFunc.PL_PROFILE_CORE_OP_CONFIG_PING_STATUS,
                concat(bytes(1, 0, 2, 3, 0x34, 0x12, 0x78, 0x56), MAC, bytes(1, 1, 0x05, 2, 0, 1)));
    }

    /**
     * Builds a 256-bit mask with one bit set. For example, bit 200 sets byte 25 to 1, and bit 5
     * sets byte 0 to 0x20.
     */
    private static byte[] bitmask(int bit) {
        byte[] mask = new byte[32];
        mask[bit / 8] = (byte) (1 << (bit % 8));
        return mask;
    }

    @Test
    public void meshStateFromTheNode() {
        BluetoothGatt gatt = joinAsCentral();
        assertArrayEquals(OWN_VADDR, MeshService.own_vAddr);
        MeshService.getInstance().API_get_list().add(new DeviceBean());
        // Count frame: bytes 0x05, 0x01 read low byte first give 0x0105 = 261. The frame also
        // empties the device list, so the bean added just before it is gone.
        fromNode(gatt, bytes(1, 0x02, 0, 0, 0, 0, 0, 0, 0x05, 0x01));
        assertEquals(261, MeshService.device_num);
        assertTrue(MeshService.getInstance().API_get_list().isEmpty());

        fromNode(gatt, deviceInfo(MAC, bytes(1, 1, 1, 1)));
        // The same MAC a second time with a new virtual address updates the existing entry rather
        // than adding one, so the list ends with two devices, not three.
        fromNode(gatt, deviceInfo(MAC, DEVICE_VADDR));
        byte[] other = deviceInfo(bytes(9, 9, 9, 9, 9, 9), bytes(2, 2, 2, 2));
        // The 20-byte record of a second device is split into 12 + 8 bytes under segment headers
        // 0x21 and 0x22. It only counts once both halves arrive.
        fromNode(gatt, concat(bytes(4, 4, 0x21), Arrays.copyOfRange(other, 0, 12)));
        fromNode(gatt, concat(bytes(4, 4, 0x22), Arrays.copyOfRange(other, 12, 20)));
        // The count frame gives status 7. Each of the three completed device records gives status
        // 8.
        assertEquals(Arrays.asList("status 7 ", "status 8 ", "status 8 ", "status 8 "), events);

        List<DeviceBean> list = MeshService.getInstance().API_get_list();
        assertEquals(2, list.size());
        assertEquals(MAC_TEXT, list.get(0).btAddrStr);
        assertArrayEquals(DEVICE_VADDR, list.get(0).vAddr);
        assertEquals("2 1.3", list.get(0).ver);
        assertEquals("09:09:09:09:09:09", list.get(1).btAddrStr);
    }

    @Test
    public void shortOrMalformedFramesChangeNothing() {
        BluetoothGatt gatt = joinAsCentral();
        // Nine bytes, one short of the ten-byte count frame used in meshStateFromTheNode.
        fromNode(gatt, bytes(1, 0x02, 0, 0, 0, 0, 0, 0, 5));
        // A 0x0A frame with three address bytes instead of four must leave own_vAddr as
        // joinAsCentral set it.
        fromNode(gatt, bytes(1, 0x0A, 9, 9, 9));
        fromNode(gatt, bytes(3, 1, 2, 3, 4));
        fromNode(gatt, bytes(2));
        assertTrue(events.isEmpty());
        assertArrayEquals(OWN_VADDR, MeshService.own_vAddr);

        // One byte short of the 20-byte device record, so no device is added.
        fromNode(gatt, Arrays.copyOf(deviceInfo(MAC, DEVICE_VADDR), 19));
        assertTrue(MeshService.getInstance().API_get_list().isEmpty());
        // A zero count is expected to leave device_num at 1.
        fromNode(gatt, bytes(1, 0x02, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(1, MeshService.device_num);
    }

    @Test
    public void segmentReassemblyRules() {
        MeshCommon common = MeshCommon.getInstance();
        // Each call is checked to return null. A segment is rejected when it is too short, when it
        // is a second segment with no first, when it arrives out of order (0x33 right after 0x31),
        // or when it repeats (the second 0x32 carries 9). Only the in-order bytes 1, 2, 3, 4 come
        // back.
        assertNull(common.processSegmentPDU(bytes(4, 4)));
        assertNull(common.processSegmentPDU(bytes(4, 4, 0x22, 9)));
        assertNull(common.processSegmentPDU(bytes(4, 4, 0x31, 7)));
        assertNull(common.processSegmentPDU(bytes(4, 4, 0x33, 8)));
        assertNull(common.processSegmentPDU(bytes(4, 4, 0x31, 1, 2)));
        assertNull(common.processSegmentPDU(bytes(4, 4, 0x32, 3)));
        assertNull(common.processSegmentPDU(bytes(4, 4, 0x32, 9)));
        assertArrayEquals(bytes(1, 2, 3, 4), common.processSegmentPDU(bytes(4, 4, 0x33, 4)));

        // Two segments totalling 300 payload bytes give no result. The single-segment 0x11 frame
        // after them returns its byte at once.
        assertNull(common.processSegmentPDU(concat(bytes(4, 4, 0x21), new byte[200])));
        assertNull(common.processSegmentPDU(concat(bytes(4, 4, 0x22), new byte[100])));
        assertArrayEquals(bytes(5), common.processSegmentPDU(bytes(4, 4, 0x11, 5)));
    }

    @Test
    public void unitCommandsGoOutAsMeshPackets() {
        // Before any join, sending is refused with PL_MESH_NOT_JOINED and nothing is written.
        assertEquals(Util.PL_MESH_NOT_JOINED,
                MeshService.getInstance().API_send_profile_data(DEVICE_VADDR, bytes(1, 2), (short) 2));
        joinAsCentral();
        MeshFunc f = MeshFunc.getInstance();
        byte[] v = DEVICE_VADDR;
        // Fifteen calls follow but only fourteen frames are expected. The sole on/off frame,
        // 410301, matches the ACK_TYPE_REMOTE call (PeripheralTest sees the same frame), so this
        // call with ack type 9 writes nothing.
        f.sendOnOff(v, (short) 1, (byte) 1, (byte) 9, false);
        f.sendOnOff(v, (short) 1, (byte) 1, MeshFunc.ACK_TYPE_REMOTE, false);
        f.sendLevel(v, (short) 1, (short) 0x1234, MeshFunc.ACK_TYPE_NONE);
        f.sendSceneStoreDelete(v, (short) 1, (byte) 5, true, MeshFunc.ACK_TYPE_ALL);
        f.sendSceneRecall(v, (short) 1, (byte) 5, MeshFunc.ACK_TYPE_REMOTE);
        f.getSceneRegister(v, (short) 1);
        f.setName(v, bytes('l', 'a', 'm', 'p'), (short) 4, MeshFunc.ACK_TYPE_REMOTE, false);
        f.getName(v, false);
        f.getGroup(v, (byte) 0);
        f.groupAddDel(v, (short) 1, (byte) 7, true, MeshFunc.ACK_TYPE_REMOTE);
        f.ping(v, false);
        f.exitMesh(v);
        f.deleteMesh(v);
        f.reboot(v);
        f.sendVendorData(v, (short) 1, (short) 0x8005, bytes(9));
        // Each frame is OUT + UNIT + an opcode tail. The deleteMesh tail ends in 70776431, the
        // PASSWORD bytes, and the setName tail carries the name bytes 6c616d70.
        assertEquals(Arrays.asList(OUT + UNIT + "410301", OUT + UNIT + "62033412", OUT + UNIT + "040305",
                OUT + UNIT + "0b0305", OUT + UNIT + "0003", OUT + UNIT + "3d006c616d70", OUT + UNIT + "3c00",
                OUT + UNIT + "100000", OUT + UNIT + "1600070100", OUT + UNIT + "0200", OUT + UNIT + "300001",
                OUT + UNIT + "340070776431", OUT + UNIT + "3800", OUT + UNIT + "050009"), awaitWrites(14));
    }

    @Test
    public void longPacketsAreSplitAndBtAddressesResolved() {
        BluetoothGatt gatt = joinAsCentral();
        fromNode(gatt, deviceInfo(MAC, DEVICE_VADDR));
        // A Bluetooth address not in the device list is refused with PL_INPUT_ERR.
        assertEquals(Util.PL_INPUT_ERR,
                MeshService.getInstance().API_send_btmac_profile_data(bytes(9, 9, 9, 9, 9, 9), bytes(1), (short) 1));
        MeshFunc f = MeshFunc.getInstance();
        // With the last argument true, MAC is a Bluetooth address. It is resolved through the
        // device list to DEVICE_VADDR, so the frames match those sent by virtual address.
        f.setName(MAC, bytes('l', 'a', 'm', 'p'), (short) 4, MeshFunc.ACK_TYPE_REMOTE, true);
        f.getName(MAC, true);
        f.ping(MAC, true);
        assertEquals(Arrays.asList(OUT + UNIT + "3d006c616d70", OUT + UNIT + "3c00", OUT + UNIT + "0200"), awaitWrites(3));
        // With a 20-byte packet size, each write has a 3-byte header (01 21 then the segment byte)
        // and 17 payload bytes, which is 34 hex characters. The 22-byte packet (10 + 9 + 3) splits
        // into 17 + 5 bytes.
        MeshCommon.getInstance().packetSize = 20;
        MeshFunc.getInstance().sendOnOff(MAC, (short) 1, (byte) 0, MeshFunc.ACK_TYPE_NONE, true);
        String packet = OUT + UNIT + "420300";
        assertEquals(Arrays.asList("012121" + packet.substring(0, 34), "012122" + packet.substring(34)), awaitWrites(2));
    }

    @Test
    public void groupCommandsGoToTheBroadcastAddress() {
        joinAsCentral();
        MeshFunc f = MeshFunc.getInstance();
        // Eight calls but seven frames expected. The first frame listed comes from groupOnOff, so
        // this 190-byte vendor payload writes nothing.
        f.groupVendorData((byte) 7, (short) 0x8005, new byte[190], (short) 190);
        f.groupOnOff((byte) 7, (byte) 1, MeshFunc.ACK_TYPE_REMOTE);
        f.groupLevel((byte) 7, (short) 0x1234, MeshFunc.ACK_TYPE_NONE);
        f.groupSceneStoreDelete((byte) 7, (byte) 5, false, MeshFunc.ACK_TYPE_REMOTE);
        f.groupGetSceneRegister((byte) 7);
        f.groupSceneRecall((byte) 7, (byte) 5, MeshFunc.ACK_TYPE_ALL);
        f.groupSetName((byte) 7, bytes('l', 'a', 'm', 'p'), MeshFunc.ACK_TYPE_NONE);
        f.groupVendorData((byte) 7, (short) 0x8005, bytes(9), (short) 1);
        assertEquals(Arrays.asList(GROUP + "410301", GROUP + "62033412", GROUP + "060305", GROUP + "0003",
                GROUP + "0d0305", GROUP + "3e006c616d70", GROUP + "050009"), awaitWrites(7));
    }

    @Test
    public void statusReportsUpdateTheListAndReachTheCallbacks() {
        BluetoothGatt gatt = joinAsCentral();
        // The ping status creates the bean for DEVICE_VADDR with unit 0's groups, on/off state and
        // version.
        fromNode(gatt, pingStatus());
        DeviceBean bean = MeshService.getInstance().API_get_device_by_vaddr(DEVICE_VADDR);
        assertEquals(MAC_TEXT, bean.btAddrStr);
        assertEquals("1 2.3", bean.ver);
        assertEquals(Arrays.asList(0, 2), bean.unitInfoList.get(0).groupList);
        assertTrue(bean.unitInfoList.get(0).onoff);

        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_ONOFF_STATUS, bytes(0)));
        assertEquals(false, bean.unitInfoList.get(0).onoff);
        // Bytes 0, 0x80 read low byte first give 0x8000. The bean stores 32768, while the
        // callback's short shows -32768.
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_LEVEL_STATUS, bytes(0, 0x80)));
        assertEquals(32768, bean.unitInfoList.get(0).level);
        // The third byte 1 adds group 3, so [0, 2] becomes [0, 2, 3].
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS_BY_GROUPID, bytes(0, 3, 1, 0)));
        assertEquals(Arrays.asList(0, 2, 3), bean.unitInfoList.get(0).groupList);
        // A group bitmask replaces the whole list: only bit 1 is set, so the list becomes [1].
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS, bitmask(1)));
        assertEquals(Arrays.asList(1), bean.unitInfoList.get(0).groupList);
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS, bitmask(200)));
        // Group 200 passed as a byte reaches the callback as -56 (200 - 256). After these two
        // frames the list is empty.
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS_BY_GROUPID, bytes(0, 200, 0, 0)));
        assertTrue(bean.unitInfoList.get(0).groupList.isEmpty());
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_SCENE_REGISTER_STATUS, concat(bytes(0), bitmask(5))));
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_SCENE_STORE_STATUS, bytes(0, 5)));
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_SCENE_DELETE_STATUS, bytes(0, 5)));
        // The bean's level becomes 16, taken from the last two payload bytes 16, 0.
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_SCENE_STATUS, bytes(0, 5, 3, 0, 16, 0)));
        assertEquals(16, bean.unitInfoList.get(0).level);
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_CONFIG_NAME_STATUS, bytes(0, 'l', 'a', 'm', 'p')));
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_STATUS, bytes(0)));
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_STATUS, bytes(0)));
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_CONFIG_REBOOT_STATUS, bytes(0)));
        // The on/off, level and group events print six address bytes: DEVICE_VADDR followed by two
        // zero bytes.
        assertEquals(Arrays.asList("status 8 ", "onoff 0a0b0c0d0000 0 0", "level 0a0b0c0d0000 0 -32768", "group 0a0b0c0d0000 0 3",
                "group 0a0b0c0d0000 0 0", "group 0a0b0c0d0000 0 0", "group 0a0b0c0d0000 0 -56", "scene register 0 [5]", "scene store 0 5", "scene delete 0 5",
                "scene recall 0 5", "name 0 lamp", "exited 0", "deleted 0", "rebooted 0"), events);
    }

    @Test
    public void truncatedOrForeignStatusFramesAreDropped() {
        BluetoothGatt gatt = joinAsCentral();
        // The status frame head is 17 bytes, so cutting it to 20 bytes leaves 3 of the 20 payload
        // bytes, and no device is created.
        fromNode(gatt, Arrays.copyOf(pingStatus(), 20));
        assertTrue(MeshService.getInstance().API_get_list().isEmpty());
        fromNode(gatt, pingStatus());
        // Drops the status 8 from the full ping, so that only events from the frames below would
        // be counted.
        events.clear();
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_ONOFF_STATUS, new byte[0]));
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_SCENE_STORE_STATUS, bytes(0)));
        fromNode(gatt, statusFrame(MeshFunc.PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS, bytes(1, 2)));
        fromNode(gatt, statusFrame(0x7777, bytes(0)));
        byte[] publicSource = statusFrame(MeshFunc.PL_PROFILE_CORE_OP_ONOFF_STATUS, bytes(1));
        // Offset 10 holds statusFrame's source-type byte, which is 1 by default. Changing it to
        // the public type drops the frame.
        publicSource[10] = MeshFunc.SOURCE_ADDRESS_PUBLIC;
        fromNode(gatt, publicSource);
        assertTrue(events.isEmpty());
        assertEquals(1, MeshService.getInstance().API_get_list().size());
    }

    @Test
    public void appChannelsReachOnDataReceived() {
        BluetoothGatt gatt = joinAsCentral();
        // Registers channel 0x30 (48). A frame on a channel that is not registered, such as 0x31
        // below, gives no event.
        MeshService.getInstance().type_list.add((byte) 0x30);
        fromNode(gatt, concat(bytes(3), DEVICE_VADDR, bytes(0x30, 0xAA, 0xBB)));
        // A frame sent to broadcast_addr with no data sets the broadcast flag. The empty data
        // prints as "", hence the double space in the event text.
        fromNode(gatt, concat(bytes(3), MeshService.broadcast_addr, bytes(0x30)));
        fromNode(gatt, concat(bytes(3), DEVICE_VADDR, bytes(0x31, 0xAA)));
        assertEquals(Arrays.asList("data 48 aabb false", "data 48  true"), events);
    }

    @Test
    public void deviceListIsKeptSortedAndFoundByVirtualAddress() {
        BluetoothGatt gatt = joinAsCentral();
        fromNode(gatt, deviceInfo(bytes(9, 9, 9, 9, 9, 9), bytes(2, 2, 2, 2)));
        // Added second, yet the MAC device is expected first in the list.
        fromNode(gatt, deviceInfo(MAC, DEVICE_VADDR));
        List<DeviceBean> list = MeshService.getInstance().API_get_list();
        assertEquals(MAC_TEXT, list.get(0).btAddrStr);
        assertSame(list.get(1), MeshService.getInstance().API_get_device_by_vaddr(bytes(2, 2, 2, 2)));
        // An unknown virtual address gives null rather than a near match.
        assertNull(MeshService.getInstance().API_get_device_by_vaddr(bytes(7, 7, 7, 7)));
    }
}
