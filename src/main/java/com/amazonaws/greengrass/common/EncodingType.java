/*
 * Constant names are lowercase, like the encoding strings the loader accepts.
 */
package com.amazonaws.greengrass.common;

/**
 * How a function's payload is handed over: as JSON for an input class, or as raw bytes for streams.
 */
public enum EncodingType {
    json,
    binary
}
