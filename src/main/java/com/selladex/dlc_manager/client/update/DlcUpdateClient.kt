package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.client.screen.DlcUpdateManagerScreen
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

/**
 * Client side of the DLC updates: opens the update manager and the update prompt, and keeps the
 * session flag that stops the startup check from prompting twice.
 */
object DlcUpdateClient {
    /**
     * Volatile so a mark made on one thread is seen by a check on another.
     */
    @Volatile
    private var prompted = false

    @JvmStatic
    fun openUpdateManager(parent: Screen?) {
        Minecraft.m_91087_().m_91152_(DlcUpdateManagerScreen(parent))
    }

    @JvmStatic
    fun showPrompt(parent: Screen?, check: DlcUpdateService.UpdateCheckResult) {
        Minecraft.m_91087_().m_91152_(DlcUpdatePromptScreen(parent, check))
    }

    @JvmStatic
    fun isPrompted(): Boolean = prompted

    @JvmStatic
    fun markPrompted() {
        // Never cleared, so the startup prompt shows at most once while the game runs.
        prompted = true
    }
}
