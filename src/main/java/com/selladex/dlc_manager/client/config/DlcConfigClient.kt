package com.selladex.dlc_manager.client.config

import com.selladex.dlc_manager.core.DlcConfig
import fi.dy.masa.malilib.config.IConfigBase

/**
 * The options of the five tabs of `DlcConfigScreen`: [syncFromConfig] fills them from DlcConfig
 * and [applyToConfig] writes them back.
 */
object DlcConfigClient {
    private val options = DlcConfigOptionSet()

    @JvmStatic
    fun getPathConfigs(): List<IConfigBase> = options.pathConfigs

    @JvmStatic
    fun getServerConfigs(): List<IConfigBase> = options.serverConfigs

    @JvmStatic
    fun getUiConfigs(): List<IConfigBase> = options.uiConfigs

    @JvmStatic
    fun getModpackConfigs(): List<IConfigBase> = options.modpackConfigs

    @JvmStatic
    fun getDownloadConfigs(): List<IConfigBase> = options.downloadConfigs

    @JvmStatic
    fun syncFromConfig() = options.load(DlcConfig.values())

    @JvmStatic
    fun applyToConfig() = options.store(DlcConfig.values())
}
