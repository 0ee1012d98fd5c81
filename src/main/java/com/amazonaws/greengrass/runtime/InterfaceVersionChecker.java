/*
 * Decides whether the Greengrass SDK bundled with a function speaks an interface version this
 * runtime accepts. It looks for the SDK package as a resource on the system class loader. It then
 * reads a static INTERFACE_VERSION field reflectively and compares it with a maximum version,
 * using 1.0 when the class or field cannot be read.
 */
package com.amazonaws.greengrass.runtime;

import com.amazonaws.greengrass.common.EnvVars;
import com.amazonaws.greengrass.common.Version;
import com.amazonaws.greengrass.common.VersionParser;

public class InterfaceVersionChecker {
    /**
     * Slash-separated because it is looked up as a resource path, not as a class name.
     */
    private static final String DEFAULT_SDK_PACKAGE_NAME = "com/amazonaws/greengrass/javasdk";
    private static final String DEFAULT_INTERFACE_VERSION_CLASS = "com.amazonaws.greengrass.javasdk.InterfaceVersion";

    private final String sdkPackageName;
    private final String interfaceVersionClass;
    private final String maxInterfaceVersion;
    private final ClassLoader classLoader;

    public final Boolean validateInterfaceVersion() {
        if (classLoader.getResource(sdkPackageName) == null) {
            // function is not using SDK
            return true;
        }

        String sdkInterfaceVersion = loadInterfaceVersion(interfaceVersionClass, classLoader);
        // A missing version class still goes through the comparison, as 1.0.
        return isSDKVersionCompatible(sdkInterfaceVersion, maxInterfaceVersion);
    }

    private final Boolean isSDKVersionCompatible(String sdkInterfaceVersion, String maxInterfaceVersion) {
        try {
            Version sdkIV = VersionParser.parseVersion(sdkInterfaceVersion);
            Version maxIV = VersionParser.parseVersion(maxInterfaceVersion);
            // Majors must match, and the SDK minor may not exceed the maximum's minor. With a
            // maximum of 1.3, SDK 1.2 passes, while 1.4 and 2.0 fail.
            if (sdkIV.getMajor() != maxIV.getMajor() || sdkIV.getMinor() > maxIV.getMinor()) {
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
            // An unparseable version on either side counts as incompatible instead of propagating.
            return false;
        }
    }

    private final String loadInterfaceVersion(String className, ClassLoader classLoader) {
        try {
            Class interfaceVersionClazz = Class.forName(className, true, classLoader);
            // get(null) reads a static field, and String.valueOf turns whatever type it holds into
            // text for parsing.
            return String.valueOf(interfaceVersionClazz.getDeclaredField("INTERFACE_VERSION").get(null));
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            // Without an interface version class, fall back to the default interface version 1.0.
            return "1.0";
        }
    }

    public InterfaceVersionChecker(String sdkPackageName, String interfaceVersionClass, String maxInterfaceVersion) {
        this.sdkPackageName = sdkPackageName;
        this.interfaceVersionClass = interfaceVersionClass;
        this.maxInterfaceVersion = maxInterfaceVersion;
        // Every instance reads from the system class loader, whatever the other arguments are.
        this.classLoader = ClassLoader.getSystemClassLoader();
    }

    public InterfaceVersionChecker() {
        this(DEFAULT_SDK_PACKAGE_NAME, DEFAULT_INTERFACE_VERSION_CLASS, EnvVars.GGC_MAX_INTERFACE_VERSION);
    }
}
