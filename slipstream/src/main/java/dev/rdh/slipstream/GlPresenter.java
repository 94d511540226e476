/*
 * Defines a way to show a rendered OpenGL framebuffer without a buffer swap. create returns a
 * macOS implementation bound to the window's Cocoa window, and null on every other platform.
 */
package dev.rdh.slipstream;

import dev.rdh.slipstream.macos.Macos;
import dev.rdh.slipstream.macos.MacosPresenter;

import org.lwjgl.system.Platform;

public interface GlPresenter extends AutoCloseable {
  static GlPresenter create(long window, boolean sdl) {
    return Platform.get() == Platform.MACOSX
        ? new MacosPresenter(Macos.cocoaWindow(window, sdl))
        : null;
  }

  void present(int framebuffer, int width, int height);

  void presentFramebuffer(int framebuffer, int width, int height);

  void pace();

  void idle(long nanoseconds);

  void hide();

  @Override
  void close();
}
