/*
 * Adds the input class to the data it passes up to LambdaRequestHandler: the resolved method,
 * whether a Context parameter is present, the return type and the encoding. The order of the
 * constructor's arguments differs from the super call.
 */
package com.amazonaws.greengrass.runtime;

import com.amazonaws.greengrass.common.EncodingType;

import java.lang.reflect.Type;

/**
 * A handler whose JSON payload is read into its input class; the input class is null when the
 * method takes no input.
 */
public class NormalHandler extends LambdaRequestHandler {
    private final Class inputClass;

    public NormalHandler(HandlerInfo handlerInfo, Class inputClass, Type rType, boolean hasContext, EncodingType encodingType) {
        super(handlerInfo, hasContext, rType, encodingType);
        this.inputClass = inputClass;
    }

    public Class getInputClass() {
        return inputClass;
    }
}
