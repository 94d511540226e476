/*
 * Stand-in for Angelica's frame pacer. endFrame runs the render-ahead wait, then waits out the
 * rest of the frame at capHz and returns the nanoseconds it waited; beforePresent has nothing to
 * wait for here.
 */
package com.gtnewhorizons.angelica.rendering;

import java.util.concurrent.locks.LockSupport;

public final class FramePacer {
    private static long lastFrame;

    private FramePacer() {}

    public static long endFrame(int capHz, Runnable renderAheadWait) {
        long start = System.nanoTime();
        renderAheadWait.run();
        long wait = lastFrame + 1_000_000_000L / capHz - System.nanoTime();
        if (wait > 0) {
            LockSupport.parkNanos(wait);
        }
        lastFrame = System.nanoTime();
        System.out.printf("  FramePacer.endFrame(%d): waited %.1f ms%n", capHz, (lastFrame - start) / 1e6);
        return lastFrame - start;
    }

    public static void beforePresent() {
        System.out.println("  FramePacer.beforePresent");
    }
}
