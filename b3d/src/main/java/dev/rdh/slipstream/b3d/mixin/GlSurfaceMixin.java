/*
 * Wraps the buffer swap in the GL surface's present method, in both its GLFW and SDL forms, with a
 * condition. The swap runs unless GlPresentation.consume reports that this window's frame was
 * already presented, and @Pseudo lets either target class name match.
 */
package dev.rdh.slipstream.b3d.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import dev.rdh.slipstream.b3d.GlPresentation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = { "com.mojang.blaze3d.opengl.GlSurface", "com.mojang.renderpearl.backend.opengl.GlSurface" })
abstract class GlSurfaceMixin {
    @WrapWithCondition(method = "present", at = {
            @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSwapBuffers(J)V"),
            @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDLVideo;SDL_GL_SwapWindow(J)Z") })
    private boolean slipstream$swap(long window) {
        return !GlPresentation.consume(window);
    }
}
