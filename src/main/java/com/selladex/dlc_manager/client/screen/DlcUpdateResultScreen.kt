/*
 * Shows the result of a DLC update as a modal screen, with a centered title, the wrapped message
 * in green on success or red on failure, and a restart hint on success. The same success flag sets
 * the buttons: restart now or later when the update succeeded, and a single back button when it
 * failed. Every exit except restarting returns to the parent screen.
 */
package com.selladex.dlc_manager.client.screen

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcUpdateResultScreen(
    private val parent: Screen?,
    private val success: Boolean,
    private val message: Component
) : Screen(Component.m_237115_("dlc_manager.update.title")) {

    override fun m_7856_() {
        val w = 120
        val h = 20
        // The buttons are 120 wide, and each sits 6 pixels from the center, so the pair spans 252
        // pixels and sits 40 pixels above the bottom edge.
        val y = f_96544_ - 40
        if (success) {
            m_142416_(
                Button.m_253074_(Component.m_237115_("dlc_manager.restart_now")) {
                    Minecraft.m_91087_().m_91395_()
                }.m_252987_(f_96543_ / 2 - w - 6, y, w, h).m_253136_()
            )
            m_142416_(
                Button.m_253074_(Component.m_237115_("dlc_manager.restart_later")) {
                    // The manager screen's data is refreshed before it is shown again, so it
                    // reflects the update. Any other parent is shown unchanged.
                    if (parent is DlcUpdateManagerScreen) parent.refreshData()
                    Minecraft.m_91087_().m_91152_(parent)
                }.m_252987_(f_96543_ / 2 + 6, y, w, h).m_253136_()
            )
        } else {
            m_142416_(
                Button.m_253074_(Component.m_237115_("gui.back")) {
                    Minecraft.m_91087_().m_91152_(parent)
                }.m_252987_(f_96543_ / 2 - w / 2, y, w, h).m_253136_()
            )
        }
    }

    /** Escape returns to the parent, as the buttons do, instead of leaving every screen. */
    override fun m_7379_() {
        Minecraft.m_91087_().m_91152_(parent)
    }

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The background is drawn first and the widgets last, so the text and buttons draw on top
        // of it.
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val cx = f_96543_ / 2
        var y = 40
        guiGraphics.m_280614_(
            f_96547_,
            f_96539_,
            (f_96543_ - f_96547_.m_92852_(f_96539_)) / 2,
            y,
            0xFFFFFF,
            false
        )

        y += 20
        val color = if (success) 0x9BE17A else 0xFF6B6B
        // The message wraps to the screen width minus 40. Each wrapped line moves y down 10, so
        // the restart hint always lands below the last line.
        f_96547_.m_92923_(message, f_96543_ - 40).forEach { line ->
            guiGraphics.m_280364_(f_96547_, line, cx, y, color)
            y += 10
        }

        if (success) {
            y += 14
            guiGraphics.m_280653_(
                f_96547_,
                Component.m_237115_("dlc_manager.update.restart"),
                cx, y, 0xC8C8C8
            )
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }
}
