/*
 * Wraps SDL_GL_SwapWindow in either target class. Pseudo lets it apply quietly when a class is
 * missing.
 */
package dev.rdh.slipstream.ornithe.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.rdh.slipstream.ornithe.Presentation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = {"pl/tomgirl/pylon/window/GlSurface", "org/lwjgl/opengl/SDLDisplay"}, remap = false)
abstract class SdlSwapMixin {
    @WrapOperation(
        method = "*",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDLVideo;SDL_GL_SwapWindow(J)Z")
    )
    private boolean slipstream$swap(long window, Operation<Boolean> original) {
        // The || calls the original swap only when consume returns false. A skipped swap returns
        // true, so callers see success, and the original result is passed through otherwise.
        return Presentation.consume() || original.call(window);
    }
}
