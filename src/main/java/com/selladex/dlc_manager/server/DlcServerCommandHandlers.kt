/*
 * Implements the operator commands for running this mod on a dedicated server: showing a hint,
 * applying content updates, counting pending updates and downloading a new build of the mod
 * itself. Every public handler runs the same two guards first, and each guard reports its own
 * failure and makes the handler return 0. The slow work in the update and self-update handlers
 * runs on a background thread. Their results come back to the command source through execute, so
 * every chat message is sent from the server thread.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcConfig
import java.util.concurrent.CompletableFuture
import net.minecraft.commands.CommandSourceStack
import net.minecraft.network.chat.Component

object DlcServerCommandHandlers {

    /**
     * Only sends a hint message. The 1 it returns tells Brigadier the command succeeded.
     */
    @JvmStatic
    fun handleServerManager(source: CommandSourceStack): Int {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"))
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }
        sendSuccess(source, Component.translatable("dlc_manager.server.command_open_hint"))
        return 1
    }

    @JvmStatic
    fun handleServerUpdate(source: CommandSourceStack): Int {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"))
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }
        sendSuccess(source, Component.translatable("dlc_manager.update.applying"))
        // Checking and applying run off the server thread so the tick loop keeps running. Each
        // reply is handed back through execute instead of being sent from this thread.
        CompletableFuture.runAsync {
            val check = DlcUpdateService.checkForUpdates()
            if (!check.hasUpdates()) {
                execute(source) {
                    sendSuccess(source, Component.translatable("dlc_manager.update.no_updates"))
                }
                return@runAsync
            }
            val result = DlcUpdateService.applyUpdates(check.updates, false)
            // A null result makes both safe-call checks false, so it falls through to the failed
            // branch along with any other non-success result.
            if (result?.isSuccess == true) {
                execute(source) {
                    sendSuccess(source, Component.translatable("dlc_manager.update.success"))
                    sendSuccess(source, Component.translatable("dlc_manager.update.restart"))
                }
            } else if (result?.isMissing == true) {
                execute(source) {
                    sendFailure(source, Component.translatable("dlc_manager.update.missing_title"))
                }
            } else {
                execute(source) {
                    sendFailure(source, Component.translatable("dlc_manager.update.failed"))
                }
            }
        }
        return 1
    }

    @JvmStatic
    fun handleServerUpdateManager(source: CommandSourceStack): Int {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"))
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }
        if (!DlcConfig.isUpdateManagerOn()) {
            sendFailure(source, Component.translatable("dlc_manager.update.no_updates"))
            return 0
        }

        val check = DlcUpdateService.checkForUpdates()
        if (!check.hasUpdates()) {
            sendSuccess(source, Component.translatable("dlc_manager.update.no_updates"))
            return 0
        }

        // A null update list is reported as a count of 0 rather than failing.
        val count = check.updates?.size ?: 0
        sendSuccess(source, Component.translatable("dlc_manager.server.command_update_list", count))
        return 1
    }

    @JvmStatic
    fun handleServerSelfUpdate(source: CommandSourceStack): Int {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"))
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }

        sendSuccess(source, Component.translatable("dlc_manager.self_update.checking"))
        CompletableFuture.runAsync {
            val result = DlcSelfUpdateService.checkForUpdate()
            if (!result.hasUpdate) {
                execute(source) {
                    sendSuccess(source, Component.translatable("dlc_manager.self_update.none"))
                }
                return@runAsync
            }

            val download = DlcSelfUpdateService.downloadUpdate(result)
            if (download.success) {
                execute(source) {
                    sendSuccess(source, Component.translatable("dlc_manager.self_update.restart"))
                }
            } else {
                execute(source) {
                    sendFailure(source, Component.translatable("dlc_manager.self_update.failed"))
                }
            }
        }
        return 1
    }

    @JvmStatic
    fun handleServerPush(source: CommandSourceStack): Int {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"))
            return 0
        }
        if (!isServerSupportEnabled(source)) {
            return 0
        }
        sendFailure(source, Component.translatable("dlc_manager.server.command_push_unavailable"))
        return 0
    }

    /**
     * A null source, or a source with no server attached, counts as not dedicated.
     */
    private fun isDedicatedServer(source: CommandSourceStack?): Boolean {
        if (source == null) {
            return false
        }
        val server = source.server
        return server != null && server.isDedicatedServer
    }

    /**
     * Sends the disabled message itself, so callers only need to return 0 when this is false.
     */
    private fun isServerSupportEnabled(source: CommandSourceStack): Boolean {
        if (!DlcConfig.isServerSupportOnServer()) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_disabled"))
            return false
        }
        return true
    }

    // Runs on the server thread when a server is available, otherwise inline.
    private fun execute(source: CommandSourceStack, runnable: Runnable) {
        val server = source.server
        if (server != null) {
            server.execute(runnable)
        } else {
            runnable.run()
        }
    }

    private fun sendSuccess(source: CommandSourceStack, message: Component) {
        // The supplier just hands back the component that was already built. Passing false keeps
        // the message from being broadcast to other operators.
        source.sendSuccess({ message }, false)
    }

    private fun sendFailure(source: CommandSourceStack, message: Component) {
        source.sendFailure(message)
    }
}
