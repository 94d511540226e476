/*
 * Returns a fixed list of mixin class names, given without a package, for the Mixin framework to
 * apply through this config plugin; adding or renaming a mixin class means updating this list.
 */
package dev.rdh.slipstream.b3d;

import java.util.List;

import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/// Supplies the mixins of this package.
public class MixinPlugin implements IMixinConfigPlugin {
    @Override
    public List<String> getMixins() {
        return List.of(
                "FramerateLimiterMixin",
                "GlCommandEncoderMixin",
                "GlDeviceMixin",
                "GlSurfaceMixin",
                "VulkanBackendMixin",
                "VulkanCommandEncoderMixin",
                "VulkanSurfaceMixin"
        );
    }
}
