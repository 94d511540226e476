/*
 * Presents each frame through a single static presenter, created lazily for the window handle seen
 * on the first non-minimized present, and records whether the last frame went that way. Each frame
 * calls present, which draws the framebuffer and sets the presented flag, then consume, which
 * checks that flag against the window being swapped, clears it and paces when vsync was on.
 * startLimit and endLimit bracket the frame rate limiter and pass the waited nanoseconds to the
 * presenter as idle time. Any failure sets a sticky failed flag and closes the presenter, so every
 * later present returns false at once.
 */
package dev.rdh.slipstream.b3d;

import dev.rdh.slipstream.GlPresenter;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Presents the game's framebuffer through a [GlPresenter] instead of the regular OpenGL swap, and paces frames
/// against it when vsync is on.
///
/// When a presenter cannot be created, or presenting fails, the bypass is disabled and the regular swap is used.
public final class GlPresentation {
    private static final Logger LOG = LoggerFactory.getLogger("Slipstream");
    /**
     * Computed once when the class loads; since usesSdl turns any failure into an AssertionError,
     * class initialization fails if the version cannot be read.
     */
    private static final boolean SDL = usesSdl();

    /// Whether the running Minecraft version is newer than `26.2`, which selects the SDL windowing path.
    public static boolean usesSdl() {
        try {
            // Optional.get throws when no container has this id, which the catch below rethrows as
            // an AssertionError.
            ModContainer minecraft = FabricLoader.getInstance().getModContainer("minecraft").get();
            return minecraft.getMetadata().getVersion().compareTo(Version.parse("26.2")) > 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static GlPresenter presenter;
    private static long window;
    private static boolean presented;
    private static boolean failed;
    private static boolean vsync;
    /**
     * Start of the current limiter wait in System.nanoTime units; 0 means no wait is being timed.
     */
    private static long limiting;

    private GlPresentation() {}

    /// Presents `framebuffer` and returns whether the regular swap may be skipped.
    ///
    /// Falls back to the swap on failure, disabling the bypass for the rest of the session.
    public static boolean present(int framebuffer) {
        // Cleared before the failed check, so a flag left from an earlier frame can never let
        // consume skip the swap.
        presented = false;

        var minecraft = Minecraft.getInstance();
        if (failed) return false;
        try {
            long handle = minecraft.getWindow().handle();
            boolean iconified = minecraft.getWindow().isIconified();
            vsync = minecraft.options.enableVsync().get();

            if (iconified) {
                // Nothing is shown while minimized; hide the presenter and let the regular swap run.
                hide();
                return false;
            }

            if (presenter == null) {
                // The handle is recorded only here, so consume compares against the handle the
                // presenter was created for until close resets the presenter.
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
        } catch (RuntimeException | LinkageError failure) { // presenting failed; fall back to the regular swap
            disable(failure);
            return false;
        }
    }

    /// Returns whether the last present covered `window`, then clears that record; also paces the frame when vsync is
    /// on.
    public static boolean consume(long window) {
        // Example: after present succeeds for handle 5, consume(5) returns true and a second
        // consume(5) returns false.
        boolean bypass = presented && GlPresentation.window == window;
        presented = false;

        // A failure while pacing disables the bypass but still returns true, because this frame
        // was already presented.
        if (bypass && vsync) try {
            presenter.pace();
        } catch (RuntimeException | LinkageError failure) {
            disable(failure);
        }
        return bypass;
    }

    private static void disable(Throwable failure) {
        failed = true;
        LOG.error("Presentation bypass disabled; falling back to OpenGL swapping", failure);
        close();
    }

    /// Remembers the moment the frame rate limiter started waiting; paired with [#endLimit()].
    public static void startLimit() {
        limiting = System.nanoTime();
    }

    /// Reports the time spent in the frame rate limiter to the presenter as idle time.
    public static void endLimit() {
        // Example: a start at 1,000,000 ns and an end at 4,000,000 ns report 3,000,000 ns idle; an
        // endLimit with no preceding startLimit reports nothing.
        if (presenter != null && limiting != 0) presenter.idle(System.nanoTime() - limiting);
        limiting = 0;
    }

    /// Clears the pending presentation and hides the presenter, if there is one.
    public static void hide() {
        presented = false;
        if (presenter != null) presenter.hide();
    }

    /// Destroys the presenter so that the next present creates one for the current window handle.
    public static void close() {
        presented = false;
        if (presenter == null) return;

        try {
            presenter.close();
        } catch (RuntimeException | LinkageError failure) {
            LOG.error("Could not close the presenter", failure);
        } finally {
            // Nulled even when close throws, so a later present that is not blocked by failed
            // creates a fresh presenter.
            presenter = null;
        }
    }
}
