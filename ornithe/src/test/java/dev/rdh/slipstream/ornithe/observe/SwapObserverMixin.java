/*
 * Test-only: reports each buffer swap that reaches GLFW or SDL. It wraps the swap inside the mod's
 * own wrap, so a swap the mod skips is not reported.
 */
package dev.rdh.slipstream.ornithe.observe;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = {"org/lwjgl/opengl/GLFWDisplay", "org/lwjgl/opengl/SDLDisplay"}, priority = 500)
abstract class SwapObserverMixin {
    @WrapOperation(method = "update", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSwapBuffers(J)V"), require = 0)
    private void observe$glfwSwap(long window, Operation<Void> original) {
        original.call(window);
        System.out.println("  swap: buffers swapped");
    }

    @WrapOperation(method = "update", at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDLVideo;SDL_GL_SwapWindow(J)Z"), require = 0)
    private boolean observe$sdlSwap(long window, Operation<Boolean> original) {
        System.out.println("  swap: buffers swapped");
        return original.call(window);
    }
}
