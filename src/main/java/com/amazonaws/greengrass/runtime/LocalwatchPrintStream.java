/*
 * The true flag turns on autoflush, and the encoding fixes how printed text becomes bytes before
 * LocalwatchOutputStream splits it into lines.
 */
package com.amazonaws.greengrass.runtime;

import com.amazonaws.greengrass.common.Defaults;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * An auto-flushing print stream in the default encoding, put in place of System.out and System.err.
 */
public class LocalwatchPrintStream extends PrintStream {
    public LocalwatchPrintStream(OutputStream out) throws UnsupportedEncodingException {
        super(out, true, Defaults.DEFAULT_ENCODING);
    }
}
