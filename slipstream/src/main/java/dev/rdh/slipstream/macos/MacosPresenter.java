/*
 * Copies each frame from a caller's GL texture or framebuffer into one of the pool's
 * IOSurface-backed rectangle textures with a vertically flipped blit, then commits that surface to
 * the window's layer. All GL state the copy touches (framebuffer bindings, rectangle texture,
 * scissor, sRGB) is saved first and restored afterwards. Every call must come from the thread and
 * context the presenter was built on. A timing controller picks per frame between a strict regime,
 * which waits on each frame's fence, and an overlap regime, which deletes the fence at once. It
 * periodically trials the other regime with growing backoff and compares median frame costs.
 */
package dev.rdh.slipstream.macos;

import dev.rdh.slipstream.GlPresenter;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL32.*;

/** Presents OpenGL frames through a pool of IOSurfaces attached to a Cocoa window. */
public final class MacosPresenter implements GlPresenter {
    /**
     * The context current at construction; checkContext rejects calls made under any other
     * context.
     */
    private final long context, window;
    private final MacosSurfacePool pool;
    private final Thread owner = Thread.currentThread();
    /**
     * GL names kept parallel to pool.surfaces; created in resize and reset to 0 in
     * releaseSurfaces.
     */
    private final int[] textures = new int[MacosSurfacePool.SIZE], framebuffers = new int[MacosSurfacePool.SIZE];
    /**
     * width and height are the size the surfaces were allocated for; 0 before the first frame or
     * after a failed resize, so the next frame reallocates.
     */
    private int sourceFramebuffer, width, height;

    /**
     * Scratch storage for saving the colour write mask and clear colour around the alpha clear.
     */
    private final ByteBuffer mask = BufferUtils.createByteBuffer(4);
    private final float[] clear = new float[4];

    private boolean closed;

    public MacosPresenter(long window) {
        if (window == 0) {
            throw new IllegalArgumentException("Missing Cocoa window");
        }
        context = Macos.currentContext();
        if (context == 0) {
            throw new IllegalStateException("No current OpenGL context");
        }

        this.window = window;
        pool = new MacosSurfacePool(window);
    }

    @Override
    public void present(int texture, int width, int height) {
        if (texture == 0) {
            throw new IllegalArgumentException("Invalid texture");
        }
        // Framebuffer 0 here is a placeholder; the texture path swaps in sourceFramebuffer.
        present(texture, 0, width, height);
    }

    @Override
    public void presentFramebuffer(int framebuffer, int width, int height) {
        // Zero passes the check, so the default framebuffer can be the source.
        if (framebuffer < 0) {
            throw new IllegalArgumentException("Invalid framebuffer");
        }
        present(0, framebuffer, width, height);
    }

    private void present(int texture, int framebuffer, int width, int height) {
        checkContext();
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid frame");
        }

        // Captured before any change and restored in finally, so even a throwing frame leaves the
        // bindings as they were.
        int read = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        int draw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        int rectangle = glGetInteger(GL_TEXTURE_BINDING_RECTANGLE);
        boolean scissor = glIsEnabled(GL_SCISSOR_TEST);
        boolean srgb = glIsEnabled(GL_FRAMEBUFFER_SRGB);
        try {
            // Runs on every frame, dropped ones included, so the regime controller sees every
            // interval.
            measure();

            if (this.width != width || this.height != height) {
                // Any size change reallocates all surfaces and their textures and framebuffers.
                resize(width, height);
            }

            // Every slot counts as ready, so only the shown slot and slots the window server still
            // uses are skipped.
            int next = pool.free(__ -> true);
            if (next < 0) {
                // With no free slot the frame is dropped, but a fence is still made and finished,
                // so strict mode still waits for the GL work issued so far.
                finish(submit());
                return;
            }

            if (texture != 0) {
                if (sourceFramebuffer == 0) {
                    sourceFramebuffer = glGenFramebuffers();
                }
                framebuffer = sourceFramebuffer;
            }

            // Read the source in its own colour space.
            glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
            if (texture != 0) {
                // The texture is attached as a 2D texture at level 0, replacing whatever the
                // shared source framebuffer held last frame.
                glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
            }
            requireFramebuffer(GL_FRAMEBUFFER);

            // Scissor would clip both the alpha clear and the blit; sRGB is turned off so the blit
            // copies values without conversion.
            glDisable(GL_SCISSOR_TEST);
            glDisable(GL_FRAMEBUFFER_SRGB);

            if (!Macos.CONTENTS_OPAQUE) {
                // Force the source's alpha to opaque, then restore the write mask and clear colour.
                glGetBooleanv(GL_COLOR_WRITEMASK, mask);
                glGetFloatv(GL_COLOR_CLEAR_VALUE, clear);
                glColorMask(false, false, false, true);
                glClearColor(0, 0, 0, 1);
                glClear(GL_COLOR_BUFFER_BIT);
                // After this the caller's mask and clear colour are as before; only the source's
                // alpha has changed.
                glColorMask(mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0);
                glClearColor(clear[0], clear[1], clear[2], clear[3]);
            }

            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffers[next]);
            // Destination Y runs from height down to 0, flipping the image: source row 0 lands on
            // destination row height-1. Sizes match one to one, so nearest filtering copies
            // exactly.
            glBlitFramebuffer(
                    0, 0, width, height,
                    0, height, width, 0,
                    GL_COLOR_BUFFER_BIT, GL_NEAREST);

