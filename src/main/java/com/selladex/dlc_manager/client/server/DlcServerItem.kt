package com.selladex.dlc_manager.client.server

/**
 * One DLC item on a server. The server fills every field; an apply request carries only [id] and
 * [enabled]. The descriptive fields are vals so the screens can smart-cast them.
 */
class DlcServerItem(
    val identifier: String? = null,
    val name: String? = null,
    val displayNames: Map<String, String>? = null,
    val tips: Map<String, String>? = null,
    /** mod, resource, data, tacz, dlcpack or other. */
    val type: String? = null,
    /** The folder the item sits in, relative to its DLC root with '/' separators; blank for the root itself. */
    val path: String? = null,
    val dependencies: List<String?>? = null,
    val conflicts: List<String?>? = null,
    val alarm: Boolean = false
) {
    /** The item's path relative to the server's game folder, as its state is keyed. */
    var id: String = ""
    /**
     * Mutable, like id, so an item built with no arguments can be filled in as an apply request.
     */
    var enabled: Boolean = false
}
