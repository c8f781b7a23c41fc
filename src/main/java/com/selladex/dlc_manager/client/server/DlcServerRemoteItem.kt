package com.selladex.dlc_manager.client.server

/** A remote DLC declared on a server whose file the server does not have. */
class DlcServerRemoteItem(
    /** Names the entry in a download request. */
    val key: String? = null,
    val name: String? = null,
    val displayNames: Map<String, String> = emptyMap()
)
