/*
 * Turns a millisecond count into a clock-style duration string.
 */
package com.cydevia.lagulinkinpark;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {}

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; 61000 gives "1:01". */
    static String format(int millis) {
        // Negative input counts as 0 and leftover milliseconds drop, so 59999 gives "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // For example, 3725000 ms is 3725 s: 1 hour, 2 minutes and 5 seconds, giving "1:02:05".
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
