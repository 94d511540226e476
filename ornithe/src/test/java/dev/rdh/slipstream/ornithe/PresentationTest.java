/*
 * Unit tests for Presentation's static present, consume, presented and idle against a
 * RecordingPresenter that logs calls and throws for names in its failing set. Each test starts
 * from a created Display and reset static fields.
 */
package dev.rdh.slipstream.ornithe;

import dev.rdh.slipstream.RecordingPresenter;
import dev.rdh.slipstream.StandIn;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.Display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PresentationTest {
    private static String frame;
    private final RecordingPresenter presenter = new RecordingPresenter();

    @BeforeAll
    static void open() {
        Display.create();
        frame = "presentFramebuffer 3 " + Display.getWidth() + "x" + Display.getHeight();
    }

    @AfterAll
    static void close() {
        Display.destroy();
    }

    @BeforeEach
    void reset() {
        StandIn.set(Presentation.class, "presenter", presenter);
        // Clears the three static flags so a sticky failure, a pending frame or a vsync request
        // from one test cannot carry into the next.
        for (String flag : List.of("failed", "presented", "vsync")) {
            StandIn.set(Presentation.class, flag, false);
        }
    }

    @Test
    void presentStoresWhetherTheFrameWasShownAndConsumeSkipsOnce() {
        assertTrue(Presentation.present(3, false));
        assertTrue(Presentation.presented());
        // consume returns true once for the presented frame and clears presented, so the second
        // consume returns false.
        assertTrue(Presentation.consume());
        assertFalse(Presentation.presented());
        assertFalse(Presentation.consume());

        assertEquals(List.of(frame), presenter.calls);
    }

    @Test
    void consumePacesOnlyWhenVsyncWasAsked() {
        Presentation.present(3, false);
        Presentation.consume();
        // Only the frame presented with vsync true leads consume to call pace. The false frame
        // logs no pace.
        Presentation.present(3, true);
        Presentation.consume();

        assertEquals(List.of(frame, frame, "pace"), presenter.calls);
    }

    @Test
    void aPaceFailureStillSkipsThisFrameButDisables() {
        presenter.failing.add("pace");

        assertTrue(Presentation.present(3, true));
        assertTrue(Presentation.consume());
        // The failing pace still let consume return true for this frame, but it closed the
        // presenter, so the next present returns false.
        assertFalse(Presentation.present(3, true));

        assertEquals(List.of(frame, "pace", "close"), presenter.calls);
    }

    @Test
    void aHiddenDisplayHidesThePresenterAndKeepsIt() {
        // Hiding the current window makes present ask the presenter to hide and return false,
        // leaving presented false. Showing the window lets the next present through.
        GLFW.glfwHideWindow(GLFW.glfwGetCurrentContext());
        assertFalse(Presentation.present(3, false));
        assertFalse(Presentation.presented());
        GLFW.glfwShowWindow(GLFW.glfwGetCurrentContext());
        assertTrue(Presentation.present(3, false));

        assertEquals(List.of("hide", frame), presenter.calls);
    }

    @Test
    void aPresentFailureIsSticky() {
        presenter.failing.add("presentFramebuffer");
        assertFalse(Presentation.present(3, false));
        // Clearing the failure does not re-enable presenting, because the failed flag stays set;
        // the recorder shows no second frame.
        presenter.failing.clear();
        assertFalse(Presentation.present(3, false));

        assertEquals(List.of(frame, "close"), presenter.calls);
    }

    @Test
    void idleReachesThePresenter() {
        // idle forwards its argument unchanged, as "idle 42".
        Presentation.idle(42);

        assertEquals(List.of("idle 42"), presenter.calls);
    }
}
