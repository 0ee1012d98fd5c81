/*
 * Filled in by IPCClient.getWork; its invocation id must be passed back unchanged when the result
 * or error is posted.
 */
package com.amazonaws.greengrass.ipcsdk;

/**
 * One invocation handed out by the core; the client context is the base64 text as sent, or null.
 */
public class WorkItem {
    private final String invocationId;
    /**
     * The same array is stored and returned, with no copy.
     */
    private final byte[] payload;
    private final String clientContext;

    public WorkItem(String invocationId, byte[] payload, String clientContext) {
        this.invocationId = invocationId;
        this.payload = payload;
        this.clientContext = clientContext;
    }

    public String getInvocationId() {
        return invocationId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getClientContext() {
        return clientContext;
    }
}
