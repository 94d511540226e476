/*
 * Runs the game's main class with the ornithe mod's and observer's mixin configs and the argument
 * 3, checking applied mixins and counted draw, swap and window messages.
 */
package dev.rdh.slipstream.ornithe;

import dev.rdh.slipstream.StandIn;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OrnitheModTest {
    @Test
    void everyMixinAppliesAndOffMacosTheTargetIsDrawnAndSwappedEveryFrame() throws Exception {
        String output = StandIn.run("slipstream.ornithe.mixins.json,observe.ornithe.mixins.json",
                "net.minecraft.client.main.Main", "3");

        // Listed by hand, so a mixin added to the ornithe config must be added here too before it
        // is checked.
        for (String mixin : List.of("DisplayMixin", "GlfwSwapMixin", "MinecraftMixin", "RenderTargetMixin", "SdlSwapMixin")) {
            assertTrue(output.contains("<- slipstream.ornithe.mixins.json:" + mixin), mixin + "\n" + output);
        }
        assertEquals(1, StandIn.count(output, "No LWJGL 3 window found"), output);
        // Six draws to the screen and seven observed swaps are expected for this run.
        assertEquals(6, StandIn.count(output, "target 1 drawn to the screen"), output);
        assertEquals(7, StandIn.count(output, "swap: buffers swapped"), output);
    }
}
