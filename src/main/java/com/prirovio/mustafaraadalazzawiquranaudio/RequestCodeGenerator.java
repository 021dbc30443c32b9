/*
 * Process-wide counter for PendingIntent request codes, shared by all callers through a static
 * AtomicInteger.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one different from all earlier ones.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    /**
     * A request code not handed out before in this process.
     */
    static int next() {
        // The first code is 1. Atomic increments keep concurrent callers from ever getting the
        // same value.
        return lastCode.incrementAndGet();
    }
}
