/*
 * Stand-in for the game's window: a real GLFW window whose OpenGL context is made current. Its
 * iconified state follows GLFW's iconify callback, and its size is the framebuffer's.
 */
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL;

import static org.lwjgl.glfw.GLFW.*;

public final class Window {
    private final long handle;
    private boolean iconified;

    public Window(int width, int height) {
        if (!glfwInit()) {
            throw new IllegalStateException("GLFW could not start; is there a display?");
        }
        handle = glfwCreateWindow(width, height, "Minecraft (stand-in)", 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("GLFW could not open a window");
        }
        glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        glfwSetWindowIconifyCallback(handle, (window, iconified) -> this.iconified = iconified);
    }

    public long handle() {
        return handle;
    }

    public boolean isIconified() {
        return iconified;
    }

    public int getWidth() {
        int[] width = new int[1];
        glfwGetFramebufferSize(handle, width, null);
        return width[0];
    }

    public int getHeight() {
        int[] height = new int[1];
        glfwGetFramebufferSize(handle, null, height);
        return height[0];
    }

    public void close() {
        glfwDestroyWindow(handle);
        glfwTerminate();
    }
}
