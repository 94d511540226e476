/*
 * Wraps the macOS native calls the presenters need. These are Objective-C messages sent through
 * objc_msgSend with LWJGL's typed JNI invokers, IOSurface creation and binding as an OpenGL
 * texture, and a hidden Core Animation layer placed over the window's content layer. It also
 * covers main-thread dispatch and CoreVideo display-link pacing. attach creates the layer, commit
 * swaps its contents and visibility, and detach removes it. The display-link callback counts
 * refreshes in vsyncs, and pace waits for that count to change.
 */
package dev.rdh.slipstream.macos;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import org.lwjgl.glfw.GLFWNativeCocoa;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL31;
import org.lwjgl.sdl.SDLProperties;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.system.APIUtil;
import org.lwjgl.system.Callback;
import org.lwjgl.system.CallbackI;
import org.lwjgl.system.JNI;
import org.lwjgl.system.Library;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.SharedLibrary;
import org.lwjgl.system.libffi.FFICIF;
import org.lwjgl.system.libffi.LibFFI;
import org.lwjgl.system.macosx.CoreFoundation;
import org.lwjgl.system.macosx.ObjCRuntime;

public final class Macos {
  private static final SharedLibrary SURFACE = framework("IOSurface");
  private static final SharedLibrary OPENGL = framework("OpenGL");
  private static final SharedLibrary DISPATCH = Library.loadNative(
      Macos.class, "slipstream", "/usr/lib/system/libdispatch.dylib");
  private static final SharedLibrary SYSTEM = Library.loadNative(
      Macos.class, "slipstream", "/usr/lib/libSystem.B.dylib");

  /**
   * Each JNI invoke call passes this address with a different argument signature, so the invoker
   * chosen must match the selector's C types.
   */
  static final long SEND = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");
  static final boolean HUD = System.getenv("MTL_HUD_ENABLED") != null;

  /**
   * Checked once at class load, so that attach sends setContentsOpaque: only where CALayer
   * instances respond to it.
   */
  static final boolean CONTENTS_OPAQUE = JNI.invokePPPZ(
      ObjCRuntime.objc_getClass("CALayer"),
      ObjCRuntime.sel_getUid("instancesRespondToSelector:"),
      ObjCRuntime.sel_getUid("setContentsOpaque:"),
      SEND
  );

  /**
   * Resolved when the class initializes. A symbol that is not found throws there, so the class
   * fails to initialize and later uses raise a LinkageError, which Presentation catches.
   */
  private static final long CREATE = symbol(SURFACE, "IOSurfaceCreate");
  private static final long IN_USE = symbol(SURFACE, "IOSurfaceIsInUse");
  private static final long TEX_IMAGE = symbol(OPENGL, "CGLTexImageIOSurface2D");
  private static final long CURRENT_CONTEXT = symbol(OPENGL, "CGLGetCurrentContext");
  private static final long MAIN_THREAD = symbol(SYSTEM, "pthread_main_np");
  private static final long MAIN_QUEUE = symbol(DISPATCH, "_dispatch_main_q");
  private static final long SYNC = symbol(DISPATCH, "dispatch_sync_f");
  private static final SharedLibrary VIDEO = framework("CoreVideo");
  /**
   * Read by pace and bumped on the display-link callback. It is volatile so the pacing thread sees
   * each tick.
   */
  private static volatile long vsyncs;
  /**
   * Holds the thread parked in pace, or null; the callback unparks it after counting a tick.
   */
  private static volatile Thread pacing;
  /**
   * Holds the vsyncs value seen at the end of the last pace, and is used only by pace.
   */
  private static long paced;
  private static long link;
  private static long callback;
  /**
   * Holds the NSScreen the link was last pointed at. It is cleared on stop, so follow binds again
   * after a restart.
   */
  private static long screen;
  private static volatile Consumer<Runnable> mainThread;

  private Macos() {}

