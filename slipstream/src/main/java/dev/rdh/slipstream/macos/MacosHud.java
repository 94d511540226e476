/*
 * Creates a Metal device, a command queue and a hidden CAMetalLayer added as a sublayer of the
 * given parent layer, plus one retained render pass descriptor whose single colour attachment
 * clears to all-zero and stores. Each present() takes a drawable, points the attachment at its
 * texture and commits a pass with no draw calls, so the drawable holds only the clear colour, then
 * reveals the layer. Layer changes go through onMain, while the Metal objects are used from the
 * caller's thread. The hidden flag mirrors the layer's hidden state so repeated hide or present
 * calls send nothing extra.
 */
package dev.rdh.slipstream.macos;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.libffi.FFICIF;
import org.lwjgl.system.libffi.FFIType;
import org.lwjgl.system.libffi.LibFFI;

import static dev.rdh.slipstream.macos.Macos.SEND;
import static dev.rdh.slipstream.macos.Macos.onMain;
import static dev.rdh.slipstream.macos.Macos.send;
import static dev.rdh.slipstream.macos.Macos.set;
import static org.lwjgl.system.JNI.invokePPPPP;
import static org.lwjgl.system.JNI.invokePPPPV;
import static org.lwjgl.system.JNI.invokePPV;
import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.system.MemoryUtil.memAddress;
import static org.lwjgl.system.libffi.LibFFI.*;
import static org.lwjgl.system.macosx.ObjCRuntime.objc_getClass;
import static org.lwjgl.system.macosx.ObjCRuntime.sel_getUid;

/** A transparent Metal layer placed above the presented surface, used as the HUD overlay. */
final class MacosHud {
    /**
     * Raw enum values handed to setPixelFormat:, setLoadAction: and setStoreAction: respectively.
     */
    private static final long BGRA8 = 80, CLEAR = 2, STORE = 1;
    private final long parent, device, queue, layer, attachment, pass;
    /**
     * Starts true because the layer is created hidden; only setHidden changes it.
     */
    private boolean hidden = true;

    MacosHud(long parent) {
        this.parent = parent;
        // A zero device aborts construction before any layer or queue exists.
        device = JNI.invokeP(Macos.symbol(Macos.framework("Metal"), "MTLCreateSystemDefaultDevice"));
        if (device == 0) {
            throw new IllegalStateException("No Metal device for the HUD overlay");
        }
        queue = send(device, "newCommandQueue");
        // Lets the main-thread block hand the new layer back; the final field is read from it
        // after onMain returns, so the block must have run by then or the layer stays 0.
        long[] made = new long[1];
        onMain(() -> {
            long created = send(objc_getClass("CAMetalLayer"), "new");
            send(created, "setDevice:", device);
            send(created, "setPixelFormat:", BGRA8);
            set(created, "setFramebufferOnly:", true);
            set(created, "setDisplaySyncEnabled:", false);
            set(created, "setOpaque:", false);
            set(created, "setHidden:", true);
            // Width & height.
            invokePPV(created, sel_getUid("setAutoresizingMask:"), 18, SEND);
            Macos.zPosition(created, 2);
            Macos.resize(created, parent);
            send(parent, "addSublayer:", created);
            made[0] = created;
        });
        layer = made[0];

        // The descriptor from the class factory is autoreleased, so it is retained to outlive the
        // pool; close releases it.
        pass = send(send(objc_getClass("MTLRenderPassDescriptor"), "renderPassDescriptor"), "retain");
        // Not retained: the attachment belongs to the descriptor and stays valid as long as pass
        // is retained.
        attachment = send(send(pass, "colorAttachments"), "objectAtIndexedSubscript:", 0L);
        send(attachment, "setLoadAction:", CLEAR);
        send(attachment, "setStoreAction:", STORE);
        // Set once; with the CLEAR load action every later pass wipes the drawable to this colour.
        clearToNothing();
    }

    /** Copies {@code key} from the parent layer. */
    private void copy(String key) {
        long k = Macos.string(key);
        // The parent's value object is stored on this layer unchanged through key-value coding.
        invokePPPPV(layer, sel_getUid("setValue:forKey:"), send(parent, "valueForKey:", k), k, SEND);
    }

