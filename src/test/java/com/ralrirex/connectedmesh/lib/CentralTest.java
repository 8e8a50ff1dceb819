/*
 * Drives central mode through PlMeshCentral and MeshService against the Robolectric Bluetooth
 * shadows. Each test feeds adverts with scan, plays the node's side of the GATT link with
 * connectNode and fromNode, and then compares three things: the reports collected in events, the
 * bytes the library wrote, and MeshService's static fields. Because those fields and the
 * singletons are shared, each test's assertions depend on them starting out cleared.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralrirex.connectedmesh.lib.central.BleCentralManager;
import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Finding meshes and devices, joining as central, adding a device, keeping and leaving the link. */
public class CentralTest extends MeshTestHost {

    @Test
    public void homeIdScanReportsMeshesOnly() {
        // Only adverts with a home id are reported; the discoverable advert gives nothing. The
        // "m_" name prefix is dropped, a name without it is reported as empty, and the all-0xFF
        // home id comes out as -1.
        assertEquals(Util.PL_OK, PlMeshCentral.getInstance().startHomeIdScan(true));
        scan("AA:00:00:00:00:01", "m_kitchen", meshAdvert(1, HOME_ID_BYTES));
        scan("AA:00:00:00:00:02", "hall", meshAdvert(2, bytes(0xFF, 0xFF, 0xFF, 0xFF)));
        scan("AA:00:00:00:00:03", null, discoverableAdvert());
        assertEquals(Arrays.asList("homeid 16909060 kitchen", "homeid -1 "), events);
    }

    @Test
    public void discoverScanReportsWaitingDevices() {
        // The reverse of the home id scan: mesh adverts are ignored, and each discoverable advert
        // is reported by address whether or not it has a name.
        PlMeshCentral.getInstance().startDiscoverScan(true);
        scan("AA:00:00:00:00:03", "new", discoverableAdvert());
        scan("AA:00:00:00:00:01", "m_kitchen", meshAdvert(1, HOME_ID_BYTES));
        scan("AA:00:00:00:00:04", null, discoverableAdvert());
        assertEquals(Arrays.asList("discoverable AA:00:00:00:00:03", "discoverable AA:00:00:00:00:04"), events);
    }

    @Test
    public void centralJoinConnectsTheNodeWithThatHomeId() {
        MeshService.getInstance().API_join_mesh(HOME_ID, PASSWORD, Util.PL_JOIN_MODE_CENTRAL);
        scan("AA:00:00:00:00:09", "m_other", meshAdvert(1, bytes(9, 9, 9, 9)));
        // An advert with another home id neither connects nor reports anything.
        assertTrue(events.isEmpty());
        scan(NODE, "m_node", meshAdvert(1, HOME_ID_BYTES));
        // Finding the node ends the join scan.
        assertTrue(scanCallbacks().isEmpty());
        BluetoothGatt gatt = connectNode(NODE);
        // Once linked, one write goes out, statuses 1, 4 and 3 arrive in that order, and the
        // packet size equals MeshService.MAX_MTU_SIZE.
        assertEquals(Arrays.asList("0120"), awaitWrites(1));
        assertEquals(Arrays.asList("status 1 " + NODE, "status 4 " + NODE, "status 3 " + NODE), events);
        assertEquals(244, MeshCommon.getInstance().packetSize);

        // A 0x16 frame with 0 reports status 6 and sets connection_st; with 1 it reports status 9.
        fromNode(gatt, bytes(2, 0x16, 0));
        assertEquals("status 6 ", events.get(3));
        assertTrue(MeshService.connection_st);
        fromNode(gatt, bytes(2, 0x16, 1));
        assertEquals("status 9 ", events.get(4));
    }

    @Test
    public void joinRejectsBadInputAndTimesOutWithoutNode() {
        MeshService service = MeshService.getInstance();
        // An empty or non-numeric home id fails parseInt, and a 3-byte password is too short; none
        // of these starts a scan.
        assertEquals(Util.PL_INPUT_ERR, service.API_join_mesh("", PASSWORD, Util.PL_JOIN_MODE_CENTRAL));
        assertEquals(Util.PL_INPUT_ERR, service.API_join_mesh("home", PASSWORD, Util.PL_JOIN_MODE_CENTRAL));
        assertEquals(Util.PL_INPUT_ERR, service.API_join_mesh(HOME_ID, bytes(1, 2, 3), Util.PL_JOIN_MODE_CENTRAL));
        assertTrue(scanCallbacks().isEmpty());

        service.API_join_mesh(HOME_ID, PASSWORD, Util.PL_JOIN_MODE_CENTRAL);
        // Nothing is reported 100 ms before the deadline. The last 100 ms fires
        // centralJoinTimeout, which stops the scan, resets join_state and reports status 5.
        idle(Util.DEFAULT_CENTRAL_JOIN_TIMEOUT - 100);
        assertTrue(events.isEmpty());
        idle(100);
        assertEquals(Arrays.asList("status 5 "), events);
        assertTrue(scanCallbacks().isEmpty());
        assertEquals(0, MeshService.join_state);
    }

