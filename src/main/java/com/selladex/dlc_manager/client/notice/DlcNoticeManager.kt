package com.selladex.dlc_manager.client.notice

import com.selladex.dlc_manager.client.screen.DlcNoticeScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

/**
 * Shows the notice. It shows by itself at the end of the start-up prompts and on the first build
 * of each manager screen, when it is enabled, "never show" is not ticked, and a ONCE notice was
 * never shown before. The display mode only decides where its button or panel sits.
 */
object DlcNoticeManager {
    @JvmStatic
    fun isNoticeEnabled(): Boolean = DlcNoticeConfig.load().isNoticeEnabled

    @JvmStatic
    fun tryShowFromManager(screen: Screen?): Boolean = showIfDue(screen)

    @JvmStatic
    fun showFromTitle(screen: Screen?): Boolean = showIfDue(screen)

    @JvmStatic
    fun forceShow(parent: Screen?) {
        // Opens the notice regardless of enabled, "never show" or frequency.
        Minecraft.m_91087_().m_91152_(DlcNoticeScreen(parent, DlcNoticeConfig.load()))
    }

    private fun showIfDue(parent: Screen?): Boolean {
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled || config.isNeverShow) return false
        if (config.showFrequency == DlcNoticeConfig.ShowFrequency.ONCE) {
            if (config.isShown) return false
            // Marked and saved before the screen opens, so the next call skips a ONCE notice, in
            // this session or after a restart.
            config.markShown()
        }
        forceShow(parent)
        return true
    }
}
