/*
 * Stand-in for legacy-lwjgl3's GLFW window behind LWJGL 2's Display: a real GLFW window whose
 * OpenGL context is made current. update swaps its buffers and polls its events.
 */
package org.lwjgl.opengl;

import org.lwjgl.glfw.GLFW;

import static org.lwjgl.glfw.GLFW.*;

final class GLFWDisplay implements Display.Window {
    private final long window;

    GLFWDisplay(int width, int height) {
        if (!glfwInit()) {
            throw new IllegalStateException("GLFW could not start; is there a display?");
        }
        window = glfwCreateWindow(width, height, "Minecraft (stand-in)", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("GLFW could not open a window");
        }
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    @Override
    public boolean isVisible() {
        return glfwGetWindowAttrib(window, GLFW_VISIBLE) == GLFW_TRUE
                && glfwGetWindowAttrib(window, GLFW_ICONIFIED) == GLFW_FALSE;
    }

    @Override
    public int width() {
        int[] width = new int[1];
        glfwGetFramebufferSize(window, width, null);
        return width[0];
    }

    @Override
    public int height() {
        int[] height = new int[1];
        glfwGetFramebufferSize(window, null, height);
        return height[0];
    }

    @Override
    public void update() {
        GLFW.glfwSwapBuffers(window);
        glfwPollEvents();
    }

    @Override
    public void destroy() {
        glfwDestroyWindow(window);
        glfwTerminate();
    }
}
