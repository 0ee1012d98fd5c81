/*
 * DefaultIPCClient implements this over HTTP, and the runtime tests implement it in memory; each
 * answer names its invocation by the id taken from the WorkItem.
 */
package com.amazonaws.greengrass.ipcsdk;

/**
 * The runtime's calls to the core: fetch the next work item of a function and answer it.
 */
public interface IPCClient {
    WorkItem getWork(String functionArn) throws IPCException;

    void postWorkResult(String functionArn, byte[] result, String invocationId) throws IPCException;

    void postHandlerErr(String functionArn, byte[] error, String invocationId) throws IPCException;
}
