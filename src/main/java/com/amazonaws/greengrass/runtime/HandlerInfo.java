/*
 * Pairs the class and method that the loader resolved from a Class::method handler string.
 */
package com.amazonaws.greengrass.runtime;

import java.lang.reflect.Method;

/**
 * The handler's class, instantiated per invocation, and the method chosen among its overloads.
 */
public class HandlerInfo {
    /**
     * A new instance is needed for each call, so the class must have a no-argument constructor;
     * without one, that invocation is answered with a NoSuchMethodException error.
     */
    private final Class handlerClazz;
    private final Method handlerMethod;

    public HandlerInfo(Class handlerClazz, Method handlerMethod) {
        this.handlerClazz = handlerClazz;
        this.handlerMethod = handlerMethod;
    }

    public Class getHandlerClazz() {
        return handlerClazz;
    }

    public Method getHandlerMethod() {
        return handlerMethod;
    }
}
