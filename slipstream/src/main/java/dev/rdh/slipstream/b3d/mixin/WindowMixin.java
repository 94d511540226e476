/*
 * Keeps the presenter in step with class_1041: close releases it at the start of that class's
 * close method, and method_4497 hides it when called with true. Because of require = 0, a missing
 * method_4497 does not fail.
 */
package dev.rdh.slipstream.b3d.mixin;

import dev.rdh.slipstream.b3d.GlPresentation;

import net.minecraft.class_1041;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1041.class)
abstract class WindowMixin {
	@Inject(method = "close", at = @At("HEAD"))
	private void slipstream$close(CallbackInfo ci) {
		GlPresentation.close();
	}

	@Inject(method = "method_4497", at = @At("HEAD"), require = 0)
	private void slipstream$vsync(boolean enabled, CallbackInfo ci) {
		if (enabled) {
			GlPresentation.hide();
		}
	}
}
