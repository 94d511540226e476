/*
 * Stand-in for the game's OpenGL command encoder. presentTexture attaches the texture to readFbo
 * and blits it to the default framebuffer.
 */
package com.mojang.blaze3d.opengl;

import static org.lwjgl.opengl.GL30.*;

public class GlCommandEncoder {
    private final int readFbo = glGenFramebuffers();
    private final DirectStateAccess directStateAccess = new DirectStateAccess();

    public void presentTexture(int texture, int width, int height) {
        glBindFramebuffer(GL_READ_FRAMEBUFFER, readFbo);
        glFramebufferTexture2D(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
        directStateAccess.blitFrameBuffers(readFbo, 0, 0, 0, width, height, 0, 0, width, height,
                GL_COLOR_BUFFER_BIT, GL_NEAREST);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, 0);
    }
}
