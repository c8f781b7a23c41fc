/*
 * Shows a notice in a centred panel with a title, an optional right-aligned subhead, a scrollable
 * markdown body, an optional checkbox and a button. layoutText derives every position field from
 * the screen size and the current language, and the draw pass calls it again each frame, so
 * positions follow the latest size and text. Body text comes from beginContentResolve, either as
 * bundled text or as a background future that the per-tick method polls and swaps in once it is
 * done. Click handling walks the lines with the same height rules as drawing to find the style
 * under the cursor. Scrollbar presses and drags map pixel movement onto scrollOffset through
 * maxScroll.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.notice.DlcNoticeConfig
import java.util.concurrent.CompletableFuture
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Checkbox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.util.FormattedCharSequence

class DlcNoticeScreen(
    private val parent: Screen?,
    private val config: DlcNoticeConfig
) : DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.notice_title")) {
    /**
     * Stays null when the show frequency is ONCE, and m_7379_ only saves the flag when it is set.
     */
    private var neverShowBox: Checkbox? = null
    private var bodyLines: List<FormattedCharSequence> = emptyList()
    private var subheadLines: List<FormattedCharSequence> = emptyList()
    private var titleText: String = ""
    private var subheadText: String = ""
    private var subheadEnabled: Boolean = false
    private var panelLeft: Int = 0
    private var panelTop: Int = 0
    private var panelWidth: Int = 0
    private var panelHeight: Int = 0
    /**
     * Pixels scrolled from the top of the body, kept within 0..maxScroll by layoutText, wheel
     * scrolling and dragging.
     */
    private var scrollOffset: Int = 0
    private var maxScroll: Int = 0
    private var contentTop: Int = 0
    private var contentBottom: Int = 0
    private var visibleHeight: Int = 0
    private var totalContentHeight: Int = 0
    /**
     * Font height plus 2, so a font height of 9 gives an 11px row.
     */
    private var lineStep: Int = 0
    /**
     * Only updated when wrapMarkdown receives non-blank text; the heading scale and height queries
     * read it.
     */
    private var markdownWidth: Int = 0
    private var scrollbarX: Int = 0
    private var scrollbarTop: Int = 0
    private var scrollbarBottom: Int = 0
    /**
     * Written only by drawScrollBar, so the drag math uses the knob height from the latest drawn
     * frame.
     */
    private var scrollbarHeight: Int = 0
    private var draggingScrollbar: Boolean = false
    private var dragStartY: Int = 0
    private var dragStartScroll: Int = 0
    /**
     * Starts empty, so the first layout with a non-empty language starts content resolution.
     */
    private var contentLang: String = ""
    private var resolvedContents: String = ""
    private var loadingRemoteContent: Boolean = false
    private var contentFuture: CompletableFuture<String>? = null

    /**
     * layoutText runs first because the checkbox and button positions read panelLeft, panelTop,
     * panelWidth and panelHeight.
     */
    override fun m_7856_() {
        layoutText()

        val showNeverBox = config.showFrequency != DlcNoticeConfig.ShowFrequency.ONCE
        val checkboxY = panelTop + panelHeight - 34
        val checkboxX = panelLeft + 14
        if (showNeverBox) {
            val checkbox = DlcScreenCompat.createCheckbox(
                f_96547_,
                checkboxX,
                checkboxY,
                56,
                20,
                Component.m_237115_("dlc_manager.notice.never_show"),
                config.isNeverShow
            )
            neverShowBox = checkbox
            m_142416_(checkbox)
        } else {
            neverShowBox = null
        }

        val buttonWidth = 80
        // Right-aligns the button 14px inside the panel; with panelLeft 14 and panelWidth 826 this
        // gives x 746.
        val buttonX = panelLeft + panelWidth - buttonWidth - 14
        val read = Button.m_253074_(
            Component.m_237115_("dlc_manager.notice.read")
        ) {
            m_7379_()
        }.m_252987_(buttonX, checkboxY, buttonWidth, 18).m_253136_()
        m_142416_(read)
    }

    override fun m_86600_() {
        super.m_86600_()
        // Checks for a language change on every tick, not only when the screen is opened.
        val lang = Minecraft.m_91087_().f_91066_.f_92075_
        // A new language restarts resolution and replaces contentFuture, and the early return
        // skips reading the old future.
        if (lang != contentLang) {
            beginContentResolve(lang)
            layoutText()
            return
        }

        val future = contentFuture
        // Polls only while a remote load is marked active and its future has finished; otherwise
        // the placeholder stays shown.
        if (!loadingRemoteContent || future == null || !future.isDone) {
            return
        }

        // Uses the bundled text for the language the load was started with, in case the future
        // result is null, blank or failed.
        val fallback = config.contents.resolve(contentLang)
        try {
            val loaded = future.getNow(fallback)
            resolvedContents = if (loaded.isNullOrBlank()) fallback else loaded
        } catch (_: Exception) {
            resolvedContents = fallback
        }
        // Clearing both fields stops further polling; layoutText then re-wraps the body with the
        // loaded text.
        loadingRemoteContent = false
        contentFuture = null
        layoutText()
    }

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        // Layout is recomputed every frame, so size and text changes show up without a separate
        // hook.
        layoutText()

        val panelRight = panelLeft + panelWidth
        val panelBottom = panelTop + panelHeight
        // Fills the whole panel first, then strips along its edges: 2px at the top and left, 1px
        // at the bottom and right.
        guiGraphics.m_280509_(panelLeft, panelTop, panelRight, panelBottom, -871362027)
        guiGraphics.m_280509_(panelLeft, panelTop, panelRight, panelTop + 2, -14012618)
        guiGraphics.m_280509_(panelLeft, panelBottom - 1, panelRight, panelBottom, -14012618)
        guiGraphics.m_280509_(panelLeft, panelTop, panelLeft + 2, panelBottom, -14012618)
        guiGraphics.m_280509_(panelRight - 1, panelTop, panelRight, panelBottom, -14012618)

        val titleY = panelTop + 10
        // Centres the title on half the screen width, which is also the panel centre because
        // panelLeft is (width - panelWidth) / 2.
        guiGraphics.m_280653_(
            f_96547_,
            DlcTextFormatter.parse(titleText),
            f_96543_ / 2,
            titleY,
            0xFFFFFF
        )

        if (subheadEnabled && subheadLines.isNotEmpty()) {
            var subheadY = titleY + 12
            val subheadStep = f_96547_.f_92710_ + 2
            for (line in subheadLines) {
                val subheadWidth = f_96547_.m_92724_(line)
                val subheadX = (panelLeft + panelWidth - 14 - subheadWidth)
                val minX = panelLeft + 14
                guiGraphics.m_280649_(
                    f_96547_,
                    line,
                    if (subheadX >= minX) subheadX else minX,
                    subheadY,
                    0xBFC7D5,
                    false
                )
                subheadY += subheadStep
            }
        }

        val textX = panelLeft + 14
        // Starts above contentTop by the scroll amount, so lines scrolled past are stepped over
        // but not drawn.
        var textY = contentTop - scrollOffset
        // The call opened with the content-area bounds is closed in finally, so the closing call
        // still runs if drawing a line throws.
        guiGraphics.m_280588_(panelLeft + 2, contentTop, panelLeft + panelWidth - 2, contentBottom)
        try {
            for (line in bodyLines) {
                // A rule line draws a 1px bar at half a row's height, only inside the content
                // area, and advances by lineStep.
                if (DlcMarkdownRenderer.isHrLine(line)) {
                    val y = textY + lineStep / 2
                    if (y >= contentTop && y <= contentBottom - 1) {
                        guiGraphics.m_280509_(textX, y, panelLeft + panelWidth - 14, y + 1, -10855846)
                    }
                    textY += lineStep
                    continue
                }

                val scale = DlcMarkdownRenderer.getHeadingScale(f_96547_, line, markdownWidth)
                val drawHeight = DlcMarkdownRenderer.getLineHeight(f_96547_, line, lineStep, markdownWidth)
                // Draws a line only when its full height fits. With contentBottom 432 and an 11px
                // line, textY can be at most 422.
                if (textY >= contentTop && textY <= contentBottom - drawHeight + 1) {
                    // Under the scaled pose the coordinates are divided by scale, so they land
                    // back near textX and textY. For example, 34 / 1.5 truncates to 22, which is
                    // drawn at 33.
                    if (scale > 1f) {
                        guiGraphics.m_280168_().m_85836_()
                        guiGraphics.m_280168_().m_85841_(scale, scale, 1f)
                        guiGraphics.m_280649_(
                            f_96547_,
                            line,
                            (textX / scale).toInt(),
                            (textY / scale).toInt(),
                            0xFFFFFF,
                            false
                        )
                        guiGraphics.m_280168_().m_85849_()
                    } else {
                        guiGraphics.m_280649_(
                            f_96547_,
                            line,
                            textX,
                            textY,
                            0xE6E6E6,
                            false
                        )
                    }
                }
                // Advances by the line's own height rather than lineStep, matching the extra space
                // that countHeadingExtra adds to the scroll range.
                textY += drawHeight
            }
        } finally {
            guiGraphics.m_280618_()
        }

        drawScrollBar(guiGraphics)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * On a 854x480 screen, margin is 14 (3% of 480, clamped to 12..20). That gives panelWidth 826,
     * panelLeft 14, panelHeight 452, and a content width of 798 after the 14px insets on each
     * side.
     */
    private fun layoutText() {
        val minDim = min(f_96543_, f_96544_)
        val margin = (minDim * 0.03f).toInt().coerceIn(12, 20)
        panelWidth = (f_96543_ - margin * 2).coerceAtLeast(260)
        panelLeft = (f_96543_ - panelWidth) / 2
        panelTop = margin

        val contentWidth = panelWidth - 28

        val lang = Minecraft.m_91087_().f_91066_.f_92075_
        // Also runs from widget setup, so the first layout already starts a load for the current
        // language.
        if (lang != contentLang) {
            beginContentResolve(lang)
        }
        titleText = config.title.resolve(lang)
        subheadText = config.subhead.text.resolve(lang)
        subheadEnabled = config.subhead.enabled
        // The body is resolvedContents, or the loading text while a load is pending, or else the
        // bundled contents.
        val contents = resolvedContents.ifBlank {
            if (loadingRemoteContent) {
                Component.m_237115_("dlc_manager.notice.loading").string
            } else {
                config.contents.resolve(lang)
            }
        }
        subheadLines = if (subheadEnabled && subheadText.isNotBlank()) {
            wrapMultiline(subheadText, (contentWidth).coerceAtLeast(40))
        } else {
            emptyList()
        }
        bodyLines = wrapMarkdown(contents, contentWidth)
        lineStep = f_96547_.f_92710_ + 2
        // Total height is rows times lineStep plus whatever taller heading lines add beyond one
        // row.
        val bodyHeight = bodyLines.size * lineStep
        val headingExtra = countHeadingExtra()
        panelHeight = (f_96544_ - margin * 2).coerceAtLeast(160)

        val titleY = panelTop + 10
        val subheadHeight = if (subheadEnabled && subheadLines.isNotEmpty()) {
            subheadLines.size * lineStep
        } else {
            0
        }
        // With panelTop 14 and no subhead, contentTop is 24 + 18 + 4 = 46.
        contentTop = titleY + 18 + subheadHeight + 4
        val checkboxY = panelTop + panelHeight - 26
        // With panelTop 14 and panelHeight 452, the body ends at 440 - 8 = 432, giving
        // visibleHeight 386.
        contentBottom = checkboxY - 8
        scrollbarTop = contentTop
        scrollbarBottom = contentBottom
        scrollbarX = panelLeft + panelWidth - 10
        visibleHeight = (contentBottom - contentTop).coerceAtLeast(10)
        totalContentHeight = bodyHeight + headingExtra
        // A total of 600 against 386 visible gives maxScroll 214. Content that fits gives 0, which
        // disables wheel scrolling and the scrollbar.
        maxScroll = (totalContentHeight - visibleHeight).coerceAtLeast(0)
        // Pulls the offset back when a re-layout makes the content shorter.
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll
        }
    }

    // Uses the bundled text directly, or loads the remote text in the background when a URL is configured.
    private fun beginContentResolve(lang: String?) {
        // A null language is stored as an empty string.
        contentLang = lang ?: ""
        // The fallback is resolved on the calling thread before the background task starts, and
        // both branches and the task reuse it.
        val fallback = config.contents.resolve(contentLang)
        val url = config.getContentUrl(contentLang)
        if (url.isBlank()) {
            resolvedContents = fallback
            loadingRemoteContent = false
            contentFuture = null
            return
        }

        // The placeholder is non-blank, so layoutText shows it until the tick method replaces it.
        resolvedContents = Component.m_237115_("dlc_manager.notice.loading").string
        loadingRemoteContent = true
        // Captures the language at start, so the task is not affected by later changes to
        // contentLang.
        val langKey = contentLang
        // Runs on CompletableFuture's default async pool. Replacing contentFuture means the tick
        // method only reads the most recent load.
        contentFuture = CompletableFuture.supplyAsync {
            val remote = config.resolveContents(langKey)
            if (remote.isBlank()) fallback else remote
        }
    }

    private fun wrapMultiline(text: String, maxWidth: Int): List<FormattedCharSequence> {
        return DlcTextFormatter.splitMultiline(f_96547_, text, maxWidth)
    }

    private fun wrapMarkdown(text: String, maxWidth: Int): List<FormattedCharSequence> {
        // Blank text yields no lines and leaves markdownWidth at its previous value.
        if (text.isBlank()) {
            return emptyList()
        }
        markdownWidth = maxWidth
        return DlcMarkdownRenderer.wrapMarkdown(f_96547_, text, maxWidth)
    }

    /**
     * Must run after bodyLines, lineStep and markdownWidth are set. A 16px heading with an 11px
     * lineStep adds 5.
     */
    private fun countHeadingExtra(): Int {
        var extra = 0
        for (line in bodyLines) {
            val drawHeight = DlcMarkdownRenderer.getLineHeight(f_96547_, line, lineStep, markdownWidth)
            if (drawHeight > lineStep) {
                extra += drawHeight - lineStep
            }
        }
        return extra
    }

    override fun m_7379_() {
        // The flag is written and saved only when the checkbox was created; in every case parent
        // is then handed to f_96541_.
        neverShowBox?.let {
            config.isNeverShow = it.m_93840_()
            config.save()
        }
        f_96541_?.m_91152_(parent)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, delta: Double): Boolean {
        // Returns false when nothing can scroll, so the event is not consumed.
        if (maxScroll <= 0) {
            return false
        }
        // Positive deltas move toward the top; a delta of 1.0 with an 11px lineStep moves 11px.
        scrollOffset -= (delta * lineStep).toInt()
        if (scrollOffset < 0) {
            scrollOffset = 0
        } else if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll
        }
        return true
    }

    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && isOverContent(mouseX, mouseY)) {
            val textX = panelLeft + 14
            var textY = contentTop - scrollOffset
            for (line in bodyLines) {
                val scale = DlcMarkdownRenderer.getHeadingScale(f_96547_, line, markdownWidth)
                val lineHeight = DlcMarkdownRenderer.getLineHeight(f_96547_, line, lineStep, markdownWidth)
                // Only the row under the cursor is checked, and the loop breaks after it whether
                // or not a style was hit.
                if (mouseY >= textY && mouseY < textY + lineHeight) {
                    val relX = (mouseX.toInt() - textX)
                    val maxWidth = (f_96547_.m_92724_(line) * scale).roundToInt()
                    if (relX in 0..maxWidth) {
                        // Scaled headings are measured in unscaled glyph units, so the offset is
                        // divided by scale before the style lookup.
                        val styleX = if (scale > 1f) {
                            (relX / scale).toInt()
                        } else {
                            relX
                        }
                        val style = findStyleAt(line, styleX)
                        // The click is consumed only when a style is found and m_5561_ returns
                        // true for it.
                        if (style != null && m_5561_(style)) {
                            return true
                        }
                    }
                    break
                }
                textY += lineHeight
            }
        }

        if (button == 0 && isOverScrollbar(mouseX, mouseY)) {
            // Pressing the track jumps the knob to the cursor first, then records the drag anchor
            // from the new offset.
            updateScrollFromDrag(mouseY)
            draggingScrollbar = true
            dragStartY = mouseY.toInt()
            dragStartScroll = scrollOffset
            return true
        }
        return super.m_6375_(mouseX, mouseY, button)
    }

    override fun m_7979_(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (draggingScrollbar && button == 0) {
            val trackHeight = (scrollbarBottom - scrollbarTop - scrollbarHeight).coerceAtLeast(1)
            val delta = mouseY.toInt() - dragStartY
            // Moves by the drag distance times maxScroll over the free track. With maxScroll 214
            // and 138px of free track, dragging 20px adds 31.
            val next = dragStartScroll + (delta * (maxScroll.toDouble() / trackHeight)).roundToInt()
            scrollOffset = next.coerceIn(0, maxScroll)
            return true
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY)
    }

    override fun m_6348_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (draggingScrollbar && button == 0) {
            // Ends the drag only for the left button; other buttons go to the superclass.
            draggingScrollbar = false
            return true
        }
        return super.m_6348_(mouseX, mouseY, button)
    }

    private fun isOverContent(mouseX: Double, mouseY: Double): Boolean {
        // The inclusive bounds use the same 14px insets as the text and the content rows.
        return mouseX >= panelLeft + 14 && mouseX <= panelLeft + panelWidth - 14 &&
            mouseY >= contentTop && mouseY <= contentBottom
    }

    // Walks the line glyph by glyph and returns the style of the glyph covering x.
    private fun findStyleAt(sequence: FormattedCharSequence, x: Int): Style? {
        var width = 0
        var result: Style? = null
        sequence.m_13731_ { _, style, codePoint ->
            if (result != null) {
                false
            } else {
                val text = String(Character.toChars(codePoint))
                val w = f_96547_.m_92895_(text)
                // Widths are summed one code point at a time. With 6px glyphs and x 13, the third
                // glyph is the first to pass 13, so its style is returned. An x past the line's
                // end returns null.
                if (width + w > x) {
                    result = style
                    false
                } else {
                    width += w
                    true
                }
            }
        }
        return result
    }

    private fun isOverScrollbar(mouseX: Double, mouseY: Double): Boolean {
        // The hit zone reaches 2px beyond each side of the 4px bar, and only exists when the
        // content can scroll.
        return maxScroll > 0 && mouseX >= scrollbarX - 2 && mouseX <= scrollbarX + 6 &&
            mouseY >= scrollbarTop && mouseY <= scrollbarBottom
    }

    private fun updateScrollFromDrag(mouseY: Double) {
        if (maxScroll <= 0) {
            scrollOffset = 0
            return
        }
        val trackHeight = (scrollbarBottom - scrollbarTop - scrollbarHeight).coerceAtLeast(1)
        // Centres the knob on the cursor and maps its clamped position onto 0..maxScroll. With top
        // 46, knob 248, free track 138 and mouseY 200, the position is 30, giving an offset of 47.
        val knobTop = (mouseY.toInt() - scrollbarHeight / 2)
        val rel = (knobTop - scrollbarTop).coerceIn(0, trackHeight)
        scrollOffset = (rel * (maxScroll.toDouble() / trackHeight)).roundToInt()
    }

    private fun drawScrollBar(guiGraphics: GuiGraphics) {
        if (maxScroll <= 0) {
            return
        }

        val trackHeight = (scrollbarBottom - scrollbarTop).coerceAtLeast(1)
        // The knob is sized by the visible share of the content, at least 18px and at most the
        // track. 386 * 386 / 600 gives 248.
        scrollbarHeight = (trackHeight * (visibleHeight.toDouble() / totalContentHeight)).toInt().coerceAtLeast(18)
        if (scrollbarHeight > trackHeight) {
            scrollbarHeight = trackHeight
        }

        val travel = (trackHeight - scrollbarHeight).coerceAtLeast(1)
        // An offset of 107 out of 214 places the knob 69px into its 138px of travel.
        val knobTop = scrollbarTop + (scrollOffset.toDouble() / maxScroll * travel).roundToInt()

        guiGraphics.m_280509_(scrollbarX, scrollbarTop, scrollbarX + 4, scrollbarBottom, 0x663A3F48)
        guiGraphics.m_280509_(scrollbarX, knobTop, scrollbarX + 4, knobTop + scrollbarHeight, 0xFF8A95A8.toInt())
    }

}
