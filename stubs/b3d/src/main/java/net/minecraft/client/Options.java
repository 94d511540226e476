/*
 * Stand-in for the game's options. Vsync starts off, so that the mods' presenters are tried.
 */
package net.minecraft.client;

public class Options {
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(false);

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }
}
