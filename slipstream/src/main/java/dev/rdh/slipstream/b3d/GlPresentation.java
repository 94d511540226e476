/*
 * Sends each finished frame through a GlPresenter instead of the usual buffer swap, keeping all
 * state in static fields shared by every caller. present builds the presenter lazily for the
 * current context's window and sets presented, and consume lets the swap path skip exactly one
 * swap for that window. Vsync or a minimised window hides the presenter and falls back to
 * swapping. Any runtime or linkage failure sets failed, which turns the bypass off for the rest of
 * the run.
 */
package dev.rdh.slipstream.b3d;

import dev.rdh.slipstream.GlPresenter;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GlPresentation {
	private static final Logger LOG = LoggerFactory.getLogger("Slipstream");
	private static final boolean SDL = usesSdl();
	private static GlPresenter presenter;
	private static long window;
	private static boolean presented;
	private static boolean failed;

	private GlPresentation() {}

	public static boolean usesSdl() {
		return false;
	}

	public static boolean present(int framebuffer) {
		// Cleared first, so every early return leaves consume reporting that no swap should be
		// skipped.
		presented = false;
		var client = class_310.method_1551();
		if (failed) {
			return false;
		}
		try {
			var handle = GLFW.glfwGetCurrentContext();
			var iconified = GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) != 0;
			var vsync = client.field_1690.method_42433().method_41753();
			if (vsync || iconified) {
				hide();
				return false;
			}
			// The window handle is captured only when the presenter is first built, so a later
			// change of current context does not rebuild it.
			if (presenter == null) {
				window = handle;
				presenter = GlPresenter.create(window, SDL);
				if (presenter == null) {
					failed = true;
					return false;
				}
				LOG.info("Presenting without OpenGL swapping");
			}
			presenter.presentFramebuffer(
					framebuffer,
					client.method_22683().method_4489(),
					client.method_22683().method_4506());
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
		// Returns true at most once per successful present, and only for the handle that was
		// presented; the flag is cleared either way.
		var skip = presented && window == handle;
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
			presenter = null;
		}
	}
}
