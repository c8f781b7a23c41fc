/*
 * Stores a single tooltip (its lines and position) so that code running earlier in a frame can
 * record it with set and render can draw it later on top. Nothing here clears it after drawing, so
 * callers call clear to drop it.
 */
package com.selladex.dlc_manager.client.screen

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.util.FormattedCharSequence
import kotlin.jvm.JvmStatic

/**
 * Глобальный контекст для отложенной отрисовки тултипов.
 */
object DlcTooltipContext {
    private var lines: List<FormattedCharSequence>? = null
    private var mouseX: Int = 0
    private var mouseY: Int = 0

    @JvmStatic
    fun clear() {
        lines = null
    }

    @JvmStatic
    fun set(tooltipLines: List<FormattedCharSequence>?, x: Int, y: Int) {
        // Null or empty input is ignored and does not erase a tooltip already stored; only clear
        // does that.
        if (tooltipLines.isNullOrEmpty()) return
        lines = tooltipLines
        mouseX = x
        mouseY = y
    }

    @JvmStatic
    fun render(guiGraphics: GuiGraphics, font: Font) {
        val currentLines = lines
        if (currentLines.isNullOrEmpty()) return
        // The stored lines are not reset here, so the same tooltip draws on every call until clear
        // runs.
        guiGraphics.m_280245_(font, currentLines, mouseX, mouseY)
    }
}
