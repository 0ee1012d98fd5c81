/*
 * Loads the classes in Handlers through EventHandlerLoader.load with a handler string, a class
 * loader and an encoding. The tests check which overload is chosen, whether the result is a normal
 * or a stream handler, and which exception each bad input raises. Messages are matched by
 * substring, so rewording a loader error can break these tests.
 */
package com.amazonaws.greengrass.runtime;

import com.amazonaws.greengrass.runtime.exception.InvalidEncodingTypeException;
import com.amazonaws.greengrass.runtime.exception.InvalidHandlerException;
import com.amazonaws.services.lambda.runtime.Context;
import org.junit.Test;

import java.io.OutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class EventHandlerLoaderTest {
    private static final ClassLoader LOADER = EventHandlerLoaderTest.class.getClassLoader();

    @Test
    public void picksTheOverloadWithMostParametersThenOneEndingInContext() throws Exception {
        // Overloads has handle(String), handle(String, String) and handle(String, Context); the
        // two two-parameter methods tie on count, the one ending in Context wins, and String
        // becomes the input class.
        LambdaRequestHandler handler = EventHandlerLoader.load(Handlers.Overloads.class.getName() + "::handle", LOADER, "json");
        assertArrayEquals(new Class[] {String.class, Context.class}, handler.getHandlerInfo().getHandlerMethod().getParameterTypes());
        assertTrue(handler.hasContext());
        assertEquals(String.class, ((NormalHandler) handler).getInputClass());
    }

    @Test
    public void classifiesAnOutputStreamAndContextPairAsAStreamHandler() throws Exception {
        // write takes only (OutputStream, Context), with no input stream, yet under binary it is
        // still classified as a stream handler.
        StreamHandler handler = (StreamHandler) EventHandlerLoader.load(Handlers.Stream.class.getName() + "::write", LOADER, "binary");
        assertNull(handler.getInputStreamClass());
        assertEquals(OutputStream.class, handler.getOutputStreamClass());
        assertTrue(handler.hasContext());
    }

    @Test
    public void refusesBadHandlerStringsSignaturesAndEncodings() {
        String refused = Handlers.Refused.class.getName();
        // Encoding checks: null, the wrong case, and an encoding that does not fit the method are
        // each refused, since a String input needs json and an InputStream needs binary.
        refuse(InvalidEncodingTypeException.class, "missing", refused + "::json", null);
        refuse(InvalidEncodingTypeException.class, "JSON is invalid", refused + "::json", "JSON");
        refuse(InvalidEncodingTypeException.class, "should have json", refused + "::json", "binary");
        refuse(InvalidEncodingTypeException.class, "should have binary", refused + "::stream", "json");
        // Handler string checks: a dot instead of ::, an empty class part, an unknown class and an
        // unknown method.
        refuse(InvalidHandlerException.class, "Correct format", refused + ".json", "json");
        refuse(InvalidHandlerException.class, "cannot be empty", "::json", "json");
        refuse(InvalidHandlerException.class, "class was not found", "no.such.Handler::handle", "json");
        refuse(InvalidHandlerException.class, "not found in class", refused + "::missing", "json");
        // Signature checks under binary: four parameters are too many, and three must be exactly
        // InputStream, OutputStream and Context.
        refuse(InvalidHandlerException.class, "more than 3", refused + "::four", "binary");
        refuse(InvalidHandlerException.class, "Expected: (InputStream, OutputStream, Context)", refused + "::three", "binary");
    }

    private static void refuse(Class<? extends Exception> type, String message, String handler, String encoding) {
        Exception e = assertThrows(type, () -> EventHandlerLoader.load(handler, LOADER, encoding));
        // The message is also the failure text, so a mismatch shows what the loader actually said.
        assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
}
