/*
 * Receives each whole reply frame, header and checksum included, along with its proId and type.
 */
package com.ry.common;

//收到设备的一帧数据
public interface DeviceCallback {
    void onDeviceCallback(long proId, int type, byte[] data);
}