  static SharedLibrary framework(String name) {
    return Library.loadNative(
        Macos.class,
        "slipstream",
        "/System/Library/Frameworks/" + name + ".framework/" + name);
  }

  /**
   * Throws here rather than returning zero, so a later native call never jumps to address zero.
   */
  static long symbol(SharedLibrary library, String name) {
    var address = library.getFunctionAddress(name);
    if(address == 0L) {
      throw new IllegalStateException("Missing macOS symbol: " + name);
    }
    return address;
  }

  static long send(long object, String selector) {
    return JNI.invokePPP(object, ObjCRuntime.sel_getUid(selector), SEND);
  }

  static long send(long object, String selector, long argument) {
    return JNI.invokePPPP(object, ObjCRuntime.sel_getUid(selector), argument, SEND);
  }

  static void set(long object, String selector, boolean value) {
    JNI.invokePPV(object, ObjCRuntime.sel_getUid(selector), value, SEND);
  }

  /**
   * The UTF-8 bytes live in a stack frame that pops on return. Every caller in this class reaches
   * this from inside pooled or surface's pool.
   */
  static long string(String value) {
    try(var stack = MemoryStack.stackPush()) {
      return send(
          ObjCRuntime.objc_getClass("NSString"),
          "stringWithUTF8String:",
          MemoryUtil.memAddress(stack.UTF8(value)));
    }
  }

  /**
   * Sets the value through key-value coding with a boxed NSNumber, so only pointer-sized arguments
   * cross objc_msgSend.
   */
  static void zPosition(long layer, int value) {
    var number = JNI.invokePPP(
        ObjCRuntime.objc_getClass("NSNumber"),
        ObjCRuntime.sel_getUid("numberWithInt:"),
        value,
        SEND);
    JNI.invokePPPPV(
        layer,
        ObjCRuntime.sel_getUid("setValue:forKey:"),
        number,
        string("zPosition"),
        SEND);
  }

  private static void put(long dictionary, String key, int value) {
    var number = JNI.invokePPP(
        ObjCRuntime.objc_getClass("NSNumber"),
        ObjCRuntime.sel_getUid("numberWithInt:"),
        value,
        SEND);
    JNI.invokePPPPV(
        dictionary,
        ObjCRuntime.sel_getUid("setObject:forKey:"),
        number,
        string(key),
        SEND);
  }

  /**
   * Returns a new IOSurface that the caller owns and must pass to release. The property dictionary
   * is temporary and lives only within the pool.
   */
  static long surface(int width, int height) {
    var pool = send(ObjCRuntime.objc_getClass("NSAutoreleasePool"), "new");
    try {
      var dictionary = send(ObjCRuntime.objc_getClass("NSMutableDictionary"), "dictionary");
      put(dictionary, "IOSurfaceWidth", width);
      put(dictionary, "IOSurfaceHeight", height);
      put(dictionary, "IOSurfaceBytesPerElement", 4);
      // 'BGRA' pixel format code
      put(dictionary, "IOSurfacePixelFormat", 0x42475241);
      var surface = JNI.invokePP(dictionary, CREATE);
      if(surface == 0L) {
        throw new IllegalStateException("IOSurfaceCreate failed");
      }
      return surface;
    } finally {
      send(pool, "drain");
    }
  }

  static long currentContext() {
    return JNI.invokeP(CURRENT_CONTEXT);
  }

  static boolean inUse(long surface) {
    return JNI.invokePZ(surface, IN_USE);
  }

  static void release(long value) {
    CoreFoundation.CFRelease(value);
  }

