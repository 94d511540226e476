/*
 * Test-only: reports each buffer swap that reaches GLFW. It wraps the swap inside the mod's own
 * wrap, so a swap the mod skips is not reported.
 */
package dev.rdh.slipstream.b3d.observe;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.mojang.blaze3d.opengl.GlSurface", priority = 500)
abstract class SwapObserverMixin {
    @WrapOperation(method = "present", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSwapBuffers(J)V"))
    private void observe$swap(long window, Operation<Void> original) {
        original.call(window);
        System.out.println("  swap: buffers swapped");
    }
}
