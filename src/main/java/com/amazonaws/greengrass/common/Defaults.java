package com.amazonaws.greengrass.common;

/**
 * Defaults shared by the runtime.
 */
public class Defaults {
    /** Charset name for payload bytes and the redirected print streams. */
    public static final String DEFAULT_ENCODING = "UTF-8";
}
