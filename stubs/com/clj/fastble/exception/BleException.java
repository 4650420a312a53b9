/* Stand-in for FastBle's BleException: the reason a link operation failed. */
package com.clj.fastble.exception;

public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }
}
