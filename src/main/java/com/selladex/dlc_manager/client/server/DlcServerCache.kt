package com.selladex.dlc_manager.client.server

import java.util.concurrent.ConcurrentHashMap

/** The server info last fetched per server key, for this session. */
object DlcServerCache {
    private val infos = ConcurrentHashMap<String, DlcServerInfo>()

    @JvmStatic
    fun put(key: String?, info: DlcServerInfo) {
        // A null key shares one slot with the empty key.
        infos[key ?: ""] = info
    }
}
