/*
 * Drives the mod through a started client and a bare dedicated server, checking what a user meets
 * after start. DlcStartTest shares one ClientHost and one game folder across all its tests, both
 * prepared in start() before any test runs. Each client test reopens the title screen and reads
 * the current screen back from the client. DlcServerStartTest builds its own folder and server per
 * test and registers commands without starting the server.
 */
package com.selladex.dlc_manager

import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.selladex.dlc_manager.client.DlcClientRuntime
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen
import com.selladex.dlc_manager.client.screen.DlcUpdateManagerScreen
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen
import com.selladex.dlc_manager.client.update.UpdateTestGame
import com.selladex.dlc_manager.core.DlcConfig
import example.ClientHost
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.commands.CommandSourceStack
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * The client as example/DlcHost.kt starts it, over a game folder with one pending DLC update. The
 * host is built once: the mod registers its listeners on the global buses, and the startup chain
 * runs once per session.
 */
class DlcStartTest {
    companion object {
        @JvmField
        @TempDir
        var tmp: Path? = null
        private lateinit var host: ClientHost
        private val mc get() = Minecraft.m_91087_()

        @JvmStatic
        @BeforeAll
        fun start() {
            // The DLC roots are set in the shared config before the game folder is written and
            // before the host exists.
            DlcConfig.values().dlcRoots = listOf("dlc")
            UpdateTestGame(tmp!!).run {
                // No first-run manager, which would drop the startup prompts, and no DLC API port.
                write("config/dlc_manager/client.json", """{"showOnFirstRun": false, "serverSupport": false}""")
                // A version of 1.0 and a package from 1.0 to 1.1 make the one pending update that
                // the prompt test waits for.
                setVersion("1.0.0", "1.0")
                makePackage("p.zip", "1.0", "1.1")
                close()
            }
            // The host runs on the game subfolder that UpdateTestGame filled.
            host = ClientHost(tmp!!.resolve("game"))
        }
    }

    private fun openTitle(): TitleScreen = TitleScreen().also { mc.m_91152_(it) }

    /**
     * Looks the widget up by translation key on the current screen; the !! turns a missing button
     * into an immediate failure.
     */
    private fun button(key: String): AbstractWidget = DlcClientRuntime.findButtonByKey(mc.f_91080_, key)!!

    @Test
    fun managerButtonTakesTheRealmsSlotAndOpensTheManager() {
        openTitle()
        val realms = button("menu.online")
        val manager = button("dlc_manager.title")
        assertFalse(realms.f_93624_)
        // x, y, m_5711_() and height are compared as one list, so the manager button must sit
        // exactly in the online button's slot.
        assertEquals(listOf(realms.x, realms.y, realms.m_5711_(), realms.height), listOf(manager.x, manager.y, manager.m_5711_(), manager.height))

        // The host clicks by the resolved label string of the key, not by the key itself.
        host.click(Component.m_237115_("dlc_manager.title").string)
        assertTrue(mc.f_91080_ is DlcMaLiLibScreen)
    }

    @Test
    fun updateManagerCommandOpensTheUpdateManager() {
        openTitle()
        host.runCommand("dlcmanager updatemanager")
        assertTrue(mc.f_91080_ is DlcUpdateManagerScreen)
    }

    @Test
    fun startupChainPromptsForThePendingUpdate() {
        openTitle()
        // Polls for up to ten seconds, running queued client tasks every 20 ms, because the prompt
        // does not appear as soon as the title screen opens; a timeout falls through to the
        // failing assert instead of hanging.
        val deadline = System.currentTimeMillis() + 10000
        while (mc.f_91080_ !is DlcUpdatePromptScreen && System.currentTimeMillis() < deadline) {
            mc.runTasks()
            Thread.sleep(20)
        }
        assertTrue(mc.f_91080_ is DlcUpdatePromptScreen)
    }

    @Test
    fun packIconLeftOfTheTitleDoesNotCoverTheManagerButton() {
        // The flag lives in config shared by every test on the one host, so the finally block puts
        // it back for the others.
        DlcConfig.values().titleUpdateButtonLeft = true
        try {
            openTitle()
            val manager = button("dlc_manager.title")
            val update = button("dlc_manager.update.import_icon")
            val pack = button("dlc_manager.pack.quick_icon")
            // Both checks compare right edges: the update icon ends at or left of the manager
            // button, and the pack icon ends at or left of the update icon.
            assertTrue(update.x + update.m_5711_() <= manager.x && pack.x + pack.m_5711_() <= update.x)
        } finally {
            DlcConfig.values().titleUpdateButtonLeft = false
        }
    }
}

/** The dedicated server's side of the start: its commands answer operators only. */
class DlcServerStartTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun serverUpdateManagerIsRefusedToPlayersAndCountsForOperators() {
        val game = UpdateTestGame(tmp)
        try {
            game.setVersion("1.0.0", "1.0")
            game.makePackage("p.zip", "1.0", "1.1")
            // Built only for its side effects before the server exists; the instance is not kept.
            DlcManager()
            val server = MinecraftServer(true)
            // What start() does first; its started event would also open the DLC API on a port.
            server.registerCommands()
            val dispatcher = server.getCommands().getDispatcher()

            assertThrows<CommandSyntaxException> {
                // At permission level 0 the command's requirement fails, and Brigadier then
                // rejects the input with a syntax exception.
                dispatcher.execute("dlcmanager server updatemanager", CommandSourceStack(server, 0))
            }
            val op = CommandSourceStack(server, 2)
            // At level 2 the command returns the pending update count, 1 from the package above,
            // and sends exactly one message carrying that count.
            assertEquals(1, dispatcher.execute("dlcmanager server updatemanager", op))
            assertEquals(listOf(Component.translatable("dlc_manager.server.command_update_list", 1).string), op.getMessages())
        } finally {
            game.close()
        }
    }
}
