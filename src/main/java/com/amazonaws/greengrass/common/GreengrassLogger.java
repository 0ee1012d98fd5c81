/*
 * log, info and error all end in one write, which prints a record such as "[<instant>] [INFO]
 * message".
 */
package com.amazonaws.greengrass.common;

import com.amazonaws.services.lambda.runtime.LambdaLogger;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.time.Instant;

/**
 * The runtime's logger: one line per record, with the time and the level, on the process's own
 * standard output. It writes to FileDescriptor.out, not System.out, which the runtime redirects into
 * this logger.
 */
public class GreengrassLogger implements LambdaLogger {
    /**
     * Autoflush is on, so each record reaches the descriptor as soon as it is printed, and it is
     * always encoded as UTF-8.
     */
    private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
            Charset.forName(Defaults.DEFAULT_ENCODING));

    /**
     * Goes through info, so a subclass that overrides info also captures log calls; the runtime
     * tests rely on this.
     */
    @Override
    public void log(String message) {
        info(message);
    }

    public void info(String message) {
        write(LogLevel.INFO, message);
    }

    public void error(String message) {
        write(LogLevel.ERROR, message);
    }

    /**
     * Synchronized so that records from several threads, such as the two redirected streams, never
     * interleave within a line.
     */
    private synchronized void write(LogLevel level, String message) {
        out.println(String.format("[%s] [%s] %s", Instant.now(), level, message));
    }
}
