package com.ralrirex.connectedmesh.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.BleUtil;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library's facade: the app calls API_init, joins a mesh as central or peripheral, adds
 * devices and sends profile data; the mesh layer keeps its state here and reports to mCallback.
 */
public class MeshService {
    private static final String TAG = "MeshService";

    /**
     * Key under which broadcastUpdate puts its string; receivers read the data back with this same
     * key.
     */
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Payload size asked for on a central link; the ATT MTU requested is 3 more.
     */
    public static final int MAX_MTU_SIZE = 244;

    /**
     * Static and shared by every caller. It goes back to 0 on the join timeout, on exit, and when
     * the join scan fails to start.
     */
    public static int join_state = 0;   //0 idle, 1 central join scan running, 2 node found and connecting
    public static int join_mode = Util.PL_JOIN_MODE_CENTRAL;
    public static boolean g_is_add_device = false;
    public static String g_add_device_str;
    public static boolean connection_st = false;
    public static int device_num = 0;
    public static long startTime = 0;
    public static byte[] own_vAddr = new byte[4];
    public static byte[] broadcast_addr = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    /**
     * Set only by API_join_mesh. genMeshSetData and PlMeshPeripheral.handlePasswordRequest
     * dereference it, so both need a join first.
     */
    public static byte[] pwd;

    public MeshCallback mCallback;
    public boolean g_central_joined = false;
    public boolean flow_control_enable = false;
    public List<Byte> type_list = new ArrayList<Byte>();

    private Context context;
    private byte[] homeId;
    private ArrayList<DeviceBean> deviceList = new ArrayList<DeviceBean>();
    /**
     * Bound to the main looper, so centralJoinTimeout always runs on the main thread, whichever
     * thread called API_join_mesh.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private static MeshService instance = new MeshService();

    public static MeshService getInstance() {
        return instance;
    }

    /**
     * Runs when no node of the mesh was found in time; finding one cancels it.
     */
    private final Runnable centralJoinTimeout = new Runnable() {
        @Override
        public void run() {
            PlLog.w(TAG, "central join timeout");
            // The scan is stopped before the state is reset, so no join scan callback is left
            // running once 5 is reported.
            PlMeshCentral.getInstance().startJoinScan(false);
            join_state = 0;
            if (null != mCallback)
                mCallback.onMeshStatusChanged(5, "");
        }
    };

    /**
     * Call this before any other API. broadcastUpdate and peripheral start use this context.
     * getDefaultAdapter returns null on a device without Bluetooth.
     */
    public final void API_init(Context ctx, MeshCallback callback) {
        context = ctx;
        mCallback = callback;
        PlMeshCentral.getInstance().init(ctx);
        MeshCommon.getInstance().setBluetoothAdapter(BluetoothAdapter.getDefaultAdapter());
    }

    /**
     * homeid is the decimal text onHomeidFound reports. Central mode scans for a node advertising
     * it; peripheral mode opens the GATT server and advertises it.
     */
    public final int API_join_mesh(String homeid, byte[] password, int mode) {
        int id;
        try {
            // Empty text, non-digits and values outside int range all throw here and return
            // PL_INPUT_ERR before any state changes. A negative id such as "-1" is accepted.
            id = Integer.parseInt(homeid);
        } catch (NumberFormatException e) {
            return Util.PL_INPUT_ERR;
        }
        // A null password or one shorter than 4 bytes is refused. A longer one is kept whole.
        if (null == password || password.length < 4)
            return Util.PL_INPUT_ERR;

        homeId = BleUtil.int2byte(id);
        // The caller's array is stored, not copied, so later changes to it change the mesh
        // password.
        pwd = password;
        MeshCommon.getInstance().setHomeidPassword(homeId, pwd);
        startTime = System.currentTimeMillis();
        join_mode = mode;
        PlLog.d(TAG, "join mesh " + homeid + ", mode " + mode);

        // homeId, pwd and join_mode are already set when start fails, so API_add_device no longer
        // returns PL_MESH_NOT_JOINED after a failed join.
        if (Util.PL_JOIN_MODE_PERIPHERAL == mode) {
            int ret = PlMeshPeripheral.getInstance().start(context);
            if (Util.PL_OK != ret)
                return ret;
            // Advertising starts only once the GATT server and its service exist.
            MeshCommon.getInstance().startAdvertise(homeId, (byte) 0x01);
            return Util.PL_OK;
        }

        // Set before the scan starts, and cleared again below if the scan cannot start.
        join_state = 1;
        int ret = PlMeshCentral.getInstance().startJoinScan(true);
        if (Util.PL_OK != ret) {
            join_state = 0;
            return ret;
        }
        // Posted only after the scan started. Unless clear_central_join_timeout runs first, it
        // fires after DEFAULT_CENTRAL_JOIN_TIMEOUT ms and reports 5.
        handler.postDelayed(centralJoinTimeout, Util.DEFAULT_CENTRAL_JOIN_TIMEOUT);
        return Util.PL_OK;
    }

