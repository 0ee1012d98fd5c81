/*
 * Each setting is read once, when the class is first initialized, so later changes to the
 * environment are not seen.
 */
package com.amazonaws.greengrass.common;

/**
 * Environment variables that the core sets for the runtime; null when unset.
 */
public class EnvVars {
    public static final String MY_FUNCTION_ARN = System.getenv("MY_FUNCTION_ARN");
    public static final String ENCODING_TYPE = System.getenv("ENCODING_TYPE");
    /**
     * Text in the <major>.<minor> form that VersionParser expects, such as 1.1.
     */
    public static final String GGC_MAX_INTERFACE_VERSION = System.getenv("GGC_MAX_INTERFACE_VERSION");
    /** Address of the core's IPC server, such as http://localhost:8000. */
    public static final String GGC_IPC_URL = System.getenv("GGC_IPC_URL");
}
