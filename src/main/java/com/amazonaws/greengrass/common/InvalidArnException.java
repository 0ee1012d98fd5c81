/*
 * Thrown by FunctionArnFields.fromString when an ARN has the wrong shape.
 */
package com.amazonaws.greengrass.common;

public class InvalidArnException extends Exception {
    public InvalidArnException(String message) {
        super(message);
    }
}
