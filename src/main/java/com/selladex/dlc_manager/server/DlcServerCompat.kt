/*
 * Provides helpers that run a command, or set the status text, on a server instance. Each returns
 * false without acting when an argument is null.
 */
package com.selladex.dlc_manager.server

import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer

object DlcServerCompat {

    @JvmStatic
    fun executeCommand(server: MinecraftServer?, command: String?): Boolean {
        if (server == null || command.isNullOrBlank()) {
            return false
        }
        val source = server.createCommandSourceStack()
        // Runs as the server's own command source. True only means the command was dispatched, not
        // that it succeeded.
        server.commands.performPrefixedCommand(source, command)
        return true
    }

    @JvmStatic
    fun setStatusDescription(server: MinecraftServer?, description: Component?): Boolean {
        if (server == null || description == null) {
            return false
        }
        // Only the plain string is kept, so any styling in the component is lost.
        server.motd = description.string
        return true
    }
}
