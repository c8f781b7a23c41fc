package com.selladex.dlc_manager.client.server

/** One required download declared on a server, with where its file stands there. */
class DlcServerRequiredItem(
    val id: String? = null,
    val name: String? = null,
    val displayNames: Map<String, String> = emptyMap(),
    val tips: Map<String, String> = emptyMap(),
    /** Ids of the entries installed with this one. */
    val dependencies: List<String> = emptyList(),
    val inList: Boolean = true,
    val hidden: Boolean = false,
    /** The file is in every target. */
    val applied: Boolean = false,
    /** The file is downloaded. */
    val hasFile: Boolean = false,
    /** Downloaded but not yet in every target. */
    val needsApply: Boolean = false
)
