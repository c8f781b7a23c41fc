/*
 * Shows a title, a wrapped message and one button that returns to the parent screen. The message
 * is wrapped to the screen width minus 40 when the widgets are built, and render draws the stored
 * lines downward from y = 50.
 */
package com.selladex.dlc_manager.client.screen

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence

class DlcSingleButtonScreen(
    private val parent: Screen?,
    title: Component,
    private val message: Component,
    private val buttonLabel: Component
) : Screen(title) {

    private var lines: List<FormattedCharSequence>? = null

    override fun m_7856_() {
        val buttonWidth = 140
        val buttonHeight = 20
        val x = (f_96543_ - buttonWidth) / 2
        val y = f_96544_ - 40
        m_142416_(Button.m_253074_(buttonLabel) {
            f_96541_?.m_91152_(parent)
        }.m_252987_(x, y, buttonWidth, buttonHeight).m_253136_())
        // The wrapped lines are recomputed for the current width each time; with no font they keep
        // their previous value, or stay null so no message is drawn.
        f_96547_?.let { lines = it.m_92923_(message, f_96543_ - 40) }
    }

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 20, 0xFFFFFF)
        var y = 50
        lines?.forEach { line ->
            guiGraphics.m_280364_(f_96547_, line, f_96543_ / 2, y, 0xFFFFFF)
            // Lines are spaced by font height plus 2, so a 9 px font places them at 50, 61, 72 and
            // so on.
            y += f_96547_.f_92710_ + 2
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }
}
