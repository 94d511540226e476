/*
 * Stand-in for Minecraft 1.7.10's client, under the names the root mod uses: func_71410_x is
 * getMinecraft, field_71443_c and field_71440_d the display size, field_71474_y the settings,
 * func_147110_a the main framebuffer and func_147120_f the display update. runGameLoop plays one
 * frame: the main framebuffer is drawn to the screen, Angelica's pacer is passed, the display is
 * updated and synced to the frame rate.
 */
package net.minecraft.client;

import com.gtnewhorizons.angelica.rendering.FramePacer;

import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.shader.Framebuffer;

import org.lwjgl.opengl.Display;

public class Minecraft {
    private static final int FPS = 60;
    private static Minecraft theMinecraft;

    public int field_71443_c = 854;
    public int field_71440_d = 480;
    public GameSettings field_71474_y = new GameSettings();
    private final Framebuffer framebuffer = new Framebuffer();

    public Minecraft() {
        theMinecraft = this;
    }

    public static Minecraft func_71410_x() {
        return theMinecraft;
    }

    public Framebuffer func_147110_a() {
        return framebuffer;
    }

    public void runGameLoop() {
        framebuffer.framebufferRender(field_71443_c, field_71440_d);
        FramePacer.beforePresent();
        func_147120_f();
        FramePacer.endFrame(FPS, () -> {});
        Display.sync(FPS);
    }

    public void func_147120_f() {
        Display.update();
    }
}
