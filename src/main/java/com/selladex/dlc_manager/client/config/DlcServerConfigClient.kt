package com.selladex.dlc_manager.client.config

import com.google.gson.Gson
import com.selladex.dlc_manager.core.DlcConfig
import fi.dy.masa.malilib.config.IConfigBase

/**
 * A remote server's config on the five tabs of `DlcServerConfigMaLiLibScreen`: the same options as
 * DlcConfigClient, in a set of their own, filled from the JSON the server sends
 * ([DlcConfig.Values] keys) and written back into it.
 */
object DlcServerConfigClient {
    private val GSON = Gson()
    private val options = DlcConfigOptionSet()

    /** The last values read from the server, with the edits stored into them by [toJson]. */
    private var values = DlcConfig.Values()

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

    /** Missing keys take the defaults. */
    @JvmStatic
    fun loadFromJson(json: String) {
        values = GSON.fromJson(json, DlcConfig.Values::class.java) ?: DlcConfig.Values()
        options.load(values)
    }

    @JvmStatic
    fun toJson(): String {
        options.store(values)
        return GSON.toJson(values)
    }
}
