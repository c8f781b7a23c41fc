/*
 * Resolves the name shown for a DLC item, given either the item or an identifier looked up in
 * DlcRuntimeState. It prefers the entry for CrossPlatformRuntime's language code, then "en_us",
 * then any entry, and finally the item name or identifier.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

object DlcDisplayNameUtil {

    @JvmStatic
    fun resolveDisplayName(item: DlcItem?): String {
        if (item == null) {
            return ""
        }
        return resolveDisplayName(item, item.name)
    }

    @JvmStatic
    fun resolveDisplayName(identifier: String?): String {
        if (identifier.isNullOrBlank()) {
            return ""
        }
        // An identifier with no registered item is returned unchanged rather than an empty string.
        val item = DlcRuntimeState.getItemByIdentifier(identifier) ?: return identifier
        return resolveDisplayName(item, identifier)
    }

    private fun resolveDisplayName(item: DlcItem, fallback: String?): String {
        val names = item.displayNames
        if (names.isNullOrEmpty()) {
            return fallback ?: ""
        }
        val lang = CrossPlatformRuntime.languageCode()
        if (names.containsKey(lang)) {
            return names[lang].orEmpty()
        }
        if (names.containsKey("en_us")) {
            return names["en_us"].orEmpty()
        }
        return names.values.firstOrNull() ?: (fallback ?: "")
    }
}
