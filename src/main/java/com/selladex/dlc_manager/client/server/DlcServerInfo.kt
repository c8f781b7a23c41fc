package com.selladex.dlc_manager.client.server

/** What a server reports on connect: its DLC items, what it lacks, and its installed versions. */
class DlcServerInfo {
    /**
     * Null means no list was given; read it as no items.
     */
    var items: List<DlcServerItem>? = null
    /** Remote DLC declared on the server whose file it does not have. */
    var remoteMissing: Int = 0
    var requiredMissing: Int = 0
    var hasRequired: Boolean = false
    var baseVersion: String? = null
    var dlcVersion: String? = null
}