    @Test
    public void addDeviceWritesSetDataAndReportsResult() {
        MeshService service = MeshService.getInstance();
        // Fails while homeId is still null, that is, before any join.
        assertEquals(Util.PL_MESH_NOT_JOINED, service.API_add_device(adapter.getRemoteDevice(NODE)));
        service.API_join_mesh(HOME_ID, PASSWORD, Util.PL_JOIN_MODE_CENTRAL);
        assertEquals(Util.PL_OK, service.API_add_device(adapter.getRemoteDevice(NODE)));
        BluetoothGatt gatt = connectNode(NODE);
        // When adding, the first write on the link is the set data instead of the plain join
        // write.
        assertEquals(Arrays.asList("0122" + "04030201" + "70776431" + "000000"), awaitWrites(1));

        // An accepted 0x22 result reports the add with code 0. The link then carries on as a join:
        // the join write goes out, status 4 is reported and g_is_add_device is cleared.
        fromNode(gatt, bytes(2, 0x22, 0));
        assertEquals(Arrays.asList("0120"), awaitWrites(1));
        assertEquals(Arrays.asList("status 3 " + NODE, "add " + NODE + " 0", "status 4 "), events);
        assertFalse(MeshService.g_is_add_device);
    }

    @Test
    public void refusedAddLeavesTheMesh() {
        MeshService service = MeshService.getInstance();
        service.API_join_mesh(HOME_ID, PASSWORD, Util.PL_JOIN_MODE_CENTRAL);
        service.API_add_device(adapter.getRemoteDevice(NODE));
        BluetoothGatt gatt = connectNode(NODE);
        awaitWrites(1);
        events.clear();
        // A nonzero result reports status 5 before the add result, and the link is closed.
        fromNode(gatt, bytes(2, 0x22, 7));
        assertEquals(Arrays.asList("status 5 ", "add " + NODE + " 7"), events);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void exitMeshClosesTheLinkAndStopsScanning() {
        BluetoothGatt gatt = joinAsCentral();
        PlMeshCentral.getInstance().startHomeIdScan(true);
        // Exit closes the GATT, stops every scan including the home id scan started after joining,
        // and reports status 5 exactly once.
        assertEquals(Util.PL_OK, MeshService.getInstance().API_exit_mesh());
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(scanCallbacks().isEmpty());
        assertEquals(Arrays.asList("status 5 "), events);
        assertFalse(MeshService.connection_st);
        // A second exit must still leave exactly one permit on commandLock, so repeated exits
        // neither hold the lock nor release it twice.
        MeshService.getInstance().API_exit_mesh();
        Semaphore writeLock = ReflectionHelpers.getField(BleCentralManager.getInstance(), "commandLock");
        assertEquals(1, writeLock.availablePermits());
    }

    @Test
    public void droppedLinkIsRetriedUpToTheRetryCount() {
        MeshService.getInstance().API_join_mesh(HOME_ID, PASSWORD, Util.PL_JOIN_MODE_CENTRAL);
        scan(NODE, "m_node", meshAdvert(1, HOME_ID_BYTES));
        // Each of 8 drops reports status 2 and, 500 ms later, opens one more GATT; the ninth drop
        // gives up with status 5.
        for (int retry = 0; retry < 8; retry++) {
            int gatts = shadowOf(adapter.getRemoteDevice(NODE)).getBluetoothGatts().size();
            shadowOf(lastGatt(NODE)).notifyConnection(NODE);
            shadowOf(lastGatt(NODE)).notifyDisconnection(NODE);
            assertEquals("status 2 " + NODE, events.get(events.size() - 1));
            idle(500);
            assertEquals(gatts + 1, shadowOf(adapter.getRemoteDevice(NODE)).getBluetoothGatts().size());
        }
        shadowOf(lastGatt(NODE)).notifyConnection(NODE);
        shadowOf(lastGatt(NODE)).notifyDisconnection(NODE);
        assertEquals("status 5 ", events.get(events.size() - 1));
    }

    @Test
    public void nodeLackingCharacteristicsOrRefusingNotificationsIsLeft() {
        MeshService.getInstance().API_join_mesh(HOME_ID, PASSWORD, Util.PL_JOIN_MODE_CENTRAL);
        scan(NODE, "m_node", meshAdvert(1, HOME_ID_BYTES));
        BluetoothGatt gatt = lastGatt(NODE);
        // A node whose service lacks the needed characteristics is left with status 5 and a closed
        // GATT.
        shadowOf(gatt).addDiscoverableService(meshService(false));
        shadowOf(gatt).notifyConnection(NODE);
        assertTrue(events.contains("status 5 "));
        assertTrue(shadowOf(gatt).isClosed());

        events.clear();
        MeshService.getInstance().API_add_device(adapter.getRemoteDevice(NODE));
        gatt = lastGatt(NODE);
        shadowOf(gatt).addDiscoverableService(meshService(true));
        shadowOf(gatt).notifyConnection(NODE);
        BluetoothGattDescriptor ccc = notify.getDescriptor(Util.UUID_CLIENT_CONFIGURATION);
        // A refused write to the notification descriptor also ends in status 5; the GATT is only
        // checked as closed after idling 200 ms.
        shadowOf(gatt).getGattCallback().onDescriptorWrite(gatt, ccc, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        assertTrue(events.contains("status 5 "));
        idle(200);
        assertTrue(shadowOf(gatt).isClosed());
    }
}
