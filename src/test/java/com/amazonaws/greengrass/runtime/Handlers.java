/*
 * Each nested class has the shape that one test needs. Json echoes fields of a map input and
 * reports Context values, and Stream upper-cases its input. The rest exist to test overload
 * choice, a missing no-argument constructor and refused signatures.
 */
package com.amazonaws.greengrass.runtime;

import com.amazonaws.services.lambda.runtime.ClientContext;
import com.amazonaws.services.lambda.runtime.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Small handlers that the tests load by name, as the runtime loads a function's handler.
 */
public class Handlers {
    public static class Json {
        /**
         * Counts calls on this instance; the runtime tests always see 1, which shows that each
         * invocation gets a new instance.
         */
        private int calls;

        public Map<String, Object> handle(Map<String, Object> input, Context context) {
            // A payload with a fail key makes the handler throw, so the runtime's error answer can
            // be tested.
            if (input.containsKey("fail")) {
                throw new IllegalStateException("asked to fail");
            }
            // One line each to the redirected stdout and stderr and one through the Context
            // logger, which the tests expect as INFO, ERROR and INFO records, in that order.
            System.out.println("out " + input.get("name"));
            System.err.println("err " + input.get("name"));
            context.getLogger().log("log " + input.get("name"));
            ClientContext clientContext = context.getClientContext();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("name", input.get("name"));
            result.put("calls", ++calls);
            result.put("id", context.getAwsRequestId());
            result.put("function", context.getFunctionName() + ":" + context.getFunctionVersion());
            result.put("arn", context.getInvokedFunctionArn());
            // Both entries are null when the invocation carried no client context.
            result.put("custom", clientContext == null ? null : clientContext.getCustom());
            result.put("env", clientContext == null ? null : clientContext.getEnvironment());
            return result;
        }
    }

    public static class Stream {
        public void handle(InputStream in, OutputStream out, Context context) throws IOException {
            // Reads the whole input; for example, abc with request id 7 becomes "ABC 7".
            out.write((new String(in.readAllBytes(), UTF_8).toUpperCase() + " " + context.getAwsRequestId()).getBytes(UTF_8));
        }

        /**
         * Empty; only its signature matters, for the loader's stream classification test.
         */
        public void write(OutputStream out, Context context) {
        }
    }

    public static class NoDefaultConstructor {
        /**
         * The only constructor takes an argument, so the instance cannot be created and handle
         * never runs.
         */
        public NoDefaultConstructor(String unused) {
        }

        public String handle() {
            return "unreachable";
        }
    }

    /**
     * Two overloads tie at two parameters; the loader test expects the one that ends in Context.
     */
    public static class Overloads {
        public String handle(String input) {
            return input;
        }

        public String handle(String input, String other) {
            return other;
        }

        public String handle(String input, Context context) {
            return input;
        }
    }

    /**
     * Each method is refused by the loader; json is refused only when the encoding is wrong for
     * it.
     */
    public static class Refused {
        public String json(String input) {
            return input;
        }

        public void stream(InputStream in) {
        }

        public void three(String input, OutputStream out, Context context) {
        }

        public void four(InputStream in, OutputStream out, Context context, String extra) {
        }
    }
}
