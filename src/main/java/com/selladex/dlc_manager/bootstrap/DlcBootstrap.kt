package com.selladex.dlc_manager.bootstrap

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcStateConfig
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

/**
 * Cross-platform Core bootstrap entrypoints.
 *
 * Platform modules should call these methods from their platform-specific entry points.
 */
object DlcBootstrap {

    @JvmStatic
    fun initializeCore() {
        // Applies any pending self-update files before config loading.
        DlcSelfUpdateService.applyPendingUpdate()
        // Dedicated servers load the server config and everything else loads the client config, so
        // this must run after the pending update is applied.
        if (CrossPlatformRuntime.isDedicatedServer()) DlcConfig.loadServer() else DlcConfig.loadClient()
        DlcStateConfig.load()
    }

    @JvmStatic
    fun <T> initializeClientEntrypoint(modBusClass: Class<T>, modBus: T) {
        if (CrossPlatformRuntime.isDedicatedServer()) return
        try {
            // The client class is found by reflection so that this class can load in artifacts
            // that lack it. Only its absence is skipped; a failing lookup or init is thrown on.
            val clientClass = Class.forName("com.selladex.dlc_manager.DlcManagerClient")
            clientClass.getMethod("init", modBusClass).invoke(null, modBus)
        } catch (_: ClassNotFoundException) {
            // No-op for platforms without DlcManagerClient in the runtime artifact.
        }
    }
}
