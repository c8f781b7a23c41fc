/*
 * Preset manager screen whose m_7379_ first calls refreshAfterPresetChange on its owning server
 * screen.
 */
package com.selladex.dlc_manager.client.screen

internal class DlcServerPresetScreen(private val screen: DlcServerMaLiLibScreen) :
    DlcPresetManagerScreen(screen) {
    override fun m_7379_() {
        this.screen.refreshAfterPresetChange()
        super.m_7379_()
    }
}
