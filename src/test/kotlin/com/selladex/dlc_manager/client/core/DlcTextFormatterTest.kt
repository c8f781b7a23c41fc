package com.selladex.dlc_manager.client.core

import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Style
import net.minecraft.network.chat.TextColor
import net.minecraft.util.FormattedCharSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DlcTextFormatterTest {
    private val empty = Style.f_131099_

    /** Text of a sequence with the style of each run of equal styles. */
    private fun runs(seq: FormattedCharSequence): List<Pair<String, Style>> {
        // Neighbouring code points with the same style are merged into one run.
        val out = ArrayList<Pair<String, Style>>()
        seq.m_13731_ { _, style, cp ->
            val ch = String(Character.toChars(cp))
            if (out.isNotEmpty() && out.last().second == style) {
                out[out.size - 1] = out.last().first + ch to style
            } else {
                out.add(ch to style)
            }
            true
        }
        return out
    }

    private fun runs(text: String, base: Style = empty) = runs(DlcTextFormatter.parse(text, base).m_7532_())

    @Test
    fun coloursStylesAndReset() {
        val red = empty.m_131140_(ChatFormatting.RED)
        // § works like & for codes, so "§r" resets everything, while &l adds bold on top of red.
        assertEquals(
            listOf("Red " to red, "Bold" to red.m_131136_(true), " plain" to empty),
            runs("&cRed &lBold§r plain")
        )
        // A colour code drops the extras set before it; codes are case-insensitive.
        assertEquals(
            listOf("a" to empty.m_131162_(true).m_178522_(true), "b" to empty.m_131140_(ChatFormatting.GREEN)),
            runs("&n&ma&Ab")
        )
        // The base style holds until the first reset.
        val italic = empty.m_131155_(true)
        // &r drops the base italic too, not only the codes that came after it.
        assertEquals(
            listOf("x" to italic.m_178524_(true), "y" to empty),
            runs("&kx&ry", italic)
        )
    }

    @Test
    fun hexColoursAndLiteralLeftovers() {
        // &# followed by six hex digits sets an RGB colour.
        assertEquals(
            listOf("Neon" to empty.m_131148_(TextColor.m_131266_(0xFF00AA))),
            runs("&#FF00AANeon")
        )
        // Not a hex colour, not a code, and a trailing marker all stay as text.
        assertEquals(listOf("&#GG0000 &z end&" to empty), runs("&#GG0000 &z end&"))
        // Null input gives empty text.
        assertEquals("", DlcTextFormatter.parse(null).string)
    }

    @Test
    fun splitMultilineWrapsEachSourceLineByWidth() {
        val font = Minecraft.m_91087_().f_91062_
        // 60 px at 6 px per character: ten characters per line.
        val lines = DlcTextFormatter.splitMultiline(font, "&ahello world again\n\n&cred", 60).map { runs(it) }
        val green = empty.m_131140_(ChatFormatting.GREEN)
        assertEquals(
            listOf(
                listOf("hello" to green),
                listOf("world" to green),
                listOf("again" to green),
                emptyList(),
                listOf("red" to empty.m_131140_(ChatFormatting.RED))
            ),
            lines
        )
        // With width 0 every character gets its own line, so "abc" gives 3 lines.
        assertEquals(3, DlcTextFormatter.splitMultiline(font, "abc", 0).size)
        // A source that is only whitespace gives no lines.
        assertTrue(DlcTextFormatter.splitMultiline(font, "  ", 60).isEmpty())
    }
}
