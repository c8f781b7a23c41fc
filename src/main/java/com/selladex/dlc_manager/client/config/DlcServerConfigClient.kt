package com.selladex.dlc_manager.client.config

import com.google.gson.Gson
import com.selladex.dlc_manager.core.DlcConfig

/**
 * A remote server's config on the five tabs of `DlcServerConfigMaLiLibScreen`: the same options as
 * DlcConfigClient, in a set of their own, filled from the JSON the server sends
 * ([DlcConfig.Values] keys) and written back into it.
 */
object DlcServerConfigClient : DlcConfigOptionSet() {
    private val GSON = Gson()

    /** The last values read from the server, with the edits stored into them by [toJson]. */
    private var values = DlcConfig.Values()

    /** Missing keys take the defaults. */
    @JvmStatic
    fun loadFromJson(json: String) {
        // Gson gives null for an empty body; the defaults are used then.
        values = GSON.fromJson(json, DlcConfig.Values::class.java) ?: DlcConfig.Values()
        load(values)
    }

    @JvmStatic
    fun toJson(): String {
        // Edits go into the last server values, so keys the tabs do not show keep what the server
        // sent.
        store(values)
        return GSON.toJson(values)
    }
}
