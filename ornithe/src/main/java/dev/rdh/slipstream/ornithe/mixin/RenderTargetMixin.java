/*
 * Cuts two C_06196994 methods short at the point where they call m_69513026. This happens only
 * when the target is the client's m_17688331 result and its framebuffer was handed to
 * Presentation. In that case it calls m_45321787, turns depth and all colour writes back on, and
 * cancels the rest of the method. Otherwise the original method runs unchanged.
 */
package dev.rdh.slipstream.ornithe.mixin;

import dev.rdh.slipstream.ornithe.Presentation;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_37925375;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net/minecraft/unmapped/C_06196994")
abstract class RenderTargetMixin {
    @Shadow public int f_51909452;

    @Shadow public abstract void m_45321787();

    @Inject(
        method = "m_40623387(IIZ)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_06196994;m_69513026()V"),
        cancellable = true,
        require = 0
    )
    private void slipstream$skipQuad(int width, int height, boolean disableBlend, CallbackInfo ci) {
        if (!slipstream$present()) return;
        m_45321787();
        // Depth and colour writes are set to true here, because cancelling skips the rest of the
        // method.
        C_37925375.m_94091499(true);
        C_37925375.m_61633217(true, true, true, true);
        ci.cancel();
    }

    @Inject(
        method = "m_00265154(II)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_06196994;m_69513026()V"),
        cancellable = true,
        require = 0
    )
    private void slipstream$skipLegacyQuad(int width, int height, CallbackInfo ci) {
        // Same as the IIZ variant, but the writes are re-enabled through GL11 directly.
        if (!slipstream$present()) return;
        m_45321787();
        GL11.glDepthMask(true);
        GL11.glColorMask(true, true, true, true);
        ci.cancel();
    }

    // Presents this target directly when it is the main render target
    private boolean slipstream$present() {
        Minecraft client = Minecraft.m_20213497();
        // The && short-circuits, so present runs only for the main target with a non-negative id.
        // A false from present, for a hidden window or after a failure, lets the original method
        // run.
        return (Object) this == client.m_17688331()
            && f_51909452 >= 0
            && Presentation.present(f_51909452, client.f_58088711.f_70387569);
    }
}
