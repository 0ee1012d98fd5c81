/*
 * Builds an InterfaceVersionChecker from an SDK package path, the name of a class holding
 * INTERFACE_VERSION, and the core's maximum, then checks validateInterfaceVersion against this
 * SDK's 1.1.
 */
package com.amazonaws.greengrass.runtime;

import com.amazonaws.greengrass.javasdk.InterfaceVersion;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InterfaceVersionCheckerTest {
    private static boolean check(String sdkPackage, String maxInterfaceVersion) {
        return new InterfaceVersionChecker(sdkPackage, InterfaceVersion.class.getName(), maxInterfaceVersion).validateInterfaceVersion();
    }

    @Test
    public void sdkVersionNeedsTheSameMajorAndNoHigherMinor() {
        // The tests' SDK carries interface version 1.1.
        String sdk = "com/amazonaws/greengrass/javasdk";
        assertTrue(check(sdk, "1.1"));
        // A maximum of 1.0 is lower than the SDK's minor of 1, and 2.1 has another major.
        assertFalse(check(sdk, "1.0"));
        assertFalse(check(sdk, "2.1"));
        assertFalse(check(sdk, "1.x"));
        assertFalse(check(sdk, null));
        // When no SDK is found under the path, the check passes even with a null maximum.
        assertTrue(check("no/such/sdk", null));
    }
}
