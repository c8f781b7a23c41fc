/*
 * Screen that, the first time m_7856_ is called, runs next once and then shows fallback, unless
 * next has already switched the client to a different screen.
 */
package com.selladex.dlc_manager.client

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.MutableComponent

internal class ContinuationScreen(
    private val next: Runnable,
    private val fallback: Screen,
    title: MutableComponent
) : Screen(title) {
    /**
     * Guards against m_7856_ running again, for example on resize, which would repeat next.
     */
    private var started = false

    override fun m_7856_() {
        if (started) return
        started = true
        val mc = Minecraft.m_91087_()
        next.run()
        if (mc.f_91080_ == this) {
            mc.m_91152_(fallback)
        }
    }

    override fun m_6913_(): Boolean = false
}
