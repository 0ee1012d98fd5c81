/*
 * Turns version text into a Version; every malformed input ends in NumberFormatException.
 */
package com.amazonaws.greengrass.common;

public class VersionParser {
    /**
     * Parses "<major>.<minor>"; null or any other form throws NumberFormatException.
     */
    public static Version parseVersion(String version) {
        // The dot is matched literally, and "1." gives an empty second part that parseInt refuses.
        String[] parts = version == null ? new String[0] : version.split("\\.", -1);
        if (parts.length != 2) {
            throw new NumberFormatException(String.format("Invalid version: %s", version));
        }
        return new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }
}
