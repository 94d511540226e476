/*
 * Checks Presentation against a RecordingPresenter placed in its private static presenter field.
 * Calls from a thread other than the registered client thread never reach the presenter. After
 * present, update runs the swap with hasGLContext false and restores it afterwards, even when the
 * swap throws. Update with no shown frame presents framebuffer 0 at the size held by the Minecraft
 * object. A second present with no update in between returns false and closes the presenter. Idle
 * calls are forwarded. Reset runs before each test because the state it touches is static and
 * would otherwise leak between tests.
 */
package dev.rdh.slipstream;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjglx.opengl.Display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PresentationTest {
    private final RecordingPresenter presenter = new RecordingPresenter();
    private final Minecraft minecraft = new Minecraft();
    /** hasGLContext as each display update saw it. */
    private final List<Boolean> contexts = new ArrayList<>();
    /**
     * Records hasGLContext from inside the update callback, which shows whether Presentation had
     * dropped the context while the swap ran.
     */
    private final Runnable update = () -> contexts.add(hasGLContext());

    @BeforeEach
    void reset() {
        // Presentation keeps its thread, presenter and flags in static fields, so each test
        // re-registers itself as the client thread and clears the flags an earlier test may have
        // set.
        Presentation.setClientThread(Thread.currentThread());
        StandIn.set(Presentation.class, "presenter", presenter);
        for (String flag : List.of("failed", "presented", "vsync", "unswapped")) {
            StandIn.set(Presentation.class, flag, false);
        }
        minecraft.field_71474_y.field_74352_v = false;
    }

    private static boolean hasGLContext() {
        return (boolean) StandIn.get(Display.class, "hasGLContext");
    }

    @Test
    void callsFromAnotherThreadDoNothing() throws Exception {
        Thread other = new Thread(() -> {
            assertFalse(Presentation.present(1, 854, 480));
            Presentation.idle(5);
            Presentation.update(update);
        });
        other.start();
        other.join();

        assertEquals(List.of(), presenter.calls);
        // The callback still ran, and it saw the context in place, so update from another thread
        // runs the callback without touching the context.
        assertEquals(List.of(true), contexts);
    }

    @Test
    void afterAShownFrameTheSwapRunsWithoutGLContextWhichIsRestoredEvenWhenItThrows() {
        assertTrue(Presentation.present(1, 854, 480));
        assertThrows(IllegalStateException.class, () -> Presentation.update(() -> {
            update.run();
            throw new IllegalStateException("swap failed");
        }));

        assertEquals(List.of(false), contexts);
        assertTrue(hasGLContext());
        assertEquals(List.of("presentFramebuffer 1 854x480"), presenter.calls);
    }

    @Test
    void withoutAShownFrameUpdateShowsFramebufferZeroAtTheMinecraftSize() {
        // With no present beforehand, update takes its size from these fields, giving 1280x720
        // rather than the 854x480 used elsewhere.
        minecraft.field_71443_c = 1280;
        minecraft.field_71440_d = 720;
        Presentation.update(update);

        assertEquals(List.of("presentFramebuffer 0 1280x720"), presenter.calls);
        assertEquals(List.of(false), contexts);
    }

    @Test
    void aSecondPresentWithoutAnUpdateBetweenDisables() {
        assertTrue(Presentation.present(1, 854, 480));
        // The second call returns false and closes the presenter; the third also returns false but
        // records nothing, so the presenter stays closed.
        assertFalse(Presentation.present(1, 854, 480));
        assertFalse(Presentation.present(1, 854, 480));

        assertEquals(List.of("presentFramebuffer 1 854x480", "close"), presenter.calls);
    }

    @Test
    void pacesOnlyWhenVsyncWasReadTrue() {
        Presentation.present(1, 854, 480);
        Presentation.update(update);
        minecraft.field_71474_y.field_74352_v = true;
        Presentation.present(1, 854, 480);
        Presentation.update(update);

        // Pace appears only after the second frame, the one presented after field_74352_v was set
        // to true.
        assertEquals(List.of("presentFramebuffer 1 854x480", "presentFramebuffer 1 854x480", "pace"), presenter.calls);
    }

    @Test
    void idleReachesThePresenter() {
        Presentation.idle(42);

        assertEquals(List.of("idle 42"), presenter.calls);
    }
}