    /**
     * Connects to a device onDiscoverableDeviceFound reported; once the link is ready the set data
     * goes out, and the 0x22 result is reported through onDeviceAddStatus.
     */
    public final int API_add_device(BluetoothDevice dev) {
        // homeId is set by the first API_join_mesh that gets past input checks; the join need not
        // have completed.
        if (null == homeId)
            return Util.PL_MESH_NOT_JOINED;
        // The flag and address are set before connect, so the link-ready step sends set data
        // instead of the join request.
        g_is_add_device = true;
        g_add_device_str = dev.getAddress();
        // Forces central mode even after a peripheral join.
        join_mode = Util.PL_JOIN_MODE_CENTRAL;
        return PlMeshCentral.getInstance().connect(dev);
    }

    public final int API_exit_mesh() {
        PlLog.d(TAG, "exit mesh");
        // The timeout is cancelled first, so it cannot report a second 5 after exit.
        clear_central_join_timeout();
        PlMeshCentral.getInstance().startJoinScan(false);
        join_state = 0;
        g_is_add_device = false;
        g_central_joined = false;
        // A central link reports 5 from its disconnected event.
        PlMeshCentral.getInstance().disconnect();
        MeshCommon.getInstance().stopAdvertise();
        PlMeshPeripheral.getInstance().stop();
        // A peripheral has no central link whose disconnect would report 5, so it is reported
        // here.
        if (Util.PL_JOIN_MODE_PERIPHERAL == join_mode) {
            connection_st = false;
            if (null != mCallback)
                mCallback.onMeshStatusChanged(5, "");
        }
        return Util.PL_OK;
    }

    /**
     * The 4-byte home id of the mesh being joined.
     */
    public final byte[] API_get_mesh_info() {
        // Null before any join. This is the field itself, not a copy.
        return homeId;
    }

    public final void clear_central_join_timeout() {
        handler.removeCallbacks(centralJoinTimeout);
    }

    public final byte[] genMeshSetData() {
        // Throws NullPointerException if no join has set pwd.
        return MeshCommon.getInstance().genCreateData(pwd, pwd.length);
    }

    public final void broadcastUpdate(String action, String data) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, data);
        // Throws NullPointerException before API_init has set context.
        context.sendBroadcast(intent);
    }

    public final ArrayList<DeviceBean> API_get_list() {
        // The live list; callers see and cause later changes.
        return deviceList;
    }

    /**
     * Sends the first len bytes of data to vaddr as a mesh packet on channel 0x20.
     */
    public final int API_send_profile_data(byte[] vaddr, byte[] data, short len) {
        if (!connection_st)
            return Util.PL_MESH_NOT_JOINED;

        // copyOf pads with zeros when len exceeds data.length and throws on a negative len. For
        // example, data {1,2} with len 4 sends {1,2,0,0}.
        byte[] packet = MeshCommon.buildMeshPacket(vaddr, (byte) 0x20, Arrays.copyOf(data, len));

        if (Util.PL_JOIN_MODE_PERIPHERAL == join_mode) {
            // Each peer gets its own copy, encrypted for its link address.
            for (int i = 0; i < PlMeshPeripheral.peerRecords.size(); i++) {
                byte[] addr = Util.hexStringToBytes(PlMeshPeripheral.peerRecords.get(i).device.getAddress());
                byte[] encrypted = MeshCommon.getInstance().sendEncry(addr, packet, packet.length);
                MeshCommon.sendData(addr, encrypted, encrypted.length);
            }
        } else {
            PlMeshCentral.getInstance().sendEncryptedData(packet);
        }
        return Util.PL_OK;
    }

    /**
     * Sends to the listed device with that BT address; PL_INPUT_ERR when none has it.
     */
    public final int API_send_btmac_profile_data(byte[] mac, byte[] data, short len) {
        // Matching is exact string equality, so the text from byte2BtAddr must match the stored
        // address's letter case.
        String addr = Util.byte2BtAddr(mac, 0, mac.length);
        for (int i = 0; i < deviceList.size(); i++) {
            if (addr.equals(deviceList.get(i).getBtAddrStr()))
                return API_send_profile_data(deviceList.get(i).getvAddr(), data, len);
        }
        return Util.PL_INPUT_ERR;
    }

    public final DeviceBean API_get_device_by_vaddr(byte[] vaddr) {
        for (int i = 0; i < deviceList.size(); i++) {
            // The first device with that vaddr wins; null when none has it.
            if (Util.compareVAddr(deviceList.get(i).getvAddr(), vaddr))
                return deviceList.get(i);
        }
        return null;
    }
}
