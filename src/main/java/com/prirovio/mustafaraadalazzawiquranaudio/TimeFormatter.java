/*
 * Turns a millisecond count into a clock-style string of whole seconds, with US digits.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * millis as "m:ss", or "h:mm:ss" from an hour on: 0 gives "0:00", 61000 gives "1:01".
     */
    static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // 3723000 ms is 3723 s, which is 1 hour, 62 % 60 = 2 minutes and 3 seconds, so the
            // result is "1:02:03".
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
