/*
 * Static holders shared by all callers: the BLE manager singleton and the current device model.
 */
package com.dsp.comm;

import com.clj.fastble.BleManager;

public class CsysMess {
    public static BleManager Ble = BleManager.getInstance();
    //设备数据模型
    public static DeviceModel Dm = new DeviceModel();
}
