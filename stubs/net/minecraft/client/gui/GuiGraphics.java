// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: draws nothing, records every
// string drawn so a host or test can print what a screen shows.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /**
     * One string drawn: position as given (before the pose scale), the pose scale in force, and
     * whether it lies wholly outside the current scissor area.
     */
    public record DrawnText(String text, int x, int y, float scale, boolean clipped) {
    }

    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();

    /** Host side: every string drawn, in order. */
    public List<DrawnText> texts() {
        return texts;
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
    }

    /**
     * Draws nothing, as m_280509_ has an empty body, whereas the game's GuiGraphics fills the
     * rectangle.
     */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        m_280509_(x1, y1, x2, y2, argb);
    }

    /** drawString(String): returns the end x. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return 0;
        }
        int width = font.m_92895_(text);
        record(text, x, y, width);
        return x + width;
    }

    /** drawString(Component) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** drawString(FormattedCharSequence) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, plain(text), x, y, color, shadow);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text, x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280614_(font, text, x, y, color, shadow);
    }

    /** drawCenteredString(String) */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    /** drawCenteredString(Component) */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    /** drawCenteredString(FormattedCharSequence) */
    public void m_280364_(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        m_280137_(font, plain(text), centerX, y, color);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        m_280137_(font, text, centerX, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        m_280653_(font, text, centerX, y, color);
    }

    /** renderTooltip(font, lines, mouseX, mouseY): lines are recorded below the pointer. */
    public void m_280245_(Font font, List<FormattedCharSequence> lines, int x, int y) {
        int lineY = y;
        for (FormattedCharSequence line : lines) {
            String text = plain(line);
            // The line is only recorded at the pointer plus (12, -12), with no background and no
            // shift to stay on screen, both of which the game's tooltip does.
            record(text, x + 12, lineY - 12, font.m_92895_(text));
            lineY += font.f_92710_ + 1;
        }
    }

    /** enableScissor */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        // The area is pushed as given, not intersected with the one below it as the game's scissor
        // stack does.
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    /** disableScissor */
    public void m_280618_() {
        scissors.pop();
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        m_280588_(x1, y1, x2, y2);
    }

    public void disableScissor() {
        m_280618_();
    }

    /** blit: a scaled texture region. */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    private void record(String text, int x, int y, int width) {
        float scale = pose.scaleY();
        boolean clipped = false;
        int[] area = scissors.peek();
        if (area != null) {
            int sx = Math.round(x * pose.scaleX());
            int sy = Math.round(y * scale);
            clipped = sx >= area[2] || sx + Math.round(width * pose.scaleX()) <= area[0]
                || sy >= area[3] || sy + Math.round(9 * scale) <= area[1];
        }
        texts.add(new DrawnText(text, x, y, scale, clipped));
    }

    private static String plain(FormattedCharSequence seq) {
        StringBuilder out = new StringBuilder();
        seq.m_13731_((i, s, cp) -> {
            out.appendCodePoint(cp);
            return true;
        });
        return out.toString();
    }
}
