/*
 * Callbacks a central BLE link uses to report connection changes, received bytes, device status
 * and MTU size.
 */
package com.ralrirex.connectedmesh.lib.central;

public interface CentralEventListener
{
    public void onConnected();
    
    public void onDisconnected();

    public void onDataReceived(byte[] data);

    public void onDeviceStatusChanged(String address, int status);

    public void setMtuSize(int mtu_size);
}
