/*
 * Stand-in for LWJGL 2's Display as the game calls it; lwjgl3ify relocates these calls to
 * org.lwjglx.opengl.Display, and so does this class.
 */
package org.lwjgl.opengl;

public final class Display {
    private Display() {}

    public static void update() {
        org.lwjglx.opengl.Display.update();
    }

    public static void sync(int fps) {
        org.lwjglx.opengl.Display.sync(fps);
    }
}
