/*
 * Shows a scrollable two-column grid of buttons, each sending one fixed RCON command to the chosen
 * server, grouped under labelled separator rows drawn by hand. m_7856_ rebuilds the entries from
 * DlcRconQuickCommandCatalog and gives each an unscrolled baseY. getMaxScroll repeats the same row
 * rules to find the scroll range, so the two must change together. The wheel, scrollbar clicks and
 * scrollbar drags all write scroll and then call updateButtonPositions, which moves and shows or
 * hides the buttons. Commands run off the calling thread, and their results are applied through
 * Minecraft's execute.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.rcon.DlcRconQuickCommandCatalog
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.server.DlcRconClient
import java.util.concurrent.CompletableFuture
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * The port and password are passed separately from serverEntry; a null password is replaced at
 * construction, so every RCON call gets a non-null string.
 */
class DlcServerRconQuickScreen(
    private val parent: Screen?,
    private val serverEntry: DlcServerEntry?,
    private val port: Int,
    password: String?
) : DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.server.rcon_common")) {
    private val password: String = password ?: ""
    /**
     * Holds buttons and separators in catalog order; the layout, the scroll range and separator
     * drawing all walk this same list.
     */
    private val quickEntries = mutableListOf<QuickEntry>()
    /**
     * Set only when a command returns a response, and kept until the next response replaces it.
     */
    private var statusText: String? = null
    private var backButton: Button? = null
    private var draggingScrollbar = false
    /**
     * Pixel offset subtracted from every entry's baseY, kept within 0..getMaxScroll().
     */
    private var scroll = 0
    /**
     * The panel bounds and button sizes stay zero until m_7856_ sets them; the hit tests and
     * drawing code read them.
     */
    private var panelTop = 0
    private var panelBottom = 0
    private var panelLeft = 0
    private var panelRight = 0
    private var scrollbarX = 0
    private var buttonWidth = 0
    private var buttonHeight = 0
    private var buttonGap = 0

    override fun m_7856_() {
        // Clearing first stops a repeated m_7856_ call from adding the catalog a second time.
        quickEntries.clear()
        DlcRconQuickCommandCatalog.commandItems().forEach { item ->
            if (item.separator) {
                addSeparator(item.labelKey)
            } else {
                addCommand(item.labelKey, item.command)
            }
        }

        val margin = 20
        panelLeft = margin
        // 16 pixels right of the panel are kept for the scrollbar; with f_96543_ = 400, panelRight
        // is 364 and scrollbarX is 382.
        panelRight = f_96543_ - margin - 16
        panelTop = 40
        panelBottom = f_96544_ - 50
        scrollbarX = f_96543_ - margin + 2

        // With f_96543_ = 400, buttonWidth is (400 - 46) / 2 = 177, so the columns start at 20 and
        // 203 with a 6-pixel gap between them.
        buttonWidth = Math.max(120, (f_96543_ - margin * 2 - 6) / 2)
        buttonHeight = 20
        buttonGap = 6
        val col1X = f_96543_ / 2 - buttonWidth - 3
        val col2X = f_96543_ / 2 + 3

        // Two-column grid; a separator always occupies a full row of its own.
        var y = panelTop
        // col is 0 or 1 and tells which column the next button takes; y advances only when a row
        // fills or a separator arrives.
        var col = 0
        quickEntries.forEach { quickEntry ->
            if (quickEntry.separator) {
                // A separator that follows an odd button first closes that half-filled row, so the
                // separator starts on a fresh line.
                if (col != 0) {
                    y += buttonHeight + buttonGap
                    col = 0
                }
                quickEntry.baseY = y
                y += buttonHeight + buttonGap
                return@forEach
            }
            val x = if (col == 0) col1X else col2X
            // Each click handler captures its own entry's command string.
            quickEntry.button = Button.m_253074_(Component.m_237115_(quickEntry.labelKey)) { runCommand(quickEntry.command) }
                .m_252987_(x, y, buttonWidth, buttonHeight)
                .m_253136_()
            m_142416_(quickEntry.button!!)
            quickEntry.baseY = y
            col++
            if (col >= 2) {
                col = 0
                y += buttonHeight + buttonGap
            }
        }

        // The back button is not in quickEntries, so it stays fixed at the bottom and never
        // scrolls.
        backButton = Button.m_253074_(Component.m_237115_("gui.back")) { Minecraft.m_91087_().m_91152_(parent) }
            .m_252987_(f_96543_ / 2 - 40, f_96544_ - 30, 80, 20)
            .m_253136_()
        m_142416_(backButton!!)
        // Applies the current scroll, clamped to the new layout's range, which shrinks to 0 when
        // a larger window fits the whole list; this sets each button's visibility.
        scroll = Math.max(0, Math.min(scroll, getMaxScroll()))
        updateButtonPositions()
    }

    /**
     * The widgets are drawn last so the buttons sit above the separators, the scrollbar and the
     * status text.
     */
    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 16, 16777215)
        val status = statusText
        if (status != null && !status.isBlank()) {
            // The status line sits at f_96544_ - 52, two pixels above panelBottom.
            guiGraphics.m_280137_(f_96547_, status, f_96543_ / 2, f_96544_ - 52, 13158600)
        }
        drawSeparators(guiGraphics)
        drawScrollbar(guiGraphics)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    /**
     * Returns false when the pointer is outside the panel or nothing can scroll, leaving the event
     * unhandled. Each notch moves one row (26 pixels); a positive value scrolls toward the top.
     */
    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, vertical: Double): Boolean {
        if (mouseX < panelLeft.toDouble() || mouseX > panelRight.toDouble() || mouseY < panelTop.toDouble() || mouseY > panelBottom.toDouble()) {
            return false
        }
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) {
            return false
        }
        val delta = if (vertical > 0.0) -1 else 1
        scroll = Math.max(0, Math.min(maxScroll, scroll + delta * (buttonHeight + buttonGap)))
        updateButtonPositions()
        return true
    }

    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // A press on the scrollbar strip starts a drag and jumps there at once; m_6348_ ends the
        // drag on any release.
        if (isOnScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true
            updateScrollFromMouse(mouseY)
            return true
        }
        return super.m_6375_(mouseX, mouseY, button)
    }

    override fun m_7979_(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (draggingScrollbar) {
            updateScrollFromMouse(mouseY)
            return true
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY)
    }

    override fun m_6348_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        draggingScrollbar = false
        return super.m_6348_(mouseX, mouseY, button)
    }

    private fun runCommand(command: String) {
        val host = serverEntry?.host ?: ""
        // supplyAsync with no executor runs the blocking call on the common fork-join pool.
        // whenComplete ignores the throwable, so an exception gives a null response and the
        // failure notification.
        CompletableFuture.supplyAsync {
            DlcRconClient.execute(host, port, password, command, 15000)
        }.whenComplete { response, _ ->
            Minecraft.m_91087_().execute {
                if (response == null) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(),
                        Component.m_237115_("dlc_manager.server.rcon_exec_failed"),
                        Component.m_237119_()
                    )
                } else {
                    statusText = Component.m_237110_("dlc_manager.server.rcon_response", response).string
                }
            }
        }
    }

    /**
     * An entry counts as visible while any part of its row overlaps panelTop..panelBottom - 2.
     * With panelTop 40, a row at y = 25 is still shown, because 25 + 20 >= 40.
     */
    private fun updateButtonPositions() {
        quickEntries.forEach { quickEntry ->
            val y = quickEntry.baseY - scroll
            if (quickEntry.separator) {
                quickEntry.visible = y + buttonHeight >= panelTop && y <= panelBottom - 2
                return@forEach
            }
            val button = quickEntry.button ?: return@forEach
            button.m_253211_(y)
            val visible = y + buttonHeight >= panelTop && y <= panelBottom - 2
            // Both flags get the same value, so hidden buttons match their visibility.
            button.f_93624_ = visible
            button.f_93623_ = visible
        }
    }

    /**
     * Uses the same row rules as m_7856_. For three buttons, then a separator, then one button:
     * the first row adds 26, the separator closes the third button's row (+26) and adds its own
     * (+26), and the last button's open row adds 26 at the end, for 104 in total.
     */
    private fun getMaxScroll(): Int {
        if (quickEntries.isEmpty()) {
            return 0
        }
        var totalHeight = 0
        var col = 0
        quickEntries.forEach { quickEntry ->
            if (quickEntry.separator) {
                if (col != 0) {
                    totalHeight += buttonHeight + buttonGap
                    col = 0
                }
                totalHeight += buttonHeight + buttonGap
                return@forEach
            }
            col++
            if (col >= 2) {
                col = 0
                totalHeight += buttonHeight + buttonGap
            }
        }
        if (col != 0) {
            totalHeight += buttonHeight + buttonGap
        }
        val visibleHeight = panelBottom - panelTop
        return Math.max(0, totalHeight - visibleHeight)
    }

    /**
     * The track height equals the visible height, so the thumb is visible² / total, with a floor
     * of 20. For visible 210 and maxScroll 90: the thumb is 147, the travel is 63, and scroll 45
     * gives barY = 40 + 31 = 71.
     */
    private fun drawScrollbar(guiGraphics: GuiGraphics) {
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) {
            return
        }
        val barWidth = 6
        val barX = scrollbarX
        val trackTop = panelTop
        val trackBottom = panelBottom
        val trackHeight = trackBottom - trackTop
        val visibleHeight = panelBottom - panelTop
        val totalHeight = visibleHeight + maxScroll
        val barHeight = Math.max(20, trackHeight * visibleHeight / Math.max(1, totalHeight))
        val maxTrack = Math.max(1, trackHeight - barHeight)
        val barY = trackTop + scroll * maxTrack / Math.max(1, maxScroll)
        guiGraphics.m_280509_(barX, trackTop, barX + barWidth, trackBottom, -12895429)
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, -6579301)
    }

    /**
     * The hit strip is 8 pixels wide, one pixel wider than the drawn bar on each side.
     */
    private fun isOnScrollbar(mouseX: Double, mouseY: Double): Boolean {
        val barWidth = 8
        val barX = scrollbarX - 1
        return mouseX >= barX.toDouble() && mouseX <= (barX + barWidth).toDouble() && mouseY >= panelTop.toDouble() && mouseY <= panelBottom.toDouble()
    }

    /**
     * Reverses drawScrollbar's mapping and centres the thumb on the pointer. With the same
     * numbers, mouseY = 120 gives target 6 and scroll 6 * 90 / 63 = 8.
     */
    private fun updateScrollFromMouse(mouseY: Double) {
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) {
            scroll = 0
            return
        }
        val trackTop = panelTop
        val trackBottom = panelBottom
        val trackHeight = trackBottom - trackTop
        val visibleHeight = panelBottom - panelTop
        val totalHeight = visibleHeight + maxScroll
        val barHeight = Math.max(20, trackHeight * visibleHeight / Math.max(1, totalHeight))
        val maxTrack = Math.max(1, trackHeight - barHeight)
        var target = (mouseY - trackTop - barHeight / 2.0).toInt()
        target = Math.max(0, Math.min(maxTrack, target))
        scroll = Math.max(0, Math.min(maxScroll, target * maxScroll / Math.max(1, maxTrack)))
        updateButtonPositions()
    }

    private fun drawSeparators(guiGraphics: GuiGraphics) {
        val left = panelLeft
        // The lines stop 6 pixels short of the scrollbar.
        val right = scrollbarX - 6
        quickEntries.forEach { quickEntry ->
            if (!quickEntry.separator || !quickEntry.visible) {
                return@forEach
            }
            val y = quickEntry.baseY - scroll
            val text = Component.m_237115_(quickEntry.labelKey).string
            val textWidth = f_96547_.m_92895_(text)
            // The label is centred, but never starts closer than 6 pixels to the left edge; a line
            // is drawn on each side only when there is room for it.
            val textX = Math.max(left + 6, (left + right - textWidth) / 2)
            val lineY = y + buttonHeight / 2
            val leftLineEnd = Math.max(left, textX - 6)
            val rightLineStart = Math.min(right, textX + textWidth + 6)
            if (leftLineEnd > left) {
                guiGraphics.m_280509_(left, lineY, leftLineEnd, lineY + 1, -12895429)
            }
            if (right > rightLineStart) {
                guiGraphics.m_280509_(rightLineStart, lineY, right, lineY + 1, -12895429)
            }
            // The text is drawn 4 pixels down inside the separator's row.
            guiGraphics.m_280056_(f_96547_, text, textX, y + 4, 13158600, false)
        }
    }

    private fun addCommand(labelKey: String, command: String) {
        quickEntries.add(QuickEntry.command(labelKey, command))
    }

    private fun addSeparator(labelKey: String) {
        quickEntries.add(QuickEntry.separator(labelKey))
    }

    /**
     * The constructor is private, so entries come only from the factories: a separator always has
     * an empty command and never gets a button.
     */
    private class QuickEntry private constructor(
        val separator: Boolean,
        val labelKey: String,
        val command: String
    ) {
        var button: Button? = null
        /**
         * The unscrolled Y assigned by the layout; the on-screen Y is baseY - scroll.
         */
        var baseY = 0
        /**
         * Read only for separators, since buttons keep their own visibility flags.
         */
        var visible = false

        companion object {
            fun command(labelKey: String, command: String): QuickEntry {
                return QuickEntry(false, labelKey, command)
            }

            fun separator(labelKey: String): QuickEntry {
                return QuickEntry(true, labelKey, "")
            }
        }
    }
}
