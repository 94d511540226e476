package dev.rdh.slipstream.b3d;

import net.neoforged.fml.common.Mod;

/** Minimal NeoForge identity; behavior comes from the client render-path mixins. */
@Mod("slipstream")
public final class ForgeMod {
}
