/*
 * Stand-in for the game's OpenGL window surface: present swaps the window's buffers.
 */
package com.mojang.blaze3d.opengl;

import org.lwjgl.glfw.GLFW;

public class GlSurface {
    private final long window;

    public GlSurface(long window) {
        this.window = window;
    }

    public void present() {
        System.out.println("  GlSurface.present");
        GLFW.glfwSwapBuffers(window);
    }
}
