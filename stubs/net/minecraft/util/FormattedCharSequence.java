// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: a run of code points, each
// with its own Style.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    /** accept: visits every code point in order; false if the sink stopped early. */
    boolean m_13731_(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            int index = 0;
            while (index < text.length()) {
                int cp = text.codePointAt(index);
                if (!sink.accept(index, style, cp)) {
                    return false;
                }
                index += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) {
                if (!part.m_13731_(sink)) {
                    return false;
                }
            }
            return true;
        };
    }
}
