/*
 * Imports each pool IOSurface as a Vulkan image with dedicated memory, so the caller writes frames
 * straight into the surfaces. One timeline semaphore tracks completion: submitted() tags the
 * acquired image with the next sequence value and returns it, and present() reads the semaphore's
 * counter, treating every image tagged at or below it as finished. Each frame runs acquire, then
 * image, then submitted. Every call must come from the constructing thread.
 */
package dev.rdh.slipstream.macos;

import dev.rdh.slipstream.VulkanPresenter;

import java.nio.LongBuffer;
import java.util.function.IntPredicate;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkImportMetalIOSurfaceInfoEXT;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryDedicatedAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;
import org.lwjgl.vulkan.VkSemaphoreCreateInfo;
import org.lwjgl.vulkan.VkSemaphoreTypeCreateInfo;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.VK12.*;

public final class MacosVulkanPresenter implements VulkanPresenter {
    private final VkDevice device;
    private final Thread owner = Thread.currentThread();
    /**
     * values[i] is the sequence number of image i's last submission, 0 if it was never submitted.
     */
    private final long[] images = new long[MacosSurfacePool.SIZE], memory = new long[MacosSurfacePool.SIZE], values = new long[MacosSurfacePool.SIZE];
    private MacosSurfacePool pool;
    /**
     * displayed is the sequence last put on screen; completed is the last semaphore counter read.
     */
    private long semaphore, sequence, displayed, completed;
    /**
     * An image is reusable once its last submission is at or below the counter; never-submitted
     * images (0) always pass.
     */
    private final IntPredicate finished = index -> values[index] <= completed;
    private int selected = -1;
    private boolean closed;

    public MacosVulkanPresenter(VkDevice device, long window, int width, int height, int format) {
        this.device = device;
        if (window == 0 || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid presentation window");
        }
        if (!device.getCapabilities().VK_EXT_metal_objects) {
            throw new UnsupportedOperationException("VK_EXT_metal_objects unavailable");
        }
        // Only BGRA8 images, linear or sRGB, are accepted.
        if (format != VK_FORMAT_B8G8R8A8_UNORM && format != VK_FORMAT_B8G8R8A8_SRGB) {
            throw new UnsupportedOperationException("Unsupported IOSurface format: " + format);
        }

        try (MemoryStack stack = stackPush()) {
            // Created inside the try, so a failure in any later step releases the pool too.
            pool = new MacosSurfacePool(window);
            pool.allocate(width, height);

            LongBuffer result = stack.callocLong(1);
            // Timeline type chained onto the create info; its initial value is 0 from calloc.
            VkSemaphoreTypeCreateInfo type = VkSemaphoreTypeCreateInfo.calloc(stack)
                    .sType$Default().semaphoreType(VK_SEMAPHORE_TYPE_TIMELINE);
            check(vkCreateSemaphore(device, VkSemaphoreCreateInfo.calloc(stack).sType$Default().pNext(type), null, result));
            semaphore = result.get(0);

            VkPhysicalDeviceMemoryProperties properties = VkPhysicalDeviceMemoryProperties.calloc(stack);
            vkGetPhysicalDeviceMemoryProperties(device.getPhysicalDevice(), properties);
            for (int i = 0; i < images.length; i++) {
                VkImportMetalIOSurfaceInfoEXT imported = VkImportMetalIOSurfaceInfoEXT.calloc(stack)
                        .sType$Default().ioSurface(pool.surfaces[i]);
                VkImageCreateInfo info = VkImageCreateInfo.calloc(stack).sType$Default().pNext(imported)
                        .imageType(VK_IMAGE_TYPE_2D).format(format).mipLevels(1).arrayLayers(1)
                        .samples(VK_SAMPLE_COUNT_1_BIT).tiling(VK_IMAGE_TILING_OPTIMAL)
                        .usage(VK_IMAGE_USAGE_TRANSFER_DST_BIT).sharingMode(VK_SHARING_MODE_EXCLUSIVE);
                info.extent().set(width, height, 1);
                check(vkCreateImage(device, info, null, result));
                images[i] = result.get(0);

                VkMemoryRequirements requirements = VkMemoryRequirements.calloc(stack);
                vkGetImageMemoryRequirements(device, images[i], requirements);
                int memoryType = -1;
                // Takes the first allowed type that is device-local, otherwise the last allowed
                // one: with bits 0b0110, type 1 not device-local and type 2 device-local, type 2
                // is chosen.
                for (int j = 0; j < properties.memoryTypeCount(); j++) {
                    if ((requirements.memoryTypeBits() & (1 << j)) != 0) {
                        memoryType = j;
                        if ((properties.memoryTypes(j).propertyFlags() & VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT) != 0) {
                            break;
                        }
                    }
                }
                if (memoryType < 0) {
                    throw new IllegalStateException("No compatible IOSurface memory type");
                }

                // The memory is dedicated to this single image.
                VkMemoryDedicatedAllocateInfo dedicated = VkMemoryDedicatedAllocateInfo.calloc(stack)
                        .sType$Default().image(images[i]);
                check(vkAllocateMemory(device, VkMemoryAllocateInfo.calloc(stack).sType$Default().pNext(dedicated)
                        .allocationSize(requirements.size()).memoryTypeIndex(memoryType), null, result));
                memory[i] = result.get(0);
                check(vkBindImageMemory(device, images[i], memory[i], 0));
            }
        } catch (RuntimeException | Error failure) {
            // release skips zero handles, so a partly built presenter is unwound safely.
            release();
            throw failure;
        }
    }

