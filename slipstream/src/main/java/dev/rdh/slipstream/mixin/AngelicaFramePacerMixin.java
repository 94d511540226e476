/*
 * Times each of Angelica's frame-pacing waits with System.nanoTime and passes the elapsed
 * nanoseconds to Presentation.idle, leaving the waits themselves unchanged; require = 0 lets
 * either wrap be skipped when its target is absent.
 */
package dev.rdh.slipstream.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.rdh.slipstream.Presentation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

// Angelica's frame pacer. When Angelica is present its waits are kept as they are
// and the time spent in them is attributed to idle time.
@Pseudo
@Mixin(targets = "com.gtnewhorizons.angelica.rendering.FramePacer", remap = false)
abstract class AngelicaFramePacerMixin {
    // End-of-frame wait.
    @WrapMethod(method = "endFrame", require = 0)
    private static long slipstream$limitFps(int capHz, Runnable renderAheadWait, Operation<Long> original) {
        // Taken before the call so the measured span covers everything the original endFrame does
        // with capHz and renderAheadWait.
        long start = System.nanoTime();
        try {
            return original.call(capHz, renderAheadWait);
        } finally {
            // In finally, so the wait is still reported as idle time when it throws; the original
            // return value passes through untouched.
            Presentation.idle(System.nanoTime() - start);
        }
    }

    // Wait before the present.
    @WrapMethod(method = "beforePresent", require = 0)
    private static void slipstream$presentSleep(Operation<Void> original) {
        long start = System.nanoTime();
        try {
            original.call();
        } finally {
            // Same timing pattern as endFrame, for a wait that takes and returns nothing.
            Presentation.idle(System.nanoTime() - start);
        }
    }
}
