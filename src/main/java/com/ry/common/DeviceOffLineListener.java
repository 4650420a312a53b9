/*
 * Added through BleOpt; the tests expect a listener added twice to be called once.
 */
package com.ry.common;

//设备离线，data为未得到应答的数据
public interface DeviceOffLineListener {
    void onDeviceOffLine(long proId, byte[] data);
}
