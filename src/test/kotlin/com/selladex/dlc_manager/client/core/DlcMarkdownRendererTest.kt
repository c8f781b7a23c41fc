/*
 * Checks how DlcMarkdownRenderer turns markdown into wrapped FormattedCharSequence lines for the
 * client font: heading scale, rules, lists, quotes, code spans and blocks, inline styles and
 * links. The helpers read each line back through its code-point visitor, as plain text or as the
 * style at one word, so the asserts compare text and Style values rather than drawn pixels. Widths
 * default to 400 px.
 */
package com.selladex.dlc_manager.client.core

import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Style
import net.minecraft.util.FormattedCharSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DlcMarkdownRendererTest {
    private val font = Minecraft.m_91087_().f_91062_
    private val empty = Style.f_131099_

    private fun text(line: FormattedCharSequence): String {
        val out = StringBuilder()
        // Returning true keeps the visit going to the end of the line.
        line.m_13731_ { _, _, cp -> out.appendCodePoint(cp); true }
        return out.toString()
    }

    /** Style of the first code point of [word] in the line. */
    private fun styleOf(line: FormattedCharSequence, word: String): Style? {
        // at is -1 when word is absent; no code point then matches and the result stays null.
        val at = text(line).indexOf(word)
        var found: Style? = null
        var i = 0
        line.m_13731_ { _, style, _ ->
            if (i++ == at) found = style
            // Returning false once past at stops the visit right after the first code point of
            // word.
            i <= at
        }
        return found
    }

    private fun wrap(markdown: String, width: Int = 400) = DlcMarkdownRenderer.wrapMarkdown(font, markdown, width)

    @Test
    fun headingsScaleAndRules() {
        val lines = wrap("# Title\n\nBody\n\n---\n\n### Small")
        // Blank lines between blocks produce no line of their own, while the rule becomes a
        // single-space line.
        assertEquals(listOf("Title", "Body", " ", "Small"), lines.map { text(it) })
        // Level one scales by 1.35, level three by 1.10 and body text by 1.
        assertEquals(1.35f, DlcMarkdownRenderer.getHeadingScale(font, lines[0], 400))
        assertEquals(1f, DlcMarkdownRenderer.getHeadingScale(font, lines[1], 400))
        assertEquals(1.10f, DlcMarkdownRenderer.getHeadingScale(font, lines[3], 400))
        // "Title" measures 30 px, so a 36 px box caps the scale at 1.2.
        assertEquals(1.2f, DlcMarkdownRenderer.getHeadingScale(font, lines[0], 36))
        // A 9 px base height at scale 1.35 is 12.15, which comes out as 12.
        assertEquals(12, DlcMarkdownRenderer.getLineHeight(font, lines[0], 9, 400))
        assertEquals(listOf(false, false, true, false), lines.map { DlcMarkdownRenderer.isHrLine(it) })
        // A wrapped heading keeps its marker on every line.
        val wrapped = wrap("## Long heading text", 60)
        assertEquals(listOf("Long", "heading", "text"), wrapped.map { text(it) })
        assertTrue(wrapped.all { DlcMarkdownRenderer.getHeadingScale(font, it, 400) == 1.20f })
    }

    @Test
    fun listsQuotesAndCode() {
        // Unordered items get a bullet, while ordered items keep their own numbers, here starting
        // from 3.
        assertEquals(listOf("• a", "• b", "3. x", "4. y"), wrap("- a\n- b\n\n3. x\n4. y").map { text(it) })
        val quote = wrap("> quoted").single()
        assertEquals("> quoted", text(quote))
        assertEquals(empty.m_131140_(ChatFormatting.GRAY), styleOf(quote, ">"))
        val code = wrap("*see `x=1` now*").single()
        assertEquals("see x=1 now", text(code))
        assertEquals(empty.m_131155_(true), styleOf(code, "see"))
        // The code span is gray with italic explicitly false, so it does not take the surrounding
        // emphasis.
        assertEquals(empty.m_131140_(ChatFormatting.GRAY).m_131155_(false), styleOf(code, "x=1"))
        // Whitespace-only input yields no lines at all.
        assertTrue(wrap(" ").isEmpty())
    }

    @Test
    fun codeBlocksKeepTheirText() {
        val lines = wrap("Intro\n\n```\nx = 1\ny = 2\n```\n\n    &cplain")
        // Both the fenced block and the four-space indented line keep their text as written, so &c
        // is not read as a colour code.
        assertEquals(listOf("Intro", "x = 1", "y = 2", "&cplain"), lines.map { text(it) })
        assertEquals(empty.m_131140_(ChatFormatting.GRAY), styleOf(lines[1], "x"))
    }

    @Test
    fun inlineStylesAndLinks() {
        val line = wrap("~~gone~~ **bold** ++under++ [site](http://127.0.0.1:8080/page) &cred").single()
        // The markers are stripped: ~~ strikes, ** bolds, ++ underlines, the link shows only its
        // label and &c colours red.
        assertEquals("gone bold under site red", text(line))
        assertEquals(empty.m_178522_(true), styleOf(line, "gone"))
        assertEquals(empty.m_131136_(true), styleOf(line, "bold"))
        assertEquals(empty.m_131162_(true), styleOf(line, "under"))
        assertEquals(empty.m_131140_(ChatFormatting.RED), styleOf(line, "red"))
        val link = styleOf(line, "site")!!
        assertEquals(ClickEvent(ClickEvent.Action.OPEN_URL, "http://127.0.0.1:8080/page"), link.m_131182_())
        // A link is underlined, coloured 0x4EA1FF and carries the open-URL click event, with
        // nothing else set.
        assertEquals(
            empty.m_131162_(true).m_178520_(0x4EA1FF).m_131142_(link.m_131182_()!!),
            link
        )
        assertFalse(DlcMarkdownRenderer.isHrLine(line))
    }
}
