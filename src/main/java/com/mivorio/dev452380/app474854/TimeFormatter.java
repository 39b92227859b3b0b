/*
 * Formats a millisecond count as minutes and two-digit seconds, dropping leftover milliseconds:
 * 59999 gives "0:59", and 3600000 gives "60:00".
 */
package com.mivorio.dev452380.app474854;

import java.util.Locale;

public class TimeFormatter {

    /**
     * Gives "m:ss", e.g. 65000 gives "1:05".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
