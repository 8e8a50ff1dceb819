/*
 * Plays one whole app session against the library under Robolectric, printing what happens instead
 * of asserting on it. The test method acts as the app, calling PlMeshCentral and MeshService in
 * order: home id scan, central join, link setup, one on/off command, and exit. The private helpers
 * act as the node: nodeAdvertises hands one advert to every registered scan callback,
 * nodeAcceptsTheLink offers the mesh service and connects, nodeNotifies delivers a frame, and
 * printWrite waits for the library's next write. homeId is filled in by onHomeidFound during the
 * first scan, so that scan must run before API_join_mesh.
 */
package com.ralrirex.connectedmesh.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.ralrirex.connectedmesh.lib.MeshCallback;
import com.ralrirex.connectedmesh.lib.MeshFunc;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * An app's use of the library: find a mesh, join it as central, switch a device on, leave.
 * Robolectric's Bluetooth shadows play the phone's stack and one mesh node.
 * Run with: mvn -B -q test -Dtest=MeshExample
 */
@RunWith(RobolectricTestRunner.class)
public class MeshExample {
    /**
     * The one node's address, used by the advert, the GATT link and the device the app later reads
     * from the list.
     */
    private static final String NODE = "11:22:33:44:55:66";
    /**
     * Raw advert bytes padded with zeros to 31 bytes, the length of a legacy advertising payload;
     * both scans receive the record parsed from them.
     */
    private static final byte[] NODE_ADVERT = Arrays.copyOf(new byte[] {11, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xC0, (byte) 0xFF, 1, 4, 3, 2, 1}, 31);

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set by nodeAcceptsTheLink, so nodeNotifies only works once the link has been accepted.
     */
    private BluetoothGattCharacteristic notify;
    /**
     * Stays null if no mesh is found; API_join_mesh then returns PL_INPUT_ERR, because
     * Integer.parseInt throws NumberFormatException on null.
     */
    private String homeId;

    @Test
    public void centralJoinOneCommandAndLeave() {
        // The app: Bluetooth on, the library started with a callback that prints what it reports.
        Application app = RuntimeEnvironment.getApplication();
        // Granted so that scanning, connecting and advertising are not refused for lack of runtime
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(adapter).setEnabled(true);
        MeshService mesh = MeshService.getInstance();
        mesh.API_init(app, new MeshCallback() {
            @Override public void onHomeidFound(String homeid, String name) {
                System.out.println("mesh found: home id " + homeid + ", name " + name);
                homeId = homeid;
            }
            @Override public void onMeshStatusChanged(int status, String addr) {
                System.out.println("mesh status " + status + " " + addr);
            }
            @Override public void onOnoffStatus(byte srcType, byte[] addr, byte unitIndex, byte onoff) {
                System.out.println("device " + Util.byte2HexStr(addr, 0, 4) + " unit " + unitIndex + " is " + (onoff != 0 ? "on" : "off"));
            }
        });

        // The advert arrives while the home id scan runs, which is how homeId gets set.
        PlMeshCentral.getInstance().startHomeIdScan(true);
        nodeAdvertises();
        PlMeshCentral.getInstance().startHomeIdScan(false);

        // Joining starts the join scan, so the same advert delivered again leads the library to
        // connect to the node.
        mesh.API_join_mesh(homeId, new byte[] {'1', '2', '3', '4'}, Util.PL_JOIN_MODE_CENTRAL);
        nodeAdvertises();
        BluetoothGatt gatt = nodeAcceptsTheLink();
        // Passing {1, 0} as the earlier bytes makes printWrite wait until the latest write differs
        // from them.
        printWrite(gatt, new byte[] {1, 0});
        // These frames reach the library through the GATT callback in this order; after the last
        // one the device list holds the node.
        nodeNotifies(gatt, new byte[] {2, 0x16, 0});
        nodeNotifies(gatt, new byte[] {1, 0x0A, 0x21, 0x22, 0x23, 0x24});
        nodeNotifies(gatt, new byte[] {3, 0x0a, 0x0b, 0x0c, 0x0d, (byte) 0xFF, 1, 2, 3, 4, 5, 6, 0x0a, 0x0b, 0x0c, 0x0d, 2, 0, 1, 3});

        DeviceBean device = mesh.API_get_list().get(0);
        System.out.println("device list: " + device.btAddrStr + " at " + Util.byte2HexStr(device.vAddr) + ", version " + device.ver);
        // Saved before the command so that printWrite can tell the command's write apart from the
        // previous one.
        byte[] lastWrite = shadowOf(gatt).getLatestWrittenBytes();
        // The command's bytes are written by the library's write thread, not on this thread, which
        // is why printWrite has to poll.
        MeshFunc.getInstance().sendOnOff(device.vAddr, (short) 1, (byte) 1, MeshFunc.ACK_TYPE_REMOTE, false);
        printWrite(gatt, lastWrite);
        nodeNotifies(gatt, new byte[] {3, 0x0a, 0x0b, 0x0c, 0x0d, 0x20, 0, 1, 0, 0, 1, 0x0a, 0x0b, 0x0c, 0x0d, 0x44, 0x03, 1});

        mesh.API_exit_mesh();
    }

    /** The host: a mesh node's advert reaches the running scans. */
    private void nodeAdvertises() {
        // parseFromBytes is a hidden platform method, so it is called through reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, NODE_ADVERT));
        ScanResult result = new ScanResult(adapter.getRemoteDevice(NODE), record, -50, 0);
        // Copies the callback list first, because a callback may stop its own scan and change the
        // list while it is being walked.
        for (ScanCallback cb : new ArrayList<ScanCallback>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            cb.onScanResult(1, result);
    }

    /** The host: the node offers the mesh service and lets the phone enable notifications. */
    private BluetoothGatt nodeAcceptsTheLink() {
        // The library's connect call created this GATT object for NODE.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(NODE)).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(Util.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(Util.UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(Util.UUID_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(Util.UUID_CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Reporting the connection starts the library's link setup against the service added
        // above.
        shadowOf(gatt).notifyConnection(NODE);
        return gatt;
    }

    private void nodeNotifies(BluetoothGatt gatt, byte[] frame) {
        notify.setValue(frame);
        // Calls the callback directly, so the frame is handled on this thread before the method
        // returns.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    /** Waits for the library's write thread to write something new to the node, and prints it. */
    private void printWrite(BluetoothGatt gatt, byte[] before) {
        // Polls every 10 ms for up to 500 tries, about 5 seconds. If nothing new is written in
        // that time, it prints the unchanged bytes instead of failing.
        for (int i = 0; i < 500 && Arrays.equals(before, shadowOf(gatt).getLatestWrittenBytes()); i++)
            Util.sleep(10);
        System.out.println("phone wrote: " + Util.byte2HexStr_haspace(shadowOf(gatt).getLatestWrittenBytes()));
    }
}
