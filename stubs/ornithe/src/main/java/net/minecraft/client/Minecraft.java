/*
 * Stand-in for the older game's client, under Ornithe's names: m_20213497 is the instance,
 * f_58088711 the options, m_17688331 the main render target, and m_13054060 renders the loading
 * screen into a render target of its own, draws that to the screen and updates the display.
 */
package net.minecraft.client;

import net.minecraft.unmapped.C_06196994;
import net.minecraft.unmapped.C_76792751;

import org.lwjgl.opengl.Display;

public class Minecraft {
    private static Minecraft instance;

    public C_76792751 f_58088711 = new C_76792751();
    private final C_06196994 mainTarget = new C_06196994();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_20213497() {
        return instance;
    }

    public C_06196994 m_17688331() {
        return mainTarget;
    }

    public void m_13054060() {
        C_06196994 loadingScreen = new C_06196994();
        System.out.println("  loading screen rendered into target " + loadingScreen.f_51909452);
        loadingScreen.m_00265154(Display.getWidth(), Display.getHeight());
        Display.update();
    }
}
