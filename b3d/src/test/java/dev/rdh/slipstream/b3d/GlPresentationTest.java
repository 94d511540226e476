/*
 * Drives GlPresentation's static methods directly against a RecordingPresenter, which logs each
 * call and throws for any call name put in its failing set. GlPresentation keeps its state in
 * static fields, so each test first writes them back through reflection. The assertions then
 * compare the boolean results of present and consume with the exact sequence of presenter calls.
 */
package dev.rdh.slipstream.b3d;

import com.mojang.blaze3d.platform.Window;

import dev.rdh.slipstream.RecordingPresenter;
import dev.rdh.slipstream.StandIn;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GlPresentationTest {
    /**
     * Created once for the class and shared by every test, because building a Window and Minecraft
     * for each test is not needed.
     */
    private static Window window;
    private static String frame;
    private final RecordingPresenter presenter = new RecordingPresenter();

    @BeforeAll
    static void open() {
        window = new Window(320, 240);
        new Minecraft(window);
        // The line the recorder logs for presentFramebuffer 7 at the window's size, for example
        // "presentFramebuffer 7 320x240" when the window reports 320 by 240.
        frame = "presentFramebuffer 7 " + window.getWidth() + "x" + window.getHeight();
    }

    @AfterAll
    static void close() {
        window.close();
    }

    @BeforeEach
    void reset() throws Exception {
        // Every static flag is reset here because a sticky failure or a pending frame left by one
        // test would change what the next test sees.
        StandIn.set(GlPresentation.class, "presenter", presenter);
        StandIn.set(GlPresentation.class, "window", window.handle());
        StandIn.set(GlPresentation.class, "failed", false);
        StandIn.set(GlPresentation.class, "presented", false);
        StandIn.set(GlPresentation.class, "limiting", 0L);
        Minecraft.getInstance().options.enableVsync().set(false);
        iconify(false);
    }

    /**
     * Writes the window's private iconified field by reflection, so a test can simulate minimising
     * without a real window event.
     */
    private static void iconify(boolean iconified) throws Exception {
        var field = Window.class.getDeclaredField("iconified");
        field.setAccessible(true);
        field.set(window, iconified);
    }

    @Test
    void aPresentedFrameLetsConsumeSkipOnceAndOnlyForItsWindow() {
        assertTrue(GlPresentation.present(7));
        // A handle that is not the presented window gets false. The real handle consumes the frame
        // once, and a second consume gets false.
        assertFalse(GlPresentation.consume(window.handle() + 1));
        assertTrue(GlPresentation.present(7));
        assertTrue(GlPresentation.consume(window.handle()));
        assertFalse(GlPresentation.consume(window.handle()));

        assertEquals(List.of(frame, frame), presenter.calls);
    }

    @Test
    void consumePacesWithVsyncAndAPaceFailureStillSkipsThisFrameButDisables() {
        Minecraft.getInstance().options.enableVsync().set(true);
        presenter.failing.add("pace");

        assertTrue(GlPresentation.present(7));
        assertTrue(GlPresentation.consume(window.handle()));
        // The pace failure does not undo this frame's consume, which still returned true. It
        // closes the presenter, so the next present returns false.
        assertFalse(GlPresentation.present(7));

        assertEquals(List.of(frame, "pace", "close"), presenter.calls);
    }

    @Test
    void aPresentFailureIsStickyAndCloses() {
        presenter.failing.add("presentFramebuffer");

        // Once presentFramebuffer throws, present, consume and a later present all return false.
        // The recorder shows no second frame, only one close.
        assertFalse(GlPresentation.present(7));
        assertFalse(GlPresentation.consume(window.handle()));
        assertFalse(GlPresentation.present(7));

        assertEquals(List.of(frame, "close"), presenter.calls);
    }

    @Test
    void anIconifiedWindowHidesAndKeepsTheSwap() throws Exception {
        // While iconified, the presenter is only asked to hide and both calls return false, so the
        // normal swap is kept. Presenting resumes once the flag is cleared.
        iconify(true);
        assertFalse(GlPresentation.present(7));
        assertFalse(GlPresentation.consume(window.handle()));
        iconify(false);
        assertTrue(GlPresentation.present(7));

        assertEquals(List.of("hide", frame), presenter.calls);
    }

    @Test
    void endLimitReportsTheElapsedWaitAndNothingWithoutStartLimit() throws Exception {
        // Without a prior startLimit, endLimit records nothing, and the trailing call shows it
        // records nothing twice. The 5 ms sleep must show as at least 5,000,000 ns after the "idle
        // " prefix.
        GlPresentation.endLimit();
        GlPresentation.startLimit();
        Thread.sleep(5);
        GlPresentation.endLimit();
        GlPresentation.endLimit();

        assertEquals(1, presenter.calls.size());
        assertTrue(Long.parseLong(presenter.calls.get(0).substring("idle ".length())) >= 5_000_000L, presenter.calls::toString);
    }

    @Test
    void closeDropsThePresenterEvenWhenItsCloseFails() {
        presenter.failing.add("close");
        // Even though the presenter's close throws, the presenter field must end up null.
        GlPresentation.close();

        assertEquals(List.of("close"), presenter.calls);
        assertNull(StandIn.get(GlPresentation.class, "presenter"));
    }

    @Test
    void usesSdlAboveTwentySixPointTwoOnly() {
        // The boundary cases show a numeric comparison per component: 26.2 and 26.2.0 are false,
        // while 26.2.1 and 26.10 are true, although 26.10 sorts before 26.2 as text.
        Map<String, Boolean> versions = Map.of("26.1", false, "26.2", false, "26.2.0", false, "26.2.1", true,
                "26.10", true, "27", true);
        try {
            versions.forEach((version, sdl) -> {
                System.setProperty("minecraft.version", version);
                assertEquals(sdl, GlPresentation.usesSdl(), version);
            });
        } finally {
            // Cleared in finally so the property does not leak into other tests, even when an
            // assertion fails.
            System.clearProperty("minecraft.version");
        }
    }
}
