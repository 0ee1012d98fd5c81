/*
 * Presents the AWS Lambda Context interface to handlers, built from values the runtime has for
 * each work item. The invoked ARN is parsed once in the constructor. Function name and version
 * come from the parsed fields and are null when parsing failed. Log group, log stream and identity
 * are always null, and remaining time and memory limit are always 0.
 */
package com.amazonaws.greengrass.runtime;

import com.amazonaws.greengrass.common.FunctionArnFields;
import com.amazonaws.greengrass.common.InvalidArnException;
import com.amazonaws.services.lambda.runtime.ClientContext;
import com.amazonaws.services.lambda.runtime.CognitoIdentity;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;

public class LambdaContext implements Context {

    private final ClientContext clientContext;
    private final LambdaLogger logger;
    private final String invokedFunctionArn;
    private final String invocationId;
    /**
     * Null when the ARN could not be parsed; the name and version getters test for that.
     */
    private final FunctionArnFields functionArnFields;

    public LambdaContext(ClientContext clientContext, LambdaLogger logger, String invokedFunctionArn, String invocationId) {
        this.clientContext = clientContext;
        this.logger = logger;
        this.invokedFunctionArn = invokedFunctionArn;
        this.invocationId = invocationId;

        FunctionArnFields functionArnFields;

        try {
            functionArnFields = FunctionArnFields.fromString(invokedFunctionArn);
        }
        catch (InvalidArnException e) {
            // An unparseable ARN does not stop construction, and the raw string is still returned
            // by getInvokedFunctionArn.
            functionArnFields = null;
        }

        this.functionArnFields = functionArnFields;
    }

    @Override
    public String getAwsRequestId() {
        // The request id is the invocation id passed in by the runtime.
        return invocationId;
    }

    @Override
    public String getLogGroupName() {
        return null;
    }

    @Override
    public String getLogStreamName() {
        return null;
    }

    @Override
    public String getFunctionName() {
        return functionArnFields != null ? functionArnFields.getName() : null;
    }

    @Override
    public String getFunctionVersion() {
        return functionArnFields != null ? functionArnFields.getQualifier() : null;
    }

    @Override
    public String getInvokedFunctionArn() {
        return invokedFunctionArn;
    }

    @Override
    public CognitoIdentity getIdentity() {
        return null;
    }

    @Override
    public ClientContext getClientContext() {
        return clientContext;
    }

    @Override
    public int getRemainingTimeInMillis() {
        return 0;
    }

    @Override
    public int getMemoryLimitInMB() {
        return 0;
    }

    @Override
    public LambdaLogger getLogger() {
        return logger;
    }
}
