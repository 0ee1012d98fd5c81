/*
 * Carries the classes of the stream parameters beside the common handler data, so the runtime can
 * tell which streams the method expects. The loader test shows that write(OutputStream, Context)
 * gives a null input stream class and OutputStream as the output stream class.
 */
package com.amazonaws.greengrass.runtime;

import com.amazonaws.greengrass.common.EncodingType;

import java.lang.reflect.Type;

/**
 * A binary handler that reads the payload from an InputStream and writes its result to an
 * OutputStream; a stream class is null when that stream is not a parameter.
 */
public class StreamHandler extends LambdaRequestHandler {
    private final Class inputStreamClass;
    private final Class outputStreamClass;

    public StreamHandler(HandlerInfo handlerInfo, Class inputStreamClass, Class outputStreamClass, Type rType,
                         boolean hasContext, EncodingType encodingType) {
        super(handlerInfo, hasContext, rType, encodingType);
        this.inputStreamClass = inputStreamClass;
        this.outputStreamClass = outputStreamClass;
    }

    public Class getInputStreamClass() {
        return inputStreamClass;
    }

    public Class getOutputStreamClass() {
        return outputStreamClass;
    }
}
