// Stand-in for Minecraft's net.minecraft.client.gui.Font: fixed metrics (6 px per code point, line
// height 9) and word wrapping that keeps each code point's own Style.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int GLYPH_WIDTH = 6;

    /** lineHeight */
    public final int f_92710_ = 9;

    private final StringSplitter splitter = new StringSplitter(GLYPH_WIDTH);

    public int getLineHeight() {
        return f_92710_;
    }

    /** width(String) */
    public int m_92895_(String text) {
        // Each code point counts a fixed 6 px here, § formatting codes included, whereas the
        // game's Font adds each glyph's own width and skips formatting codes.
        return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    /** width(FormattedText) */
    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    public int width(FormattedText text) {
        return m_92852_(text);
    }

    /** width(FormattedCharSequence) */
    public int m_92724_(FormattedCharSequence seq) {
        int[] count = {0};
        seq.m_13731_((i, s, cp) -> {
            count[0]++;
            return true;
        });
        return count[0] * GLYPH_WIDTH;
    }

    /** getSplitter */
    public StringSplitter m_92865_() {
        return splitter;
    }

    /**
     * split: one sequence per visual line. Breaks at every '\n'; a line wider than maxWidth breaks
     * after its last space that fits (the space is dropped), or mid-word when it has none.
     */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        FormattedCharSequence all = text instanceof Component c
            ? c.m_7532_()
            : FormattedCharSequence.forward(text.getString(), Style.f_131099_);
        List<Integer> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        all.m_13731_((i, s, cp) -> {
            cps.add(cp);
            styles.add(s);
            return true;
        });
        int perLine = Math.max(1, maxWidth / GLYPH_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int lineStart = 0;
        int n = cps.size();
        for (int i = 0; i <= n; i++) {
            if (i < n && cps.get(i) != '\n') {
                continue;
            }
            int start = lineStart;
            while (i - start > perLine) {
                int cut = -1;
                for (int j = start + perLine; j > start; j--) {
                    if (cps.get(j) == ' ') {
                        cut = j;
                        break;
                    }
                }
                if (cut < 0) {
                    lines.add(slice(cps, styles, start, start + perLine));
                    start += perLine;
                } else {
                    lines.add(slice(cps, styles, start, cut));
                    start = cut + 1;
                }
            }
            lines.add(slice(cps, styles, start, i));
            lineStart = i + 1;
        }
        return lines;
    }

    private static FormattedCharSequence slice(List<Integer> cps, List<Style> styles, int from, int to) {
        int[] points = new int[to - from];
        Style[] own = new Style[to - from];
        for (int k = from; k < to; k++) {
            points[k - from] = cps.get(k);
            own[k - from] = styles.get(k);
        }
        return sink -> {
            for (int k = 0; k < points.length; k++) {
                if (!sink.accept(k, own[k], points[k])) {
                    return false;
                }
            }
            return true;
        };
    }
}
