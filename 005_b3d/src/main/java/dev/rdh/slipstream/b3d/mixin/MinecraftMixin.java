/*
 * Wraps the RenderTarget m_83938_ call inside Minecraft m_91383_ so it runs only when
 * GlPresentation.present could not show that target's f_83920_ framebuffer itself.
 */
package dev.rdh.slipstream.b3d.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.rdh.slipstream.b3d.GlPresentation;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Minecraft.class)
abstract class MinecraftMixin {
	@WrapWithCondition(method = "m_91383_", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/pipeline/RenderTarget;m_83938_(II)V"))
	private boolean slipstream$present(RenderTarget target, int width, int height) {
		return !GlPresentation.present(target.f_83920_);
	}
}
