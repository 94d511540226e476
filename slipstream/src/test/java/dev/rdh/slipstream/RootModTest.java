package dev.rdh.slipstream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RootModTest {
    @Test
    void fallsBackOffMacosAndTheGameStillBlitsAndSwapsEveryFrame() throws Exception {
        String output = StandIn.run("slipstream.mixins.json", "net.minecraft.client.main.Main", "3");

        assertTrue(output.contains("net.minecraft.client.Minecraft <- slipstream.mixins.json:MinecraftMixin"), output);
        assertTrue(output.contains("FramePacer <- slipstream.mixins.json:AngelicaFramePacerMixin"), output);
        assertTrue(output.contains("constructed mod dev.rdh.slipstream.SlipstreamMod"), output);
        // The fallback is reported once per run rather than once per frame, while the frame
        // argument "3" means the blit and swap lines must each appear exactly three times.
        assertEquals(1, StandIn.count(output, "falling back to OpenGL swapping"), output);
        assertEquals(3, StandIn.count(output, "blit: framebuffer 1"), output);
        assertEquals(3, StandIn.count(output, "Display.update: buffers swapped"), output);
    }
}
