/*
 * Gives each call a distinct int by atomically incrementing one shared counter, so threads can
 * take codes at the same time.
 */
package com.mivorio.dev452380.app474854;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. It starts from the clock so that codes from an
 * earlier run of the process are not reused.
 */
public class IdGenerator {
    /**
     * Seeded from the millisecond clock cut to an int.
     */
    private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return last.incrementAndGet();
    }
}
