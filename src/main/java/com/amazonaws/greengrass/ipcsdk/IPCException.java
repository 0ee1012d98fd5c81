/*
 * A failed IPC call; the cause is null when only the HTTP status was wrong.
 */
package com.amazonaws.greengrass.ipcsdk;

public class IPCException extends Exception {
    public IPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
