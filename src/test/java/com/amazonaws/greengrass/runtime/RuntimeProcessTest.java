/*
 * Each test launches a new JVM with the current class path and LambdaRuntime as its main class,
 * gives it the environment the runtime reads and some command-line options, then reads its exit
 * code and output. The first test serves two work items over HTTP and ends the run by answering
 * 500 once its queue is empty. The second test checks that startup errors exit non-zero with a
 * message on standard error.
 */
package com.amazonaws.greengrass.runtime;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the runtime as the core does, as a process, and serves its IPC calls from a small HTTP
 * server held by the test.
 */
public class RuntimeProcessTest {
    private static final String ARN = "arn:aws:lambda:us-east-1:123456789012:function:echo:3";
    private static final String HANDLER = "--handler=" + Handlers.Json.class.getName() + "::handle";

    /** Runs the runtime to its end and returns its exit code, standard output and standard error. */
    private static String[] run(Map<String, String> env, String... args) throws Exception {
        // Uses the java binary of the running JVM, so the child runs the same Java and classes.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), LambdaRuntime.class.getName()));
        command.addAll(Arrays.asList(args));
        // Output goes to temporary files rather than pipes, so the child never stalls on a full
        // pipe while the test waits.
        File out = File.createTempFile("runtime", ".out");
        File err = File.createTempFile("runtime", ".err");
        ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out).redirectError(err);
        // Adds to the inherited environment, so a variable that is left out here keeps the
        // parent's value.
        builder.environment().putAll(env);
        Process process = builder.start();
        // Fails the test if the child has not exited within 60 seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new String[] {String.valueOf(process.exitValue()), Files.readString(out.toPath()), Files.readString(err.toPath())};
    }

    @Test
    public void servesWorkOverIpcUntilTheCoreAnswersWithAFailure() throws Exception {
        Deque<String> work = new ArrayDeque<>(List.of("{\"name\":\"ada\"}", "{\"fail\":true}"));
        List<String> posts = Collections.synchronizedList(new ArrayList<>());
        // Port 0 picks a free loopback port; the runtime learns it through GGC_IPC_URL.
        HttpServer core = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context serves both GET and POST, because the client uses one path, ARN colons
        // included, for both.
        core.createContext("/functions/" + ARN + "/work", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            byte[] answer = new byte[0];
            int status = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                posts.add(exchange.getRequestHeaders().getFirst("X-Invocation-Id") + " "
                        + exchange.getRequestHeaders().getFirst("X-Function-Error") + " " + body);
            } else if (!work.isEmpty()) {
                // The id is the queue size before removal, so ada gets 2 and the failing item gets
                // 1.
                exchange.getResponseHeaders().set("X-Invocation-Id", String.valueOf(work.size()));
                exchange.getResponseHeaders().set("X-Client-Context",
                        Base64.getEncoder().encodeToString("{\"custom\":{\"k\":\"v\"}}".getBytes(UTF_8)));
                answer = work.remove().getBytes(UTF_8);
            } else {
                // With no work left, a 500 makes getWork fail, which ends the runtime with a
                // non-zero exit.
                status = 500;
            }
            // -1 tells the server to send no response body.
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        core.start();
        String[] result;
        try {
            result = run(Map.of("MY_FUNCTION_ARN", ARN, "ENCODING_TYPE", "json", "GGC_MAX_INTERFACE_VERSION", "1.1",
                    "GGC_IPC_URL", "http://localhost:" + core.getAddress().getPort()), HANDLER);
        } finally {
            // Stopped in finally so the port is freed even when the run fails.
            core.stop(0);
        }

        assertNotEquals("0", result[0]);
        assertEquals(2, posts.size());
        // The result post carries id 2 and no error header, which prints as null; env is null
        // because the client context held only custom.
        assertEquals("2 null {\"name\":\"ada\",\"calls\":1,\"id\":\"2\",\"function\":\"echo:3\",\"arn\":\"" + ARN
                + "\",\"custom\":{\"k\":\"v\"},\"env\":null}", posts.get(0));
        // The failure post is marked Handled, and its body begins with the serialized error.
        assertTrue(posts.get(1), posts.get(1).startsWith("1 Handled {\"errorMessage\":\"asked to fail\",\"errorType\":\"java.lang.IllegalStateException\""));
        assertTrue(result[1], result[1].matches("(?s).*\\[INFO] out ada\n.*\\[ERROR] err ada\n.*\\[INFO] log ada\n.*"));
        // The IPC failure is logged, and the shutdown hook runs before the process exits.
        assertTrue(result[1], result[1].contains("[ERROR] Failed to process IPC work item"));
        assertTrue(result[1], result[1].contains("[INFO] Shutdown hook for java runtime invoked"));
    }

    @Test
    public void refusesToStartWithoutTheHandlerOptionOrWithAnUnsupportedSdk() throws Exception {
        // A maximum of 2.0 has another major than the SDK's 1.1, so the third run is refused once
        // its options are accepted.
        Map<String, String> env = Map.of("MY_FUNCTION_ARN", ARN, "ENCODING_TYPE", "json", "GGC_MAX_INTERFACE_VERSION", "2.0");
        String[] noArgument = run(env);
        assertNotEquals("0", noArgument[0]);
        assertTrue(noArgument[2], noArgument[2].contains("Java runtime initialization failed"));
        // Only --handler is accepted; any other option is refused by name.
        String[] otherOption = run(env, "--function=x");
        assertNotEquals("0", otherOption[0]);
        assertTrue(otherOption[2], otherOption[2].contains("Invalid option: --function"));
        String[] unsupportedSdk = run(env, HANDLER);
        assertNotEquals("0", unsupportedSdk[0]);
        assertTrue(unsupportedSdk[2], unsupportedSdk[2].contains("SDK interface version of function " + ARN + " is not supported"));
    }
}
