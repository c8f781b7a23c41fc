// Stand-in for Minecraft's net.minecraft.util.FormattedCharSink.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Receives one code point with its own style; returning false stops the iteration. */
    boolean accept(int index, Style style, int codePoint);
}
