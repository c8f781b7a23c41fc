/*
 * Registers the /dlcmanager command tree through the Architectury command registration event, and
 * routes each subcommand to its DlcServerCommandHandlers method. Nothing is registered until
 * register() is called, and the tree is added each time the event fires.
 */
package com.selladex.dlc_manager.server

import com.mojang.brigadier.context.CommandContext
import dev.architectury.event.events.common.CommandRegistrationEvent
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands

object DlcServerCommands {

    @JvmStatic
    fun register() {
        CommandRegistrationEvent.EVENT.register { dispatcher, _, _ ->
            dispatcher.register(
                Commands.literal("dlcmanager")
                    .then(
                        Commands.literal("server")
                            .requires { source -> source.hasPermission(2) }
                            .executes { ctx: CommandContext<CommandSourceStack> ->
                                DlcServerCommandHandlers.handleServerManager(ctx.source)
                            }
                            .then(
                                Commands.literal("update")
                                    .executes { ctx: CommandContext<CommandSourceStack> ->
                                        DlcServerCommandHandlers.handleServerUpdate(ctx.source)
                                    }
                            )
                            .then(
                                Commands.literal("updatemanager")
                                    .executes { ctx: CommandContext<CommandSourceStack> ->
                                        DlcServerCommandHandlers.handleServerUpdateManager(ctx.source)
                                    }
                            )
                            .then(
                                Commands.literal("selfupdate")
                                    .executes { ctx: CommandContext<CommandSourceStack> ->
                                        DlcServerCommandHandlers.handleServerSelfUpdate(ctx.source)
                                    }
                            )
                    )
            )
        }
    }
}
