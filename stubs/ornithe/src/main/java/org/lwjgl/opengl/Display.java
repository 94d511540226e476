/*
 * Stand-in for LWJGL 2's Display as legacy-lwjgl3 provides it on LWJGL 3, over a GLFW window
 * (GLFWDisplay) or an SDL window (SDLDisplay): create opens one, update swaps through it, and sync
 * waits out the rest of each frame at the given rate.
 */
package org.lwjgl.opengl;

import java.util.concurrent.locks.LockSupport;

public final class Display {
    /** A window with a current OpenGL context. */
    interface Window {
        boolean isVisible();

        int width();

        int height();

        void update();

        void destroy();
    }

    private static Window window;
    private static long lastSync;

    private Display() {}

    /** Opens a GLFW window, or an SDL window when {@code sdl} is set. */
    public static void create(boolean sdl) {
        window = sdl ? new SDLDisplay(854, 480) : new GLFWDisplay(854, 480);
    }

    public static void create() {
        create(false);
    }

    public static void destroy() {
        window.destroy();
    }

    public static boolean isVisible() {
        return window.isVisible();
    }

    public static int getWidth() {
        return window.width();
    }

    public static int getHeight() {
        return window.height();
    }

    public static void update() {
        System.out.println("  Display.update");
        window.update();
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
