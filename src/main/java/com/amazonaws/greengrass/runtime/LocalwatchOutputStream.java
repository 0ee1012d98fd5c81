/*
 * Collects bytes until a newline, then decodes the collected line as UTF-8 and passes it to the
 * logger without the newline. A partial line is logged only when its newline arrives, because
 * flush and close are not overridden.
 */
package com.amazonaws.greengrass.runtime;

import com.amazonaws.greengrass.common.Defaults;
import com.amazonaws.greengrass.common.GreengrassLogger;
import com.amazonaws.greengrass.common.LogLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Turns each line written to it into one record of the logger at the given level.
 */
public class LocalwatchOutputStream extends OutputStream {
    private final GreengrassLogger logger;
    private final LogLevel level;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LocalwatchOutputStream(GreengrassLogger logger, LogLevel level) {
        this.logger = logger;
        this.level = level;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        if (b != '\n') {
            line.write(b);
            return;
        }
        // The whole line is decoded at once, so multi-byte characters are never split; a '\r'
        // before the newline stays in the message, and an empty line logs an empty message.
        String message = line.toString(Defaults.DEFAULT_ENCODING);
        line.reset();
        // Every level other than ERROR goes to info.
        if (level == LogLevel.ERROR) {
            logger.error(message);
        } else {
            logger.info(message);
        }
    }
}
