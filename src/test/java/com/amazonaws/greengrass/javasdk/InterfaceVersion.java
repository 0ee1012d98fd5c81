/*
 * The SDK version, 1.1, that InterfaceVersionCheckerTest compares with each core maximum.
 */
package com.amazonaws.greengrass.javasdk;

/**
 * The tests' own SDK interface version, found where InterfaceVersionChecker looks by default.
 */
public class InterfaceVersion {
    public static final String INTERFACE_VERSION = "1.1";
}
