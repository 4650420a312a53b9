/*
 * Both pairs name the same service: replies arrive as notifications on the read characteristic,
 * and requests go to the write one.
 */
package com.ry.ble;

//设备的服务和特征UUID
public class BUUID {
    public static final String UUID_SERVICE_READ = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String UUID_CHAR_READ = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String UUID_SERVICE_WRITE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String UUID_CHAR_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
}
