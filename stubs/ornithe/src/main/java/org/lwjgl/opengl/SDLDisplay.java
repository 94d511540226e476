/*
 * Stand-in for legacy-lwjgl3's SDL window behind LWJGL 2's Display: a real SDL window whose
 * OpenGL context is made current. update swaps its buffers and pumps its events.
 */
package org.lwjgl.opengl;

import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.sdl.SDLError.SDL_GetError;
import static org.lwjgl.sdl.SDLEvents.SDL_PumpEvents;
import static org.lwjgl.sdl.SDLInit.*;
import static org.lwjgl.sdl.SDLVideo.*;

final class SDLDisplay implements Display.Window {
    private final long window;
    private final long context;

    SDLDisplay(int width, int height) {
        if (!SDL_Init(SDL_INIT_VIDEO)) {
            throw new IllegalStateException("SDL could not start: " + SDL_GetError());
        }
        window = SDL_CreateWindow("Minecraft (stand-in)", width, height, SDL_WINDOW_OPENGL);
        context = window == 0L ? 0L : SDL_GL_CreateContext(window);
        if (context == 0L || !SDL_GL_MakeCurrent(window, context)) {
            throw new IllegalStateException("SDL could not open a window: " + SDL_GetError());
        }
        GL.createCapabilities();
    }

    @Override
    public boolean isVisible() {
        return (SDL_GetWindowFlags(window) & (SDL_WINDOW_HIDDEN | SDL_WINDOW_MINIMIZED)) == 0;
    }

    @Override
    public int width() {
        return size()[0];
    }

    @Override
    public int height() {
        return size()[1];
    }

    private int[] size() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            var width = stack.mallocInt(1);
            var height = stack.mallocInt(1);
            SDL_GetWindowSizeInPixels(window, width, height);
            return new int[] {width.get(0), height.get(0)};
        }
    }

    @Override
    public void update() {
        SDLVideo.SDL_GL_SwapWindow(window);
        SDL_PumpEvents();
    }

    @Override
    public void destroy() {
        SDL_GL_DestroyContext(context);
        SDL_DestroyWindow(window);
        SDL_Quit();
    }
}
