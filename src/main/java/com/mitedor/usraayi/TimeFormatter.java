/*
 * Turns a millisecond count into clock-style text.
 */
package com.mitedor.usraayi;

import java.util.Locale;

public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    // Milliseconds as "m:ss", or "h:mm:ss" from an hour on: 65000 gives "1:05"
    public static String format(int millis)
    {
        // Negative input counts as 0, and leftover milliseconds are dropped, so -5 and 999 both
        // give "0:00".
        final int totalSeconds = Math.max(millis, 0) / 1000;
        final int hours = totalSeconds / 3600;
        // 3725000 ms is 3725 s, which gives 1 hour, 62 % 60 = 2 minutes and 5 seconds: "1:02:05".
        final int minutes = totalSeconds / 60 % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
