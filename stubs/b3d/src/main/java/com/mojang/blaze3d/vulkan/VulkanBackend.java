/*
 * Stand-in for the game's Vulkan backend: a real Vulkan instance, and a real device on the first
 * physical device with one queue of family 0 (Debian's lavapipe serves one without a display).
 * createDevice reports the extensions the device was created with.
 */
package com.mojang.blaze3d.vulkan;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkPhysicalDevice;

import static org.lwjgl.vulkan.VK12.*;

public class VulkanBackend {
    private final VkInstance instance;
    private VkDevice device;

    public VulkanBackend() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkInstanceCreateInfo info = VkInstanceCreateInfo.calloc(stack).sType$Default()
                    .pApplicationInfo(VkApplicationInfo.calloc(stack).sType$Default().apiVersion(VK_API_VERSION_1_2));
            PointerBuffer result = stack.mallocPointer(1);
            check(vkCreateInstance(info, null, result), "vkCreateInstance");
            instance = new VkInstance(result.get(0), info);
        }
    }

    public void createDevice() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer count = stack.ints(1);
            PointerBuffer physical = stack.mallocPointer(1);
            int found = vkEnumeratePhysicalDevices(instance, count, physical);
            if ((found != VK_SUCCESS && found != VK_INCOMPLETE) || count.get(0) == 0) {
                throw new IllegalStateException("No Vulkan device: " + found);
            }
            VkPhysicalDevice gpu = new VkPhysicalDevice(physical.get(0), instance);
            VkDeviceCreateInfo info = VkDeviceCreateInfo.calloc(stack).sType$Default()
                    .pQueueCreateInfos(VkDeviceQueueCreateInfo.calloc(1, stack).sType$Default()
                            .queueFamilyIndex(0).pQueuePriorities(stack.floats(1f)));
            PointerBuffer result = stack.mallocPointer(1);
            check(VK10.vkCreateDevice(gpu, info, null, result), "vkCreateDevice");
            device = new VkDevice(result.get(0), gpu, info, VK_API_VERSION_1_2);

            List<String> extensions = new ArrayList<>();
            PointerBuffer names = info.ppEnabledExtensionNames();
            for (int i = 0; names != null && i < names.remaining(); i++) {
                extensions.add(names.getStringUTF8(names.position() + i));
            }
            System.out.println("Vulkan device created with extensions " + extensions);
        }
    }

    public VkDevice vkDevice() {
        return device;
    }

    public void close() {
        if (device != null) {
            vkDestroyDevice(device, null);
        }
        vkDestroyInstance(instance, null);
    }

    private static void check(int result, String call) {
        if (result != VK_SUCCESS) {
            throw new IllegalStateException(call + " failed: " + result);
        }
    }
}
