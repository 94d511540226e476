/*
 * Runs the game's main class with the mod's and the observer's mixin configs and the argument 3,
 * then searches the printed output. It checks that every mixin MixinPlugin lists is reported
 * applied, that there are three blits, swaps and native presentations, that a Vulkan device is
 * created and that GlDevice.close is reached.
 */
package dev.rdh.slipstream.b3d;

import dev.rdh.slipstream.StandIn;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class B3dModTest {
    @Test
    void everyMixinAppliesAndOffMacosTheGameBlitsSwapsAndPresentsNatively() throws Exception {
        String output = StandIn.run("slipstream.b3d.mixins.json,observe.b3d.mixins.json",
                "net.minecraft.client.main.Main", "3");

        // The names come from MixinPlugin itself, so a mixin added to its list is checked here
        // without editing this test.
        for (String mixin : new MixinPlugin().getMixins()) {
            assertTrue(output.contains("<- slipstream.b3d.mixins.json:" + mixin), mixin + "\n" + output);
        }
        assertEquals(3, StandIn.count(output, "blit: framebuffer 1 drawn to framebuffer 0"), output);
        assertEquals(3, StandIn.count(output, "swap: buffers swapped"), output);
        assertTrue(output.contains("Vulkan device created"), output);
        assertEquals(3, StandIn.count(output, "presented natively"), output);
        assertTrue(output.contains("GlDevice.close"), output);
    }
}
