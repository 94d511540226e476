/*
 * Returns the mixin class names this plugin adds to its configuration, as two fixed simple names.
 */
package dev.rdh.slipstream.b3d;

import java.util.List;

import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

public class MixinPlugin implements IMixinConfigPlugin {
	@Override
	public List<String> getMixins() {
		return List.of("GlCommandEncoderMixin", "RenderSystemMixin");
	}
}
