/*
 * Decides each frame whether a framebuffer is shown through a GlPresenter instead of the usual
 * OpenGL buffer swap. present() draws the frame and sets a flag, and consume() reads that flag
 * once for the matching window handle so the caller can skip its swap. Vsync or an iconified
 * window hides the presenter, and any failure sets a sticky flag and closes it.
 */
package dev.rdh.slipstream.b3d;

import dev.rdh.slipstream.GlPresenter;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GlPresentation {
    private static final Logger LOG = LoggerFactory.getLogger("Slipstream");
    private static final boolean SDL = usesSdl();

    private static GlPresenter presenter;
    private static long window;
    /**
     * True only between a successful present and the next consume, hide or close.
     */
    private static boolean presented;
    /**
     * Once set, present always returns false, and nothing in this class clears it.
     */
    private static boolean failed;

    private GlPresentation() {
    }

    public static boolean usesSdl() {
        return false;
    }

    public static boolean present(int framebuffer) {
        // Cleared first so every early return leaves consume nothing stale to act on.
        presented = false;
        Minecraft minecraft = Minecraft.getInstance();
        if (failed) {
            return false;
        }

        try {
            long handle = GLFW.glfwGetCurrentContext();
            boolean iconified = GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) != 0;
            boolean vsync = minecraft.options.enableVsync().get();
            if (vsync || iconified) {
                hide();
                return false;
            }

            // Created lazily and bound to the first eligible context handle, and later frames
            // reuse it.
            if (presenter == null) {
                window = handle;
                presenter = GlPresenter.create(window, SDL);
                if (presenter == null) {
                    failed = true;
                    return false;
                }
                LOG.info("Presenting without OpenGL swapping");
            }
            presenter.presentFramebuffer(framebuffer, minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
            presented = true;
            return true;
        } catch (RuntimeException | LinkageError failure) {
            failed = true;
            LOG.error("Presentation bypass disabled; falling back to OpenGL swapping", failure);
            close();
            return false;
        }
    }

    public static boolean consume(long handle) {
        // A different handle, or a second call for the same frame, yields false.
        boolean skip = presented && window == handle;
        presented = false;
        return skip;
    }

    public static void hide() {
        presented = false;
        if (presenter != null) {
            presenter.hide();
        }
    }

    public static void close() {
        presented = false;
        if (presenter == null) {
            return;
        }
        try {
            presenter.close();
        } catch (RuntimeException | LinkageError failure) {
            LOG.error("Could not close the presenter", failure);
        } finally {
            // Dropped even when close throws, so a later present can create a fresh presenter
            // unless failed is set.
            presenter = null;
        }
    }
}
