package com.selladex.dlc_manager.client.config

import com.selladex.dlc_manager.core.DlcConfig

/**
 * The options of the five tabs of `DlcConfigScreen`: [syncFromConfig] fills them from DlcConfig
 * and [applyToConfig] writes them back.
 */
object DlcConfigClient : DlcConfigOptionSet() {
    @JvmStatic
    fun syncFromConfig() = load(DlcConfig.values())

    @JvmStatic
    fun applyToConfig() = store(DlcConfig.values())
}
