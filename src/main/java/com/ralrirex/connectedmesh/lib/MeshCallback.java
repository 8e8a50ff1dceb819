/*
 * Declares optional event hooks for a mesh network client. Every method has an empty body, so a
 * subclass overrides only the events it cares about and the rest do nothing.
 */
package com.ralrirex.connectedmesh.lib;

import android.bluetooth.BluetoothDevice;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.List;

/**
 * The class is abstract but declares no abstract methods, so it cannot be created directly, yet an
 * anonymous subclass with no overrides is still valid.
 */
public abstract class MeshCallback {
    public void onDataReceived(byte type, byte[] data, boolean broadcast_flag) {}

    public void onAdvertiseCallback(int errorcode) {}

    public void onHomeidFound(String homeid, String name) {}

    /**
     * Marking the parameter final only stops this method's body from reassigning it. It has no
     * effect on callers or overrides.
     */
    public void onConnectableDeviceFound(final BluetoothDevice dev) {}

    public void onDiscoverableDeviceFound(final BluetoothDevice dev) {}

    /**
     * Status is an int and the address a String here, while the later status hooks take byte
     * values and a byte[] address.
     */
    public void onMeshStatusChanged(final int status, final String addr) {}

    public void onDeviceAddStatus(String device, int status){}

    public void onGroupStatus(byte srcType, byte[] addr, byte status, byte groupId, DeviceBean deviceBean){}

    public void onOnoffStatus(byte srcType, byte[] addr, byte unitIndex, byte onoff){}

    public void onLevelStatus(byte srcType, byte[] addr, byte unitIndex, short level){}

    public void onSceneRegStoreStatus(byte srcType, byte[] addr, byte unitIndex, byte status, byte sceneId){}

    public void onSceneRegDeleteStatus(byte srcType, byte[] addr, byte unitIndex, byte status, byte sceneId){}

    /**
     * This hook reports a whole list of scene ids, whereas the store, delete and recall hooks each
     * report a single byte sceneId.
     */
    public void onSceneRegStatus(byte srcType, byte[] addr, byte unitIndex, byte status, List<Integer> sceneList){}

    public void onSceneRecallStatus(byte srcType, byte[] addr, byte unitIndex, byte status, byte sceneId){}

    public void onDeviceExited(byte srcType, byte[] addr, byte status){}

    public void onDeviceDeleted(byte srcType, byte[] addr, byte status){}

    public void onDeviceRebooted(byte srcType, byte[] addr, byte status){}

    public void onNameChanged(byte srcType, byte[] addr, byte status, String name){}
}
