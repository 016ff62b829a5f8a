/*
 * Compares two log levels given as numbers: a positive result means the first is the more verbose.
 */
package com.zalsatec.AVPro.Video;

final class AVPLog$LogLevel$EnumUnboxingSharedUtility {
    private AVPLog$LogLevel$EnumUnboxingSharedUtility() {}

    static int compareTo(int level, int other) {
        return level - other;
    }
}