  /**
   * Binds surface to the rectangle texture target in context through libffi, because the nine
   * arguments mix pointer, unsigned and signed 32-bit C types. The function's int status is
   * returned unchanged.
   */
  static int texture(long context, long surface, int width, int height) {
    try(var stack = MemoryStack.stackPush()) {
      var cif = FFICIF.calloc(stack);
      var arguments = stack.pointers(
          LibFFI.ffi_type_pointer.address(),
          LibFFI.ffi_type_uint32.address(),
          LibFFI.ffi_type_uint32.address(),
          LibFFI.ffi_type_sint32.address(),
          LibFFI.ffi_type_sint32.address(),
          LibFFI.ffi_type_uint32.address(),
          LibFFI.ffi_type_uint32.address(),
          LibFFI.ffi_type_pointer.address(),
          LibFFI.ffi_type_uint32.address());
      // The CIF describes the exact C signature. Each entry in values below is the address of a
      // stack slot that holds one argument, in the same order.
      if(LibFFI.ffi_prep_cif(cif, LibFFI.FFI_DEFAULT_ABI, LibFFI.ffi_type_sint32, arguments) != 0) {
        throw new IllegalStateException("Could not bind CGLTexImageIOSurface2D");
      }
      var values = stack.pointers(
          MemoryUtil.memAddress(stack.pointers(context)),
          MemoryUtil.memAddress(stack.ints(GL31.GL_TEXTURE_RECTANGLE)),
          MemoryUtil.memAddress(stack.ints(GL11.GL_RGBA8)),
          MemoryUtil.memAddress(stack.ints(width)),
          MemoryUtil.memAddress(stack.ints(height)),
          MemoryUtil.memAddress(stack.ints(GL12.GL_BGRA)),
          MemoryUtil.memAddress(stack.ints(GL12.GL_UNSIGNED_INT_8_8_8_8_REV)),
          MemoryUtil.memAddress(stack.pointers(surface)),
          MemoryUtil.memAddress(stack.ints(0)));
      var result = stack.calloc(8);
      LibFFI.ffi_call(cif, TEX_IMAGE, result, values);
      return result.getInt(0);
    }
  }

  /**
   * On the SDL path, zero comes back when the window has no Cocoa pointer property.
   */
  public static long cocoaWindow(long window, boolean sdl) {
    return sdl
        ? SDLProperties.SDL_GetPointerProperty(
            SDLVideo.SDL_GetWindowProperties(window), "SDL.window.cocoa.window", 0L)
        : GLFWNativeCocoa.glfwGetCocoaWindow(window);
  }

  /**
   * Runs on the main thread and carries the new layer out through a one-element array. The layer
   * starts hidden until commit gives it contents.
   */
  static long attach(long window) {
    var result = new long[1];
    onMain(() -> {
      var view = send(window, "contentView");
      set(view, "setWantsLayer:", true);
      var parent = send(view, "layer");
      if(parent == 0L) {
        throw new IllegalStateException("Window has no backing layer");
      }
      var layer = send(ObjCRuntime.objc_getClass("CALayer"), "new");
      set(layer, "setOpaque:", true);
      if(CONTENTS_OPAQUE) {
        set(layer, "setContentsOpaque:", true);
      }
      set(layer, "setHidden:", true);
      // width- and height-sizable
      JNI.invokePPV(
          layer,
          ObjCRuntime.sel_getUid("setAutoresizingMask:"),
          18,
          SEND);
      // Places the layer in front of sibling layers left at the default zPosition.
      zPosition(layer, 1);
      resize(layer, parent);
      send(parent, "addSublayer:", layer);
      result[0] = layer;
    });
    return result[0];
  }

  static void resize(long layer, long parent) {
    var bounds = send(parent, "valueForKey:", string("bounds"));
    JNI.invokePPPPV(
        layer,
        ObjCRuntime.sel_getUid("setValue:forKey:"),
        bounds,
        string("frame"),
        SEND);
  }

  /**
   * Runs on the calling thread inside a pool, not through onMain. Actions are disabled so the
   * frame and contents change without implicit animation, and a zero image hides the layer.
   */
  static void commit(long layer, long image) {
    pooled(() -> {
      var transaction = ObjCRuntime.objc_getClass("CATransaction");
      send(transaction, "begin");
      try {
        set(transaction, "setDisableActions:", true);
        resize(layer, send(layer, "superlayer"));
        send(layer, "setContents:", image);
        set(layer, "setHidden:", image == 0L);
      } finally {
        send(transaction, "commit");
      }
    });
  }

