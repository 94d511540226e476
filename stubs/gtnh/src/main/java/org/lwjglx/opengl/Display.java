/*
 * Stand-in for lwjgl3ify's LWJGL 2 Display, without a window. update swaps the buffers only while
 * hasGLContext is set, and reports what it did; sync waits out the rest of each frame at the given
 * rate.
 */
package org.lwjglx.opengl;

import java.util.concurrent.locks.LockSupport;

public final class Display {
    private static boolean hasGLContext = true;
    private static long lastSync;

    private Display() {}

    public static boolean isVisible() {
        return true;
    }

    public static long getWindow() {
        return 0L;
    }

    public static void update() {
        System.out.println(hasGLContext ? "  Display.update: buffers swapped" : "  Display.update: no swap");
    }

    public static void sync(int fps) {
        long wait = lastSync + 1_000_000_000L / fps - System.nanoTime();
        if (wait > 0) {
            LockSupport.parkNanos(wait);
        }
        lastSync = System.nanoTime();
        System.out.printf("  Display.sync(%d): waited %.1f ms%n", fps, Math.max(wait, 0) / 1e6);
    }
}
