/*
 * Decides each frame whether the GL framebuffer is shown through a GlPresenter instead of the
 * normal buffer swap, and records that outcome so the swap hook can skip the swap. present sets
 * the presented flag only after presentFramebuffer returns, and consume reads and clears it, so
 * one successful present suppresses at most one swap. Vsync or a minimised window hides the
 * presenter and lets the normal swap run. A null presenter from create, or any thrown error, sets
 * failed, and from then on every frame uses the normal swap.
 */
package dev.rdh.slipstream.b3d;

import dev.rdh.slipstream.GlPresenter;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLLoader;

import org.apache.maven.artifact.versioning.VersionRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GlPresentation {
    private static final Logger LOG = LoggerFactory.getLogger("Slipstream");
    /**
     * Computed once when the class loads and passed to GlPresenter.create, so the window backend
     * choice never changes during a run.
     */
    private static final boolean SDL = usesSdl();
    private static GlPresenter presenter;
    /**
     * Handle the presenter was created for, and the only handle for which consume reports a
     * skipped swap.
     */
    private static long window;
    private static boolean presented;
    /**
     * Nothing in this code clears this flag, so after one failure the bypass stays off for the
     * rest of the run.
     */
    private static boolean failed;

    private GlPresentation() {

    }

    /**
     * True when the loaded minecraft mod's version lies strictly above 26.2, the open range
     * "(26.2,)". Any failure, such as a missing mod entry, becomes an AssertionError because SDL
     * needs an answer when the class loads.
     */
    public static boolean usesSdl() {
        try {
            return VersionRange.createFromVersionSpec("(26.2,)")
                    .containsVersion(FMLLoader.getCurrent().getLoadingModList()
                    .getModFileById("minecraft").getMods().getFirst().getVersion());
        } catch(Exception e) {
            throw new AssertionError(e);
        }
    }

    public static boolean present(int framebuffer) {
        // Cleared before any early return so that consume never sees a true flag left over from an
        // earlier frame.
        presented = false;
        var minecraft = Minecraft.getInstance();
        if(failed) return false;
        try {
            var handle = minecraft.getWindow().handle();
            var iconified = minecraft.getWindow().isIconified();
            var vsync = minecraft.options.enableVsync().get();
            // hide keeps the presenter object, so when vsync is turned off again it is reused
            // without being created again.
            if(vsync || iconified) {
                hide();
                return false;
            }
            // The presenter is created lazily on the first eligible frame. A null result is not
            // retried because failed blocks every later call.
            if(presenter == null) {
                window = handle;
                presenter = GlPresenter.create(window, SDL);
                if(presenter == null) {
                    failed = true;
                    return false;
                }
                LOG.info("Presenting without OpenGL swapping");
            }
            presenter.presentFramebuffer(framebuffer, minecraft.getWindow().getWidth(),
                    minecraft.getWindow().getHeight());
            presented = true;
            return true;
        } catch(RuntimeException|LinkageError failure) {
            failed = true;
            LOG.error("Presentation bypass disabled; falling back to OpenGL swapping", failure);
            close();
            return false;
        }
    }

    /**
     * One-shot check: true only when the last present succeeded for this same handle. The flag is
     * cleared either way, so a second call in the same frame returns false.
     */
    public static boolean consume(long handle) {
        var skip = presented && window == handle;
        presented = false;
        return skip;
    }

    public static void hide() {
        presented = false;
        if(presenter != null) presenter.hide();
    }

    public static void close() {
        presented = false;
        if(presenter == null) return;
        try {
            presenter.close();
        } catch(RuntimeException|LinkageError failure) {
            LOG.error("Could not close the presenter", failure);
        } finally {
            // Nulling here, even when close threw, means a later present builds a fresh presenter
            // unless failed has been set.
            presenter = null;
        }
    }
}
