/*
 * Closes and releases the presenter at the start of Window.close.
 */
package dev.rdh.slipstream.b3d.mixin;

import com.mojang.blaze3d.platform.Window;

import dev.rdh.slipstream.b3d.GlPresentation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
abstract class WindowMixin {
    @Inject(method = "close", at = @At("HEAD"))
    private void slipstream$close(CallbackInfo ci) {
        GlPresentation.close();
    }
}
