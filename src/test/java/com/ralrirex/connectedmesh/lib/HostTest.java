/*
 * Checks the library's use of Android services other than the GATT link. MeshCommon.startAdvertise
 * and its stack callback report codes through events, PlLog writes to logcat and to an hourly file
 * with levels read from Util's static fields, and MeshService.broadcastUpdate sends intents that a
 * receiver registered here collects. Static settings changed by a test are put back before it
 * ends; the file log level is restored in a finally block, so a failed assertion cannot leave file
 * logging on for later tests.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.AdvertiseCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.lib.util.UtilLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Advertising, logs and broadcasts, on the host's own services. */
public class HostTest extends MeshTestHost {
    /**
     * Actions the library broadcasts, which the receiver below listens for.
     */
    private static final String DEVICE_LIST = "com.example.bluetooth.le.UPDATE_DEVICE_LIST";
    private static final String MESH_INFO = "com.example.bluetooth.le.MESHINFO_UPDATE";

    @Test
    public void advertiseReportsTheStackAnswerOrWhyItCannot() {
        MeshCommon common = MeshCommon.getInstance();
        // Adapter off and BLE scanning not always available; with the later calls this gives the
        // events compared at the end, in order.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        common.startAdvertise(HOME_ID_BYTES, (byte) 0x01);
        shadowOf(adapter).setEnabled(true);
        // The manufacturer data is compared as exact bytes, so any change to the advert layout,
        // the flow control flag or the type argument shows up here.
        MeshService.getInstance().flow_control_enable = true;
        common.startAdvertise(HOME_ID_BYTES, (byte) 0x02);
        byte[] advert = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getManufacturerSpecificData().get(0);
        assertEquals("c1ff0204030201", hex(advert));
        // The stack's callbacks are invoked by hand: success reports 0, and the failure reports
        // its error code, 3 for ADVERTISE_FAILED_ALREADY_STARTED.
        AdvertiseCallback stack = ReflectionHelpers.getField(common, "advertiseCallback");
        stack.onStartSuccess(null);
        stack.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED);
        common.stopAdvertise();
        // With no adapter set, advertising reports 101.
        common.setBluetoothAdapter(null);
        common.startAdvertise(HOME_ID_BYTES, (byte) 0x01);
        assertEquals(Arrays.asList("advertise 102", "advertise 103", "advertise 0", "advertise 3", "advertise 101"), events);
    }

    @Test
    public void plLogGoesToLogcatAndTheHourlyFile() throws Exception {
        // Logcat tags are "PlLog_" plus the level letter, a space and the caller's tag.
        PlLog.d("Tag", "hello");
        assertEquals("hello", ShadowLog.getLogsForTag("PlLog_d Tag").get(0).msg);
        // At error level warnings are dropped but errors still reach logcat; the level is set back
        // to debug before the asserts.
        Util.set_logcat_level(Util.DBG_LEVEL_ERR);
        PlLog.w("Tag", "quiet");
        PlLog.e("Tag", "loud");
        Util.set_logcat_level(Util.DBG_LEVEL_DBG);
        assertTrue(ShadowLog.getLogsForTag("PlLog_w Tag").isEmpty());
        assertEquals("loud", ShadowLog.getLogsForTag("PlLog_e Tag").get(0).msg);

        Util.g_filelog_level = Util.DBG_LEVEL_WARN;
        try {
            PlLog.d("Tag", "not in file");
            PlLog.w("Tag", "in file");
        } finally {
            Util.g_filelog_level = Util.DBG_LEVEL_NONE;
        }
        // The file name carries the current date and hour, under the log folder on external
        // storage.
        File log = new File(Environment.getExternalStorageDirectory(), "acmemesh/log/connected/pl_"
                + new SimpleDateFormat("yyyy_MM_dd_HH").format(new Date()) + ".log");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("Tag in file"));
        assertFalse(text.contains("not in file"));

        // A line written with writeData comes back as the last line from readData.
        UtilLog.writeData("mesh line");
        List<String> lines = UtilLog.readData();
        assertEquals("mesh line", lines.get(lines.size() - 1));
    }

    @Test
    public void broadcastsReachTheAppsReceiver() {
        final List<String> received = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(DEVICE_LIST);
        filter.addAction(MESH_INFO);
        // RECEIVER_EXPORTED is passed because newer platform levels require an explicit export
        // flag when registering a receiver.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction() + " " + intent.getStringExtra(MeshService.EXTRA_DATA));
            }
        }, filter, Context.RECEIVER_EXPORTED);
        BluetoothGatt gatt = joinAsCentral();
        // This frame makes the library broadcast a device list update and then a mesh info update,
        // both with empty data.
        fromNode(gatt, bytes(1, 0x02, 0, 0, 0, 0, 0, 0, 1, 0));
        MeshService.getInstance().broadcastUpdate(DEVICE_LIST, "refresh");
        // Runs the main looper's pending tasks so that the broadcasts are delivered before the
        // assert.
        idle(0);
        assertEquals(Arrays.asList(DEVICE_LIST + " ", MESH_INFO + " ", DEVICE_LIST + " refresh"), received);
    }
}
