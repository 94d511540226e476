/*
 * Stand-in for the game's frame rate limiter: it waits out the rest of each frame at the given
 * rate.
 */
package net.minecraft.client;

import java.util.concurrent.locks.LockSupport;

public final class FramerateLimiter {
    private static long lastFrame;

    private FramerateLimiter() {}

    public static void limitDisplayFPS(int fps) {
        long wait = lastFrame + 1_000_000_000L / fps - System.nanoTime();
        if (wait > 0) {
            LockSupport.parkNanos(wait);
        }
        lastFrame = System.nanoTime();
        System.out.printf("  limitDisplayFPS(%d): waited %.1f ms%n", fps, Math.max(wait, 0) / 1e6);
    }
}
