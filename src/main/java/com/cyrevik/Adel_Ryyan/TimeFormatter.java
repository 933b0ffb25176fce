/*
 * Turns a millisecond count into a clock-style string for display, with an hours field only when
 * the time reaches one hour.
 */
package com.cyrevik.Adel_Ryyan;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds, e.g. 0 as "0:00", 225000 as "3:45" and 3723000 as "1:02:03".
     */
    public static String format(long ms) {
        // Negative input is clamped to zero, so -500 gives "0:00"; leftover milliseconds are cut
        // off, not rounded, so 1999 gives "0:01".
        long seconds = Math.max(ms, 0) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;

        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
