/*
 * Turns a handler string of the form <class>::<method> and an encoding name into a
 * LambdaRequestHandler, which LambdaRuntime later invokes by reflection. load checks the encoding
 * first, then splits the string, loads the class and picks one public method of that name using
 * METHOD_COMPARATOR. The chosen method's parameter count sends it to one of four builders. Those
 * builders check parameter types against the encoding with validateEncodingType and choose between
 * a StreamHandler, which works on raw bytes, and a NormalHandler, which works on JSON-mapped
 * objects. Every failure surfaces as InvalidHandlerException or InvalidEncodingTypeException.
 */
package com.amazonaws.greengrass.runtime;

import com.amazonaws.greengrass.common.EncodingType;
import com.amazonaws.greengrass.runtime.exception.InvalidEncodingTypeException;
import com.amazonaws.greengrass.runtime.exception.InvalidHandlerException;
import com.amazonaws.services.lambda.runtime.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class EventHandlerLoader {
    /**
     * Matches the exact class only, so a parameter declared as a subtype of Context does not count
     * as a context parameter.
     */
    private static final boolean isContext(Type t) {
        return Context.class.equals(t);
    }

    private static final int parameterCount(Method m) {
        return m.getParameterCount();
    }

    /**
     * True when the last parameter is Context; with zero parameters it returns false without
     * reading the type array.
     */
    private static final boolean hasContext(Method m) {
        int count = m.getParameterCount();
        return count > 0 && isContext(m.getParameterTypes()[count - 1]);
    }

    /**
     * Puts the preferred overload first. reversed() applies to the whole chain, so more parameters
     * sort earlier, and at equal counts a trailing Context (true) sorts before none. Example:
     * handle(Object, Context) beats handle(InputStream, OutputStream), and any three-parameter
     * overload beats both.
     */
    private static final Comparator<Method> METHOD_COMPARATOR = Comparator.comparing(EventHandlerLoader::parameterCount)
            .thenComparing(Comparator.comparing(EventHandlerLoader::hasContext)).reversed();

    /**
     * Stream parameters require binary, and everything else requires json. The loop stops at the
     * first InputStream or OutputStream and throws there unless the encoding is binary. With no
     * stream parameter, the encoding must be json, so a (String, Context) or (Context) handler
     * configured as binary is rejected.
     */
    private static final void validateEncodingType(List<Type> paras, EncodingType encodingType)
            throws InvalidEncodingTypeException {

        boolean isBinary = false;
        for (Type para : paras) {
            if (InputStream.class.equals(para) || OutputStream.class.equals(para)) {
                if (encodingType != EncodingType.binary) {
                    throw new InvalidEncodingTypeException(String.format("Handler with %s parameters should have binary encoding type.",
                            Arrays.toString(paras.toArray())));
                }
                isBinary = true;
                break;
            }
        }

        if (!isBinary && encodingType != EncodingType.json) {
            throw new InvalidEncodingTypeException(String.format("Handler with %s parameters should have json encoding type.",
                    Arrays.toString(paras.toArray())));
        }
    }

    /**
     * The encoding is validated before the handler string, so a bad encoding is reported even when
     * the handler is also malformed. lastIndexOf splits at the final '::', so 'a::b::c' yields
     * class 'a::b' and method 'c'.
     */
    public static LambdaRequestHandler load(String handler, ClassLoader classLoader, String encodingTypeStr)
            throws InvalidHandlerException, InvalidEncodingTypeException {
        final int colonLoc = handler.lastIndexOf("::");
        EncodingType encodingType;
        if (encodingTypeStr == null || encodingTypeStr.isEmpty()) {
            throw new InvalidEncodingTypeException("Handler encoding type is missing in environment variables, 'json' or 'binary' is expected");
        }

        try {
            // valueOf matches constant names exactly, so 'JSON' in upper case fails and ends up in
            // the catch below.
            encodingType = EncodingType.valueOf(encodingTypeStr);
        } catch (IllegalArgumentException e) {
            throw new InvalidEncodingTypeException(String.format("Handler encoding type %s is invalid. 'json' or 'binary' is expected",
                    encodingTypeStr));
        }

        if (colonLoc < 0) {
            throw new InvalidHandlerException("Handler value is invalid. Correct format: <class>::<method>");
        }

        String className = handler.substring(0, colonLoc);
        // The +2 skips both colons, so 'com.example.Handler::handle' gives class
        // 'com.example.Handler' and method 'handle'.
        String methodName = handler.substring(colonLoc + 2);

        if (className.isEmpty() || methodName.isEmpty()) {
            throw new InvalidHandlerException("Handler value is invalid. Class or method cannot be empty");
        }

        final Class handlerClazz;
        try {
            // Initializing the class here runs its static initializers at load time, before any
            // invocation.
            handlerClazz = Class.forName(className, true, classLoader);
        } catch (ClassNotFoundException e) {
            throw new InvalidHandlerException("Handler class was not found");
        }

        // getMethods covers public methods, inherited ones included, and bridge methods are
        // dropped. Among same-named overloads the comparator's first pick wins, so this throws
        // only when no public method has that name.
        final Method handlerMethod = Arrays.stream(handlerClazz.getMethods())
                .filter(m -> m.getName().equals(methodName) && !m.isBridge())
                .sorted(METHOD_COMPARATOR)
                .findFirst()
                .orElseThrow(() -> new InvalidHandlerException("Handler method " + methodName + " not found in class " + handlerClazz.getName()));

        final Type[] parameterTypes = handlerMethod.getParameterTypes();
        final Type rType = handlerMethod.getReturnType();

        // Dispatch depends on the parameter count alone; each builder then checks the types.
        switch (parameterTypes.length) {
            case 3: {
                return getThreeLengthHandler(handlerClazz, handlerMethod, parameterTypes[0], parameterTypes[1], parameterTypes[2], rType, encodingType);
            }
            case 2: {
                return getTwoLengthHandler(handlerClazz, handlerMethod, parameterTypes[0], parameterTypes[1], rType, encodingType);
            }
            case 1: {
                return getOneLengthHandler(handlerClazz, handlerMethod, parameterTypes[0], rType, encodingType);
            }
            case 0:
                return getZeroLengthHandler(handlerClazz, handlerMethod, rType, encodingType);
            default: {
                throw new InvalidHandlerException("Handler method can not have more than 3 parameters");
            }
        }
    }

    private static final LambdaRequestHandler getZeroLengthHandler(Class handlerClazz,
                                                                   Method handlerMethod,
                                                                   Type rtype,
                                                                   EncodingType encodingType)
            throws InvalidEncodingTypeException, InvalidHandlerException {
        // A no-argument handler gets no input class and no context flag, and no encoding check is
        // made for it.
        return new NormalHandler(new HandlerInfo(handlerClazz, handlerMethod), null, rtype, false, encodingType);
    }

    private static final LambdaRequestHandler getOneLengthHandler(Class handlerClazz,
                                                                  Method handlerMethod,
                                                                  Type type1,
                                                                  Type rtype,
                                                                  EncodingType encodingType)
            throws InvalidEncodingTypeException, InvalidHandlerException {
        List<Type> paras = Arrays.asList(type1);
        // The check runs before classification, so a stream parameter under json encoding fails
        // here instead of producing a handler.
        validateEncodingType(paras, encodingType);

        // A single stream parameter gives a StreamHandler with only that side set. A lone Context
        // gives a NormalHandler with no input class and the context flag on. Any other type
        // becomes the JSON input class.
        if (InputStream.class.equals(type1)) {
            return new StreamHandler(new HandlerInfo(handlerClazz, handlerMethod), (Class) type1, null, rtype, false, encodingType);
        } else if (OutputStream.class.equals(type1)) {
            return new StreamHandler(new HandlerInfo(handlerClazz, handlerMethod), null, (Class) type1, rtype, false, encodingType);
        } else if (isContext(type1)) {
            return new NormalHandler(new HandlerInfo(handlerClazz, handlerMethod), null, rtype, true, encodingType);
        } else {
            return new NormalHandler(new HandlerInfo(handlerClazz, handlerMethod), (Class) type1, rtype, false, encodingType);
        }
    }

    private static final LambdaRequestHandler getTwoLengthHandler(Class handlerClazz,
                                                                  Method handlerMethod,
                                              final Type type1,
                                              final Type type2,
                                              final Type rtype,
                                              EncodingType encodingType)
            throws InvalidHandlerException, InvalidEncodingTypeException {
        List<Type> paras = Arrays.asList(type1, type2);
        validateEncodingType(paras, encodingType);

        // Only three pairs become StreamHandlers: (InputStream, OutputStream), (OutputStream,
        // Context) and (InputStream, Context). Any other pair falls to the last branch, which
        // takes type1 as the JSON input class and sets the context flag for the second argument.
        if (InputStream.class.equals(type1) && OutputStream.class.equals(type2)) {
            return new StreamHandler(new HandlerInfo(handlerClazz, handlerMethod), (Class) type1, (Class) type2, rtype, false, encodingType);
        } else if (OutputStream.class.equals(type1) && isContext(type2)) {
            return new StreamHandler(new HandlerInfo(handlerClazz, handlerMethod), null, (Class) type1, rtype, true, encodingType);
        } else if (InputStream.class.equals(type1) && isContext(type2)) {
            return new StreamHandler(new HandlerInfo(handlerClazz, handlerMethod), (Class) type1, null, rtype, true, encodingType);
        } else {
            return new NormalHandler(new HandlerInfo(handlerClazz, handlerMethod), (Class) type1, rtype, true, encodingType);
        }
    }

    private static final LambdaRequestHandler getThreeLengthHandler(Class handlerClazz,
                                                                    Method handlerMethod,
                                                final Type type1,
                                                final Type type2,
                                                final Type type3,
                                                final Type rtype,
                                                EncodingType encodingType)
            throws InvalidEncodingTypeException, InvalidHandlerException {
        List<Type> paras = Arrays.asList(type1, type2, type3);
        validateEncodingType(paras, encodingType);

        // Only (InputStream, OutputStream, ...) is accepted, with the context flag set for the
        // third argument; every other three-parameter shape is rejected.
        if (InputStream.class.equals(type1) && OutputStream.class.equals(type2)) {
            return new StreamHandler(new HandlerInfo(handlerClazz, handlerMethod), (Class) type1, (Class) type2, rtype, true, encodingType);
        }

        throw new InvalidHandlerException("Invalid parameters received. Expected: (InputStream, OutputStream, Context)");
    }
}
