/*
 * Tells Mixin which extra mixin classes this plugin adds.
 */
package dev.rdh.slipstream.b3d;

import java.util.List;

import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

public class MixinPlugin implements IMixinConfigPlugin {
	@Override
	public List<String> getMixins() {
		// Names are resolved against the config's mixin package.
		return List.of(
			"MinecraftMixin",
			"RenderSystemMixin"
		);
	}
}
