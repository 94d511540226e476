/*
 * Shows a framebuffer through a GlPresenter so that the normal OpenGL buffer swap can be skipped.
 * present() creates the presenter on the first frame drawn while the window is not iconified, and
 * it records that frame's GLFW window. consume() returns true once per successful present for that
 * same window, and it paces the frame when vsync was on. Any runtime or linkage failure sets a
 * sticky failed flag and closes the presenter, so later frames fall back to swapping. startLimit
 * and endLimit measure a wait and pass the elapsed nanoseconds to the presenter.
 */
package dev.rdh.slipstream.b3d;

import dev.rdh.slipstream.GlPresenter;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GlPresentation {
	private static final Logger LOG = LoggerFactory.getLogger("Slipstream");
	/**
	 * This is fixed when the class loads, so every presenter is created with usesSdl's value.
	 */
	private static final boolean SDL = usesSdl();

	private static GlPresenter presenter;
	private static long window;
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
		// Clearing this first means a failed or iconified frame never lets consume skip the swap.
		presented = false;
		var minecraft = class_310.method_1551();
		if (failed) {
			return false;
		}
		try {
			long window = GLFW.glfwGetCurrentContext();
			boolean iconified = GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_ICONIFIED) != 0;
			vsync = minecraft.field_1690.method_42433().method_41753();
			if (iconified) {
				hide();
				return false;
			}
			if (presenter == null) {
				// Only the window seen when the presenter is created is kept, and consume compares
				// against it.
				GlPresentation.window = window;
				presenter = GlPresenter.create(window, SDL);
				if (presenter == null) {
					// Nothing shown resets failed, so the bypass stays off from here on.
					failed = true;
					return false;
				}
				LOG.info("Presenting without OpenGL swapping");
			}
			presenter.presentFramebuffer(framebuffer, minecraft.method_22683().method_4489(), minecraft.method_22683().method_4506());
			presented = true;
			return true;
		} catch (RuntimeException | LinkageError failure) {
			disable(failure);
			return false;
		}
	}

	public static boolean consume(long window) {
		// If present succeeded for window A, consume(B) returns false but still clears the flag.
		boolean skip = presented && GlPresentation.window == window;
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
		// A value of 0 means startLimit has not run since the last endLimit, so no idle time is
		// reported.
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
			// The field is cleared even if close throws, so a later present can build a new
			// presenter.
			presenter = null;
		}
	}
}
