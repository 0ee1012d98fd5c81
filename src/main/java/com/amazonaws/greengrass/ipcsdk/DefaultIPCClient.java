/*
 * Every call opens a new HttpURLConnection through request, which sets the headers, writes a body
 * for POST, and turns any non-2xx status or I/O failure into IPCException. getWork then reads the
 * whole response body as the payload and takes the invocation id and client context from response
 * headers. The two post methods differ only in the X-Function-Error header, which result posts
 * leave out and error posts set to Handled.
 */
package com.amazonaws.greengrass.ipcsdk;

import com.amazonaws.greengrass.common.EnvVars;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Speaks HTTP to the core's IPC server at GGC_IPC_URL: GET <url>/functions/<arn>/work waits for the
 * next work item, and POST to the same path answers the invocation named in X-Invocation-Id.
 */
public class DefaultIPCClient implements IPCClient {
    private static final String INVOCATION_ID_HEADER = "X-Invocation-Id";
    private static final String CLIENT_CONTEXT_HEADER = "X-Client-Context";
    private static final String FUNCTION_ERROR_HEADER = "X-Function-Error";

    private final String ipcUrl;

    public DefaultIPCClient() {
        // Read once, at construction; if GGC_IPC_URL is unset, the URL text starts with "null" and
        // opening it fails as an IPCException.
        this.ipcUrl = EnvVars.GGC_IPC_URL;
    }

    @Override
    public WorkItem getWork(String functionArn) throws IPCException {
        HttpURLConnection connection = request(functionArn, "GET", null, null, null);
        try (InputStream in = connection.getInputStream()) {
            // A header the core leaves out becomes null here; the payload is every byte of the
            // body.
            return new WorkItem(connection.getHeaderField(INVOCATION_ID_HEADER), in.readAllBytes(),
                    connection.getHeaderField(CLIENT_CONTEXT_HEADER));
        } catch (IOException e) {
            throw new IPCException(String.format("Failed to read work item: %s", e), e);
        }
    }

    @Override
    public void postWorkResult(String functionArn, byte[] result, String invocationId) throws IPCException {
        // The response body is never read; only the status matters, and request has already
        // checked it.
        request(functionArn, "POST", invocationId, null, result).disconnect();
    }

    @Override
    public void postHandlerErr(String functionArn, byte[] error, String invocationId) throws IPCException {
        // The Handled header is the only thing that marks the body as an error rather than a
        // result.
        request(functionArn, "POST", invocationId, "Handled", error).disconnect();
    }

    private HttpURLConnection request(String functionArn, String method, String invocationId, String functionError,
                                      byte[] body) throws IPCException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    String.format("%s/functions/%s/work", ipcUrl, functionArn)).openConnection();
            connection.setRequestMethod(method);
            // A GET for work waits until the core has an invocation for this function.
            connection.setReadTimeout(0);
            if (invocationId != null) {
                connection.setRequestProperty(INVOCATION_ID_HEADER, invocationId);
            }
            if (functionError != null) {
                connection.setRequestProperty(FUNCTION_ERROR_HEADER, functionError);
            }
            // Only POST sends a body; a null body is sent as zero bytes.
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body == null ? new byte[0] : body);
                }
            }
            int status = connection.getResponseCode();
            // Any status outside 200-299 becomes an IPCException with no cause, such as the 500
            // that the process test's core returns when it has no more work.
            if (status < 200 || status > 299) {
                throw new IPCException(String.format("IPC %s for %s answered with status %d", method, functionArn, status), null);
            }
            return connection;
        } catch (IOException e) {
            // Malformed URLs and connect, write and read failures are all IOExceptions, and each
            // is wrapped with the method and the ARN.
            throw new IPCException(String.format("IPC %s for %s failed: %s", method, functionArn, e), e);
        }
    }
}