            // The fence covers the blit; the surface is committed before finish, so in strict mode
            // the wait comes after the show.
            long frame = submit();
            pool.show(next);
            finish(frame);
        } finally {
            // Read and draw bindings are restored separately because binding GL_FRAMEBUFFER above
            // changed both.
            glBindFramebuffer(GL_READ_FRAMEBUFFER, read);
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, draw);
            glBindTexture(GL_TEXTURE_RECTANGLE, rectangle);
            if (scissor) {
                glEnable(GL_SCISSOR_TEST);
            }
            if (srgb) {
                glEnable(GL_FRAMEBUFFER_SRGB);
            }
        }
    }

    // Time the CPU spends every frame, folded into one measurement.
    private long lastFrame, idle, work;

    // Work thresholds for choosing a regime, in nanoseconds.
    private static final long
            STRICT_ABOVE = 8_300_000,
            OVERLAP_BELOW = 5_000_000;

    // Tolerance for strict's median frame cost relative to overlap's.
    private static final double MAX_STRICT_COST = 1.10;

    // Frames to ignore after a regime change, and frames before a trial is judged.
    private static final int SETTLE = 8, TRIAL = 32;

    // Backoff between trials of the other regime, in nanoseconds.
    private static final long FIRST_RETRY = 2_000_000_000L, LAST_RETRY = 16_000_000_000L;

    // Start strict, waiting on each frame's fence.
    private boolean strict = true, trial;
    /**
     * sinceSwitch counts decisions since the last switch. The counts total all samples taken and
     * may exceed the array length, since the arrays are written as rings.
     */
    private int sinceSwitch, strictCount, overlapCount;
    /**
     * retryAt is an absolute nanoTime, 0 at first; retryDelay goes 2 s, 4 s, 8 s, 16 s and then
     * stays at 16 s.
     */
    private long retryAt, retryDelay = FIRST_RETRY;
    /**
     * Rings holding each regime's most recent 24 frame costs.
     */
    private final long[] strictFrames = new long[24], overlapFrames = new long[24];

    @Override
    public void idle(long nanos) {
        // Summed until the next frame, where measure subtracts it from the interval.
        idle += nanos;
    }

    private void measure() {
        long now = System.nanoTime();

        if (lastFrame != 0) {
            // Interval minus reported idle time, never negative: a 16 ms interval with 10 ms idle
            // gives 6 ms of work.
            long frame = Math.max(0, now - lastFrame - idle);
            // Moving average with weight 1/8, seeded by the first sample: work 8 ms and frame 16
            // ms give 8 + 1 = 9 ms. Integer division truncates.
            work = work == 0 ? frame : work + (frame - work) / 8;
            decide(now, frame);
        }
        lastFrame = now;
        idle = 0;
    }

    private void decide(long now, long frame) {
        // Cheap frames always overlap; reset the samples and the backoff.
        if (work < OVERLAP_BELOW) {
            if (strict) {
                switchTo(false);
            }
            strictCount = 0;
            overlapCount = 0;
            trial = false;
            retryDelay = FIRST_RETRY;
            return;
        }

        // In overlap with no strict samples, stay unless the work exceeds STRICT_ABOVE.
        if (!strict && strictCount == 0 && work <= STRICT_ABOVE) {
            return;
        }

        // Samples are taken from the 9th through the 32nd frame after a switch, exactly 24, which
        // fills one ring before judgment.
        if (++sinceSwitch > SETTLE) {  // transients after a switch
            if (strict) {
                strictFrames[strictCount++ % strictFrames.length] = frame;
            } else {
                overlapFrames[overlapCount++ % overlapFrames.length] = frame;
            }
        }
        if (sinceSwitch < TRIAL) {
            return;
        }

        if (trial) {
            trial = false;
            boolean wantStrict;
            if (strictCount == 0 || overlapCount == 0) {
                // Without samples from both regimes, keep the current one.
                wantStrict = strict;
            } else {
                // Strict wins when its median is within 10% of overlap's: 10.5 ms against 10 ms
                // keeps strict, 11.5 ms against 10 ms picks overlap.
                wantStrict = median(strictFrames, strictCount) <= median(overlapFrames, overlapCount) * MAX_STRICT_COST;
            }
            if (wantStrict != strict) {
                switchTo(wantStrict);
            }
            // The backoff grows after every judged trial, whatever its outcome.
            retryAt = now + retryDelay;
            retryDelay = Math.min(retryDelay * 2, LAST_RETRY);
            return;
        }

        // A trial starts when the backoff has expired or the other regime has no samples; the
        // regime being switched to loses its old samples, so the judgment compares fresh ones.
        if (now >= retryAt || (strict ? overlapCount : strictCount) == 0) {
            if (strict) {
                overlapCount = 0;
            } else {
                strictCount = 0;
            }
            switchTo(!strict);
            trial = true;
        }
    }

    /**
     * Resetting sinceSwitch restarts both the settle window and the trial window.
     */
    private void switchTo(boolean strict) {
        this.strict = strict;
        sinceSwitch = 0;
    }

    /**
     * The caller guarantees count > 0. Only the first min(count, 24) slots are used, and for an
     * even length the upper middle is taken, so 24 samples give index 12.
     */
    private static long median(long[] frames, int count) {
        long[] sorted = Arrays.copyOf(frames, Math.min(count, frames.length));
        Arrays.sort(sorted);
        return sorted[sorted.length / 2];
    }

    private void finish(long sync) {
        if (strict) {
            awaitGpu(sync);
        } else {
            glDeleteSync(sync);
        }
    }

    // Fences the frame's commands and flushes them to the GPU.
    private static long submit() {
        // Returns 0 if the fence cannot be made; only the strict path checks for that.
        long sync = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        glFlush();
        return sync;
    }

    private static void awaitGpu(long sync) {
        if (sync == 0) {
            throw new IllegalStateException("glFenceSync failed");
        }
        // Waits at most one second; the commands were already flushed in submit. A timeout is not
        // treated as failure, and the sync is deleted either way.
        int result = glClientWaitSync(sync, 0, 1_000_000_000);
        glDeleteSync(sync);
        if (result == GL_WAIT_FAILED) {
            throw new IllegalStateException("glClientWaitSync failed: 0x" + Integer.toHexString(glGetError()));
        }
    }

    @Override
    public void pace() {
        checkContext();
        long start = System.nanoTime();
        Macos.pace(window);
        // Time blocked in pacing counts as idle, so waiting for the display is not measured as
        // work.
        idle += System.nanoTime() - start;
    }

    @Override
    public void hide() {
        checkContext();
        pool.hide();
    }

    private void resize(int width, int height) {
        // The layer stops showing a surface before that surface is released.
        pool.hide();
        releaseSurfaces();
        this.width = width;
        this.height = height;
        try {
            pool.allocate(width, height);
            for (int i = 0; i < MacosSurfacePool.SIZE; i++) {
                textures[i] = glGenTextures();
                glBindTexture(GL_TEXTURE_RECTANGLE, textures[i]);
                // Backs the rectangle texture bound just above with the IOSurface, so the bind
                // must come first.
                int error = Macos.texture(context, pool.surfaces[i], width, height);
                if (error != 0) {
                    throw new IllegalStateException("CGLTexImageIOSurface2D failed: " + error);
                }
                framebuffers[i] = glGenFramebuffers();
                glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffers[i]);
                glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_RECTANGLE, textures[i], 0);
                requireFramebuffer(GL_DRAW_FRAMEBUFFER);
            }
        } catch (RuntimeException | Error failure) {
            // Partial GL names and surfaces are freed and the size is zeroed, so the next frame
            // retries the allocation.
            releaseSurfaces();
            this.height = this.width = 0;
            throw failure;
        }
    }

    private static void requireFramebuffer(int target) {
        if (glCheckFramebufferStatus(target) != GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Presentation framebuffer incomplete");
        }
    }

    private void checkContext() {
        if (closed) {
            throw new IllegalStateException("Presenter is closed");
        }
        if (Thread.currentThread() != owner || Macos.currentContext() != context) {
            throw new IllegalStateException("Presentation requires the original OpenGL thread and context");
        }
    }

    private void releaseSurfaces() {
        for (int i = 0; i < MacosSurfacePool.SIZE; i++) {
            if (framebuffers[i] != 0) {
                glDeleteFramebuffers(framebuffers[i]);
            }
            if (textures[i] != 0) {
                glDeleteTextures(textures[i]);
            }
            framebuffers[i] = textures[i] = 0;
        }
        // Surfaces go after the GL objects that reference them.
        pool.release();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        checkContext();
        Macos.stopDisplayLink();
        releaseSurfaces();
        pool.close();
        if (sourceFramebuffer != 0) {
            glDeleteFramebuffers(sourceFramebuffer);
        }
        // Set only once cleanup succeeds; if a step throws, the presenter stays open.
        closed = true;
    }
}
