/*
 * Carries what LambdaRuntime needs to invoke a resolved handler: the class and method, whether a
 * Context argument is passed, the return type and the encoding. EventHandlerLoader returns only
 * its StreamHandler and NormalHandler subtypes, and the runtime branches on which one it gets.
 */
package com.amazonaws.greengrass.runtime;

import com.amazonaws.greengrass.common.EncodingType;

import java.lang.reflect.Type;

public class LambdaRequestHandler {
    private HandlerInfo handlerInfo;
    private boolean hasContext;
    private Type rType;
    private EncodingType encodingType;

    public LambdaRequestHandler(HandlerInfo handlerInfo, boolean hasContext, Type rType, EncodingType encodingType) {
        this.handlerInfo = handlerInfo;
        this.hasContext = hasContext;
        this.rType = rType;
        this.encodingType = encodingType;
    }

    public HandlerInfo getHandlerInfo() {
        return handlerInfo;
    }

    public boolean hasContext() {
        return hasContext;
    }

    public Type getRType() {
        return rType;
    }

    public EncodingType getEncodingType() {
        return encodingType;
    }
}
