// Stand-in for Minecraft's net.minecraft.network.chat.Component: literal, translatable and empty
// text trees with styles and siblings.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    /** translatable(key) */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new TranslatableContents(key, new Object[0]));
    }

    /** translatable(key, args) */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    /** literal(text) */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    /** empty() */
    static MutableComponent m_237119_() {
        return new MutableComponent(new LiteralContents(""));
    }

    static MutableComponent translatable(String key, Object... args) {
        return m_237110_(key, args);
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    static MutableComponent empty() {
        return m_237119_();
    }

    /** getContents */
    ComponentContents m_214077_();

    /** copy: same contents and style, a new sibling list. */
    MutableComponent m_6881_();

    /** getVisualOrderText: every code point of the tree with its inherited style. */
    FormattedCharSequence m_7532_();
}
