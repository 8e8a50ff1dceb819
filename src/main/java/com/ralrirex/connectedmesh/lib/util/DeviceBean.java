/*
 * Mutable record of one mesh device. It holds identity numbers, a four-byte virtual address, a
 * Bluetooth address string and version fields. It also keeps one UnitInfo per unit, holding that
 * unit's groups, function and on/off or level state. Fields are public and also reachable through
 * getters and setters. print writes a one-line summary through PlLog, and compareTo sorts beans by
 * address string.
 */
package com.ralrirex.connectedmesh.lib.util;

import com.ralrirex.connectedmesh.lib.MeshFunc;

import java.util.ArrayList;
import java.util.List;

public class DeviceBean implements Comparable<DeviceBean>{

    public short companyId = 0;
    public short productId = 0;
    public byte unitNum = 0;
    /**
     * Four bytes, matching what compareVAddr compares; print renders it through Util.byte2HexStr.
     */
    public byte[] vAddr = new byte[4];

    public static class UnitInfo {
            /**
             * Integer group numbers this unit belongs to; print shows them with List.toString.
             */
            public List<Integer> groupList = new ArrayList<Integer>();
            public int functionId = 0;
            public boolean onoff = false;
            public int level = 0;
    }

    /**
     * print reads only the first entry; an empty list leaves the group and status text blank.
     */
    public List<UnitInfo> unitInfoList = new ArrayList<UnitInfo>();
    public String btAddrStr;
    public byte versionMajor;
    public byte versionMinor;
    public String ver;
    public boolean state=false;//状态  (true打开  false 关闭)
    public long rtt=0;//延时
    public short appId;
    public String deviceName;//设备名

    /**
     * Only the first unit is shown; a function other than on/off or level is shown as vendor.
     */
    public void print(){

        String unitInfoString = "";
        String status = "";
        if(unitInfoList.size() > 0){
            unitInfoString = ", group:" + unitInfoList.get(0).groupList.toString();
            if(unitInfoList.get(0).functionId == MeshFunc.PL_PROFILE_FUNCTION_ID_ONOFF){
                status = "onoff:" + (unitInfoList.get(0).onoff ? "on" : "off");
            }else if(unitInfoList.get(0).functionId == MeshFunc.PL_PROFILE_FUNCTION_ID_LEVEL){
                status = "level:" + unitInfoList.get(0).level;
            }else{
                status = "vendor.";
            }
        }
        PlLog.d("DeviceBean", "ver:" + ver + ", btAddrStr: " +
                        btAddrStr + ", vAddr:" +
                        Util.byte2HexStr(vAddr)
                        + unitInfoString + " " + status
        );
    }

    public byte[] getvAddr() {
        return vAddr;
    }

    public void setvAddr(byte[] vAddr) {
        // Stores the caller's array itself, so later writes to that array show through this bean.
        this.vAddr = vAddr;
    }

    public long getRtt() {
        return rtt;
    }

    public void setRtt(long rtt) {
        this.rtt = rtt;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getBtAddrStr() {
        return btAddrStr;
    }

    public void setBtAddrStr(String btAddrStr) {
        this.btAddrStr = btAddrStr;
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    @Override
    public int compareTo(DeviceBean another) {
        // Ordinal, case-sensitive String order; btAddrStr must be non-null on both beans, or the
        // call throws NullPointerException.
        return this.getBtAddrStr().compareTo(another.getBtAddrStr());
    }
}
