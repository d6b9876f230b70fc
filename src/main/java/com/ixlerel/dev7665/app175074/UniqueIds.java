package com.ixlerel.dev7665.app175074;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new id on every call, for PendingIntent request codes.
 */
public final class UniqueIds {
    /**
     * First id is 1001; past Integer.MAX_VALUE ids wrap to negative.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private UniqueIds() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