  static void detach(long layer) {
    onMain(() -> {
      send(layer, "setContents:", 0L);
      send(layer, "removeFromSuperlayer");
      send(layer, "release");
    });
  }

  public static void setMainThread(Consumer<Runnable> dispatcher) {
    mainThread = dispatcher;
  }

  /**
   * Runs action inside a pool on the main thread. If the caller is already on the main thread, it
   * runs inline, which also avoids a dispatch_sync onto the main queue from the main thread, which
   * would deadlock. Otherwise it uses the installed dispatcher, and blocks on dispatch_sync_f only
   * when there is none.
   */
  static void onMain(Runnable action) {
    if(JNI.invokeI(MAIN_THREAD) != 0) {
      pooled(action);
      return;
    }
    var dispatcher = mainThread;
    if(dispatcher != null) {
      dispatcher.accept(() -> pooled(action));
      return;
    }

    // A throwable cannot cross the native dispatch frame, so it is captured here and rethrown,
    // wrapped, after the synchronous call returns.
    var failure = new Throwable[1];
    var function = (DispatchFunction) ignored -> {
      try {
        pooled(action);
      } catch(Throwable t) {
        failure[0] = t;
      }
    };
    var address = function.address();
    try {
      JNI.invokePPPV(MAIN_QUEUE, 0L, address, SYNC);
    } finally {
      Callback.free(address);
    }
    if(failure[0] != null) {
      throw new IllegalStateException("Main-thread presentation failed", failure[0]);
    }
  }

  @FunctionalInterface
  private interface DispatchFunction extends CallbackI {
    Callback.Descriptor DESCRIPTOR = create();

    private static Callback.Descriptor create() {
      return descriptor(DispatchFunction.class, MethodHandles.lookup(),
          APIUtil.apiCreateCIF(LibFFI.ffi_type_void, LibFFI.ffi_type_pointer));
    }

    @Override
    default Callback.Descriptor getDescriptor() {
      return DESCRIPTOR;
    }

    @Override
    default void callback(long ret, long args) {
      // args points to an array of argument pointers. The first entry holds the address of the
      // context pointer, which is then read.
      invoke(MemoryUtil.memGetAddress(MemoryUtil.memGetAddress(args)));
    }

    void invoke(long context);
  }

  /**
   * Builds a descriptor through the first public constructor, and passes the class only when that
   * constructor takes three parameters.
   */
  private static Callback.Descriptor descriptor(Class<?> type, MethodHandles.Lookup lookup, FFICIF cif) {
    var constructor = Callback.Descriptor.class.getConstructors()[0];
    try {
      return (Callback.Descriptor) (constructor.getParameterCount() == 2
          ? constructor.newInstance(lookup, cif)
          : constructor.newInstance(type, lookup, cif));
    } catch(ReflectiveOperationException failure) {
      throw new IllegalStateException("Could not bind a native callback", failure);
    }
  }

  @FunctionalInterface
  private interface DisplayLinkFunction extends CallbackI {
    Callback.Descriptor DESCRIPTOR = descriptor(DisplayLinkFunction.class, MethodHandles.lookup(),
        APIUtil.apiCreateCIF(LibFFI.ffi_type_sint32,
            LibFFI.ffi_type_pointer, LibFFI.ffi_type_pointer, LibFFI.ffi_type_pointer,
            LibFFI.ffi_type_uint64, LibFFI.ffi_type_pointer, LibFFI.ffi_type_pointer));

    @Override
    default Callback.Descriptor getDescriptor() {
      return DESCRIPTOR;
    }

