/*
 * Builds a VulkanPresenter from a Vulkan surface object by reflection. It reads the surface's
 * device field, calls vkDevice on that object to get the VkDevice, and pairs it with the game
 * window handle and the SDL choice from GlPresentation. Any reflective, runtime or linkage failure
 * is logged and turned into null, which the caller treats as keeping the native swapchain.
 */
package dev.rdh.slipstream.b3d;

import com.mojang.blaze3d.platform.Window;

import dev.rdh.slipstream.VulkanPresenter;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;

import org.lwjgl.vulkan.VkDevice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VulkanPresentation {
    private static final Logger LOG = LoggerFactory.getLogger("Slipstream");

    private VulkanPresentation() {

    }

    public static VulkanPresenter create(Object surface, int width, int height, int format) {
        try {
            // getDeclaredField searches only the surface's own class, so the field must be
            // declared there and not inherited. setAccessible allows a non-public field to be
            // read.
            Field field = surface.getClass().getDeclaredField("device");
            field.setAccessible(true);
            var backend = field.get(surface);
            var device = (VkDevice) backend.getClass().getMethod("vkDevice").invoke(backend);
            Window window = Minecraft.getInstance().getWindow();
            var presenter = VulkanPresenter.create(device, window.handle(),
                    GlPresentation.usesSdl(), width, height, format);
            // A null presenter is returned unchanged. The message is logged only when creation
            // succeeded.
            if(presenter != null) {
                LOG.info("Presenting Vulkan without the swapchain; native acquisition and presentation bypassed");
            }
            return presenter;
        } catch(ReflectiveOperationException|RuntimeException|LinkageError failure) {
            LOG.error("Vulkan presenter initialization failed; retaining native swapchain", failure);
            return null;
        }
    }

    /**
     * Implemented on the command encoder through VulkanCommandEncoderMixin, so code that holds the
     * encoder as a plain Object can cast it and signal a semaphore.
     */
    public interface Encoder {
        void signalSemaphore(long semaphore, long value, long stage);
    }
}
