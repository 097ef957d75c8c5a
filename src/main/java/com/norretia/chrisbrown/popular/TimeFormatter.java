package com.norretia.chrisbrown.popular;

/** Formats play times. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** @return millis as "m:ss"; "0:00" for zero and for negative times */
    public static String format(int millis) {
        // Partial seconds are dropped and minutes aren't capped. For example 75,500 ms gives
        // "1:15", and 3,600,000 ms gives "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