    @Override
    default void callback(long ret, long args) {
      vsync();
      MemoryUtil.memPutLong(ret, 0L);
    }

    void vsync();
  }

  /**
   * Does nothing while a link exists. On any failure, the partly built link and callback are torn
   * down before rethrowing, so a later call can start again.
   */
  private static void startDisplayLink() {
    if(link != 0L) {
      return;
    }
    var tick = (DisplayLinkFunction) () -> {
      vsyncs++;
      var waiting = pacing;
      if(waiting != null) {
        LockSupport.unpark(waiting);
      }
    };
    callback = tick.address();
    try {
      try(var stack = MemoryStack.stackPush()) {
        var created = stack.mallocPointer(1);
        check(JNI.invokePI(
            MemoryUtil.memAddress(created),
            symbol(VIDEO, "CVDisplayLinkCreateWithActiveCGDisplays")), "create");
        // Stored before the remaining checks, so a failure there lets stopDisplayLink stop and
        // release it.
        link = created.get(0);
        check(JNI.invokePPPI(
            link, callback, 0L, symbol(VIDEO, "CVDisplayLinkSetOutputCallback")), "callback");
        check(JNI.invokePI(link, symbol(VIDEO, "CVDisplayLinkStart")), "start");
      }
    } catch(RuntimeException | Error failure) {
      stopDisplayLink();
      throw failure;
    }
  }

  /**
   * Stops and releases the link before freeing the callback it calls. Each step is skipped when
   * its handle is already zero, so repeated calls do nothing.
   */
  static void stopDisplayLink() {
    if(link != 0L) {
      JNI.invokePI(link, symbol(VIDEO, "CVDisplayLinkStop"));
      CoreFoundation.CFRelease(link);
      link = 0L;
      screen = 0L;
    }
    if(callback != 0L) {
      Callback.free(callback);
      callback = 0L;
    }
  }

  private static void check(int result, String operation) {
    if(result != 0) {
      throw new IllegalStateException("CVDisplayLink " + operation + " failed: " + result);
    }
  }

  /**
   * Points the link at the display of the window's current screen. It returns early when the
   * window has no screen or the screen is unchanged.
   */
  private static void follow(long window) {
    var current = send(window, "screen");
    if(current == 0L || current == screen) {
      return;
    }
    pooled(() -> {
      var number = send(send(current, "deviceDescription"), "objectForKey:", string("NSScreenNumber"));
      // An absent screen number gives display 0, which skips the rebind. screen is still recorded,
      // so that screen is not tried again until the window moves to another.
      var display = number == 0L ? 0 : (int)send(number, "unsignedIntValue");
      if(display != 0) {
        check(JNI.invokePI(
            link, display, symbol(VIDEO, "CVDisplayLinkSetCurrentCGDisplay")), "display " + display);
      }
    });
    screen = current;
  }

  /**
   * Waits for the first display refresh after the previous pace. For example, with paced at 10 and
   * vsyncs at 10, the thread parks until a tick sets vsyncs to 11 and unparks it, and paced then
   * becomes 11. If vsyncs were already 12, it returns at once and paced jumps to 12; missed ticks
   * are not queued.
   */
  static void pace(long window) {
    startDisplayLink();
    follow(window);
    if(vsyncs == paced) {
      pacing = Thread.currentThread();
      // The cap stops a stalled or stopped link from blocking the caller for longer than 50 ms.
      var deadline = System.nanoTime() + 50_000_000L;
      // Checks the count again after each park, because parkNanos can return early without an
      // unpark.
      while(vsyncs == paced && System.nanoTime() < deadline) {
        LockSupport.parkNanos(deadline - System.nanoTime());
      }
      pacing = null;
    }
    paced = vsyncs;
  }

  static void pooled(Runnable action) {
    var pool = send(ObjCRuntime.objc_getClass("NSAutoreleasePool"), "new");
    try {
      action.run();
    } finally {
      send(pool, "drain");
    }
  }
}
