/*
 * Stand-in for the game's OpenGL device: closing it releases the window's context.
 */
package com.mojang.blaze3d.opengl;

import org.lwjgl.glfw.GLFW;

public class GlDevice {
    public void close() {
        GLFW.glfwMakeContextCurrent(0L);
        System.out.println("GlDevice.close: context released");
    }
}
