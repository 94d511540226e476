/*
 * Lets a frame be shown through a GlPresenter instead of the OpenGL buffer swap, and tells the
 * swap hooks whether to skip that swap. A frame calls present first, which runs show and stores
 * the result. The swap hook then calls consume, which reads and clears that result. All state is
 * static and shared by every hook. Any failure sets failed for good, after which show always
 * returns false and real swaps run again.
 */
package dev.rdh.slipstream.ornithe;

import dev.rdh.slipstream.GlPresenter;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.Display;
import org.lwjgl.sdl.SDLVideo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Presentation {
    private static final Logger LOG = LoggerFactory.getLogger("Slipstream");
    private static GlPresenter presenter;
    private static boolean failed;
    /**
     * Set by present and cleared by consume. DisplayMixin reads it to avoid presenting a second
     * time in the same frame.
     */
    private static boolean presented;
    private static boolean vsync;

    private Presentation() {}

    public static boolean present(int framebuffer, boolean vsync) {
        Presentation.vsync = vsync;
        // A failed or hidden frame stores false here, so the next consume lets the real swap run.
        return presented = show(framebuffer);
    }

    public static boolean presented() {
        return presented;
    }

    // Returns true when the frame was already presented, so the real buffer swap can be skipped
    public static boolean consume() {
        boolean skip = presented;
        presented = false;
        // The real swap is skipped, so presenter.pace is called in its place, but only when vsync
        // was asked for. presenter is non-null here, because skip is true only after show set it
        // up and returned true.
        if (skip && vsync) {
            try {
                presenter.pace();
            } catch (RuntimeException | LinkageError failure) {
                // skip still returns true, so only this frame's swap stays skipped. failed keeps
                // later frames on real swaps.
                disable(failure);
            }
        }
        return skip;
    }

    public static void idle(long nanos) {
        // Does nothing before the first visible frame creates a presenter, and nothing after
        // disable clears it.
        if (presenter != null) presenter.idle(nanos);
    }

    private static boolean show(int framebuffer) {
        if (failed) return false;
        try {
            if (!Display.isVisible()) {
                if (presenter != null) presenter.hide();
                // A hidden window gets no bypass for this frame, and failed is left untouched, so
                // presenting resumes once the window is visible again.
                return false;
            }
            if (presenter == null) {
                presenter = create();
                // A null result sets failed, so the window lookup runs only once, not on every
                // frame.
                if (presenter == null) {
                    failed = true;
                    LOG.info("No LWJGL 3 window found; install Pylon or legacy-lwjgl3 to bypass OpenGL swapping");
                    return false;
                }
                LOG.info("Presenting without OpenGL swapping");
            }
            presenter.presentFramebuffer(framebuffer, Display.getWidth(), Display.getHeight());
            return true;
        } catch (RuntimeException | LinkageError failure) {
            disable(failure);
            return false;
        }
    }

    private static void disable(Throwable failure) {
        // failed is set before close, so even a close that throws leaves the bypass off. A failure
        // from close is swallowed.
        failed = true;
        LOG.error("Presentation bypass disabled; falling back to OpenGL swapping", failure);
        if (presenter != null) {
            try {
                presenter.close();
            } catch (RuntimeException | LinkageError ignored) {}
            presenter = null;
        }
    }

    // Prefers an SDL window, falling back to the current GLFW context
    private static GlPresenter create() {
        // 0 means no window. A LinkageError from missing SDL bindings falls through to the GLFW
        // lookup, and the flag passed to GlPresenter.create records which API the handle came
        // from.
        long window = 0;
        try {
            window = SDLVideo.SDL_GL_GetCurrentWindow();
        } catch (LinkageError ignored) {}
        if (window != 0) return GlPresenter.create(window, true);

        try {
            window = GLFW.glfwGetCurrentContext();
        } catch (LinkageError ignored) {}
        return window == 0 ? null : GlPresenter.create(window, false);
    }
}
