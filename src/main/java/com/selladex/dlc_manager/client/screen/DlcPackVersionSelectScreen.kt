/*
 * Shows a scrollable list of one pack's version keys on top of the parent manager screen, lets the
 * user pick one, and then returns to the parent. Rendering, clicks, the mouse wheel and scrollbar
 * dragging all take their geometry from the same computed list bounds and the shared scrollOffset,
 * which is clamped against maxScroll. Clicking a row calls parent.selectPackVersion only when the
 * key differs from selectedKey, then reopens the parent. Scrollbar dragging is state that lasts
 * from mouseClicked until mouseReleased.
 */
package com.selladex.dlc_manager.client.screen

import kotlin.math.max
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.network.chat.Component

class DlcPackVersionSelectScreen(
    private val parent: DlcPackManagerScreen,
    private val identifier: String,
    private val displayName: Component,
    private val versions: List<String>,
    private val selectedKey: String,
    private val installedVersion: String?
) : DlcScreenCompat.MouseScroll(Component.translatable("dlc_manager.pack.version_select_title")) {

    /**
     * Pixels of content scrolled past listTop, kept within 0..maxScroll.
     */
    private var scrollOffset = 0
    private var draggingScrollbar = false
    /**
     * Distance from the thumb's top to the cursor at grab time; updateScrollFromMouse subtracts it
     * so the thumb stays under the same point of the cursor instead of jumping its top to the
     * pointer.
     */
    private var scrollbarDragOffset = 0.0

    override fun init() {
        clearWidgets()

        val buttonWidth = 180
        val buttonHeight = 20
        val centerX = this.width / 2

        // A resize changes height and therefore maxScroll, so the offset is re-clamped whenever
        // init runs.
        clampScroll()

        this.addRenderableWidget(
            Button.builder(Component.translatable("dlc_manager.pack.back")) {
                Minecraft.getInstance().setScreen(parent)
            }
                .bounds(centerX - buttonWidth / 2, this.height - 28, buttonWidth, buttonHeight)
                .build()
        )
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 18, 0xFFFFFF)
        guiGraphics.drawCenteredString(this.font, displayName, this.width / 2, 32, 0xC8C8C8)

        renderVersionList(guiGraphics, mouseX, mouseY)

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        // The wheel only acts inside the list's vertical band, and returning false leaves the
        // event to other handlers; a positive deltaY moves 24px toward offset 0.
        if (mouseY < listTop.toDouble() || mouseY > listBottom.toDouble()) return false
        val maxScrollValue = maxScroll
        if (maxScrollValue <= 0) return false
        scrollOffset = (scrollOffset + if (deltaY > 0) -SCROLL_STEP else SCROLL_STEP).coerceIn(0, maxScrollValue)
        return true
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            // Always false when the content fits, so a click in that column then falls through to
            // the row test.
            if (isInsideScrollbar(mouseX, mouseY)) {
                draggingScrollbar = true
                scrollbarDragOffset = scrollbarDragOffset(mouseY)
                updateScrollFromMouse(mouseY)
                return true
            }

            // Rows end 4px left of the scrollbar column, so row clicks and scrollbar grabs cannot
            // overlap.
            val rowRight = listRight - SCROLLBAR_WIDTH - 4
            if (mouseX >= listLeft && mouseX < rowRight && mouseY >= listTop && mouseY < listBottom) {
                // Adding scrollOffset maps the screen position back to content space. With
                // ROW_HEIGHT 26, a click 22px below listTop at offset 0 gives row 0, which falls
                // in the 6px gap below row 0's button but still selects row 0.
                val index = ((mouseY - listTop + scrollOffset) / ROW_HEIGHT).toInt()
                if (index in versions.indices) {
                    val versionKey = versions[index]
                    if (versionKey != selectedKey) {
                        parent.selectPackVersion(identifier, versionKey)
                    }
                    Minecraft.getInstance().setScreen(parent)
                    return true
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (draggingScrollbar) {
            updateScrollFromMouse(mouseY)
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Any button release ends a drag and clears the grab offset.
        draggingScrollbar = false
        scrollbarDragOffset = 0.0
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun onClose() {
        Minecraft.getInstance().setScreen(parent)
    }

    private fun renderVersionList(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        clampScroll()
        val rowRight = listRight - SCROLLBAR_WIDTH - 4
        guiGraphics.enableScissor(listLeft, listTop, rowRight, listBottom)
        // Screen y of the current row's top; content y minus the offset.
        var y = listTop - scrollOffset
        for ((index, versionKey) in versions.withIndex()) {
            // Only rows overlapping the band are drawn, and the scissor set above clips rows that
            // stick out partly at either edge.
            if (y + BUTTON_HEIGHT > listTop && y < listBottom) {
                val hovered = mouseX >= listLeft && mouseX < rowRight && mouseY >= y && mouseY < y + BUTTON_HEIGHT
                val selected = versionKey == selectedKey
                // Hover takes priority over selection for the row fill, while the text colour
                // below still marks the selected key.
                val color = when {
                    hovered -> 0xFF5A5A5A.toInt()
                    selected -> 0xFF454545.toInt()
                    else -> 0xFF303030.toInt()
                }
                guiGraphics.fill(listLeft, y, rowRight, y + BUTTON_HEIGHT, color)
                guiGraphics.drawCenteredString(
                    this.font,
                    versionLabel(versionKey),
                    (listLeft + rowRight) / 2,
                    y + 6,
                    if (selected) 0xAFC8FF else 0xFFFFFF
                )
            }
            y += ROW_HEIGHT
            // Stops once the next row would start below the visible band.
            if (y > listBottom || index == versions.lastIndex) break
        }
        guiGraphics.disableScissor()
        drawScrollBar(guiGraphics)
    }

    private fun versionLabel(versionKey: String): Component {
        val version = versionKey.substringAfterLast('@', versionKey)
        return if (version == installedVersion) {
            Component.translatable("dlc_manager.pack.version_installed", version)
        } else {
            Component.literal(version)
        }
    }

    private fun clampScroll() {
        scrollOffset = scrollOffset.coerceIn(0, maxScroll)
    }

    /**
     * Example: 10 versions give 260px of content; with height 240 the band is 200 - 48 = 152, so
     * maxScroll is 108.
     */
    private val maxScroll: Int
        get() = max(0, contentHeight - (listBottom - listTop))

    private val contentHeight: Int
        get() = versions.size * ROW_HEIGHT

    private fun isInsideScrollbar(mouseX: Double, mouseY: Double): Boolean {
        if (maxScroll <= 0) return false
        val x = listRight - SCROLLBAR_WIDTH
        return mouseX in x.toDouble()..(x + SCROLLBAR_WIDTH).toDouble() &&
            mouseY in listTop.toDouble()..listBottom.toDouble()
    }

    private fun updateScrollFromMouse(mouseY: Double) {
        val max = maxScroll
        if (max <= 0) {
            scrollOffset = 0
            return
        }
        val barHeight = scrollbarHeight()
        val trackTop = listTop
        val trackHeight = listBottom - listTop - barHeight
        // Maps the thumb's top position within the free track onto 0..1, then onto 0..maxScroll.
        val ratio = ((mouseY - trackTop - scrollbarDragOffset) / trackHeight).coerceIn(0.0, 1.0)
        scrollOffset = (ratio * max).toInt().coerceIn(0, max)
    }

    private fun scrollbarDragOffset(mouseY: Double): Double {
        val max = maxScroll
        if (max <= 0) return 0.0
        val barHeight = scrollbarHeight()
        val trackHeight = listBottom - listTop - barHeight
        // Uses the same thumb position formula as drawScrollBar, so the grab offset matches what
        // was drawn.
        val barY = listTop + (trackHeight * (scrollOffset.toDouble() / max)).toInt()
        return mouseY - barY
    }

    private fun drawScrollBar(guiGraphics: GuiGraphics) {
        val max = maxScroll
        if (max <= 0) return
        val barHeight = scrollbarHeight()
        val trackTop = listTop
        val trackHeight = listBottom - listTop - barHeight
        val barY = trackTop + (trackHeight * (scrollOffset.toDouble() / max)).toInt()
        val x = listRight - SCROLLBAR_WIDTH
        guiGraphics.fill(x, trackTop, x + SCROLLBAR_WIDTH, listBottom, 0x663A3F48)
        guiGraphics.fill(x, barY, x + SCROLLBAR_WIDTH, barY + barHeight, 0xFF8A95A8.toInt())
    }

    private fun scrollbarHeight(): Int {
        val trackHeight = listBottom - listTop
        // Thumb height is proportional to the visible fraction, at least 20px: 152 * 152 / 260
        // gives 88. Callers only reach this when maxScroll > 0, so contentHeight is non-zero.
        return max(20, (trackHeight * (trackHeight.toDouble() / contentHeight)).toInt())
    }

    private val listLeft: Int
        get() = this.width / 2 - 110

    private val listRight: Int
        get() = this.width / 2 + 110

    private val listTop: Int
        get() = 48

    /**
     * Keeps the band at least 20px tall on short windows and leaves room above the Back button
     * placed at height - 28.
     */
    private val listBottom: Int
        get() = max(listTop + 20, this.height - 40)

    companion object {
        private const val BUTTON_HEIGHT = 20
        private const val ROW_HEIGHT = 26
        private const val SCROLLBAR_WIDTH = 6
        private const val SCROLL_STEP = 24
    }
}
