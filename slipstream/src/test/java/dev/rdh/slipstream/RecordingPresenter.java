/*
 * A GlPresenter for tests: it records each call, and throws from the calls named in failing.
 */
package dev.rdh.slipstream;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each call is logged as its name followed by its arguments, for example "presentFramebuffer 1
 * 854x480".
 */
public final class RecordingPresenter implements GlPresenter {
    public final List<String> calls = new ArrayList<>();
    public final Set<String> failing = new HashSet<>();

    private void record(String call) {
        calls.add(call);
        // Only the first word of the entry is matched, so adding "present" to failing makes
        // present throw but not presentFramebuffer. The entry is recorded before the throw, so
        // failed calls still appear in calls.
        if (failing.contains(call.split(" ")[0])) {
            throw new IllegalStateException(call + " failed");
        }
    }

    @Override
    public void present(int texture, int width, int height) {
        record("present " + texture + " " + width + "x" + height);
    }

    @Override
    public void presentFramebuffer(int framebuffer, int width, int height) {
        record("presentFramebuffer " + framebuffer + " " + width + "x" + height);
    }

    @Override
    public void pace() {
        record("pace");
    }

    @Override
    public void idle(long nanoseconds) {
        record("idle " + nanoseconds);
    }

    @Override
    public void hide() {
        record("hide");
    }

    @Override
    public void close() {
        record("close");
    }
}
