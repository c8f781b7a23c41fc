/*
 * Tests the server commands of the DLC manager. DlcServerCommands is registered once for the
 * class. Before each test, an UpdateTestGame is built in a fresh temp folder with a version set.
 * Each command line runs against a new MinecraftServer, and the test checks the returned number
 * and the failure or message list of the command source. The server-support setting is shared
 * config, so it is restored after every test.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.client.update.UpdateTestGame
import com.selladex.dlc_manager.core.DlcConfig
import java.nio.file.Path
import net.minecraft.commands.CommandSourceStack
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DlcServerCommandsTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var t: UpdateTestGame

    companion object {
        @JvmStatic
        @BeforeAll
        fun register() = DlcServerCommands.register()
    }

    @BeforeEach
    fun setUp() {
        t = UpdateTestGame(tmp)
        t.setVersion("1.0.0", "1.0")
    }

    @AfterEach
    fun tearDown() {
        // The first test turns server support off. Without this reset, the later tests in the same
        // run would see the command_disabled refusal.
        DlcConfig.values().serverSupport = true
        t.close()
    }

    /**
     * Resolves the key and arguments to the same string the commands send, so lists of replies can
     * be compared directly.
     */
    private fun text(key: String, vararg args: Any) = Component.translatable(key, *args).string

    /** Runs the line through the server's command tree and returns the result and the replies. */
    private fun run(line: String, server: MinecraftServer = MinecraftServer(true)): Pair<Int, CommandSourceStack> {
        server.registerCommands()
        val source = server.createCommandSourceStack()
        // The dispatcher throws on an unknown path or a failed requires check. A refused command
        // here still returns 0 with a failure message, so the checks are made inside the command
        // body.
        return server.getCommands().getDispatcher().execute(line, source) to source
    }

    @Test
    fun commandsAreRefusedOffDedicatedServersAndWhenDisabled() {
        // A server built with false gets the dedicated_only failure. Every other call uses the
        // default true.
        val (result, source) = run("dlcmanager server updatemanager", MinecraftServer(false))
        assertEquals(0, result)
        assertEquals(listOf(text("dlc_manager.server.command_dedicated_only")), source.getFailures())

        DlcConfig.values().serverSupport = false
        val (disabled, disabledSource) = run("dlcmanager server update")
        assertEquals(0, disabled)
        assertEquals(listOf(text("dlc_manager.server.command_disabled")), disabledSource.getFailures())
    }

    @Test
    fun updateManagerCountsPendingUpdates() {
        val (none, noneSource) = run("dlcmanager server updatemanager")
        assertEquals(0, none)
        assertEquals(listOf(text("dlc_manager.update.no_updates")), noneSource.getMessages())

        // A package from 1.0 to 1.1 against the game's version 1.0 gives one pending update. The
        // command returns that count, 1, and puts it in its message.
        t.makePackage("p.zip", "1.0", "1.1", files = mapOf("a.txt" to "a"))
        val (count, countSource) = run("dlcmanager server updatemanager")
        assertEquals(1, count)
        assertEquals(listOf(text("dlc_manager.server.command_update_list", 1)), countSource.getMessages())
    }

    @Test
    fun updateRepliesAtOnceAndReportsTheAppliedUpdateLater() {
        t.makePackage("p.zip", "1.0", "1.1", files = mapOf("a.txt" to "a"))
        val server = MinecraftServer(true)
        val (result, source) = run("dlcmanager server update", server)
        assertEquals(1, result)
        assertEquals(listOf(text("dlc_manager.update.applying")), source.getMessages())
        val deadline = System.currentTimeMillis() + 10000
        // The success and restart replies arrive only through server tasks. The loop runs them
        // until runTasks() gives something other than 0, sleeping 20 ms between tries, for at most
        // 10000 ms.
        while (server.runTasks() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(
            listOf(text("dlc_manager.update.applying"), text("dlc_manager.update.success"), text("dlc_manager.update.restart")),
            source.getMessages()
        )
        // The package's a.txt has been written into the game, so the update was applied and not
        // just announced.
        assertTrue(t.read("a.txt") == "a")
    }
}
