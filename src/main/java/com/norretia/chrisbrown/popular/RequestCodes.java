package com.norretia.chrisbrown.popular;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out PendingIntent request codes, a different one on each call. */
public final class RequestCodes {

    /**
     * Starts at 1. Atomic, so concurrent callers never get the same code until it wraps past
     * Integer.MAX_VALUE.
     */
    private static final AtomicInteger nextCode = new AtomicInteger(1);

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
