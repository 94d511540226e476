/*
 * Declares the Forge mod entry point for id slipstream; it has no behaviour.
 */
package dev.rdh.slipstream.b3d;

import net.minecraftforge.fml.common.Mod;

@Mod("slipstream")
public final class ForgeMod {

}
