/*
 * Thrown by the loader for an encoding that is missing, unknown or mismatched.
 */
package com.amazonaws.greengrass.runtime.exception;

public class InvalidEncodingTypeException extends Exception {
    public InvalidEncodingTypeException(String message) {
        super(message);
    }
}
