/*
 * Stand-in for lwjgl3ify's main-thread executor. The stand-in game's client thread is the main
 * thread, so a task runs at once on the calling thread.
 */
package me.eigenraven.lwjgl3ify.client;

public final class MainThreadExec {
    private MainThreadExec() {}

    public static void runOnMainThread(Runnable task) {
        task.run();
    }
}
