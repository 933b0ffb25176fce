package com.cyrevik.Adel_Ryyan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no earlier call of this process has used.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
