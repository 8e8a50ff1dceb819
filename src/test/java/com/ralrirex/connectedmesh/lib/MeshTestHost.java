/*
 * Provides the shared host for the Robolectric tests. Before each test it resets the library's
 * singletons and static state, grants Bluetooth permissions, turns the adapter on and calls
 * API_init with a callback that writes every event as a line of text into events. The helpers play
 * the node's side through Robolectric's shadows: scan feeds adverts to running scans, connectNode
 * exposes the mesh service, fromNode delivers notifications, and writes to the write
 * characteristic collect in written until awaitWrites takes them. joinAsCentral chains these steps
 * into a full central join.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.ralrirex.connectedmesh.lib.central.BleCentralManager;
import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the host for the tests: Bluetooth on, the app's MeshCallback recording each event as text,
 * and the mesh node behind Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MeshTestHost {
    protected static final String NODE = "11:22:33:44:55:66";
    /**
     * 16909060 is 0x01020304. HOME_ID_BYTES holds the same value low byte first, as it appears in
     * adverts.
     */
    protected static final String HOME_ID = "16909060";
    protected static final byte[] HOME_ID_BYTES = {4, 3, 2, 1};
    protected static final byte[] PASSWORD = {'p', 'w', 'd', '1'};
    protected static final byte[] DEVICE_VADDR = {0x0a, 0x0b, 0x0c, 0x0d};
    protected static final byte[] OWN_VADDR = {0x21, 0x22, 0x23, 0x24};

    /**
     * Only the callback adds to this list. joinAsCentral clears it so that each test sees only its
     * own events.
     */
    protected final List<String> events = new ArrayList<String>();
    /**
     * A copy-on-write list because the library's write thread adds to it while awaitWrites reads
     * and clears it from the test thread.
     */
    protected final List<byte[]> written = new CopyOnWriteArrayList<byte[]>();
    protected Application app;
    protected BluetoothAdapter adapter;
    /**
     * Set by meshService and reused by fromNode to carry each frame from the node.
     */
    protected BluetoothGattCharacteristic notify;

    protected final MeshCallback callback = new MeshCallback() {
        @Override public void onDataReceived(byte type, byte[] data, boolean broadcast_flag) {
            events.add("data " + type + " " + hex(data) + " " + broadcast_flag);
        }
        @Override public void onAdvertiseCallback(int errorcode) { events.add("advertise " + errorcode); }
        @Override public void onHomeidFound(String homeid, String name) { events.add("homeid " + homeid + " " + name); }
        @Override public void onDiscoverableDeviceFound(BluetoothDevice dev) { events.add("discoverable " + dev.getAddress()); }
        @Override public void onMeshStatusChanged(int status, String addr) { events.add("status " + status + " " + addr); }
        @Override public void onDeviceAddStatus(String device, int status) { events.add("add " + device + " " + status); }
        @Override public void onGroupStatus(byte srcType, byte[] addr, byte status, byte groupId, DeviceBean bean) {
            events.add("group " + hex(addr) + " " + status + " " + groupId);
        }
        @Override public void onOnoffStatus(byte srcType, byte[] addr, byte unitIndex, byte onoff) {
            events.add("onoff " + hex(addr) + " " + unitIndex + " " + onoff);
        }
        @Override public void onLevelStatus(byte srcType, byte[] addr, byte unitIndex, short level) {
            events.add("level " + hex(addr) + " " + unitIndex + " " + level);
        }
        @Override public void onSceneRegStoreStatus(byte srcType, byte[] addr, byte unitIndex, byte status, byte sceneId) {
            events.add("scene store " + status + " " + sceneId);
        }
        @Override public void onSceneRegDeleteStatus(byte srcType, byte[] addr, byte unitIndex, byte status, byte sceneId) {
            events.add("scene delete " + status + " " + sceneId);
        }
        @Override public void onSceneRegStatus(byte srcType, byte[] addr, byte unitIndex, byte status, List<Integer> sceneList) {
            events.add("scene register " + status + " " + sceneList);
        }
        @Override public void onSceneRecallStatus(byte srcType, byte[] addr, byte unitIndex, byte status, byte sceneId) {
            events.add("scene recall " + status + " " + sceneId);
        }
        @Override public void onDeviceExited(byte srcType, byte[] addr, byte status) { events.add("exited " + status); }
        @Override public void onDeviceDeleted(byte srcType, byte[] addr, byte status) { events.add("deleted " + status); }
        @Override public void onDeviceRebooted(byte srcType, byte[] addr, byte status) { events.add("rebooted " + status); }
        @Override public void onNameChanged(byte srcType, byte[] addr, byte status, String name) {
            events.add("name " + status + " " + name);
        }
    };

    /**
     * The host's Bluetooth objects are new for every test, so the library's singletons, which
     * keep them, start anew too.
     */
    @Before
    public void setUpHost() {
        // Replaces each library singleton with a fresh instance through its private instance field
        // before API_init, so no state or Bluetooth object carries over from the previous test.
        for (Class<?> c : new Class<?>[] {BleCentralManager.class, PlMeshCentral.class, MeshCommon.class,
                MeshService.class, PlMeshPeripheral.class}) {
            ReflectionHelpers.setStaticField(c, "instance", ReflectionHelpers.callConstructor(c));
        }
        ReflectionHelpers.setStaticField(BleCentralManager.class, "leScanner", null);
        // Peer records and the MeshService statics outlive the instances, so they are reset by
        // hand to the state before any join.
        PlMeshPeripheral.peerRecords.clear();
        MeshService.join_state = 0;
        MeshService.join_mode = Util.PL_JOIN_MODE_CENTRAL;
        MeshService.g_is_add_device = false;
        MeshService.connection_st = false;
        MeshService.own_vAddr = new byte[4];

        app = RuntimeEnvironment.getApplication();
        // Without these grants and an enabled adapter, joins fail. peripheralJoinNeedsBluetooth
        // turns the adapter off again to check that path.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        MeshService.getInstance().API_init(app, callback);
    }

    protected static String hex(byte[] b) {
        // Util.byte2HexStr returns null for an empty array (see UtilTest), so an empty array is
        // printed as "" instead.
        return b.length == 0 ? "" : Util.byte2HexStr(b);
    }

    protected static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    protected static byte[] concat(byte[]... parts) {
        int len = 0;
        for (byte[] p : parts)
            len += p.length;
        byte[] out = new byte[len];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }

    /** A mesh node's advert: manufacturer data FF FF C0 FF, its kind, the home id. */
    protected static byte[] meshAdvert(int kind, byte[] homeId) {
        // A 31-byte advert. The length byte 11 counts the type byte 0xFF plus FF FF C0 FF, the
        // kind and the 4 home-id bytes. The remaining bytes stay zero.
        byte[] adv = new byte[31];
        System.arraycopy(bytes(11, 0xFF, 0xFF, 0xFF, 0xC0, 0xFF, kind), 0, adv, 0, 7);
        System.arraycopy(homeId, 0, adv, 7, 4);
        return adv;
    }

    /** The advert of a device waiting to be added. */
    protected static byte[] discoverableAdvert() {
        byte[] adv = new byte[31];
        // Length byte 16 with kind 0x09. Apart from these first seven bytes the advert is all
        // zeros.
        System.arraycopy(bytes(16, 0xFF, 0xFF, 0xFF, 0xC0, 0xFF, 0x09), 0, adv, 0, 7);
        return adv;
    }

    /** Hands an advert to every scan that is running, as the Bluetooth stack does. */
    protected void scan(String address, String name, byte[] advert) {
        BluetoothDevice dev = adapter.getRemoteDevice(address);
        shadowOf(dev).setName(name);
        // ScanRecord's parser is not public, so it is called through reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, advert));
        ScanResult result = new ScanResult(dev, record, -50, 0);
        // Iterates over a copy, so a callback that stops or starts a scan while handling the
        // result does not change the set being looped over.
        for (ScanCallback cb : new ArrayList<ScanCallback>(scanCallbacks()))
            cb.onScanResult(1, result);
    }

    protected java.util.Set<ScanCallback> scanCallbacks() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    protected BluetoothGatt lastGatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        // Takes the newest GATT client for the address, which is the connection the library just
        // opened. The call throws if there is none.
        return gatts.get(gatts.size() - 1);
    }

    /** The node's mesh service; its write characteristic records what the phone writes. */
    protected BluetoothGattService meshService(boolean withNotify) {
        BluetoothGattService service = new BluetoothGattService(Util.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(Util.UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // Records a copy, so later changes to the caller's array do not alter what the
                // test compares.
                written.add(value.clone());
                return super.setValue(value);
            }
        });
        // The notify characteristic is created and stored even when the service leaves it out, so
        // fromNode always has one to fill.
        notify = new BluetoothGattCharacteristic(Util.UUID_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(Util.UUID_CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        if (withNotify)
            service.addCharacteristic(notify);
        return service;
    }

    /** The node the phone connects to: its mesh service, notifications allowed, the link up. */
    protected BluetoothGatt connectNode(String address) {
        BluetoothGatt gatt = lastGatt(address);
        shadowOf(gatt).addDiscoverableService(meshService(true));
        // Allowing notification lets the library enable it on the node.
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(address);
        return gatt;
    }

    /** A notification from the node. */
    protected void fromNode(BluetoothGatt gatt, byte[] frame) {
        notify.setValue(frame);
        // Calls the library's GATT callback directly on the test thread, so the frame is fully
        // handled when fromNode returns.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    /** Waits for the writes that go out on the library's write thread; returns them as hex. */
    protected List<String> awaitWrites(int count) {
        // Polls every 5 ms for up to 5 s and fails the test with the count reached so far.
        long end = System.currentTimeMillis() + 5000;
        while (written.size() < count) {
            if (System.currentTimeMillis() > end)
                fail("writes: " + written.size() + " of " + count);
            Util.sleep(5);
        }
        // A short wait after the count is reached lets any extra writes land too, so exact-list
        // assertions catch them. Clearing written then makes the next call count from zero.
        Util.sleep(20);
        List<String> out = new ArrayList<String>();
        for (byte[] w : written)
            out.add(hex(w));
        written.clear();
        return out;
    }

    protected void idle(long ms) {
        // Runs main-looper tasks due within ms of virtual time, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A central join through to the node's welcome, with the phone's own virtual address set. */
    protected BluetoothGatt joinAsCentral() {
        assertEquals(Util.PL_OK, MeshService.getInstance().API_join_mesh(HOME_ID, PASSWORD, Util.PL_JOIN_MODE_CENTRAL));
        // Kind 1 with the matching home id is the advert the library connects to.
        scan(NODE, "m_node", meshAdvert(1, HOME_ID_BYTES));
        BluetoothGatt gatt = connectNode(NODE);
        // The first write after connecting is taken and discarded, so tests start with an empty
        // written list.
        awaitWrites(1);
        fromNode(gatt, bytes(2, 0x16, 0));
        // The 0x0A frame sets MeshService.own_vAddr to OWN_VADDR, as meshStateFromTheNode checks.
        fromNode(gatt, concat(bytes(1, 0x0A), OWN_VADDR));
        events.clear();
        return gatt;
    }

    /** A data event from the device at DEVICE_VADDR on channel 0x20: unit 0, virtual source. */
    protected static byte[] statusFrame(int opcode, byte[] payload) {
        // Builds a 17-byte head: 03, DEVICE_VADDR, 0x20, 0, 1, 0, 0, source type 1 at offset 10,
        // DEVICE_VADDR again, then the opcode low byte first. The payload follows.
        return concat(bytes(3), DEVICE_VADDR, bytes(0x20, 0, 1, 0, 0, 1), DEVICE_VADDR,
                bytes(opcode & 0xff, opcode >> 8), payload);
    }
}
