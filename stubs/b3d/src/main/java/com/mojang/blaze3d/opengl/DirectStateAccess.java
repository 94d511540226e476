/*
 * Stand-in for the game's OpenGL direct state access: a framebuffer blit through
 * glBlitNamedFramebuffer, reported as it is made.
 */
package com.mojang.blaze3d.opengl;

import org.lwjgl.opengl.GL45;

public class DirectStateAccess {
    public void blitFrameBuffers(int source, int destination, int sourceX0, int sourceY0, int sourceX1, int sourceY1,
            int destinationX0, int destinationY0, int destinationX1, int destinationY1, int mask, int filter) {
        GL45.glBlitNamedFramebuffer(source, destination, sourceX0, sourceY0, sourceX1, sourceY1,
                destinationX0, destinationY0, destinationX1, destinationY1, mask, filter);
        System.out.println("  blit: framebuffer " + source + " drawn to framebuffer " + destination + " at "
                + (sourceX1 - sourceX0) + "x" + (sourceY1 - sourceY0));
    }
}
