/*
 * Releases the presenter at the start of class_1041's close method.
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
	/**
	 * HEAD placement runs the release before the window's own close logic.
	 */
	@Inject(method = "close", at = @At("HEAD"))
	private void slipstream$close(CallbackInfo ci) {
		GlPresentation.close();
	}
}
