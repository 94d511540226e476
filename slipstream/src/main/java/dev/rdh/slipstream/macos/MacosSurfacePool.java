/*
 * Keeps three IOSurfaces for a layer attached to the given window, hands out the next writable
 * slot in round-robin order after the shown one, and commits a chosen surface as the layer's
 * contents. When Macos.HUD is set, an overlay built on the attached layer's superlayer follows
 * allocate, show, hide and close. shown is the index on screen, or -1 when nothing is.
 */
package dev.rdh.slipstream.macos;

import java.util.function.IntPredicate;

/** Triple-buffers IOSurfaces on a window's layer, with an optional HUD overlay. */
final class MacosSurfacePool {
    static final int SIZE = 3;

    /**
     * Read directly by the presenters; an entry is 0 after release.
     */
    final long[] surfaces = new long[SIZE];

    private final long layer;
    private final MacosHud hud;
    private int shown = -1;

    MacosSurfacePool(long window) {
        layer = Macos.attach(window);
        hud = Macos.HUD ? new MacosHud(Macos.send(layer, "superlayer")) : null;
    }

    void allocate(int width, int height) {
        for (int i = 0; i < SIZE; i++) {
            surfaces[i] = Macos.surface(width, height);
        }
        if (Macos.HUD) {
            hud.resize(width, height);
        }
    }

    /**
     * Returns the next slot to write, skipping the shown slot, slots that are not {@code ready} and
     * any the window server is still using, or -1 if none is free.
     */
    int free(IntPredicate ready) {
        for (int offset = 1; offset <= SIZE; offset++) {
            // With shown at 1 the order is 2, 0, 1, and the last is always skipped; with shown at
            // -1 it is 0, 1, 2.
            int i = (shown + offset) % SIZE;
            if (i != shown && ready.test(i) && !Macos.inUse(surfaces[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Commits the surface at {@code index} to the layer and presents the HUD. */
    void show(int index) {
        Macos.commit(layer, surfaces[index]);
        if (Macos.HUD) {
            hud.present();
        }
        shown = index;
    }

    /** Clears the layer's contents and hides the HUD. */
    void hide() {
        // Nothing is committed when nothing is shown, so repeated hides cost nothing.
        if (shown < 0) {
            return;
        }
        Macos.commit(layer, 0);
        if (Macos.HUD) {
            hud.hide();
        }
        shown = -1;
    }

    /** Releases the surfaces without detaching the layer. */
    void release() {
        for (int i = 0; i < SIZE; i++) {
            if (surfaces[i] != 0) {
                Macos.release(surfaces[i]);
            }
            surfaces[i] = 0;
        }
        shown = -1;
    }

    /** Closes the HUD, detaches the layer and releases the surfaces. */
    void close() {
        if (Macos.HUD) {
            hud.close();
        }
        Macos.detach(layer);
        release();
    }
}
