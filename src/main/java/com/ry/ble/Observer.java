/*
 * Callback for a device whose link dropped without the app asking.
 */
package com.ry.ble;

import com.clj.fastble.data.BleDevice;

//设备非主动断开时的观察者
public interface Observer {
    void disConnected(BleDevice bleDevice);
}
