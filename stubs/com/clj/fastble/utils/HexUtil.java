/* Stand-in for FastBle's HexUtil: the hex formatting BleOpt logs with. */
package com.clj.fastble.utils;

public class HexUtil {
    public static String formatHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }
}
