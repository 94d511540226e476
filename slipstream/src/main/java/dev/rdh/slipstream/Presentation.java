/*
 * Shows the game's frames through a GlPresenter, and after any failure falls back to OpenGL
 * swapping for the rest of the run. All state is static and is acted on only from the thread given
 * to setClientThread; calls from other threads return false or do nothing. In each frame, present
 * may show a framebuffer. update then receives the display update as a runnable: it shows the
 * default framebuffer if nothing was shown, paces to the display when vsync was set, and runs the
 * runnable with Display's hasGLContext flag cleared.
 */
package dev.rdh.slipstream;

import dev.rdh.slipstream.macos.Macos;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import me.eigenraven.lwjgl3ify.client.MainThreadExec;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjglx.opengl.Display;

public final class Presentation {
  private static final Logger LOG = LogManager.getLogger("Slipstream");

  private static Thread client;
  private static GlPresenter presenter;
  /**
   * Set by disable, or when create returns null; once set, show returns false for the rest of the
   * run.
   */
  private static boolean failed;
  private static boolean presented;
  private static boolean vsync;
  /**
   * Set after a successful present and cleared at the start of update. If it is still set at the
   * next present, update was not called in between.
   */
  private static boolean unswapped;
  private static final MethodHandle SWAPS = swaps();

  private Presentation() {}

  public static void setClientThread(Thread thread) {
    client = thread;
  }

  public static boolean present(int framebuffer, int width, int height) {
    if(Thread.currentThread() != client) {
      return false;
    }
    if(unswapped) {
      disable(new IllegalStateException("Minecraft's Display.update call is not hooked; another mod may have replaced it"));
      return false;
    }

    presented = show(framebuffer, width, height);
    unswapped = presented;
    return presented;
  }

  @SuppressWarnings("GrazieInspection")
  private static MethodHandle swaps() {
    try {
      // Private access is needed because hasGLContext is a private static field of Display. On any
      // failure SWAPS stays null, and update then always runs the runnable normally.
      var lookup = MethodHandles.privateLookupIn(Display.class, MethodHandles.lookup());
      return lookup.findStaticSetter(Display.class, "hasGLContext", boolean.class);
    } catch(ReflectiveOperationException | RuntimeException | LinkageError failure) {
      LOG.error("Cannot skip lwjgl3ify's swap; presenting through it", failure);
      return null;
    }
  }

  public static void update(Runnable update) {
    unswapped = false;
    presentWindow();
    if(!consume() || SWAPS == null) {
      update.run();
      return;
    }

    try {
      // invokeExact needs the exact (boolean)void shape, so the argument must stay a primitive
      // boolean. The finally block restores the flag even when the update throws.
      SWAPS.invokeExact(false);
      try {
        update.run();
      } finally {
        SWAPS.invokeExact(true);
      }
    } catch(RuntimeException | Error failure) {
      throw failure;
    } catch(Throwable impossible) {
      throw new AssertionError(impossible);
    }
  }

  private static void presentWindow() {
    if(presented || Thread.currentThread() != client) {
      return;
    }

    var minecraft = Minecraft.func_71410_x();
    // When nothing was presented this frame, this shows the default framebuffer at the size held
    // by the Minecraft instance's two dimension fields.
    presented = show(0, minecraft.field_71443_c, minecraft.field_71440_d);
  }

  private static boolean consume() {
    if(Thread.currentThread() != client) {
      return false;
    }

    var skip = presented;
    presented = false;
    // Pacing happens only when a frame was actually shown and the vsync value read by the last
    // show was true.
    if(skip && vsync) {
      try {
        presenter.pace();
      } catch(RuntimeException | LinkageError failure) {
        disable(failure);
      }
    }
    return skip;
  }

  public static void idle(long nanos) {
    if(presenter != null && Thread.currentThread() == client) {
      presenter.idle(nanos);
    }
  }

  @SuppressWarnings("GrazieInspection")
  private static boolean show(int framebuffer, int width, int height) {
    if(failed) {
      return false;
    }
    try {
      var minecraft = Minecraft.func_71410_x();
      vsync = minecraft.field_71474_y.field_74352_v;
      // A hidden display hides the presenter but keeps it, so presenting resumes once the display
      // is visible again.
      if(!Display.isVisible()) {
        if(presenter != null) {
          presenter.hide();
        }
        return false;
      }
      if(presenter == null) {
        // The dispatcher is installed before the presenter is built, so that Macos.onMain can hand
        // main-thread work to MainThreadExec.
        Macos.setMainThread(MainThreadExec::runOnMainThread);
        presenter = GlPresenter.create(Display.getWindow(), true);
        if(presenter == null) {
          failed = true;
          return false;
        }
        LOG.info("Presenting without OpenGL swapping");
      }
      presenter.presentFramebuffer(framebuffer, width, height);
      return true;
    } catch(RuntimeException | LinkageError failure) {
      disable(failure);
      return false;
    }
  }

  private static void disable(Throwable failure) {
    failed = true;
    LOG.error("Presentation bypass disabled; falling back to OpenGL swapping", failure);
    if(presenter != null) {
      try {
        presenter.close();
      } catch(RuntimeException | LinkageError ignored) {
      }
      presenter = null;
    }
  }
}
