/*
 * Turns Markdown text into Minecraft chat components and helps draw the wrapped result. Text is
 * parsed with commonmark plus strikethrough, walked block by block in appendBlock and inline by
 * inline in renderInline, and plain text runs go through DlcTextFormatter with an extra
 * ++underline++ toggle. Headings and thematic breaks leave marker strings on their style; once the
 * component is wrapped into lines, isHrLine and getHeadingScale read those markers back so a
 * caller can draw rules and scale heading lines.
 */
package com.selladex.dlc_manager.client.core

import kotlin.math.min
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.Font
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import net.minecraft.util.FormattedCharSequence
import net.minecraft.util.FormattedCharSink
import org.commonmark.Extension
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

object DlcMarkdownRenderer {
    private val MARKDOWN_PARSER = Parser.builder()
        .extensions(listOf<Extension>(StrikethroughExtension.create()))
        .build()

    @JvmStatic
    fun wrapMarkdown(font: Font?, text: String?, maxWidth: Int): List<FormattedCharSequence> {
        if (font == null || text.isNullOrBlank()) return emptyList()
        // maxWidth is raised to at least 1 so a zero or negative width never reaches m_92923_.
        return font.m_92923_(renderMarkdownComponent(text), maxWidth.coerceAtLeast(1))
    }

    @JvmStatic
    fun renderMarkdownComponent(text: String?): Component {
        if (text.isNullOrBlank()) return Component.m_237119_()
        return renderMarkdown(text)
    }

    @JvmStatic
    fun isHrLine(line: FormattedCharSequence?): Boolean {
        if (line == null) return false
        var isHr = false
        // Stops the visit at the first character whose style carries HR_MARKER, which only the
        // space emitted for a thematic break has.
        line.m_13731_(FormattedCharSink { _, style, _ ->
            if (style != null && HR_MARKER == style.m_131189_()) {
                isHr = true
                return@FormattedCharSink false
            }
            true
        })
        return isHr
    }

    /**
     * Returns a visual scale for a wrapped line if it is a Markdown heading line.
     * Non-heading lines return 1f.
     */
    @JvmStatic
    fun getHeadingScale(font: Font?, line: FormattedCharSequence?, markdownWidth: Int): Float {
        if (font == null || line == null) return 1f
        val level = extractHeadingLevel(line)
        if (level <= 0) return 1f

        // Example: a level-1 line measuring 200 in a 240-wide box wants 1.35 but is capped at 240
        // / 200 = 1.2.
        val desired = headingScaleForLevel(level)
        val measuredWidth = font.m_92724_(line)
        if (measuredWidth <= 0 || markdownWidth <= 0) return desired

        // Keep heading lines within the box width.
        val maxScale = markdownWidth / measuredWidth.toFloat()
        return min(desired, maxScale)
    }

    /**
     * Returns scaled line height for a line (heading lines return taller spacing).
     */
    @JvmStatic
    fun getLineHeight(font: Font?, line: FormattedCharSequence?, lineStep: Int, markdownWidth: Int): Int {
        val scale = getHeadingScale(font, line, markdownWidth)
        // Adds the scaled extra height, rounded: with lineStep 9, scale 1.2 gives 9 + round(1.8) =
        // 11 and scale 1.35 gives 9 + round(3.15) = 12.
        return lineStep + Math.round(lineStep * (scale - 1f))
    }

    private fun renderMarkdown(text: String): Component {
        val document = MARKDOWN_PARSER.parse(text)
        val out: MutableComponent = Component.m_237113_("")
        var first = true
        var block = document.getFirstChild()
        while (block != null) {
            // Top-level blocks are joined by a single newline, so no blank line separates
            // paragraphs.
            if (!first) out.m_7220_(Component.m_237113_("\n"))
            appendBlock(out, block)
            first = false
            block = block.getNext()
        }
        return out
    }

    private fun appendBlock(out: MutableComponent, block: Node) {
        when (block) {
            is Paragraph -> out.m_7220_(renderInlineChildren(block, Style.f_131099_))
            is Heading -> {
                // The level is appended to the marker, e.g. "## Title" gets HEADING_MARKER + "2",
                // which extractHeadingLevel later parses back from the wrapped line.
                val headingStyle = Style.f_131099_.m_131136_(true).m_131138_(HEADING_MARKER + block.getLevel())
                out.m_7220_(renderInlineChildren(block, headingStyle))
            }
            is BlockQuote -> {
                out.m_7220_(Component.m_237113_("> ").m_130940_(ChatFormatting.GRAY))
                out.m_7220_(renderInlineChildren(block, Style.f_131099_))
            }
            // Code blocks hold their text as a literal, not as children; it is shown as plain grey
            // text without formatting codes, like inline code.
            is FencedCodeBlock -> out.m_7220_(Component.m_237113_(block.getLiteral().trimEnd('\n')).m_130940_(ChatFormatting.GRAY))
            is IndentedCodeBlock -> out.m_7220_(Component.m_237113_(block.getLiteral().trimEnd('\n')).m_130940_(ChatFormatting.GRAY))
            is ThematicBreak -> out.m_7220_(
                Component.m_237113_(" ")
                    .m_130948_(Style.f_131099_.m_131138_(HR_MARKER).m_131140_(ChatFormatting.DARK_GRAY))
            )
            is BulletList -> {
                var first = true
                var item = block.getFirstChild()
                while (item != null) {
                    if (item is ListItem) {
                        if (!first) out.m_7220_(Component.m_237113_("\n"))
                        out.m_7220_(Component.m_237113_("• "))
                        appendListItem(out, item)
                        first = false
                    }
                    item = item.getNext()
                }
            }
            is OrderedList -> {
                // Numbering starts from the list's own start number, so a list beginning at 3
                // shows "3. ", "4. "; children that are not ListItems neither print nor advance
                // the number.
                var index = block.getStartNumber()
                var first = true
                var item = block.getFirstChild()
                while (item != null) {
                    if (item is ListItem) {
                        if (!first) out.m_7220_(Component.m_237113_("\n"))
                        out.m_7220_(Component.m_237113_("$index. "))
                        appendListItem(out, item)
                        index++
                        first = false
                    }
                    item = item.getNext()
                }
            }
            else -> out.m_7220_(renderInlineChildren(block, Style.f_131099_))
        }
    }

