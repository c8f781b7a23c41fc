/*
 * On an operator joining a dedicated server, runs the mod's self-update check once, in the
 * background, and tells operators when a newer version exists. The check result is cached for
 * later joins.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.core.DlcConfig
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer

object DlcServerUpdateNotifier {

    /**
     * Lives on the singleton and is never reset, so the check happens at most once per process.
     */
    private val checked = AtomicBoolean(false)

    @Volatile
    private var lastResult: DlcSelfUpdateService.SelfUpdateResult? = null

    @JvmStatic
    fun onPlayerJoin(player: ServerPlayer?) {
        if (!DlcConfig.isServerSupportOnServer()) {
            return
        }
        if (player == null || !player.hasPermissions(2)) {
            return
        }
        if (!DlcConfig.isSelfUpdateAutoCheckOn()) {
            return
        }
        val server = player.server
        if (server == null || !server.isDedicatedServer) {
            return
        }
        // Fast path once the check has run or is running. If the result has not arrived yet,
        // lastResult is still null and this operator gets no message.
        if (checked.get()) {
            sendIfUpdate(player)
            return
        }
        // Only the first joining operator triggers the update check.
        if (!checked.compareAndSet(false, true)) {
            sendIfUpdate(player)
            return
        }

        // Only the operator who started the check is notified when it completes. Later joiners
        // read the cached lastResult.
        CompletableFuture.runAsync {
            val result = DlcSelfUpdateService.checkForUpdate()
            lastResult = result
            if (result.hasUpdate) {
                server.execute { sendIfUpdate(player) }
            }
        }
    }

    private fun sendIfUpdate(player: ServerPlayer) {
        val result = lastResult
        if (result != null && result.hasUpdate) {
            player.sendSystemMessage(
                Component.translatable(
                    "dlc_manager.server.self_update_available",
                    result.currentVersion ?: "",
                    result.latestVersion ?: ""
                )
            )
        }
    }
}
