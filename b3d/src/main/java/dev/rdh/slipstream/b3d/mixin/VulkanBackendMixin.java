/*
 * Creates the Vulkan backend's device through VulkanPresenter.createDevice, which enables the
 * platform's presentation extension (VK_EXT_metal_objects on macOS) that the Vulkan presenter
 * needs. @Pseudo lets either target class name match.
 */
package dev.rdh.slipstream.b3d.mixin;

import dev.rdh.slipstream.VulkanPresenter;

import org.lwjgl.PointerBuffer;
import org.lwjgl.vulkan.VkAllocationCallbacks;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = { "com.mojang.blaze3d.vulkan.VulkanBackend", "com.mojang.renderpearl.backend.vulkan.VulkanBackend" })
abstract class VulkanBackendMixin {
    @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK10;vkCreateDevice(Lorg/lwjgl/vulkan/VkPhysicalDevice;Lorg/lwjgl/vulkan/VkDeviceCreateInfo;Lorg/lwjgl/vulkan/VkAllocationCallbacks;Lorg/lwjgl/PointerBuffer;)I"))
    private int slipstream$createDevice(VkPhysicalDevice physical, VkDeviceCreateInfo info,
            VkAllocationCallbacks allocator, PointerBuffer result) {
        return VulkanPresenter.createDevice(physical, info, allocator, result);
    }
}
