/*
 * Routes the vanilla game loop's presentation steps through Presentation. The final framebuffer
 * blit may be taken over, and the buffer swap is handed to Presentation.update as a callback. Time
 * spent in Display.sync is reported as idle. Every wrap uses require = 0, so a missing target is
 * skipped instead of failing.
 */
package dev.rdh.slipstream.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.rdh.slipstream.Presentation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.shader.Framebuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Minecraft.class)
abstract class MinecraftMixin {
    // Vanilla present blit.
    @WrapOperation(method = "runGameLoop", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/shader/Framebuffer;framebufferRender(II)V"), require = 0)
    private void slipstream$present(Framebuffer framebuffer, int width, int height, Operation<Void> original) {
        // Conditions short-circuit left to right, so present is called only for the func_147110_a
        // framebuffer with a non-negative field_147616_f; the vanilla blit is skipped only when
        // present returns true.
        if (framebuffer != Minecraft.func_71410_x().func_147110_a() || framebuffer.field_147616_f < 0 || !Presentation.present(framebuffer.field_147616_f, width, height)) {
            original.call(framebuffer, width, height);
        }
    }

    // Vanilla buffer swap
    @WrapOperation(method = "func_147120_f", at = {@At(value = "INVOKE", target = "Lorg/lwjgl/opengl/Display;update()V", remap = false), @At(value = "INVOKE", target = "Lcom/gtnewhorizons/angelica/glsm/GLStateManager;updateDisplay()V", remap = false)}, require = 0)
    private void slipstream$update(Operation<Void> original) {
        // Covers both Display.update and Angelica's GLStateManager.updateDisplay;
        // Presentation.update receives the swap as a Runnable and controls when it runs.
        Presentation.update(original::call);
    }

    @WrapOperation(method = "runGameLoop", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/Display;sync(I)V", remap = false), require = 0)
    private void slipstream$limitFps(int fps, Operation<Void> original) {
        var start = System.nanoTime();
        original.call(fps);
        // There is no finally here, unlike the Angelica wrappers, so a sync that throws reports no
        // idle time.
        Presentation.idle(System.nanoTime() - start);
    }
}
