/*
 * Stand-in for the older game's GL state manager: m_94091499 sets the depth write mask and
 * m_61633217 the colour write mask.
 */
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public final class C_37925375 {
    private C_37925375() {}

    public static void m_94091499(boolean depth) {
        GL11.glDepthMask(depth);
    }

    public static void m_61633217(boolean red, boolean green, boolean blue, boolean alpha) {
        GL11.glColorMask(red, green, blue, alpha);
    }
}
