package com.selladex.dlc_manager.core

import com.selladex.dlc_manager.platform.CrossPlatformRuntime

object DlcConfigTypeSupport {

    /**
     * An item whose target lies in the game's config folder. Mods read their config only at
     * start, so such an item, like a mod, needs a restart to take effect.
     */
    @JvmStatic
    fun isConfigType(item: DlcItem): Boolean {
        // Path.startsWith compares whole name elements, so the target paths must be absolute and
        // normalized to match.
        val configDir = CrossPlatformRuntime.configDir().toAbsolutePath().normalize()
        return item.targetPaths.any { it.startsWith(configDir) }
    }
}
