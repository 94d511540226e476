/*
 * Wraps FramerateLimiter.limitDisplayFPS with injections at its start and at each of its returns,
 * so GlPresentation can time how long the limiter waits and report that span to the presenter as
 * idle time.
 */
package dev.rdh.slipstream.b3d.mixin;

import dev.rdh.slipstream.b3d.GlPresentation;

import net.minecraft.client.FramerateLimiter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FramerateLimiter.class)
abstract class FramerateLimiterMixin {
    // `require = 0`: the target method may be missing, in which case the injection is skipped.
    @Inject(method = "limitDisplayFPS", at = @At("HEAD"), require = 0)
    private static void slipstream$startLimit(int usedTime, CallbackInfo ci) {
        GlPresentation.startLimit();
    }

    /**
     * RETURN matches every return in the target, so endLimit runs on each exit path and clears the
     * stored start time.
     */
    @Inject(method = "limitDisplayFPS", at = @At("RETURN"), require = 0)
    private static void slipstream$endLimit(int usedTime, CallbackInfo ci) {
        GlPresentation.endLimit();
    }
}
