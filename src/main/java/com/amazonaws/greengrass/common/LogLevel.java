/*
 * The level printed in each logger record and chosen per redirected stream.
 */
package com.amazonaws.greengrass.common;

public enum LogLevel {
    INFO,
    ERROR
}
