/*
 * Makes the class_276.method_1237 call in class_310.method_1523 conditional, running it only when
 * GlPresentation.present declines field_1476.
 */
package dev.rdh.slipstream.b3d.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import dev.rdh.slipstream.b3d.GlPresentation;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_310.class)
abstract class MinecraftMixin {
	@WrapWithCondition(method = "method_1523", at = @At(
		value = "INVOKE",
		target = "Lnet/minecraft/class_276;method_1237(II)V"
	))
	private boolean slipstream$present(class_276 target, int width, int height) {
		// Returning false skips the wrapped call; width and height go unused.
		return !GlPresentation.present(target.field_1476);
	}
}