    /**
     * Children of one item are separated by newlines; paragraphs are rendered inline directly, and
     * anything else, such as a nested list, goes back through appendBlock without extra
     * indentation.
     */
    private fun appendListItem(out: MutableComponent, item: Node) {
        var first = true
        var child = item.getFirstChild()
        while (child != null) {
            if (!first) out.m_7220_(Component.m_237113_("\n"))
            if (child is Paragraph) {
                out.m_7220_(renderInlineChildren(child, Style.f_131099_))
            } else {
                appendBlock(out, child)
            }
            first = false
            child = child.getNext()
        }
    }

    private fun renderInlineChildren(parent: Node, style: Style): MutableComponent {
        val result: MutableComponent = Component.m_237113_("")
        var child = parent.getFirstChild()
        while (child != null) {
            result.m_7220_(renderInline(child, style))
            child = child.getNext()
        }
        return result
    }

    private fun renderInline(node: Node, style: Style): Component {
        return when (node) {
            is Text -> renderTextWithFormatting(node.getLiteral(), style)
            is Emphasis -> renderInlineChildren(node, style.m_131155_(true))
            is StrongEmphasis -> renderInlineChildren(node, style.m_131136_(true))
            is Strikethrough -> renderInlineChildren(node, style.m_178522_(true))
            is Link -> {
                // Links are underlined, drawn in a fixed colour and open their destination URL
                // when clicked; the link text keeps the surrounding emphasis.
                var linkStyle = style.m_131162_(true).m_178520_(0x4EA1FF)
                linkStyle = linkStyle.m_131142_(ClickEvent(ClickEvent.Action.OPEN_URL, node.getDestination()))
                renderInlineChildren(node, linkStyle)
            }
            is Code -> {
                // Inline code turns grey and drops italics, and its literal is not passed to
                // DlcTextFormatter, so formatting codes inside it show as typed.
                val codeStyle = style.m_131140_(ChatFormatting.GRAY).m_131155_(false)
                Component.m_237113_(node.getLiteral()).m_130948_(codeStyle)
            }
            is SoftLineBreak, is HardLineBreak -> Component.m_237113_("\n").m_130948_(style)
            else -> renderInlineChildren(node, style)
        }
    }

    /**
     * Applies DlcTextFormatter formatting while also handling the custom `++...++`
     * underline syntax.
     *
     * Markdown does not natively support `++` underline, so we intercept it here
     * before passing plain segments to DlcTextFormatter.
     */
    private fun renderTextWithFormatting(text: String?, style: Style): Component {
        if (text == null || text.isEmpty()) return Component.m_237119_()
        val marker = "++"
        var idx = text.indexOf(marker)
        if (idx < 0) {
            // No ++ markers — fast path: delegate directly to DlcTextFormatter
            return DlcTextFormatter.parse(text, style)
        }
        // Process segments between ++ pairs, toggling underline
        val result: MutableComponent = Component.m_237113_("")
        // Each ++ flips underline. For "a++b++c", "a" is plain, "b" underlined and "c" plain; an
        // unpaired marker as in "a++b" leaves the tail "b" underlined.
        var start = 0
        var underline = false
        while (idx >= 0) {
            val segment = text.substring(start, idx)
            if (!segment.isEmpty()) {
                val segStyle = if (underline) style.m_131162_(true) else style
                result.m_7220_(DlcTextFormatter.parse(segment, segStyle))
            }
            underline = !underline
            start = idx + marker.length
            idx = text.indexOf(marker, start)
        }
        // Tail after last ++
        val tail = text.substring(start)
        if (!tail.isEmpty()) {
            val segStyle = if (underline) style.m_131162_(true) else style
            result.m_7220_(DlcTextFormatter.parse(tail, segStyle))
        }
        return result
    }

    private fun extractHeadingLevel(line: FormattedCharSequence): Int {
        var level = 0
        line.m_13731_(FormattedCharSink { _, style, _ ->
            val marker = style?.m_131189_() ?: return@FormattedCharSink true
            if (marker.startsWith(HEADING_MARKER)) {
                val raw = marker.substring(HEADING_MARKER.length)
                // A marker whose suffix is not a number counts as level 1; a line with no heading
                // marker returns 0, which getHeadingScale treats as unscaled.
                level = try {
                    raw.toInt()
                } catch (_: NumberFormatException) {
                    1
                }
                return@FormattedCharSink false
            }
            true
        })
        return level
    }

    /**
     * Levels 4 and up are not enlarged.
     */
    private fun headingScaleForLevel(level: Int): Float {
        return when (level) {
            1 -> 1.35f
            2 -> 1.20f
            3 -> 1.10f
            else -> 1.0f
        }
    }

    /**
     * Stored on a style with m_131138_ and read back with m_131189_ after wrapping.
     */
    private const val HEADING_MARKER = "__dlc_heading__:"
    private const val HR_MARKER = "__dlc_hr__"
}
