/*
 * Stand-in for the game's client: its options and its window.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    private final Window window;

    public Minecraft(Window window) {
        this.window = window;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }
}
