// Stand-in for Minecraft's net.minecraft.network.chat.Style: an immutable value; unset (null)
// fields inherit from the parent component's style.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    /**
     * No hover event or font is held here; the game's Style carries both, compares them in equals
     * and inherits them in applyTo.
     */
    private final ClickEvent clickEvent;
    private final String insertion;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.insertion = insertion;
    }

    /** withBold */
    public Style m_131136_(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    /** withItalic */
    public Style m_131155_(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    /** withUnderlined */
    public Style m_131162_(Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, clickEvent, insertion);
    }

    /** withStrikethrough */
    public Style m_178522_(Boolean value) {
        return new Style(color, bold, italic, underlined, value, obfuscated, clickEvent, insertion);
    }

    /** withObfuscated */
    public Style m_178524_(Boolean value) {
        return new Style(color, bold, italic, underlined, strikethrough, value, clickEvent, insertion);
    }

    /** withInsertion */
    public Style m_131138_(String value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, value);
    }

    /** withColor(ChatFormatting): a format code that is no colour clears the colour. */
    public Style m_131140_(ChatFormatting formatting) {
        Integer rgb = formatting == null ? null : formatting.m_126665_();
        return m_131148_(rgb == null ? null : TextColor.m_131266_(rgb));
    }

    /** withColor(TextColor) */
    public Style m_131148_(TextColor value) {
        return new Style(value, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    /** withColor(int rgb) */
    public Style m_178520_(int rgb) {
        return m_131148_(TextColor.m_131266_(rgb));
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent value) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, value, insertion);
    }

    /** getClickEvent */
    public ClickEvent m_131182_() {
        return clickEvent;
    }

    /** getInsertion */
    public String m_131189_() {
        return insertion;
    }

    /** applyFormat: what MutableComponent.withStyle(ChatFormatting) does. */
    Style applyFormat(ChatFormatting f) {
        switch (f) {
            case RESET:
                return f_131099_;
            case BOLD:
                return m_131136_(true);
            case ITALIC:
                return m_131155_(true);
            case UNDERLINE:
                return m_131162_(true);
            case STRIKETHROUGH:
                return m_178522_(true);
            case OBFUSCATED:
                return m_178524_(true);
            default:
                return m_131140_(f);
        }
    }

    /** applyTo: fields set here win, unset ones come from the parent. */
    Style applyTo(Style parent) {
        if (this == f_131099_) {
            return parent;
        }
        if (parent == f_131099_) {
            return this;
        }
        return new Style(
            color != null ? color : parent.color,
            bold != null ? bold : parent.bold,
            italic != null ? italic : parent.italic,
            underlined != null ? underlined : parent.underlined,
            strikethrough != null ? strikethrough : parent.strikethrough,
            obfuscated != null ? obfuscated : parent.obfuscated,
            clickEvent != null ? clickEvent : parent.clickEvent,
            insertion != null ? insertion : parent.insertion);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s
            && Objects.equals(color, s.color)
            && Objects.equals(bold, s.bold)
            && Objects.equals(italic, s.italic)
            && Objects.equals(underlined, s.underlined)
            && Objects.equals(strikethrough, s.strikethrough)
            && Objects.equals(obfuscated, s.obfuscated)
            && Objects.equals(clickEvent, s.clickEvent)
            && Objects.equals(insertion, s.insertion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }
}
