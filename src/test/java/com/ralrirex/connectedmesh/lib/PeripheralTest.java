/*
 * Tests a join in peripheral mode, where nodes connect to the phone's GATT server. Each test
 * joins, then plays the nodes by sending connection events and write requests through the server's
 * shadow, and reads back what the library puts into the notify characteristic and its responses.
 * The tests cover the advert, the password handshake, passing one peer's commands on to other
 * peers, sending data to a peer, and the cleanup on exit and on disconnect.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattServer;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;

import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Joining as a peripheral, the nodes connecting to the phone's GATT server. */
public class PeripheralTest extends MeshTestHost {
    private static final String PEER = "AA:BB:CC:DD:EE:01";
    private static final String OTHER = "AA:BB:CC:DD:EE:02";

    private BluetoothGattServer joinAsPeripheral() {
        assertEquals(Util.PL_OK, MeshService.getInstance().API_join_mesh(HOME_ID, PASSWORD, Util.PL_JOIN_MODE_PERIPHERAL));
        // The server is only reachable through the peripheral singleton's private gattServer
        // field.
        return ReflectionHelpers.getField(PlMeshPeripheral.getInstance(), "gattServer");
    }

    private void peerWrites(BluetoothGattServer server, String peer, byte[] value) {
        // A write request with request id 1, not prepared, needing a response, at offset 0.
        shadowOf(server).notifyOnCharacteristicWriteRequest(adapter.getRemoteDevice(peer), 1,
                server.getService(Util.UUID_SERVICE).getCharacteristic(Util.UUID_WRITE), false, true, 0, value);
    }

    private byte[] notified(BluetoothGattServer server) {
        // The value last put into the notify characteristic, or null if the library has notified
        // nothing yet.
        return server.getService(Util.UUID_SERVICE).getCharacteristic(Util.UUID_NOTIFY).getValue();
    }

    @Test
    public void peripheralJoinAdvertisesAndServesPeers() {
        BluetoothGattServer server = joinAsPeripheral();
        AdvertiseData advert = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        // The manufacturer data is c0ff, then kind 01, then the home id bytes 04030201.
        assertEquals("c0ff0104030201", hex(advert.getManufacturerSpecificData().get(0)));
        AdvertiseCallback stack = ReflectionHelpers.getField(MeshCommon.getInstance(), "advertiseCallback");
        // Success from the advertising stack reaches the app as "advertise 0".
        stack.onStartSuccess(null);

        shadowOf(server).notifyConnection(adapter.getRemoteDevice(PEER));
        peerWrites(server, PEER, bytes(1, 0x00));
        // A 01 00 request is answered with 02 00 followed by PASSWORD (70776431), and with the
        // response 01 00.
        assertEquals("020070776431", hex(notified(server)));
        assertEquals("0100", hex(shadowOf(server).getResponses().get(0)));
        peerWrites(server, PEER, bytes(1, 0x01));
        assertEquals(Arrays.asList("advertise 0", "status 4 " + PEER), events);

        // A peer sends the 20-byte device record. It is stored in peerRecords under the peer's
        // virtual address.
        peerWrites(server, PEER, concat(bytes(3), DEVICE_VADDR, bytes(0xFF, 1, 0xEE, 0xDD, 0xCC, 0xBB, 0xAA),
                DEVICE_VADDR, bytes(2, 0, 1, 3)));
        assertEquals("status 8 ", events.get(2));
        assertArrayEquals(DEVICE_VADDR, PlMeshPeripheral.peerRecords.get(0).vAddr);

        MeshFunc.getInstance().sendOnOff(DEVICE_VADDR, (short) 1, (byte) 1, MeshFunc.ACK_TYPE_REMOTE, false);
        // The sender bytes in the frame are zero, because setUpHost cleared own_vAddr and nothing
        // in a peripheral join sets it.
        assertEquals("030a0b0c0d2000000000" + "000100000100000000" + "410301", hex(notified(server)));

        MeshService.getInstance().API_exit_mesh();
        assertEquals("status 5 ", events.get(3));
        // Exiting reports status 5, closes the server and forgets every peer.
        assertTrue(shadowOf(server).isClosed());
        assertTrue(PlMeshPeripheral.peerRecords.isEmpty());
    }

    @Test
    public void peerCommandsPassToOtherPeersAndFlaggedPeersGetNoPassword() {
        BluetoothGattServer server = joinAsPeripheral();
        shadowOf(server).notifyConnection(adapter.getRemoteDevice(PEER));
        peerWrites(server, PEER, bytes(1, 0x12, 7));
        // With only one peer connected, its 0x12 command has nowhere to go, so nothing is
        // notified.
        assertNull(notified(server));
        peerWrites(server, PEER, bytes(1, 0x19));
        peerWrites(server, PEER, bytes(1, 0x00));
        // After the 0x19 request, this peer's 01 00 request gets no password.
        assertNull(notified(server));

        shadowOf(server).notifyConnection(adapter.getRemoteDevice(OTHER));
        peerWrites(server, PEER, bytes(1, 0x12, 7));
        // With a second peer connected, the same command is passed on unchanged as 011207.
        assertEquals("011207", hex(notified(server)));
        peerWrites(server, OTHER, bytes(1, 0x00));
        assertEquals("020070776431", hex(notified(server)));

        shadowOf(server).notifyDisconnection(adapter.getRemoteDevice(PEER));
        // The record of the disconnected peer is removed, and the other peer stays.
        assertEquals(1, PlMeshPeripheral.peerRecords.size());
        assertEquals(OTHER, PlMeshPeripheral.peerRecords.get(0).device.getAddress());
    }

    @Test
    public void peripheralJoinNeedsBluetooth() {
        shadowOf(adapter).setEnabled(false);
        assertEquals(Util.PL_BT_ERR,
                MeshService.getInstance().API_join_mesh(HOME_ID, PASSWORD, Util.PL_JOIN_MODE_PERIPHERAL));
    }
}
