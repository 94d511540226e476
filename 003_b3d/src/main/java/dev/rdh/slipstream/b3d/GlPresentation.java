/*
 * Routes each Minecraft frame through a lazily created GlPresenter instead of the OpenGL buffer
 * swap, holding all state in static fields. present copies the framebuffer and sets presented, and
 * consume, called at swap time, clears that flag and reports whether the swap may be skipped, so
 * present must run earlier in the same frame. Any presenter failure sets failed and closes the
 * presenter, after which present keeps returning false and normal swapping resumes. startLimit and
 * endLimit time the frame-rate wait and report it to the presenter as idle time.
 */
package dev.rdh.slipstream.b3d;

import dev.rdh.slipstream.GlPresenter;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Coordinates and fails closed around OpenGL presentation. */
public final class GlPresentation {
    private static final Logger LOG = LoggerFactory.getLogger("Slipstream");

    // This build always takes the no-SDL path.
    private static final boolean SDL = usesSdl();

    /**
     * Created on the first present of a non-iconified window and nulled by close; window keeps the
     * context handle it was created for, which consume compares against.
     */
    private static GlPresenter presenter;
    private static long window;
    private static boolean presented;
    /**
     * Nothing shown resets failed, so once set, every later present returns false.
     */
    private static boolean failed;
    private static boolean vsync;
    /**
     * Zero means no wait is being timed.
     */
    private static long limiting;

    private GlPresentation() {
    }

    public static boolean usesSdl() {
        return false;
    }

    /** Presents the framebuffer directly and tells the caller whether that succeeded. */
    public static boolean present(int framebuffer) {
        // Cleared first so that an early return or exception leaves consume answering false,
        // letting the real swap run.
        presented = false;
        var minecraft = Minecraft.getInstance();
        if (failed) return false;
        try {
            var handle = GLFW.glfwGetCurrentContext();
            var iconified = GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) != GLFW.GLFW_FALSE;
            vsync = minecraft.options.enableVsync().get();
            if (iconified) {
                hide();
                return false;
            }
            if (presenter == null) {
                window = handle;
                presenter = GlPresenter.create(window, SDL);
                // A null from create is treated as a permanent failure, not retried next frame.
                if (presenter == null) {
                    failed = true;
                    return false;
                }
                LOG.info("Presenting without OpenGL swapping");
            }
            presenter.presentFramebuffer(framebuffer, minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
            presented = true;
            return true;
        } catch (RuntimeException | LinkageError e) {
            disable(e);
            return false;
        }
    }

    /** Tells whether the swap of this window can be skipped, pacing the frame when vsync is on. */
    public static boolean consume(long handle) {
        // Only a successful present for this same window allows a skip, and clearing presented
        // means a second consume before the next present does not skip.
        var skip = presented && window == handle;
        presented = false;
        // If pace throws, presentation is disabled but this frame still reports the skip.
        if (skip && vsync) {
            try {
                presenter.pace();
            } catch (RuntimeException | LinkageError e) {
                disable(e);
            }
        }
        return skip;
    }

    private static void disable(Throwable failure) {
        failed = true;
        LOG.error("Presentation bypass disabled; falling back to OpenGL swapping", failure);
        close();
    }

    /** Marks the start of Minecraft's frame-rate limiting wait. */
    public static void startLimit() {
        limiting = System.nanoTime();
    }

    /** Reports the time spent in that wait to the presenter as idle time. */
    public static void endLimit() {
        // For example, a start at 1000 ns and an end at 5000 ns reports 4000 ns idle; without a
        // recorded start nothing is reported.
        if (presenter != null && limiting != 0L) presenter.idle(System.nanoTime() - limiting);
        limiting = 0;
    }

    /** Hides presentation when the current context is iconified. */
    public static void hide() {
        presented = false;
        if (presenter != null) presenter.hide();
    }

    /** Closes and releases the presenter. */
    public static void close() {
        presented = false;
        if (presenter == null) return;
        try {
            presenter.close();
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Could not close the presenter", e);
        } finally {
            // The presenter is dropped even if its close throws; since failed is not set, a later
            // present creates a new one.
            presenter = null;
        }
    }

}
