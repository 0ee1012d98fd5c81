/*
 * Drives LambdaRuntime one invocation at a time through executeOnce, using an in-memory IPCClient
 * that hands out queued WorkItems and records each posted answer by invocation id. A logger
 * subclass keeps records in a list instead of printing them. The handler is loaded the same way as
 * in the runtime. The tests check the JSON answers, the Context values, client context parsing and
 * stream capture, and that each kind of failure is answered as an error for its own invocation
 * only.
 */
package com.amazonaws.greengrass.runtime;

import com.amazonaws.greengrass.common.GreengrassLogger;
import com.amazonaws.greengrass.ipcsdk.IPCClient;
import com.amazonaws.greengrass.ipcsdk.WorkItem;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.After;
import org.junit.Test;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LambdaRuntimeTest {
    private static final String ARN = "arn:aws:lambda:us-east-1:123456789012:function:echo:3";

    /**
     * Saved because the runtime redirects System.out and System.err into its logger;
     * restoreStreams puts them back after each test.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final Deque<WorkItem> work = new ArrayDeque<>();
    private final Map<String, String> answers = new HashMap<>();
    private final List<String> records = new ArrayList<>();

    private final IPCClient ipc = new IPCClient() {
        public WorkItem getWork(String functionArn) {
            // remove throws on an empty queue, so each test queues exactly as many items as it
            // runs.
            return work.remove();
        }

        public void postWorkResult(String functionArn, byte[] result, String invocationId) {
            answers.put(invocationId, new String(result, UTF_8));
        }

        public void postHandlerErr(String functionArn, byte[] error, String invocationId) {
            // The "error " prefix lets assertError tell error answers apart from results.
            answers.put(invocationId, "error " + new String(error, UTF_8));
        }
    };

    @After
    public void restoreStreams() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    private LambdaRuntime runtime(Class<?> handlerClass, String encoding) throws Exception {
        // Overrides info and error rather than log, since log goes through info.
        GreengrassLogger logger = new GreengrassLogger() {
            public void info(String message) {
                records.add("INFO " + message);
            }

            public void error(String message) {
                records.add("ERROR " + message);
            }
        };
        LambdaRequestHandler handler = EventHandlerLoader.load(handlerClass.getName() + "::handle", getClass().getClassLoader(), encoding);
        // Every runtime gets the same ARN, so the Context reports function echo and version 3.
        return new LambdaRuntime(ARN, ipc, handler, logger);
    }

    private void addWork(String invocationId, String payload, String clientContext) {
        work.add(new WorkItem(invocationId, payload.getBytes(UTF_8), clientContext));
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
    }

    @Test
    public void jsonInvocationGetsItsInputContextAndANewInstance() throws Exception {
        LambdaRuntime runtime = runtime(Handlers.Json.class, "json");
        // The client context is base64 of JSON with an extra key, other, which must be ignored.
        addWork("1", "{\"name\":\"ada\"}", base64("{\"custom\":{\"k\":\"v\"},\"env\":{\"e\":\"f\"},\"other\":1}"));
        addWork("2", "{\"name\":\"bob\"}", null);
        runtime.executeOnce();
        runtime.executeOnce();

        // echo:3 comes from the ARN's name echo and qualifier 3.
        String context = "\"function\":\"echo:3\",\"arn\":\"" + ARN + "\",";
        assertEquals("{\"name\":\"ada\",\"calls\":1,\"id\":\"1\"," + context + "\"custom\":{\"k\":\"v\"},\"env\":{\"e\":\"f\"}}", answers.get("1"));
        assertEquals("{\"name\":\"bob\",\"calls\":1,\"id\":\"2\"," + context + "\"custom\":null,\"env\":null}", answers.get("2"));
        // System.out becomes INFO and System.err becomes ERROR, one record per println, in the
        // order the handler wrote them.
        assertEquals(List.of("INFO out ada", "ERROR err ada", "INFO log ada", "INFO out bob", "ERROR err bob", "INFO log bob"), records);
    }

    @Test
    public void streamInvocationPostsWhatTheHandlerWrites() throws Exception {
        LambdaRuntime runtime = runtime(Handlers.Stream.class, "binary");
        addWork("7", "abc", null);
        runtime.executeOnce();
        assertEquals("ABC 7", answers.get("7"));
    }

    @Test
    public void failuresAreAnsweredAsErrorsOfTheirInvocationOnly() throws Exception {
        LambdaRuntime runtime = runtime(Handlers.Json.class, "json");
        // Four failures come before a good item, so no failure may stop later invocations: a
        // throwing handler, truncated JSON, a client context that is not base64, and base64 of
        // text that is not a JSON object.
        addWork("throws", "{\"fail\":true}", null);
        addWork("bad-payload", "{", null);
        addWork("bad-base64", "{}", "%%%");
        addWork("bad-context-json", "{}", base64("["));
        addWork("ok", "{\"name\":\"ada\"}", null);
        for (int i = 0; i < 5; i++) {
            runtime.executeOnce();
        }
        // Queued after the loop because the runtime built on the next line takes its item from the
        // same shared queue.
        addWork("no-constructor", "", null);
        runtime(Handlers.NoDefaultConstructor.class, "json").executeOnce();

        assertEquals("asked to fail", assertError("throws", "java.lang.IllegalStateException"));
        // Only a package prefix is checked for the Jackson failures.
        assertError("bad-payload", "com.fasterxml.jackson.");
        assertError("bad-base64", "java.lang.IllegalArgumentException");
        assertError("bad-context-json", "com.fasterxml.jackson.");
        assertError("no-constructor", "java.lang.NoSuchMethodException");
        assertTrue(answers.get("ok").startsWith("{\"name\":\"ada\""));
    }

    private String assertError(String invocationId, String errorType) throws Exception {
        String answer = answers.get(invocationId);
        assertTrue(answer, answer.startsWith("error "));
        // Jackson reads into a Map that keeps key order, so the order of the serialized fields is
        // checked too.
        Map<?, ?> error = new ObjectMapper().readValue(answer.substring("error ".length()), Map.class);
        assertEquals(List.of("errorMessage", "errorType", "stackTrace"), new ArrayList<>(error.keySet()));
        assertTrue(answer, ((String) error.get("errorType")).startsWith(errorType));
        // The stack trace text must begin with the error type.
        assertTrue(((String) error.get("stackTrace")).startsWith((String) error.get("errorType")));
        return (String) error.get("errorMessage");
    }

    @Test
    public void contextTakesFunctionNameAndVersionFromAWellFormedArnOnly() {
        // An ARN with no qualifier gives the name and a null version.
        LambdaContext unqualified = new LambdaContext(null, null, "arn:aws:lambda:us-east-1:123456789012:function:echo", "1");
        assertEquals("echo", unqualified.getFunctionName());
        assertNull(unqualified.getFunctionVersion());
        // Anything not shaped as a function ARN, here a layer ARN, leaves both the name and the
        // version null instead of throwing.
        LambdaContext malformed = new LambdaContext(null, null, "arn:aws:lambda:us-east-1:123456789012:layer:echo:3", "1");
        assertNull(malformed.getFunctionName());
        assertNull(malformed.getFunctionVersion());
    }
}
