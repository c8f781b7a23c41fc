/*
 * Builds the mod instance and wires it up in a fixed order: platform services are set up before
 * the core bootstrap, then client-only hooks are added only on the client dist, and then world
 * sync and server commands are registered on every dist.
 */
package com.selladex.dlc_manager

import com.selladex.dlc_manager.bootstrap.DlcBootstrap
import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import com.selladex.dlc_manager.server.DlcServerCommands
import com.selladex.dlc_manager.world.DlcWorldSync

import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext
import net.minecraftforge.fml.loading.FMLEnvironment

@Mod(DlcManager.MOD_ID)
class DlcManager {
    companion object {
        const val MOD_ID = "dlc_manager"
    }

    init {
        ForgePlatformServices.init()
        DlcBootstrap.initializeCore()

        // The mod event bus is fetched here only to hand it to the client setup, so a dedicated
        // server never touches it.
        val modBus = FMLJavaModLoadingContext.get().modEventBus

        if (FMLEnvironment.dist == Dist.CLIENT) {
            DlcManagerClient.init(modBus)
        }

        DlcWorldSync.register()
        DlcServerCommands.register()
    }
}
