/*
 * Stand-in for FastBle's BleManager (FastBle is served by no reachable registry): an in-memory BLE
 * link holding only the members BleOpt calls. The device's side is played through BleDevice. There
 * is no Android GATT behind it, so the callbacks are handed a null BluetoothGatt.
 */
package com.clj.fastble;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

public class BleManager {
    private static final BleManager instance = new BleManager();

    public static BleManager getInstance() {
        return instance;
    }

    //连接设备，成功后保持该设备的链路
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        bleDevice.setLink(callback);
        try {
            callback.onConnectSuccess(bleDevice, null, 0);
        } catch (Exception e) {
            bleDevice.setLink(null);
            callback.onConnectFail(bleDevice, new BleException(e.toString()));
        }
        return null;
    }

    //订阅设备特征的通知
    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        if (bleDevice.getLink() == null) {
            callback.onNotifyFailure(new BleException("device not connected"));
            return;
        }
        bleDevice.getSubscriptions().put(uuid_service + uuid_notify, callback);
        callback.onNotifySuccess();
    }

    public boolean stopNotify(BleDevice bleDevice, String uuid_service, String uuid_notify) {
        return bleDevice.getSubscriptions().remove(uuid_service + uuid_notify) != null;
    }

    //把数据交给设备
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, BleWriteCallback callback) {
        if (bleDevice.getLink() == null) {
            callback.onWriteFailure(new BleException("device not connected"));
            return;
        }
        bleDevice.receive(uuid_service + uuid_write, data);
        callback.onWriteSuccess(1, 1, data);
    }

    //主动断开
    public void disconnect(BleDevice bleDevice) {
        BleGattCallback link = bleDevice.getLink();
        bleDevice.setLink(null);
        bleDevice.getSubscriptions().clear();
        if (link != null)
            link.onDisConnected(true, bleDevice, null, 0);
    }
}