    /** Presents any completed frame, then selects a free image whose last submission has finished. */
    @Override
    public boolean acquire() {
        checkThread();
        present();
        // -1 when no image is both idle in the window server and finished on the GPU.
        selected = pool.free(finished);
        return selected >= 0;
    }

    @Override
    public long image() {
        checkThread();
        if (selected < 0) throw new IllegalStateException("No acquired IOSurface image");
        return images[selected];
    }

    @Override
    public long semaphore() {
        return semaphore;
    }

    @Override
    public long submitted() {
        checkThread();
        if (selected < 0) throw new IllegalStateException("No acquired IOSurface image");
        // Sequence numbers strictly increase, so a later submission always compares greater;
        // clearing selected forces a new acquire before the next image or submitted call.
        values[selected] = ++sequence;
        selected = -1;
        return sequence;
    }

    /** Shows the newest completed frame not yet displayed; older completed frames are skipped. */
    @Override
    public void present() {
        checkThread();
        try (MemoryStack stack = stackPush()) {
            LongBuffer value = stack.callocLong(1);
            check(vkGetSemaphoreCounterValue(device, semaphore, value));
            completed = value.get(0);
        }
        int newest = -1;
        for (int i = 0; i < images.length; i++) {
            // Picks the highest tag that is newer than the displayed one and already completed:
            // tags {5, 6, 7}, displayed 5 and completed 7 show the image tagged 7 and skip 6.
            if (values[i] > displayed && values[i] <= completed && (newest < 0 || values[i] > values[newest])) {
                newest = i;
            }
        }
        if (newest < 0) return;
        pool.show(newest);
        displayed = values[newest];
    }

    private void checkThread() {
        if (closed || Thread.currentThread() != owner) {
            throw new IllegalStateException("Presentation requires its original Vulkan thread");
        }
    }

    private static void check(int result) {
        if (result != VK_SUCCESS) {
            throw new IllegalStateException("Vulkan IOSurface operation failed: " + result);
        }
    }

    private void release() {
        for (int i = 0; i < images.length; i++) {
            if (images[i] != 0) {
                vkDestroyImage(device, images[i], null);
            }
            if (memory[i] != 0) {
                vkFreeMemory(device, memory[i], null);
            }
        }
        if (pool != null) {
            pool.close();
        }
        if (semaphore != 0) {
            vkDestroySemaphore(device, semaphore, null);
        }
    }

    @Override
    public void close() {
        if (closed) return;
        checkThread();
        // Waits for all GPU work before the images and memory are destroyed.
        check(vkDeviceWaitIdle(device));
        release();
        closed = true;
    }
}
