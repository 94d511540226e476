/*
 * Adds the platform's presentation extension during Vulkan device creation, and creates a platform
 * presenter for a window, which exists only on macOS. createDevice enables the extension only when
 * the physical device lists it and the caller has not already enabled it. If either enumeration
 * call fails, the device is created from the caller's info unchanged.
 */
package dev.rdh.slipstream;

import dev.rdh.slipstream.macos.Macos;
import dev.rdh.slipstream.macos.MacosVulkanPresenter;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Platform;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkAllocationCallbacks;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkExtensionProperties;
import org.lwjgl.vulkan.VkPhysicalDevice;

public interface VulkanPresenter extends AutoCloseable {
  static int createDevice(VkPhysicalDevice physical, VkDeviceCreateInfo info, VkAllocationCallbacks allocator,
      PointerBuffer result) {
    var extension = extension();
    if(extension == null) {
      return VK12.vkCreateDevice(physical, info, allocator, result);
    }

    // Allocates in the thread's current stack frame without pushing a new one, so the extended
    // name array outlives this method and stays valid for vkCreateDevice; the memory is reclaimed
    // when the caller's frame pops.
    var stack = MemoryStack.stackGet();
    var count = stack.callocInt(1);
    // The first call only fills in the count, and the second fills an array sized from that count.
    if (VK12.vkEnumerateDeviceExtensionProperties(physical, (String)null, count, null) != VK12.VK_SUCCESS) {
      return VK12.vkCreateDevice(physical, info, allocator, result);
    }
    var available = VkExtensionProperties.calloc(count.get(0), stack);
    if (VK12.vkEnumerateDeviceExtensionProperties(physical, (String)null, count, available) != VK12.VK_SUCCESS) {
      return VK12.vkCreateDevice(physical, info, allocator, result);
    }

    var present = false;
    for(var properties : available) {
      present |= extension.equals(properties.extensionNameString());
    }
    var enabled = info.ppEnabledExtensionNames();
    var maximum = enabled == null ? 0 : enabled.remaining();
    for(var i = 0; i < maximum; i++) {
      // Absolute gets leave the caller's buffer position untouched. A match clears present, so the
      // name is never listed twice.
      present &= !extension.equals(MemoryUtil.memUTF8(enabled.get(enabled.position() + i)));
    }
    if(present) {
      // For example, two enabled names plus an available extension give a three-entry array; flip
      // sets position 0 and limit 3 before the array replaces the list in info in place.
      var extended = stack.mallocPointer(maximum + 1);
      for(var i = 0; i < maximum; i++) {
        extended.put(enabled.get(enabled.position() + i));
      }
      extended.put(stack.UTF8(extension)).flip();
      info.ppEnabledExtensionNames(extended);
    }
    return VK12.vkCreateDevice(physical, info, allocator, result);
  }

  static VulkanPresenter create(VkDevice device, long window, boolean sdl, int width, int height, int format) {
    return Platform.get() == Platform.MACOSX
        ? new MacosVulkanPresenter(device, Macos.cocoaWindow(window, sdl), width, height, format)
        : null;
  }

  private static String extension() {
    return Platform.get() == Platform.MACOSX ? "VK_EXT_metal_objects" : null;
  }

  boolean acquire();

  long image();

  long semaphore();

  long submitted();

  void present();

  @Override
  void close();
}
