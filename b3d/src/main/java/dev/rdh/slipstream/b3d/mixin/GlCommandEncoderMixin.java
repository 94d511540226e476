/*
 * Hooks presentTexture on com/mojang/blaze3d/opengl/GlCommandEncoder just before it calls
 * DirectStateAccess.blitFrameBuffers, and passes the shadowed readFbo to GlPresentation.present.
 * A true result cancels presentTexture, so that call and the rest of the method are skipped. A
 * false result lets it run as normal.
 */
package dev.rdh.slipstream.b3d.mixin;

import dev.rdh.slipstream.b3d.GlPresentation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com/mojang/blaze3d/opengl/GlCommandEncoder")
abstract class GlCommandEncoderMixin {
	@Shadow @Final private int readFbo;

	@Inject(
			method = "presentTexture",
			at = @At(
					value = "INVOKE",
					target = "Lcom/mojang/blaze3d/opengl/DirectStateAccess;blitFrameBuffers(IIIIIIIIIIII)V"),
			cancellable = true)
	private void slipstream$present(CallbackInfo ci) {
		if (GlPresentation.present(readFbo)) {
			ci.cancel();
		}
	}
}