    private void drawableSize(int width, int height) {
        try (MemoryStack stack = stackPush()) {
            // drawableSize is a CGSize struct, so the two ints are widened to doubles, boxed in an
            // NSValue with the matching type encoding, and set by key rather than through a
            // struct-taking setter.
            long value = invokePPPPP(objc_getClass("NSValue"), sel_getUid("valueWithBytes:objCType:"),
                    memAddress(stack.doubles(width, height)), memAddress(stack.ASCII("{CGSize=dd}")), SEND);
            long key = Macos.string("drawableSize");
            invokePPPPV(layer, sel_getUid("setValue:forKey:"), value, key, SEND);
        }
    }

    // Calls setClearColor: through libffi, since MTLClearColor is passed as a struct of four doubles.
    private void clearToNothing() {
        try (MemoryStack stack = stackPush()) {
            // Describes the struct to libffi as four doubles; the trailing 0 ends the element
            // list, and libffi fills in size and alignment during ffi_prep_cif.
            FFIType clearColor = FFIType.calloc(stack).type((short)LibFFI.FFI_TYPE_STRUCT).elements(stack.pointers(
                    ffi_type_double.address(), ffi_type_double.address(),
                    ffi_type_double.address(), ffi_type_double.address(), 0));
            FFICIF cif = FFICIF.calloc(stack);
            // Argument types for the message send: receiver, selector, then the struct by value.
            PointerBuffer types = stack.pointers(ffi_type_pointer.address(),
                    ffi_type_pointer.address(),
                    clearColor.address());
            if (ffi_prep_cif(cif, FFI_DEFAULT_ABI, ffi_type_void, types) != FFI_OK) {
                throw new IllegalStateException("Could not bind setClearColor:");
            }
            // libffi takes a pointer to each argument's storage, so every value is first written
            // onto the stack.
            PointerBuffer arguments = stack.pointers(
                    memAddress(stack.pointers(attachment)),
                    memAddress(stack.pointers(sel_getUid("setClearColor:"))),
                    memAddress(stack.doubles(0, 0, 0, 0)));
            // The call returns void; the 8 zeroed bytes only serve as a return buffer.
            ffi_call(cif, SEND, stack.calloc(8), arguments);
        }
    }

    /** Presents a cleared drawable and shows the layer if it was hidden. */
    void present() {
        Macos.pooled(() -> {
            long drawable = Macos.send(layer, "nextDrawable");
            // With no drawable available the frame is skipped, but the layer below is still
            // unhidden.
            if (drawable == 0) {
                return;
            }
            Macos.send(attachment, "setTexture:", Macos.send(drawable, "texture"));
            long buffer = Macos.send(queue, "commandBuffer");
            // An encoder ended with no draw calls still runs the load and store actions, so the
            // texture is cleared and kept.
            Macos.send(Macos.send(buffer, "renderCommandEncoderWithDescriptor:", pass), "endEncoding");
            Macos.send(buffer, "presentDrawable:", drawable);
            Macos.send(buffer, "commit");
        });
        if (hidden) {
            setHidden(false);
        }
    }

    /** Sizes the layer and refreshes its scale and drawable size. */
    void resize(int width, int height) {
        // Scale is copied before the drawable size is set, and both happen in the same main-thread
        // block as the frame change.
        onMain(() -> {
            Macos.resize(layer, parent);
            copy("contentsScale");
            drawableSize(width, height);
        });
    }

    void hide() {
        if (!hidden) {
            setHidden(true);
        }
    }

    private void setHidden(boolean hide) {
        onMain(() -> Macos.set(layer, "setHidden:", hide));
        // Updated on the calling thread once onMain returns, not inside the block.
        hidden = hide;
    }

    void close() {
        // The layer is detached and released on the main thread; the attachment is not released
        // because the descriptor owns it.
        onMain(() -> {
            send(layer, "removeFromSuperlayer");
            send(layer, "release");
        });
        send(pass, "release");
        send(queue, "release");
        send(device, "release");
    }
}
