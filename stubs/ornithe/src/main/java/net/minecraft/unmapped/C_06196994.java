/*
 * Stand-in for the older game's render target: f_51909452 is its framebuffer object, m_69513026
 * binds its texture and m_45321787 unbinds it. m_40623387 (through the GL state manager) and the
 * older m_00265154 (through GL11) draw it to the screen with depth and alpha writes off, then turn
 * them back on; the quad itself is reported, not drawn.
 */
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class C_06196994 {
    public int f_51909452;
    private final int texture;

    public C_06196994() {
        f_51909452 = GL30.glGenFramebuffers();
        texture = GL11.glGenTextures();
    }

    public void m_69513026() {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public void m_45321787() {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    public void m_40623387(int width, int height, boolean disableBlend) {
        C_37925375.m_61633217(true, true, true, false);
        C_37925375.m_94091499(false);
        if (disableBlend) {
            GL11.glDisable(GL11.GL_BLEND);
        }
        m_69513026();
        System.out.println("  target " + f_51909452 + " drawn to the screen at " + width + "x" + height);
        m_45321787();
        C_37925375.m_94091499(true);
        C_37925375.m_61633217(true, true, true, true);
    }

    public void m_00265154(int width, int height) {
        GL11.glColorMask(true, true, true, false);
        GL11.glDepthMask(false);
        m_69513026();
        System.out.println("  target " + f_51909452 + " drawn to the screen at " + width + "x" + height);
        m_45321787();
        GL11.glDepthMask(true);
        GL11.glColorMask(true, true, true, true);
    }
}
