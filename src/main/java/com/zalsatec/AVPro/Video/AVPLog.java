/*
 * Builds the plug-in's log messages: the message behind the name of its level.
 */
package com.zalsatec.AVPro.Video;

final class AVPLog {
    // Levels as the code passes them: 1 error, 2 warning, 3 info, 4 debug.
    private static final String[] LEVELS = {"", "Error", "Warning", "Info", "Debug"};

    private AVPLog() {}

    static String BuildLogMessage(String message, int level) {
        return "[" + LEVELS[level] + "] " + message;
    }
}
