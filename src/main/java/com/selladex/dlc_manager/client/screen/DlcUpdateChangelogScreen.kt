/*
 * Shows an update changelog as wrapped markdown lines with an OK button. The lines are rebuilt
 * from the raw text whenever the widgets are built or the screen size changes, and each rebuild
 * resets the scroll to the top. Scrolling moves scrollIndex one line per wheel step; drawLines
 * limits it from above. The OK button, a click on its area and m_7379_ all go through finish,
 * which runs onDone once and then returns to the parent.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence

class DlcUpdateChangelogScreen(
    private val parent: Screen,
    changelog: String?,
    private val onDone: Runnable?
) : DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.update.changelog_title")) {

    /**
     * A null changelog becomes empty text, so the wrap yields no body lines and only the title and
     * button show.
     */
    private val changelog: String = changelog ?: ""
    private var okButton: Button? = null
    private var lines: List<FormattedCharSequence> = emptyList()
    /**
     * Index of the first visible line; only drawLines bounds it from above.
     */
    private var scrollIndex = 0

    override fun m_7856_() {
        val buttonWidth = 120
        val buttonHeight = 20
        val y = f_96544_ - 40
        okButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.changelog_button")) {
            finish()
        }.m_252987_((f_96543_ / 2) - (buttonWidth / 2), y, buttonWidth, buttonHeight).m_253136_()
        m_142416_(okButton!!)
        rebuildLines()
    }

    override fun m_6574_(minecraft: Minecraft, width: Int, height: Int) {
        super.m_6574_(minecraft, width, height)
        rebuildLines()
    }

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        var y = 20
        val titleX = (f_96543_ - f_96547_.m_92852_(f_96539_)) / 2
        guiGraphics.m_280614_(f_96547_, f_96539_, titleX, y, 0xFFFFFF, false)
        y += 18
        drawLines(guiGraphics, y)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun drawLines(guiGraphics: GuiGraphics, listTop: Int) {
        val listBottom = f_96544_ - 60
        val lineHeight = f_96547_.f_92710_ + 2
        val maxWidth = max(40, f_96543_ - 48)
        // Example: a height of 240 with listTop 38 gives listBottom 180; with lineHeight 11 that
        // allows 142 / 11 = 12 visible lines, so 30 lines allow a maxScroll of 18.
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val totalLines = lines.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        var y = listTop
        val end = min(totalLines, scrollIndex + maxVisible)
        for (i in scrollIndex until end) {
            val line = lines[i]
            // A horizontal rule takes one normal line slot, drawn as a 1 px bar in the middle of
            // it.
            if (DlcMarkdownRenderer.isHrLine(line)) {
                val hrY = y + (lineHeight / 2)
                guiGraphics.m_280509_(24, hrY, f_96543_ - 24, hrY + 1, 0xFF5A5A5A.toInt())
                y += lineHeight
            } else {
                val scale = DlcMarkdownRenderer.getHeadingScale(f_96547_, line, maxWidth)
                val drawHeight = DlcMarkdownRenderer.getLineHeight(f_96547_, line, lineHeight, maxWidth)
                // Heading coordinates are divided by the scale inside the pushed pose so the text
                // still lands at (24, y) on screen; for example, at scale 2 and y 60 the text is
                // drawn at 30, which maps back to 60.
                if (scale > 1f) {
                    guiGraphics.m_280168_().m_85836_()
                    guiGraphics.m_280168_().m_85841_(scale, scale, 1f)
                    guiGraphics.m_280649_(f_96547_, line, (24 / scale).toInt(), (y / scale).toInt(), 0xE6E6E6, false)
                    guiGraphics.m_280168_().m_85849_()
                } else {
                    guiGraphics.m_280649_(f_96547_, line, 24, y, 0xE6E6E6, false)
                }
                // Advances by the renderer's height for this line, which can differ from
                // lineHeight for headings.
                y += drawHeight
            }
        }
    }

    private fun rebuildLines() {
        val maxWidth = max(40, f_96543_ - 48)
        lines = DlcMarkdownRenderer.wrapMarkdown(f_96547_, changelog, maxWidth)
        scrollIndex = 0
    }

    /**
     * onDone may itself switch screens, so the parent is shown only if this screen is still the
     * current one.
     */
    private fun finish() {
        if (onDone != null) {
            onDone.run()
            if (Minecraft.m_91087_().f_91080_ === this) {
                Minecraft.m_91087_().m_91152_(parent)
            }
            return
        }
        Minecraft.m_91087_().m_91152_(parent)
    }

    /**
     * Routes through finish so that onDone runs here as it does for the OK button.
     */
    override fun m_7379_() {
        finish()
    }

    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val buttonWidget = okButton
        // A left click inside OK is handled here directly; other clicks fall back to the button
        // and then to the superclass.
        if (button == 0 && buttonWidget != null && buttonWidget.m_5953_(mouseX, mouseY)) {
            finish()
            return true
        }
        if (buttonWidget != null && (buttonWidget.m_6375_(mouseX, mouseY, button))) {
            return true
        }
        return super.m_6375_(mouseX, mouseY, button)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        // A positive delta moves up one line and a negative one moves down one line; 0 is the
        // floor, and overshoot past the end is corrected on the next draw.
        val step = if (deltaY > 0) -1 else 1
        scrollIndex = max(0, scrollIndex + step)
        return true
    }
}
