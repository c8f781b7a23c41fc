/*
 * Converts strings carrying legacy `§`/`&` format codes and `&#RRGGBB` hex colors into chat
 * components, and wraps such strings into width-limited lines. parse walks the text once,
 * buffering plain characters and handing the buffer to appendCurrent whenever a recognised code is
 * about to change the running color or decoration flags. splitMultiline breaks input at line
 * terminators, parses each piece and lets the font wrap the result. All parse state is local to a
 * call, so the object itself holds nothing mutable.
 */
package com.selladex.dlc_manager.client.core

import kotlin.math.max
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.Font
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import net.minecraft.network.chat.TextColor
import net.minecraft.util.FormattedCharSequence

object DlcTextFormatter {
    @JvmStatic
    fun parse(text: String?): Component {
        // Uses Style.f_131099_ as the base style for every run until a reset code.
        return parse(text, Style.f_131099_)
    }

    /**
     * Supports Minecraft legacy formatting (`§` and `&`) and hex colors (`&#RRGGBB`).
     *
     * Examples:
     * - `&cError`
     * - `§6Warning`
     * - `Normal &l&6Important &r text`
     * - `&#FF00AANeon`
     */
    @JvmStatic
    fun parse(text: String?, baseStyle: Style): Component {
        // Null and empty input return early, before any root component is built.
        if (text == null || text.isEmpty()) {
            return Component.m_237119_()
        }

        // Root that collects every styled run; it holds no text of its own.
        val result = Component.m_237113_("")
        val current = StringBuilder()
        var i = 0
        var currentColor: TextColor? = null
        var extraBold = false
        var extraItalic = false
        var extraUnderline = false
        var extraStrikethrough = false
        var extraObfuscated = false
        // Cleared only by a reset code, and nothing sets it back, so after a reset every later run
        // starts from Style.f_131099_ instead of baseStyle.
        var inheritBaseStyle = true

        while (i < text.length) {
            val c = text[i]
            // A marker needs a following character, so a trailing `§` or `&` falls through and is
            // kept as literal text.
            if ((c == '§' || c == '&') && i + 1 < text.length) {
                val code = text[i + 1]

                // The hex form needs `#` plus six digits, so index i + 7 must exist: for
                // `&#FF00AA` at i = 0 the last digit sits at index 7. This applies after `§` as
                // well as after `&`.
                if (code == '#' && i + 7 < text.length && isHexColor(text, i + 2)) {
                    // Flush text gathered under the old style before the color changes.
                    appendCurrent(
                        result,
                        current,
                        baseStyle,
                        inheritBaseStyle,
                        currentColor,
                        extraBold,
                        extraItalic,
                        extraUnderline,
                        extraStrikethrough,
                        extraObfuscated
                    )
                    val hex = text.substring(i + 2, i + 8)
                    // Six hex digits always fit an Int, at most 0xFFFFFF = 16777215.
                    val rgb = hex.toInt(16)
                    currentColor = TextColor.m_131266_(rgb)
                    // Like a legacy color code below, a hex color clears all decoration flags, so
                    // in `&l&#FF0000x` the x is not bold.
                    extraBold = false
                    extraItalic = false
                    extraUnderline = false
                    extraStrikethrough = false
                    extraObfuscated = false
                    i += 8
                    continue
                }

                // Lowercasing makes `&C` act like `&c`; when the lookup gives null, the marker and
                // its character are kept as literal text.
                val formatting = ChatFormatting.m_126645_(Character.toLowerCase(code))
                if (formatting != null) {
                    appendCurrent(
                        result,
                        current,
                        baseStyle,
                        inheritBaseStyle,
                        currentColor,
                        extraBold,
                        extraItalic,
                        extraUnderline,
                        extraStrikethrough,
                        extraObfuscated
                    )

                    // Reset drops the color and flags and also stops inheriting baseStyle for the
                    // rest of the string.
                    if (formatting == ChatFormatting.RESET) {
                        inheritBaseStyle = false
                        currentColor = null
                        extraBold = false
                        extraItalic = false
                        extraUnderline = false
                        extraStrikethrough = false
                        extraObfuscated = false
                    } else if (formatting.m_126664_()) {
                        currentColor = formatting.m_126665_()?.let { TextColor.m_131266_(it) }
                        extraBold = false
                        extraItalic = false
                        extraUnderline = false
                        extraStrikethrough = false
                        extraObfuscated = false
                    } else when (formatting) {
                        ChatFormatting.BOLD -> extraBold = true
                        ChatFormatting.ITALIC -> extraItalic = true
                        ChatFormatting.UNDERLINE -> extraUnderline = true
                        ChatFormatting.STRIKETHROUGH -> extraStrikethrough = true
                        ChatFormatting.OBFUSCATED -> extraObfuscated = true
                        else -> {
                        }
                    }

                    i += 2
                    continue
                }
            }

            current.append(c)
            i++
        }

        // Flush the text after the last code, which would otherwise be lost.
        appendCurrent(
            result,
            current,
            baseStyle,
            inheritBaseStyle,
            currentColor,
            extraBold,
            extraItalic,
            extraUnderline,
            extraStrikethrough,
            extraObfuscated
        )
        return result
    }

