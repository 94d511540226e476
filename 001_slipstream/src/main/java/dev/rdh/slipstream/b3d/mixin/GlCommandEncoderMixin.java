/*
 * Hooks presentTexture on net/minecraft/class_10860 just before it calls class_10874.method_68812,
 * and passes the shadowed field_57846 to GlPresentation.present. A true result cancels
 * presentTexture, so that call and the rest of the method are skipped. A false result lets it run
 * as normal.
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
@Mixin(targets = "net/minecraft/class_10860")
abstract class GlCommandEncoderMixin {
	@Shadow @Final private int field_57846;

	@Inject(
			method = "presentTexture",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/class_10874;method_68812(IIIIIIIIIIII)V"),
			cancellable = true)
	private void slipstream$present(CallbackInfo ci) {
		if (GlPresentation.present(field_57846)) {
			ci.cancel();
		}
	}
}
