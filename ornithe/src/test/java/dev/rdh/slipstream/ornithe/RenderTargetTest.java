/*
 * Runs OrnitheScenario with the mod's and observer's configs and checks each printed section:
 * which targets are drawn, the write masks left after the draw, whether a swap reached GLFW, and
 * the order of presenter calls.
 */
package dev.rdh.slipstream.ornithe;

import dev.rdh.slipstream.StandIn;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RenderTargetTest {
    @Test
    void presentedFramesCutTheMainTargetsDrawShortAndSkipOneSwapEach() throws Exception {
        String[] output = StandIn.run("slipstream.ornithe.mixins.json,observe.ornithe.mixins.json",
                OrnitheScenario.class.getName()).split("== ");

        // The size is matched with \d+x\d+ because it comes from the display and can vary.
        assertTrue(output[1].matches("(?s)loading screen\n  loading screen rendered into target 2\n"
                + "  target 2 drawn to the screen at \\d+x\\d+\n  Display.update\n"), output[1]);
        // No swap line follows Display.update in this section or the next, so these updates skip
        // their swap.
        assertEquals("main target drawn\n  depth writes true, colour writes 1111\n  Display.update\n", output[2]);
        assertEquals("main target drawn the older way\n  depth writes true, colour writes 1111\n  Display.update\n", output[3]);
        assertTrue(output[4].matches("(?s)other target drawn\n  target 3 drawn to the screen at \\d+x\\d+\n"
                + "  Display.update\n"), output[4]);
        // Once the window is hidden, the draw and the swap both happen again.
        assertTrue(output[5].matches("(?s)hidden\n  target 1 drawn to the screen at \\d+x\\d+\n"
                + "  Display.update\n  swap: buffers swapped\n"), output[5]);
        // Each presented frame logs presentFramebuffer followed by pace. The two hidden-window
        // updates log only hide.
        assertEquals("presenter presentFramebuffer 2, pace, presentFramebuffer 1, pace, presentFramebuffer 1, pace, "
                + "presentFramebuffer 0, pace, hide, hide\n", output[6]);
    }
}
