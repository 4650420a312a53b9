/*
 * Returns a reversed copy and leaves the input untouched; {0x34, 0x12} becomes {0x12, 0x34} for a
 * big-endian ByteBuffer read.
 */
package com.ry.common;

public class DataOpt {
    //字节顺序反转，用于读取小端数据
    public static byte[] dataValueRollback(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            out[i] = data[data.length - 1 - i];
        return out;
    }
}
