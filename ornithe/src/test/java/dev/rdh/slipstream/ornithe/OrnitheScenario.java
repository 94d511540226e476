/*
 * Run through the loader stand-in by RenderTargetTest: draws render targets and updates the
 * display with a recording GlPresenter in Presentation, and prints the GL write masks the draws
 * leave and what the presenter was asked.
 */
package dev.rdh.slipstream.ornithe;

import dev.rdh.slipstream.RecordingPresenter;
import dev.rdh.slipstream.StandIn;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_06196994;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

public final class OrnitheScenario {
    public static void main(String[] args) {
        Display.create();
        Minecraft minecraft = new Minecraft();
        RecordingPresenter presenter = new RecordingPresenter();
        // Writes the recorder into Presentation's static presenter field so every frame below
        // reports its presenter calls.
        StandIn.set(Presentation.class, "presenter", presenter);
        C_06196994 target = minecraft.m_17688331();
        int width = Display.getWidth();
        int height = Display.getHeight();

        System.out.println("== loading screen");
        // Printed under the loading screen marker; RenderTargetTest expects it to render into and
        // draw target 2.
        minecraft.m_13054060();
        System.out.println("== main target drawn");
        target.m_40623387(width, height, true);
        // Reads the masks right after the draw, so the test can see whether depth and colour
        // writes are left on; the test expects true and 1111.
        printMasks();
        Display.update();
        System.out.println("== main target drawn the older way");
        target.m_00265154(width, height);
        printMasks();
        Display.update();
        System.out.println("== other target drawn");
        new C_06196994().m_40623387(width, height, true);
        Display.update();
        System.out.println("== hidden");
        // Hides the current GLFW window so the hidden section can check that the presenter is
        // asked to hide.
        GLFW.glfwHideWindow(GLFW.glfwGetCurrentContext());
        target.m_40623387(width, height, true);
        Display.update();
        // Strips each " WxH" size from the calls so the expected list does not depend on the
        // display size. For example, "presentFramebuffer 1 854x480" becomes "presentFramebuffer
        // 1".
        System.out.println("== presenter " + String.join(", ", presenter.calls).replace(" " + width + "x" + height, ""));
    }

    private static void printMasks() {
        // Four bytes, one each for red, green, blue and alpha, printed back to back as 1 or 0.
        ByteBuffer colour = BufferUtils.createByteBuffer(4);
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colour);
        System.out.println("  depth writes " + GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK) + ", colour writes "
                + colour.get(0) + colour.get(1) + colour.get(2) + colour.get(3));
    }
}
