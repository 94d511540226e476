/*
 * Stand-in for Minecraft 1.7.10's framebuffer: field_147616_f is its framebuffer object, and
 * framebufferRender draws it to the screen.
 */
package net.minecraft.client.shader;

public class Framebuffer {
    public int field_147616_f = 1;

    public void framebufferRender(int width, int height) {
        System.out.println("  blit: framebuffer " + field_147616_f + " drawn to the screen at " + width + "x" + height);
    }
}
