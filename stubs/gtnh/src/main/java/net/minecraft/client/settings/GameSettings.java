/*
 * Stand-in for Minecraft 1.7.10's settings: field_74352_v is enableVsync.
 */
package net.minecraft.client.settings;

public class GameSettings {
    public boolean field_74352_v = true;
}
