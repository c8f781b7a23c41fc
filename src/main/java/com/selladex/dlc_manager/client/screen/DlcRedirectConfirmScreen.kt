/*
 * Shows a modal confirmation before the user leaves for a link. It draws a bold header, a wrapped
 * prompt, the wrapped URL and an optional notice, with open, copy and cancel buttons beneath them.
 * Setup calls buildLines first, which wraps the text and stores textTop and contentHeight. The
 * button row is placed from those two values, and rendering walks the same line lists with
 * matching spacing. Every button returns the user to parent.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import kotlin.math.max
import kotlin.math.min
import net.minecraft.ChatFormatting
import net.minecraft.Util
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence

class DlcRedirectConfirmScreen(
    private val parent: Screen?,
    url: String?,
    notice: String?
) : Screen(Component.m_237115_("dlc_manager.redirect.title")) {
    /**
     * Null url and notice become empty strings, so wrapping and the button actions need no null
     * checks.
     */
    private val url: String = url ?: ""
    private val notice: String = notice ?: ""

    /**
     * These are filled by buildLines and read by both setup and rendering; they stay empty or zero
     * until setup runs.
     */
    private var promptLines: List<FormattedCharSequence> = emptyList()
    private var urlLines: List<FormattedCharSequence> = emptyList()
    private var noticeLines: List<FormattedCharSequence> = emptyList()
    private var textTop: Int = 0
    private var contentHeight: Int = 0

    override fun m_7856_() {
        buildLines()

        val buttonHeight = 20
        val gap = 8
        val openWidth = max(60, this.f_96547_.m_92852_(Component.m_237115_("dlc_manager.redirect.open")) + 12)
        val copyWidth = max(80, this.f_96547_.m_92852_(Component.m_237115_("dlc_manager.redirect.copy")) + 12)
        val cancelWidth = max(60, this.f_96547_.m_92852_(DlcConfirmUtil.confirmNo()) + 12)
        // All three buttons share the widest width; if the padded labels measure 42, 70 and 50,
        // the minimums give 60, 80 and 60, so each button is 80 wide and the row spans 256.
        val buttonWidth = max(openWidth, max(copyWidth, cancelWidth))
        val totalWidth = buttonWidth * 3 + gap * 2
        val startX = (this.f_96543_ - totalWidth) / 2
        // The row sits 8 below the text but no lower than 28 above the bottom edge.
        val y = min(this.f_96544_ - 28, textTop + contentHeight + 8)

        val openButton = Button.m_253074_(Component.m_237115_("dlc_manager.redirect.open")) {
            Util.m_137581_().m_137646_(url)
            Minecraft.m_91087_().m_91152_(parent)
        }.m_252987_(startX, y, buttonWidth, buttonHeight).m_253136_()

        val copyButton = Button.m_253074_(Component.m_237115_("dlc_manager.redirect.copy")) {
            Minecraft.m_91087_().f_91068_.m_90911_(url)
            Minecraft.m_91087_().m_91152_(parent)
        }.m_252987_(startX + buttonWidth + gap, y, buttonWidth, buttonHeight).m_253136_()

        val cancelButton = Button.m_253074_(DlcConfirmUtil.confirmNo()) {
            Minecraft.m_91087_().m_91152_(parent)
        }.m_252987_(startX + (buttonWidth + gap) * 2, y, buttonWidth, buttonHeight).m_253136_()

        m_142416_(openButton)
        m_142416_(copyButton)
        m_142416_(cancelButton)
    }

    private fun buildLines() {
        // Wrap width is at most 360 and leaves 20 pixels per side on narrow screens; a width of
        // 300 gives 260.
        val maxWidth = min(360, this.f_96543_ - 40)
        promptLines = this.f_96547_.m_92923_(Component.m_237115_("dlc_manager.redirect.prompt"), maxWidth)
        urlLines = this.f_96547_.m_92923_(Component.m_237113_(url), maxWidth)
        noticeLines = DlcTextFormatter.splitMultiline(this.f_96547_, notice, maxWidth)

        val lineHeight = this.f_96547_.f_92710_
        // lineHeight + 10 reserves the header row, each wrapped line costs lineHeight + 2, and
        // each later block adds an 8 gap, as in the render loop; with lineHeight 9, two prompt
        // lines, one URL line and no notice, the total is 19 + 22 + 19 = 60.
        var total = lineHeight + 10
        total += promptLines.size * (lineHeight + 2)
        total += 8 + urlLines.size * (lineHeight + 2)
        if (noticeLines.isNotEmpty()) {
            total += 8 + noticeLines.size * (lineHeight + 2)
        }
        contentHeight = total
        // Centres the block, lifts it by 14 and keeps it at least 6 from the top; with height 240
        // and content 60, textTop is 76 and the buttons land at min(212, 144) = 144.
        textTop = max(6, (this.f_96544_ - contentHeight) / 2 - 14)
    }

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        var y = textTop
        val centerX = this.f_96543_ / 2

        val header = Component.m_237115_("dlc_manager.redirect.header").m_130940_(ChatFormatting.BOLD)
        val titleScale = 1.1f
        val titleHeight = Math.round(this.f_96547_.f_92710_ * titleScale)
        guiGraphics.m_280168_().m_85836_()
        guiGraphics.m_280168_().m_85841_(titleScale, titleScale, 1.0f)
        // Drawing happens in scaled space, so the position is divided by the scale; with centerX
        // 160 and a header 100 wide, the on-screen left edge is 105, which is stored as about 95.
        val titleX = (centerX.toFloat() - this.f_96547_.m_92852_(header) * titleScale / 2f) / titleScale
        val titleY = y / titleScale
        guiGraphics.m_280614_(this.f_96547_, header, titleX.toInt(), titleY.toInt(), 0xE6E6E6, false)
        guiGraphics.m_280168_().m_85849_()
        y += titleHeight + 10

        for (line in promptLines) {
            guiGraphics.m_280364_(this.f_96547_, line, centerX, y, 0xE6E6E6)
            y += this.f_96547_.f_92710_ + 2
        }

        y += 8
        for (line in urlLines) {
            guiGraphics.m_280364_(this.f_96547_, line, centerX, y, 0xBFD7FF)
            y += this.f_96547_.f_92710_ + 2
        }

        if (noticeLines.isNotEmpty()) {
            y += 8
            for (line in noticeLines) {
                guiGraphics.m_280364_(this.f_96547_, line, centerX, y, 0xE6E6E6)
                y += this.f_96547_.f_92710_ + 2
            }
        }

        // Widgets are drawn after the text, so the buttons sit on top of it.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

}
