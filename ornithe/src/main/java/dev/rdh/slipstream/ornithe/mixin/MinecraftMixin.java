/*
 * During m_13054060, just before the C_06196994 target's m_00265154 call, presents that target's
 * f_51909452 framebuffer. require = 0 lets the game load when this call site is absent.
 */
package dev.rdh.slipstream.ornithe.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.rdh.slipstream.ornithe.Presentation;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_06196994;
import net.minecraft.unmapped.C_76792751;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class MinecraftMixin {
    /**
     * Shadowed only so its f_70387569 flag can be passed as the vsync argument.
     */
    @Shadow public C_76792751 f_58088711;

    @Inject(
        method = "m_13054060",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_06196994;m_00265154(II)V"),
        require = 0
    )
    private void slipstream$presentLoadingScreen(
        CallbackInfo ci,
        @Local C_06196994 target
    ) {
        // A negative f_51909452 is never presented. That frame then falls back to the normal path.
        if (target.f_51909452 >= 0) Presentation.present(target.f_51909452, f_58088711.f_70387569);
    }
}
