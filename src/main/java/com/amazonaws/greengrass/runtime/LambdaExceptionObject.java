/*
 * The tests show the keys in the order errorMessage, errorType, stackTrace, with errorType holding
 * the exception's class name and stackTrace beginning with that name.
 */
package com.amazonaws.greengrass.runtime;

/**
 * The error posted for a failed invocation, written as JSON.
 */
public class LambdaExceptionObject {
    private final String errorMessage;
    private final String errorType;
    private final String stackTrace;

    public LambdaExceptionObject(String errorMessage, String errorType, String stackTrace) {
        this.errorMessage = errorMessage;
        this.errorType = errorType;
        this.stackTrace = stackTrace;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getStackTrace() {
        return stackTrace;
    }
}
