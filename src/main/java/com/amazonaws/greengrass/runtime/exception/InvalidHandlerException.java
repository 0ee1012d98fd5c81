/*
 * Thrown by the loader for bad handler strings, classes, methods or signatures.
 */
package com.amazonaws.greengrass.runtime.exception;

public class InvalidHandlerException extends Exception {
    public InvalidHandlerException(String message) {
        super(message);
    }
}
