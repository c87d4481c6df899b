package com.elsatia.deskl.common;

import java.util.concurrent.TimeUnit;

/**
 * A period that starts again on each reset(); update() tells whether it has run out. Before the
 * first reset it counts as run out.
 */
public class Cooldown {

    private final long periodNanos;
    private Long resetAt;

    public Cooldown(int seconds) {
        this.periodNanos = TimeUnit.SECONDS.toNanos(seconds);
    }

    public synchronized boolean update() {
        // Subtracting nanoTime values stays correct across counter overflow; comparing two
        // readings directly would not.
        return resetAt == null || System.nanoTime() - resetAt >= periodNanos;
    }

    public synchronized void reset() {
        resetAt = System.nanoTime();
    }
}
