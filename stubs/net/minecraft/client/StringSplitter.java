// Stand-in for Minecraft's net.minecraft.client.StringSplitter, with the Font's fixed glyph width.
package net.minecraft.client;

import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    private final int glyphWidth;

    public StringSplitter(int glyphWidth) {
        this.glyphWidth = glyphWidth;
    }

    /** componentStyleAtWidth: the style of the code point under pixel x, or null past either end. */
    public Style m_92338_(FormattedCharSequence seq, int x) {
        // A negative x gives null, as in StringSplitter; every code point here counts glyphWidth
        // pixels, not its real width.
        if (x < 0) {
            return null;
        }
        Style[] found = {null};
        int[] left = {0};
        seq.m_13731_((i, style, cp) -> {
            left[0] += glyphWidth;
            if (x < left[0]) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return found[0];
    }
}
