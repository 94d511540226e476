/*
 * Stand-in for the game's start. It opens the window, plays a few OpenGL frames (present the
 * rendered texture, present the surface, limit the frame rate), then creates the Vulkan device
 * and plays a few Vulkan frames (acquire, blit, present), then closes the OpenGL device and
 * destroys the swapchain.
 */
package net.minecraft.client.main;

import com.mojang.blaze3d.opengl.GlCommandEncoder;
import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.opengl.GlSurface;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vulkan.VulkanBackend;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanGpuSurface;

import java.nio.ByteBuffer;

import net.minecraft.client.FramerateLimiter;
import net.minecraft.client.Minecraft;

import static org.lwjgl.opengl.GL11.*;

public final class Main {
    private static final int FPS = 60;

    private Main() {}

    public static void main(String[] args) {
        int frames = args.length > 0 ? Integer.parseInt(args[0]) : 3;
        Window window = new Window(854, 480);
        new Minecraft(window);
        int width = window.getWidth();
        int height = window.getHeight();

        GlDevice device = new GlDevice();
        GlCommandEncoder encoder = new GlCommandEncoder();
        GlSurface surface = new GlSurface(window.handle());
        int texture = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);
        for (int frame = 1; frame <= frames; frame++) {
            System.out.println("OpenGL frame " + frame);
            encoder.presentTexture(texture, width, height);
            surface.present();
            FramerateLimiter.limitDisplayFPS(FPS);
        }

        VulkanBackend backend = new VulkanBackend();
        backend.createDevice();
        VulkanGpuSurface vulkan = new VulkanGpuSurface(backend, width, height);
        VulkanCommandEncoder commands = new VulkanCommandEncoder();
        for (int frame = 1; frame <= frames; frame++) {
            System.out.println("Vulkan frame " + frame);
            vulkan.acquireNextTexture();
            vulkan.blitFromTexture(commands, new VulkanGpuSurface.Texture(0x20));
            vulkan.present();
            FramerateLimiter.limitDisplayFPS(FPS);
        }

        device.close();
        vulkan.destroySwapchain();
        backend.close();
        window.close();
    }
}
