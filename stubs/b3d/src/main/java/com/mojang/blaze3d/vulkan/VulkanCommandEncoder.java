/*
 * Stand-in for the game's Vulkan command encoder: it reports each semaphore wait and signal.
 */
package com.mojang.blaze3d.vulkan;

public class VulkanCommandEncoder {
    public void waitSemaphore(long semaphore, long value, long stage) {
        System.out.printf("  wait: semaphore %d value %d stage %#x%n", semaphore, value, stage);
    }

    public void signalSemaphore(long semaphore, long value, long stage) {
        System.out.printf("  signal: semaphore %d value %d stage %#x%n", semaphore, value, stage);
    }
}
