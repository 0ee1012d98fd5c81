/*
 * Takes the function ARN rather than a message and builds text that the process test matches.
 */
package com.amazonaws.greengrass.runtime.exception;

public class InvalidInterfaceVersionException extends Exception {
    public InvalidInterfaceVersionException(String functionArn) {
        super(String.format("The SDK interface version of function %s is not supported by this runtime", functionArn));
    }
}
