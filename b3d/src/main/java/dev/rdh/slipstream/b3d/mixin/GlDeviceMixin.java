/*
 * Closes the GL presenter at the start of the OpenGL device's close, while the device's context is
 * still current. @Pseudo lets either target class name match.
 */
package dev.rdh.slipstream.b3d.mixin;

import dev.rdh.slipstream.b3d.GlPresentation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = { "com.mojang.blaze3d.opengl.GlDevice", "com.mojang.renderpearl.backend.opengl.GlDevice" })
abstract class GlDeviceMixin {
    @Inject(method = "close", at = @At("HEAD"))
    private void slipstream$close(CallbackInfo ci) {
        GlPresentation.close();
    }
}
