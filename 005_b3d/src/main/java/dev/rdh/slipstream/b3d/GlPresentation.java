/*
 * Shows each frame's framebuffer through a GlPresenter, keeping shared static state between frame
 * calls. A caller runs present once per frame, then consume with the window handle to learn
 * whether that frame was already shown; consume also paces the frame when vsync is on. Any failure
 * sets failed for good and closes the presenter, so present then returns false and callers keep
 * their own path.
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
	 * Set only by a present that succeeds and cleared by every other entry point, so one success
	 * lets consume skip at most once.
	 */
	private static boolean presented;
	private static boolean failed;
	private static boolean vsync;
	private static long limiting;

	private GlPresentation() {
	}

	public static boolean usesSdl() {
		return false;
	}

	public static boolean present(int framebuffer) {
		// Cleared first so that every early return below leaves consume reporting nothing to skip.
		presented = false;
		Minecraft minecraft = Minecraft.m_91087_();
		if (failed) {
			return false;
		}

		try {
			long handle = GLFW.glfwGetCurrentContext();
			boolean iconified = GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) != 0;
			vsync = minecraft.f_91066_.m_231817_().m_231551_();
			if (iconified) {
				hide();
				return false;
			}

			if (presenter == null) {
				// The presenter is created once, lazily, for whichever context is current; window
				// keeps that handle so consume can match it.
				window = handle;
				presenter = GlPresenter.create(window, SDL);
				if (presenter == null) {
					failed = true;
					return false;
				}
				LOG.info("Presenting without OpenGL swapping");
			}

			presenter.presentFramebuffer(framebuffer, minecraft.m_91268_().m_85441_(), minecraft.m_91268_().m_85442_());
			presented = true;
			return true;
		} catch (RuntimeException | LinkageError failure) {
			disable(failure);
			return false;
		}
	}

	public static boolean consume(long handle) {
		// A handle other than the one the presenter was built for never skips.
		boolean skip = presented && window == handle;
		presented = false;
		if (skip && vsync) {
			try {
				presenter.pace();
			} catch (RuntimeException | LinkageError failure) {
				disable(failure);
			}
		}
		return skip;
	}

	private static void disable(Throwable failure) {
		failed = true;
		LOG.error("Presentation bypass disabled; falling back to OpenGL swapping", failure);
		close();
	}

	public static void startLimit() {
		limiting = System.nanoTime();
	}

	public static void endLimit() {
		// A limiting of zero means startLimit was not called, so no idle time is reported;
		// otherwise idle gets the elapsed nanoseconds.
		if (presenter != null && limiting != 0L) {
			presenter.idle(System.nanoTime() - limiting);
		}
		limiting = 0L;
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
			// Cleared even when close throws, so a later present builds a new presenter unless
			// failed is set.
			presenter = null;
		}
	}
}
