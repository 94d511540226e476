/*
 * Stand-in for the older game's start. On a GLFW display it renders the loading screen once, then
 * plays a few frames: draw the main render target to the screen, update the display and sync to
 * the frame rate. It then plays the same frames on an SDL display, legacy-lwjgl3's other window.
 */
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.Display;

public final class Main {
    private static final int FPS = 60;

    private Main() {}

    public static void main(String[] args) {
        int frames = args.length > 0 ? Integer.parseInt(args[0]) : 3;
        for (boolean sdl : new boolean[] {false, true}) {
            System.out.println(sdl ? "SDL display" : "GLFW display");
            Display.create(sdl);
            Minecraft minecraft = new Minecraft();
            if (!sdl) {
                System.out.println("loading screen");
                minecraft.m_13054060();
            }
            for (int frame = 1; frame <= frames; frame++) {
                System.out.println("frame " + frame);
                minecraft.m_17688331().m_40623387(Display.getWidth(), Display.getHeight(), true);
                Display.update();
                Display.sync(FPS);
            }
            Display.destroy();
        }
    }
}
