/*
 * Run through the loader stand-in by VulkanSurfaceTest: plays Vulkan frames on the stand-in's
 * surface with a recording VulkanPresenter put in the surface's presenter field, and prints what
 * the surface and the presenter did.
 */
package dev.rdh.slipstream.b3d;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanGpuSurface;

import dev.rdh.slipstream.VulkanPresenter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public final class VulkanScenario {
    /**
     * Logs each call's name. image and semaphore return the fixed 0x99 and 55 that the expected
     * blit and signal lines print, and submitted returns 1, 2, 3 on successive calls, so the first
     * frame signals value 1.
     */
    static final class Recording implements VulkanPresenter {
        final List<String> calls = new ArrayList<>();
        private long submitted;

        @Override
        public boolean acquire() {
            calls.add("acquire");
            return true;
        }

        @Override
        public long image() {
            calls.add("image");
            return 0x99;
        }

        @Override
        public long semaphore() {
            calls.add("semaphore");
            return 55;
        }

        @Override
        public long submitted() {
            calls.add("submitted");
            return ++submitted;
        }

        @Override
        public void present() {
            calls.add("present");
        }

        @Override
        public void close() {
            calls.add("close");
        }
    }

    public static void main(String[] args) throws Exception {
        Window window = new Window(320, 240);
        new Minecraft(window);
        VulkanGpuSurface surface = new VulkanGpuSurface(null, 320, 240);
        VulkanCommandEncoder encoder = new VulkanCommandEncoder();
        Recording presenter = new Recording();
        // Looked up by name, so the field must exist on VulkanGpuSurface at run time.
        // VulkanSurfaceTest runs this class with the mod's mixin config applied.
        Field field = VulkanGpuSurface.class.getDeclaredField("slipstream$presenter");
        field.setAccessible(true);

        field.set(surface, presenter);
        System.out.println("== presented frame");
        // Acquire, blit and present make up one frame. The recorded calls printed next show the
        // presenter being asked in place of the swapchain.
        surface.acquireNextTexture();
        surface.blitFromTexture(encoder, new VulkanGpuSurface.Texture(0x20));
        surface.present();
        System.out.println("== presenter " + presenter.calls);

        // Cleared before each section so that each printed list holds only that section's calls.
        presenter.calls.clear();
        // With vsync on, acquireNextTexture is expected to close the presenter and leave the field
        // null, as VulkanSurfaceTest asserts.
        Minecraft.getInstance().options.enableVsync().set(true);
        System.out.println("== vsync on");
        surface.acquireNextTexture();
        System.out.println("== presenter " + presenter.calls + " " + field.get(surface));

        presenter.calls.clear();
        // Puts the same recorder back, because the vsync step left the field null, so
        // destroySwapchain has a presenter to close.
        field.set(surface, presenter);
        System.out.println("== swapchain destroyed");
        surface.destroySwapchain();
        System.out.println("== presenter " + presenter.calls + " " + field.get(surface));
        window.close();
    }
}