    /**
     * Splits a text to fit the given width while preserving color/format codes across wrapped lines.
     * Supports legacy (`§`/`&`) and hex (`&#RRGGBB`).
     */
    @JvmStatic
    fun splitMultiline(font: Font?, text: String?, maxWidth: Int): List<FormattedCharSequence> {
        val lines = ArrayList<FormattedCharSequence>()
        if (font == null || text == null || text.isBlank()) {
            return lines
        }

        // `\R` treats `\r\n` as a single break. Each piece is parsed on its own, so a code on one
        // line does not carry into the next.
        val rawLines = text.split("\\R".toRegex())
        for (rawLine in rawLines) {
            // Empty lines become f_13691_ so blank gaps survive; whitespace-only lines still go
            // through parse.
            if (rawLine.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_)
                continue
            }

            val parsed = parse(rawLine)
            // max(1, maxWidth) turns a zero or negative width into 1 before it reaches the font.
            val split = font.m_92923_(parsed, max(1, maxWidth))
            lines.addAll(split)
        }

        return lines
    }

    /**
     * Returns false when fewer than six characters remain from start.
     */
    private fun isHexColor(text: String, start: Int): Boolean {
        if (start + 6 > text.length) {
            return false
        }

        for (i in start until start + 6) {
            val c = text[i]
            val hex = (c in '0'..'9') || (c in 'a'..'f') || (c in 'A'..'F')
            if (!hex) {
                return false
            }
        }

        return true
    }

    /**
     * Starts from baseStyle, or from Style.f_131099_ after a reset, layers the color and each true
     * flag on top, appends the buffered text with that style to out and empties the buffer. A
     * false flag adds nothing, so a base style that is already bold stays bold.
     */
    private fun appendCurrent(
        out: MutableComponent,
        current: StringBuilder,
        baseStyle: Style,
        inheritBaseStyle: Boolean,
        currentColor: TextColor?,
        extraBold: Boolean,
        extraItalic: Boolean,
        extraUnderline: Boolean,
        extraStrikethrough: Boolean,
        extraObfuscated: Boolean
    ) {
        // Back-to-back codes such as `&l&6` reach here with an empty buffer; returning skips an
        // empty run.
        if (current.isEmpty()) {
            return
        }

        var style = if (inheritBaseStyle) {
            baseStyle
        } else {
            Style.f_131099_
        }

        if (currentColor != null) {
            style = style.m_131148_(currentColor)
        }
        if (extraBold) {
            style = style.m_131136_(true)
        }
        if (extraItalic) {
            style = style.m_131155_(true)
        }
        if (extraUnderline) {
            style = style.m_131162_(true)
        }
        if (extraStrikethrough) {
            style = style.m_178522_(true)
        }
        if (extraObfuscated) {
            style = style.m_178524_(true)
        }

        out.m_7220_(Component.m_237113_(current.toString()).m_130948_(style))
        // parse keeps appending to this same builder, so it must be emptied here.
        current.setLength(0)
    }
}
