/*
 * Routes a Vulkan surface's frames through a VulkanPresenter instead of its swapchain.
 * acquireNextTexture is cancelled, and blitFromTexture first asks the presenter to acquire, then
 * copies into the presenter's image, left in the general layout. Native semaphore calls in the
 * blit are dropped, and the presenter's semaphore is signalled at the end instead. present hands
 * the frame to the presenter instead of the native present. State is per surface: vsync or
 * minimising closes the presenter, a later eligible frame rebuilds it, and a failed creation turns
 * the bypass off for that surface for good.
 */
package dev.rdh.slipstream.b3d.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.rdh.slipstream.VulkanPresenter;
import dev.rdh.slipstream.b3d.VulkanPresentation;

import it.unimi.dsi.fastutil.longs.LongList;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import static org.lwjgl.vulkan.KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_LAYOUT_GENERAL;
import static org.lwjgl.vulkan.VK13.VK_PIPELINE_STAGE_2_ALL_COMMANDS_BIT;

@Pseudo
@Mixin(targets = { "com.mojang.blaze3d.vulkan.VulkanGpuSurface",
        "com.mojang.renderpearl.backend.vulkan.VulkanGpuSurface" })
abstract class VulkanSurfaceMixin {
    @Shadow
    private int currentImageIndex;
    @Shadow
    private int swapchainWidth;
    @Shadow
    private int swapchainHeight;
    @Shadow
    @Final
    private int swapchainImageFormat;
    // Null means the native swapchain path is in use for this surface.
    @Unique
    private VulkanPresenter slipstream$presenter;
    @Unique
    private boolean slipstream$failed;

    @Inject(method = "acquireNextTexture", at = @At("HEAD"), cancellable = true)
    private void slipstream$acquire(CallbackInfo ci) {
        // After a failed creation every acquire takes the native path, because nothing resets this
        // flag.
        if(slipstream$failed) return;
        var minecraft = Minecraft.getInstance();
        if(minecraft.options.enableVsync().get() || minecraft.getWindow().isIconified()) {
            // The presenter is closed rather than kept, so the next eligible frame creates one
            // with the swapchain's current width, height and format. slipstream$close does not
            // cancel, so the native acquire still runs.
            if(slipstream$presenter != null) slipstream$close(ci);
            return;
        }
        if(slipstream$presenter == null) {
            // Passes this surface itself, whose device field VulkanPresentation reads by
            // reflection.
            slipstream$presenter = VulkanPresentation.create(this, swapchainWidth,
                    swapchainHeight, swapchainImageFormat);
            slipstream$failed = slipstream$presenter == null;
        }
        if(slipstream$presenter != null) {
            // Gives the skipped native acquire a current image index. present and close set it
            // back to -1, and the image lookup in the blit is replaced by slipstream$image.
            currentImageIndex = 0;
            ci.cancel();
        }
    }

    @Inject(method = "blitFromTexture", at = @At("HEAD"), cancellable = true)
    private void slipstream$blit(CallbackInfo ci) {
        // Cancelling at the head skips the whole blit, including the tail signal below, so no
        // semaphore value is signalled for a frame the presenter could not acquire.
        if(slipstream$presenter != null && !slipstream$presenter.acquire()) ci.cancel();
    }

    @WrapOperation(method = "blitFromTexture", at = @At(value = "INVOKE",
            target = "Lit/unimi/dsi/fastutil/longs/LongList;getLong(I)J"))
    private long slipstream$image(LongList images, int index, Operation<Long> original) {
        // Every getLong call inside the blit returns the presenter's image, whatever index it is
        // passed. Without a presenter, the original list lookup runs.
        return slipstream$presenter == null ? original.call(images, index) : slipstream$presenter.image();
    }

    // The presenter's image is not a swapchain image, so it is left in the general layout
    @ModifyArg(method = "blitFromTexture", at = @At(value = "INVOKE",
            target = "Lorg/lwjgl/vulkan/VkImageMemoryBarrier2$Buffer;newLayout(I)Lorg/lwjgl/vulkan/VkImageMemoryBarrier2$Buffer;"))
    private int slipstream$layout(int layout) {
        // Only the present-source layout is replaced. Other layouts, and every layout when no
        // presenter exists, pass through unchanged.
        return slipstream$presenter != null && layout == VK_IMAGE_LAYOUT_PRESENT_SRC_KHR
                ? VK_IMAGE_LAYOUT_GENERAL : layout;
    }

    @WrapWithCondition(method = "blitFromTexture", at = {
            @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vulkan/VulkanCommandEncoder;waitSemaphore(JJJ)V"),
            @At(value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanCommandEncoder;waitSemaphore(JJJ)V"),
            @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vulkan/VulkanCommandEncoder;signalSemaphore(JJJ)V"),
            @At(value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanCommandEncoder;signalSemaphore(JJJ)V")
    })
    private boolean slipstream$nativeSemaphore(@Coerce Object encoder, long semaphore, long value, long stage) {
        // With a presenter, all native semaphore waits and signals in the blit are skipped.
        // Ordering instead relies on the presenter's semaphore signalled at the tail.
        return slipstream$presenter == null;
    }

    @Inject(method = "blitFromTexture", at = @At("TAIL"))
    private void slipstream$signal(@Coerce Object encoder, @Coerce Object texture, CallbackInfo ci) {
        if(slipstream$presenter != null) {
            ((VulkanPresentation.Encoder) encoder).signalSemaphore(slipstream$presenter.semaphore(),
                    slipstream$presenter.submitted(), VK_PIPELINE_STAGE_2_ALL_COMMANDS_BIT);
        }
    }

    @Inject(method = "present", at = @At("HEAD"), cancellable = true)
    private void slipstream$present(CallbackInfo ci) {
        if(slipstream$presenter != null) {
            slipstream$presenter.present();
            // Marks no current image, the same state close leaves behind.
            currentImageIndex = -1;
            ci.cancel();
        }
    }

    @Inject(method = "destroySwapchain", at = @At("HEAD"))
    private void slipstream$close(CallbackInfo ci) {
        if(slipstream$presenter != null) {
            slipstream$presenter.close();
            slipstream$presenter = null;
        }
        // Reset even when no presenter existed, so the index is always -1 after the swapchain is
        // destroyed.
        currentImageIndex = -1;
    }
}
