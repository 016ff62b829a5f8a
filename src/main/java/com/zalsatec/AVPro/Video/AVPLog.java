/*
 * Builds the plug-in's log messages: the message behind the name of its level.
 */
package com.zalsatec.AVPro.Video;

final class AVPLog {
    // Ordered from the least to the most verbose, so a more verbose level compares greater.
    enum LogLevel { Error, Warning, Info, Debug }

    private AVPLog() {}

    static String BuildLogMessage(String message, LogLevel level) {
        return "[" + level + "] " + message;
    }
}
