/*
 * Shows a scrollable list of presets, each row a small toggle box plus a formatted label, under a
 * title and description lines. Setup reloads preset data from DlcPresetRuntimeState, adds a
 * centered Back button, then creates one toggle per preset id, and resizing reruns that setup.
 * Each render works out which rows fit from scrollIndex, moves and shows the visible toggles,
 * hides the rest, and draws labels, tooltips and a scroll bar. Toggling writes the new state to
 * DlcPresetRuntimeState and asks a known parent screen to refresh, and turning on an alarm preset
 * first goes through a confirmation screen.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.preset.DlcPresetEntry
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.preset.DlcPresetStatus
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence
import kotlin.math.roundToInt

/**
 * Preset manager screen using a single vertical list.
 */
open class DlcPresetManagerScreen(
    private val parent: Screen?
) : DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.preset.title")) {

    /**
     * Entries come as DlcPresetRuntimeState returns them; null entries are skipped when drawing
     * and building toggles.
     */
    private var presets: List<DlcPresetEntry?> = emptyList()
    /**
     * Keyed by preset id so render can find the toggle that belongs to each row.
     */
    private val entryButtons = HashMap<String, PresetToggleButton>()
    /**
     * Index of the first visible row; render and the scroll handler both clamp it to 0..maxScroll.
     */
    private var scrollIndex = 0
    private var descLines: List<String> = emptyList()
    private var backButton: Button? = null

    /**
     * reloadPresets runs before buildEntryButtons so toggles are created from the freshly loaded
     * list.
     */
    override fun m_7856_() {
        reloadPresets()

        val buttonWidth = 140
        val buttonHeight = 20
        // The Back button sits 40 px above the bottom, centered: with width 320 its x is 160 - 70
        // = 90.
        val buttonY = f_96544_ - 40

        backButton = Button.m_253074_(Component.m_237115_("dlc_manager.back")) { handleBack() }
            .m_252987_(f_96543_ / 2 - buttonWidth / 2, buttonY, buttonWidth, buttonHeight)
            .m_253136_()
        m_142416_(backButton!!)

        buildEntryButtons()
    }

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val centerX = f_96543_ / 2
        var y = 20
        guiGraphics.m_280653_(f_96547_, f_96539_, centerX, y, 0xFFFFFF)
        y += 18

        for (line in descLines) {
            guiGraphics.m_280137_(f_96547_, line, centerX, y, 0xC8C8C8)
            y += f_96547_.f_92710_ + 2
        }

        y += 10

        val listTop = y
        // The list stops 70 px above the bottom, which keeps it clear of the Back button at height
        // - 40.
        val listBottom = f_96544_ - 70
        val visibleHeight = listBottom - listTop
        // Example: height 240 with one description line and font height 9 gives listTop
        // 20+18+11+10 = 59, visible height 111, so 111/22 = 5 rows; with 8 presets maxScroll is 3.
        val maxVisible = Math.max(1, visibleHeight / ROW_HEIGHT)
        val totalLines = presets.size
        val maxScroll = Math.max(0, totalLines - maxVisible)
        // Clamping here covers a resize or a shorter preset list that leaves scrollIndex past the
        // end.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        var currentY = listTop
        val lang = Minecraft.m_91087_().f_91066_.f_92075_

        for ((index, entry) in presets.withIndex()) {
            if (entry == null) continue
            val button = entryButtons[entry.id]
            // With scrollIndex 2 and maxVisible 5, rows 2 through 6 are shown.
            val visible: Boolean = index in scrollIndex..(scrollIndex + maxVisible - 1)
            if (!visible) {
                if (button != null) button.f_93624_ = false
                continue
            }

            if (button != null) {
                button.f_93624_ = true
                // (ROW_HEIGHT - CHECKBOX_SIZE) / 2 = (22 - 14) / 2 = 4 centers the box in its row.
                button.m_253211_(currentY + 4)
                button.m_252865_(CHECKBOX_X)
                updateButtonState(button, entry)
            }

            val labelColor = if (DlcPresetRuntimeState.isPresetBlocked(entry.id)) 0x888888 else 0xE6E6E6
            // With font height 9 the label sits (22 - 9) / 2 = 6 px below the row top.
            val labelOffset = (ROW_HEIGHT - f_96547_.f_92710_) / 2
            guiGraphics.m_280614_(
                f_96547_,
                DlcTextFormatter.parse(entry.resolveDisplayName(lang)),
                CHECKBOX_X + CHECKBOX_SIZE + LABEL_GAP,
                currentY + labelOffset,
                labelColor,
                false
            )

            // The tooltip appears over the row but not over its toggle, so hovering the box itself
            // shows none.
            if (isMouseOverRow(mouseX, mouseY, currentY, ROW_HEIGHT) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, entry, mouseX, mouseY, lang)
            }

            currentY += ROW_HEIGHT
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)

        // Widgets are drawn last so the toggles and Back button sit on top of the labels.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * Uses the same layout as render through getListTop. Each event moves one row whatever the
     * delta size, and a positive delta moves toward the top. Returns false when every row fits, so
     * the event is not consumed.
     */
    private fun handleMouseScrolled(vertical: Double): Boolean {
        val listTop = getListTop()
        val listBottom = f_96544_ - 70
        val visibleHeight = listBottom - listTop
        val maxVisible = Math.max(1, visibleHeight / ROW_HEIGHT)
        val totalLines = presets.size
        val maxScroll = Math.max(0, totalLines - maxVisible)
        if (maxScroll <= 0) return false
        val direction = if (vertical > 0) -1 else 1
        scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + direction))
        return true
    }

    /**
     * Clears the toggle map before rerunning setup so the new layout builds fresh buttons;
     * scrollIndex is kept and clamped on the next render.
     */
    override fun m_6574_(minecraft: Minecraft, width: Int, height: Int) {
        super.m_6574_(minecraft, width, height)
        m_169413_()
        entryButtons.clear()
        m_7856_()
    }

    private fun reloadPresets() {
        DlcPresetRuntimeState.reload()
        presets = DlcPresetRuntimeState.getPresets()
        descLines = splitLines(Component.m_237115_("dlc_manager.preset.desc").string)
    }

    /**
     * Entries without an id get no toggle. The y of 0 is replaced by render each frame once the
     * row position is known.
     */
    private fun buildEntryButtons() {
        entryButtons.clear()
        for (entry in presets) {
            if (entry == null) continue
            val id = entry.id ?: continue
            val button = PresetToggleButton(id) {
                togglePreset(entry)
            }
            button.m_252865_(CHECKBOX_X)
            button.m_253211_(0)
            entryButtons[id] = button
            m_142416_(button)
        }
    }

    /**
     * Blocked presets ignore presses. The new state is the inverse of the current enabled flag.
     */
    private fun togglePreset(entry: DlcPresetEntry?) {
        if (entry == null) return
        if (DlcPresetRuntimeState.isPresetBlocked(entry.id)) {
            return
        }
        val newState = !DlcPresetRuntimeState.isPresetEnabled(entry.id)
        // Turning on an alarm preset only opens DlcAlarmConfirmScreen with this screen as parent,
        // and the state is written in its callback. Turning an alarm preset off applies at once.
        if (newState && entry.isAlarm) {
            val tip = entry.resolveTip(Minecraft.m_91087_().f_91066_.f_92075_)
            Minecraft.m_91087_().m_91152_(DlcAlarmConfirmScreen(this, tip) {
                applyPresetEnabledState(entry, true)
            })
            return
        }
        applyPresetEnabledState(entry, newState)
    }

    /**
     * Only the two known parent types are told to refresh; any other parent gets no notification.
     */
    private fun applyPresetEnabledState(entry: DlcPresetEntry, newState: Boolean) {
        DlcPresetRuntimeState.setPresetEnabled(entry.id, newState)
        when (parent) {
            is DlcMaLiLibScreen -> parent.refreshAfterStateChange()
            is DlcServerMaLiLibScreen -> parent.refreshAfterPresetChange()
        }
    }

    /**
     * Clears the label and sets the toggle's f_93623_ flag to the inverse of blocked, every frame,
     * so it follows the runtime state.
     */
    private fun updateButtonState(button: PresetToggleButton, entry: DlcPresetEntry) {
        val blocked = DlcPresetRuntimeState.isPresetBlocked(entry.id)
        button.m_93666_(Component.m_237119_())
        button.f_93623_ = !blocked
    }

    /**
     * Tip text comes first, then one dark red conflict line per blocker. Both are wrapped to at
     * most 260 px or the width minus 40, so width 200 gives 160. Nothing is drawn when both parts
     * are empty.
     */
    private fun renderTooltip(
        guiGraphics: GuiGraphics,
        entry: DlcPresetEntry?,
        mouseX: Int,
        mouseY: Int,
        lang: String
    ) {
        if (entry == null) return

        val tooltipLines = ArrayList<FormattedCharSequence>()
        val maxLineWidth = Math.min(260, f_96543_ - 40)

        val tipText = entry.resolveTip(lang)
        if (!tipText.isNullOrBlank()) {
            tooltipLines.addAll(DlcTextFormatter.splitMultiline(f_96547_, tipText, maxLineWidth))
        }

        val blockers = DlcPresetRuntimeState.getPresetBlockerNames(entry.id, lang)
        if (blockers.isNotEmpty()) {
            if (tooltipLines.isNotEmpty()) {
                // An empty line separates the conflicts from the tip, but only when a tip was
                // added.
                tooltipLines.add(FormattedCharSequence.f_13691_)
            }
            for (blocker in blockers) {
                val blockerText = Component.m_237110_("dlc_manager.preset.conflict", blocker)
                    .m_130940_(ChatFormatting.DARK_RED)
                tooltipLines.addAll(f_96547_.m_92923_(blockerText, maxLineWidth))
            }
        }

        if (tooltipLines.isNotEmpty()) {
            guiGraphics.m_280245_(f_96547_, tooltipLines, mouseX, mouseY)
        }
    }

    private fun splitLines(text: String): List<String> {
        // A blank description yields no lines; text without a newline stays one line.
        if (text.isBlank()) return emptyList()

        // Empty parts are dropped, so "a\n\nb" gives ["a", "b"].
        if (text.contains("\n")) {
            val parts = text.split("\n")
            val list = ArrayList<String>()
            for (part in parts) {
                if (part.isNotEmpty()) {
                    list.add(part)
                }
            }
            if (list.isNotEmpty()) {
                return list
            }
        }

        val single = ArrayList<String>()
        single.add(text)
        return single
    }

    private fun isMouseOverRow(mouseX: Int, mouseY: Int, rowTop: Int, rowHeight: Int): Boolean {
        // Rows span the screen width minus a 20 px margin on each side.
        return mouseX >= 20 && mouseX <= f_96543_ - 20 && mouseY >= rowTop && mouseY < rowTop + rowHeight
    }

    private fun isMouseOverButton(button: Button?, mouseX: Int, mouseY: Int): Boolean {
        if (button == null || !button.f_93624_) return false
        val x = button.m_252754_()
        val y = button.m_252907_()
        val w = button.m_5711_()
        val h = button.m_93694_()
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h
    }

    /**
     * Must match the vertical layout in render, or scrolling would use a different row count than
     * drawing.
     */
    private fun getListTop(): Int {
        var y = 20
        y += 18
        y += descLines.size * (f_96547_.f_92710_ + 2)
        y += 10
        return y
    }

    /**
     * The thumb height is proportional to the visible share, at least 12 px. Example: track 111, 5
     * visible of 8 gives 111*5/8 = 69, travel 42, and at scrollIndex 3 of 3 the thumb top is
     * listTop + 42.
     */
    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        listTop: Int,
        listBottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        if (maxScroll <= 0 || totalLines <= maxVisible) return
        val barX = f_96543_ - 12
        val barWidth = 4
        val barHeight = Math.max(12, (listBottom - listTop) * maxVisible / totalLines)
        val barTrack = listBottom - listTop
        val barTravel = Math.max(1, barTrack - barHeight)
        val offset = if (maxScroll == 0) 0f else scrollIndex.toFloat() / maxScroll.toFloat()
        val barY = listTop + (offset * barTravel).roundToInt()

        guiGraphics.m_280509_(barX, listTop, barX + barWidth, listBottom, 0xFF22262C.toInt())
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF8A9099.toInt())
    }

    private fun handleBack() {
        Minecraft.m_91087_().m_91152_(parent)
    }

    // Esc goes back to the parent like Back, so the parent keeps or discards the preset changes.
    override fun m_7379_() {
        handleBack()
    }

    /**
     * The disabled color wins over enabled.
     */
    private fun checkColor(enabled: Boolean, disabled: Boolean): Int {
        if (disabled) return 0xFF5E5E5E.toInt()
        return if (enabled) 0xFF7BFF4A.toInt() else 0xFFE0E0E0.toInt()
    }

    private fun borderColor(disabled: Boolean, hover: Boolean): Int {
        if (disabled) return 0xFF3A3A3A.toInt()
        return if (hover) 0xFFFFFFFF.toInt() else 0xFF9A9A9A.toInt()
    }

    /**
     * Under the server screen the status comes from that parent; otherwise it comes from
     * DlcPresetRuntimeState.
     */
    private fun resolvePresetStatus(presetId: String): DlcPresetStatus {
        return if (parent is DlcServerMaLiLibScreen) {
            parent.getPresetStatus(presetId)
        } else {
            DlcPresetRuntimeState.getPresetStatus(presetId)
        }
    }

    /**
     * A 14x14 button with an empty label whose look is drawn entirely by the override below.
     */
    private inner class PresetToggleButton(
        private val presetId: String,
        onPress: Button.OnPress
    ) : Button(0, 0, CHECKBOX_SIZE, CHECKBOX_SIZE, Component.m_237119_(), onPress, Button.f_252438_) {

        /**
         * Draws a filled box with a 1 px border whose colors follow blocked and hover. ON adds a
         * check made of four 2x2 blocks in an 8x8 area, offset (14 - 8) / 2 = 3. PART adds a 6x6
         * square, and any other status leaves the box empty.
         */
        override fun m_87963_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
            val status = resolvePresetStatus(presetId)
            val disabled = DlcPresetRuntimeState.isPresetBlocked(presetId)
            val hovered = m_198029_()

            val x0 = m_252754_()
            val y0 = m_252907_()
            val x1 = x0 + f_93618_
            val y1 = y0 + f_93619_

            val accent = borderColor(disabled, hovered)
            val bg = if (disabled) 0xFF1C1C1C.toInt() else if (hovered) 0xFF2A2A2A.toInt() else 0xFF151515.toInt()
            guiGraphics.m_280509_(x0, y0, x1, y1, bg)
            guiGraphics.m_280509_(x0, y0, x1, y0 + 1, accent)
            guiGraphics.m_280509_(x0, y1 - 1, x1, y1, accent)
            guiGraphics.m_280509_(x0, y0, x0 + 1, y1, accent)
            guiGraphics.m_280509_(x1 - 1, y0, x1, y1, accent)

            if (status == DlcPresetStatus.ON) {
                val color = checkColor(enabled = true, disabled = disabled)
                val size = 8
                val cx = x0 + (f_93618_ - size) / 2
                val cy = y0 + (f_93619_ - size) / 2
                guiGraphics.m_280509_(cx, cy + 4, cx + 2, cy + 6, color)
                guiGraphics.m_280509_(cx + 2, cy + 6, cx + 4, cy + 8, color)
                guiGraphics.m_280509_(cx + 4, cy + 4, cx + 6, cy + 6, color)
                guiGraphics.m_280509_(cx + 6, cy + 2, cx + 8, cy + 4, color)
            } else if (status == DlcPresetStatus.PART) {
                val color = checkColor(enabled = true, disabled = disabled)
                val size = 6
                val cx = x0 + (f_93618_ - size) / 2
                val cy = y0 + (f_93619_ - size) / 2
                guiGraphics.m_280509_(cx, cy, cx + size, cy + size, color)
            }
        }
    }

    /**
     * Labels start at CHECKBOX_X + CHECKBOX_SIZE + LABEL_GAP = 24 + 14 + 8 = 46.
     */
    companion object {
        private const val ROW_HEIGHT = 22
        private const val CHECKBOX_SIZE = 14
        private const val CHECKBOX_X = 24
        private const val LABEL_GAP = 8
    }
}
