/*
 * Hooks the LWJGL Display. At the start of update, if no render target presented this frame, it
 * presents framebuffer 0, so every frame reaches the presenter. It also times sync and passes the
 * time spent there to Presentation.idle.
 */
package dev.rdh.slipstream.ornithe.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.rdh.slipstream.ornithe.Presentation;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.Display;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Display.class, remap = false)
public class DisplayMixin {
    // Presents the default framebuffer when nothing was presented this frame
    @Inject(method = "update", at = @At("HEAD"))
    private static void slipstream$update(CallbackInfo ci) {
        if (!Presentation.presented()) {
            Minecraft mc = Minecraft.m_20213497();
            // vsync is false whenever the client or f_58088711 is still null. Otherwise the flag
            // f_70387569 is used.
            boolean vsync = mc != null && mc.f_58088711 != null && mc.f_58088711.f_70387569;
            Presentation.present(0, vsync);
        }
    }

    @WrapMethod(method = "sync")
    private static void slipstream$limit(int fps, Operation<Void> original) {
        // Only the time spent inside the original sync is reported. For example, a 4 ms wait
        // passes 4,000,000 nanoseconds to idle.
        long start = System.nanoTime();
        original.call(fps);
        Presentation.idle(System.nanoTime() - start);
    }
}
