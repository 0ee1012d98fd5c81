/*
 * Serves as the process entry point for a Java Greengrass function. main checks the --handler
 * option and the SDK interface version, builds the runtime, and then loops pulling work items over
 * IPC. Each item gets a fresh LambdaContext and a fresh handler instance. The payload goes as byte
 * streams to a StreamHandler, or is JSON-mapped into a NormalHandler's input class, and the result
 * bytes are posted back. A failure while handling one item is answered with postHandlerErr and the
 * loop goes on, while an exception escaping an item ends the loop and the process.
 */
package com.amazonaws.greengrass.runtime;

import com.amazonaws.greengrass.common.Defaults;
import com.amazonaws.greengrass.common.EnvVars;
import com.amazonaws.greengrass.common.GreengrassLogger;
import com.amazonaws.greengrass.common.LogLevel;
import com.amazonaws.greengrass.ipcsdk.DefaultIPCClient;
import com.amazonaws.greengrass.ipcsdk.IPCClient;
import com.amazonaws.greengrass.ipcsdk.IPCException;
import com.amazonaws.greengrass.ipcsdk.WorkItem;
import com.amazonaws.greengrass.runtime.exception.InvalidEncodingTypeException;
import com.amazonaws.greengrass.runtime.exception.InvalidHandlerException;
import com.amazonaws.greengrass.runtime.exception.InvalidInterfaceVersionException;
import com.amazonaws.services.lambda.runtime.ClientContext;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class LambdaRuntime {
    /**
     * One shared mapper handles handler input and output, client contexts and error objects.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final Base64.Decoder BASE64_DECODER = Base64.getDecoder();

    private final String functionArn;
    private final IPCClient ipcClient;
    private final LambdaRequestHandler handler;
    private final GreengrassLogger greengrassLogger;

    private static String getDefaultFunctionArn() {
        return EnvVars.MY_FUNCTION_ARN;
    }

    private static LambdaRequestHandler loadHandler(String handlerInput)
            throws InvalidHandlerException, InvalidEncodingTypeException {
        return EventHandlerLoader.load(handlerInput, ClassLoader.getSystemClassLoader(), EnvVars.ENCODING_TYPE);
    }

    private static void redirectIO(PrintStream stdoutPrintStream, PrintStream stderrPrintStream) {
        System.setOut(stdoutPrintStream);
        System.setErr(stderrPrintStream);
    }

    private static boolean isVoid(Type type) {
        // Covers both a primitive void return and a declared Void return.
        return void.class.equals(type) || (type instanceof Class && Void.class.isAssignableFrom((Class) type));
    }

    public LambdaRuntime(String handlerInput)
            throws InvalidHandlerException, UnsupportedEncodingException, InvalidEncodingTypeException, FileNotFoundException {

        this(getDefaultFunctionArn(),
             new DefaultIPCClient(),
             loadHandler(handlerInput),
             new GreengrassLogger());
    }

    /**
     * Constructing any instance replaces System.out and System.err for the whole process, so
     * handler console output goes to the logger at INFO and ERROR. The original streams are not
     * restored.
     */
    public LambdaRuntime(String functionArn,
                         IPCClient ipcClient,
                         LambdaRequestHandler handler,
                         GreengrassLogger greengrassLogger)
            throws UnsupportedEncodingException {
        this.functionArn = functionArn;
        this.ipcClient = ipcClient;
        this.greengrassLogger = greengrassLogger;
        this.handler = handler;

        // Redirect stdout and stderr to localwatch
        redirectIO(new LocalwatchPrintStream(new LocalwatchOutputStream(this.greengrassLogger, LogLevel.INFO)),
                   new LocalwatchPrintStream(new LocalwatchOutputStream(this.greengrassLogger, LogLevel.ERROR)));
    }

    /**
     * Per-item handler failures are answered inside executeOnce. What reaches this catch is an
     * IPCException or an unchecked exception, and it is logged and rethrown so main exits.
     */
    public void start() {
        try {
            while (true) {
                this.executeOnce();
            }
        } catch (Exception e) {
            greengrassLogger.error(String.format("Failed to process IPC work item in java runtime: %s", e));
            throw new RuntimeException(e);
        }
    }

    /**
     * Processes one work item. Each stage that fails sends an error response for that invocation
     * and returns early, so postWorkResult runs only after a successful invocation.
     */
    void executeOnce() throws IPCException {
        final WorkItem workItem = this.ipcClient.getWork(this.functionArn);

        LambdaContext context;
        try {
            final String clientContext = workItem.getClientContext();
            context = this.initializeContext(clientContext, workItem.getInvocationId());
        } catch (IOException | IllegalArgumentException e) {
            greengrassLogger.error(String.format("Failed to initialize lambda context: %s", e));
            this.respondWithError(e, workItem.getInvocationId());
            return;
        }

        final byte[] payLoad = workItem.getPayload();

        Object instance;
        try {
            // A new instance is made for each work item through the public no-argument
            // constructor, so instance fields do not carry over between invocations. A class
            // without that constructor fails every invocation here.
            Constructor constructor = handler.getHandlerInfo().getHandlerClazz().getConstructor();
            instance = constructor.newInstance();
        } catch (Exception e) {
            greengrassLogger.error(String.format("Failed to intialize handler with exception: %s, stacktrace: %s",
                    e,
                    getExceptionStackTraceString(e)));
            this.respondWithError(e, workItem.getInvocationId());
            return;
        }


        byte[] resultByteArr = null;

        if (handler instanceof StreamHandler) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(payLoad);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Class<?> inputStreamClass = ((StreamHandler) handler).getInputStreamClass();
            Class<?> outputStreamClass = ((StreamHandler) handler).getOutputStreamClass();
            final Type rType = handler.getRType();
            // Arguments are appended as input stream, output stream, then context, which matches
            // the stream parameter shapes EventHandlerLoader accepts.
            List<Object> list = new ArrayList<>();

            if (inputStreamClass != null) {
                list.add(inputStream);
            }

            if (outputStreamClass != null) {
                list.add(outputStream);
            }

            if (handler.hasContext()) {
                list.add(context);
            }

            try {
                final Object[] args = list.toArray(new Object[list.size()]);

                // A stream handler's return value is discarded; only the bytes written to
                // outputStream form the result.
                if (!isVoid(rType)) {
                    greengrassLogger.info(String.format("Will ignore return type %s on a binary stream handler", rType));
                }

                handler.getHandlerInfo().getHandlerMethod().invoke(instance, args);
                resultByteArr = outputStream.toByteArray();
            } catch (Exception e) {
                greengrassLogger.error(String.format("Handler function failed with exception: %s, stacktrace: %s",
                        e,
                        getExceptionStackTraceString(e)));
                this.respondWithError(e, workItem.getInvocationId());
                return;
            }
        } else if (handler instanceof NormalHandler) {

            // No input class means the handler takes either nothing or just a Context.
            if (((NormalHandler) handler).getInputClass() == null) {
                try {
                    Object result;
                    if (handler.hasContext()) {
                        result = handler.getHandlerInfo().getHandlerMethod().invoke(instance, context);
                    } else {
                        result = handler.getHandlerInfo().getHandlerMethod().invoke(instance);
                    }
                    // Jackson serializes the return value, so a null or void result is posted as
                    // JSON null.
                    resultByteArr = OBJECT_MAPPER.writeValueAsBytes(result);
                } catch (Exception e) {
                    greengrassLogger.error(String.format("Handler function failed with exception: %s, stacktrace: %s",
                            e,
                            getExceptionStackTraceString(e)));
                    this.respondWithError(e, workItem.getInvocationId());
                    return;
                }
            } else {
                Object inputInstance;
                try {
                    // The whole payload is mapped to the input class, and a body that does not fit
                    // is answered as an error before the handler runs.
                    inputInstance = OBJECT_MAPPER.readValue(payLoad, ((NormalHandler) handler).getInputClass());
                } catch (IOException e) {
                    greengrassLogger.error(String.format("Failed to parse input payload: %s", e));
                    this.respondWithError(e, workItem.getInvocationId());
                    return;
                }
                try {
                    Object result;
                    if (handler.hasContext()) {
                        result = handler.getHandlerInfo().getHandlerMethod().invoke(instance, inputInstance, context);
                    } else {
                        result = handler.getHandlerInfo().getHandlerMethod().invoke(instance, inputInstance);
                    }
                    resultByteArr = OBJECT_MAPPER.writeValueAsBytes(result);
                } catch (Exception e) {
                    greengrassLogger.error(String.format("Handler function failed with exception: %s, stacktrace: %s",
                            e,
                            getExceptionStackTraceString(e)));
                    this.respondWithError(e, workItem.getInvocationId());
                    return;
                }
            }
        }

        // resultByteArr stays null if the handler is neither a StreamHandler nor a NormalHandler.
        this.ipcClient.postWorkResult(this.functionArn, resultByteArr, workItem.getInvocationId());
    }

    /**
     * A null or empty client context leaves ClientContext null; otherwise the string is
     * Base64-decoded and read as JSON into LambdaClientContext.
     */
    private LambdaContext initializeContext(String clientContextString, String invocationId) throws IOException {
        ClientContext clientContext = null;
        if (clientContextString != null && !clientContextString.isEmpty()) {
            clientContext = OBJECT_MAPPER.readValue(BASE64_DECODER.decode(clientContextString.getBytes(Defaults.DEFAULT_ENCODING)),
                    LambdaClientContext.class);
        }
        return new LambdaContext(clientContext, this.greengrassLogger, this.functionArn, invocationId);
    }

    /**
     * Captures the full printStackTrace output, causes included, as a string for logs and error
     * objects.
     */
    private static String getExceptionStackTraceString(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    /**
     * Reflection wraps handler exceptions in InvocationTargetException, so one level of cause is
     * unwrapped to report the handler's own exception. Example: a handler throwing
     * IllegalStateException("bad") is reported with message bad and class
     * java.lang.IllegalStateException. If serializing fails, null bytes are still posted so the
     * invocation gets an answer.
     */
    private void respondWithError(Exception exception, String invocationId) throws IPCException {
        byte[] errorBytes;
        try {
            Throwable causeException = exception.getCause();
            Throwable realException = causeException == null ? exception : causeException;
            LambdaExceptionObject lambdaExceptionObject = new LambdaExceptionObject(realException.getMessage(),
                    realException.getClass().getCanonicalName(),
                    getExceptionStackTraceString(realException));
            errorBytes = OBJECT_MAPPER.writeValueAsBytes(lambdaExceptionObject);
        } catch (JsonProcessingException e) {
            greengrassLogger.error(String.format("There was an exception serializing error value: %s", e));
            errorBytes = null;
        }
        this.ipcClient.postHandlerErr(this.functionArn, errorBytes, invocationId);
    }

    /**
     * The hook only logs at JVM shutdown; it does not stop the loop.
     */
    private  void registerRuntimeShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                greengrassLogger.log("Shutdown hook for java runtime invoked. Terminating java runtime");
            }
        });
    }

    private void logHandlerException(Exception e, String invocationId) throws IPCException {
        greengrassLogger.log(String.format("Handler function failed with exception: %s, stacktrace: %s",
                e,
                getExceptionStackTraceString(e)));

        this.respondWithError(e, invocationId);
    }

    /**
     * Expects the form --handler=<class>::<method>. A missing argument, or one without '=', throws
     * on indexing, and the outer catch turns that into exit code -1.
     */
    public static void main(String[] args) throws InterruptedException {
        try {
            String handlerInput = args[0];
            if (handlerInput == null) {
                System.err.println("Missing handler input");
                System.exit(-1);
            }

            String[] splits = handlerInput.split("=");
            if (!"--handler".equals(splits[0])) {
                System.err.println(String.format("Invalid option: %s", splits[0]));
                System.exit(-1);
            }

            // verify SDK version if SDK is used
            if (!new InterfaceVersionChecker().validateInterfaceVersion()) {
                throw new InvalidInterfaceVersionException(LambdaRuntime.getDefaultFunctionArn());
            }

            // The version check runs before this line, so a version failure is printed to the
            // original stderr; from here on stderr goes to the logger.
            LambdaRuntime runtime = new LambdaRuntime(splits[1]);

            runtime.registerRuntimeShutdownHook();

            // start does not return normally; it ends only by throwing into the catch below.
            runtime.start();
        } catch (Exception e) {
            System.err.println(String.format("Java runtime initialization failed: %s", e));
            System.exit(-1);
        }
    }
}
