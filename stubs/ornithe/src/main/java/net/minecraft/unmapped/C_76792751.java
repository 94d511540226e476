/*
 * Stand-in for the older game's options: f_70387569 is enableVsync.
 */
package net.minecraft.unmapped;

public class C_76792751 {
    public boolean f_70387569 = true;
}
