/*
 * Screens implementing this interface can save a return position; remember forwards to them and
 * ignores null or other screens.
 */
package com.selladex.dlc_manager.client.screen

import net.minecraft.client.gui.screens.Screen

fun interface DlcReturnPositionHost {
    fun rememberReturnPosition()

    companion object {
        @JvmStatic
        fun remember(screen: Screen?) {
            if (screen is DlcReturnPositionHost) {
                screen.rememberReturnPosition()
            }
        }
    }
}
