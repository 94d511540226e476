/*
 * Stand-in for the game's Vulkan window surface on the backend's device, without a real
 * swapchain: its images are handles in a list, and acquiring, blitting and presenting report what
 * they do. The blit waits on the image-available semaphore, moves the image to the present-source
 * layout in an image barrier and signals the render-finished semaphore.
 */
package com.mojang.blaze3d.vulkan;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkImageMemoryBarrier2;

import static org.lwjgl.vulkan.KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR;
import static org.lwjgl.vulkan.VK13.*;

public class VulkanGpuSurface {
    /** A texture a frame was rendered into. */
    public record Texture(long image) {}

    private static final long IMAGE_AVAILABLE = 1, RENDER_FINISHED = 2;

    private final VulkanBackend device;
    private final LongList images = new LongArrayList(new long[] {0x10, 0x11, 0x12});
    private int acquired;
    private int currentImageIndex = -1;
    private int swapchainWidth;
    private int swapchainHeight;
    private final int swapchainImageFormat = VK_FORMAT_B8G8R8A8_UNORM;

    public VulkanGpuSurface(VulkanBackend device, int width, int height) {
        this.device = device;
        swapchainWidth = width;
        swapchainHeight = height;
    }

    public void acquireNextTexture() {
        currentImageIndex = acquired++ % images.size();
        System.out.println("  acquire: swapchain image " + currentImageIndex);
    }

    public void blitFromTexture(VulkanCommandEncoder encoder, Texture texture) {
        encoder.waitSemaphore(IMAGE_AVAILABLE, 0L, VK_PIPELINE_STAGE_2_TRANSFER_BIT);
        long image = images.getLong(currentImageIndex);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkImageMemoryBarrier2.Buffer barrier = VkImageMemoryBarrier2.calloc(1, stack).sType$Default().image(image)
                    .oldLayout(VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL).newLayout(VK_IMAGE_LAYOUT_PRESENT_SRC_KHR);
            int layout = barrier.get(0).newLayout();
            System.out.printf("  blit: texture %#x copied to image %#x, left in layout %s%n", texture.image(), image,
                    layout == VK_IMAGE_LAYOUT_PRESENT_SRC_KHR ? "present-source" : layout == VK_IMAGE_LAYOUT_GENERAL ? "general" : layout);
        }
        encoder.signalSemaphore(RENDER_FINISHED, 0L, VK_PIPELINE_STAGE_2_ALL_COMMANDS_BIT);
    }

    public void present() {
        System.out.println("  present: swapchain image " + currentImageIndex + " presented natively");
    }

    public void destroySwapchain() {
        System.out.println("destroySwapchain: " + swapchainWidth + "x" + swapchainHeight + " swapchain of "
                + images.size() + " images destroyed");
    }
}
