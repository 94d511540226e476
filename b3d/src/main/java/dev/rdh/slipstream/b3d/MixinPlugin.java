/*
 * Returns a fixed list of mixin class names, given without a package, for the Mixin framework to
 * apply through this config plugin; adding or renaming a mixin class means updating this list.
 */
package dev.rdh.slipstream.b3d;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/// Supplies the mixins of this package.
public class MixinPlugin implements IMixinConfigPlugin {
    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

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

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
