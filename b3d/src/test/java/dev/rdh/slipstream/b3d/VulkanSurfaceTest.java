/*
 * Runs VulkanScenario with the mod's mixin config and compares each printed section exactly: the
 * blit and semaphore signal go to the presenter's image, vsync returns to the swapchain, and
 * destroySwapchain closes the presenter.
 */
package dev.rdh.slipstream.b3d;

import dev.rdh.slipstream.StandIn;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VulkanSurfaceTest {
    @Test
    void thePresenterTakesTheSwapchainsPlaceUntilVsyncOrDestroySwapchainClosesIt() throws Exception {
        // Splitting on the "== " markers leaves output[0] as anything printed before the first
        // section, so the sections are indexes 1 to 6.
        String[] output = StandIn.run("slipstream.b3d.mixins.json", VulkanScenario.class.getName())
                .split("== ");

        assertEquals("""
                presented frame
                  blit: texture 0x20 copied to image 0x99, left in layout general
                  signal: semaphore 55 value 1 stage 0x10000
                """, output[1]);
        assertEquals("presenter [acquire, image, semaphore, submitted, present]\n", output[2]);
        assertEquals("vsync on\n  acquire: swapchain image 0\n", output[3]);
        assertEquals("presenter [close] null\n", output[4]);
        assertEquals("swapchain destroyed\ndestroySwapchain: 320x240 swapchain of 3 images destroyed\n", output[5]);
        assertEquals("presenter [close] null\n", output[6]);
    }
}
