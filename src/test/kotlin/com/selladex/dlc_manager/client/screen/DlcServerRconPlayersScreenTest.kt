/*
 * Runs the RCON player and quick-command screens against an in-process MinecraftServer with an
 * RCON listener and a fixed password. Two players join before each test, and the listener stops
 * after it. Replies arrive on worker threads, so waitFor pumps the client task queue until the
 * drawn player list matches. Player rows are recognised as texts drawn at x 26. The tests cover a
 * kick, a click below the last drawn row, and quick-command buttons after a resize.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerEntry
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.rcon.RconListener
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class DlcServerRconPlayersScreenTest {
    private val mc = Minecraft.m_91087_()
    private val server = MinecraftServer(true)
    private lateinit var rcon: RconListener

    @BeforeEach
    fun startRcon() {
        server.joinPlayer("Alex", false)
        server.joinPlayer("Steve", false)
        // Port 0 lets the listener pick a free port, which each test reads back with getPort().
        rcon = RconListener.start(server, 0, "secret")
    }

    @AfterEach
    fun stopRcon() {
        rcon.stop()
    }

    private fun texts(): List<GuiGraphics.DrawnText> = GuiGraphics().also { mc.f_91080_.m_88315_(it, -1, -1, 0f) }.texts()

    /** The list rows are the names drawn at the list's text inset. */
    private fun players(): List<String> = texts().filter { it.x() == 26 }.map { it.text() }

    /** The RCON calls answer on worker threads and hand their results to the client queue. */
    private fun waitFor(players: List<String>) {
        val deadline = System.currentTimeMillis() + 10000
        // The comparison is ordered, so the names must be drawn in exactly the expected order.
        // After 10 seconds, check fails and reports the names actually shown.
        while (players() != players) {
            check(System.currentTimeMillis() < deadline) { "players shown: ${players()}" }
            mc.runTasks()
            Thread.sleep(20)
        }
    }

    @Test
    fun listIsParsedFromTheReplyAndRefreshedAfterAKick() {
        val entry = DlcServerEntry().apply { host = "127.0.0.1" }
        mc.m_91152_(DlcServerRconPlayersScreen(null, entry, rcon.getPort(), "secret"))
        waitFor(listOf("Alex", "Steve"))

        val steve = texts().first { it.text() == "Steve" }
        // Clicking inside Steve's row selects him before the kick button is pressed.
        mc.f_91080_.m_6375_(steve.x() + 2.0, steve.y() + 2.0, 0)
        val kickLabel = Component.m_237115_("dlc_manager.server.rcon_kick").string
        val kick = mc.f_91080_.m_6702_().filterIsInstance<AbstractWidget>().first { it.m_6035_().string == kickLabel }
        // The kick widget is found by its label, and the click lands 5 pixels inside its top-left
        // corner.
        mc.f_91080_.m_6375_(kick.getX() + 5.0, kick.getY() + 5.0, 0)

        waitFor(listOf("Alex"))
        // The server's own player list confirms that the kick really happened.
        assertEquals(listOf("Alex"), server.getPlayers().map { it.getScoreboardName() })
    }

    @Test
    fun aClickBelowTheLastDrawnPlayerSelectsNobody() {
        // With these five added there are seven players, one more than the list can draw.
        listOf("P3", "P4", "P5", "P6", "P7").forEach { server.joinPlayer(it, false) }
        val entry = DlcServerEntry().apply { host = "127.0.0.1" }
        mc.m_91152_(DlcServerRconPlayersScreen(null, entry, rcon.getPort(), "secret"))
        // Six 18-pixel rows fit between 60 and 180, so the seventh player is not drawn.
        waitFor(listOf("Alex", "Steve", "P3", "P4", "P5", "P6"))

        // Row six spans 150 to 168 (60 + 5 × 18), so y 175 lies below every drawn row, even though
        // a seventh row would cover it.
        mc.f_91080_.m_6375_(30.0, 175.0, 0)

        val kickLabel = Component.m_237115_("dlc_manager.server.rcon_kick").string
        val kick = mc.f_91080_.m_6702_().filterIsInstance<AbstractWidget>().first { it.m_6035_().string == kickLabel }
        // With nobody selected, the kick widget's f_93623_ field must be false.
        assertFalse(kick.f_93623_)
    }

    @Test
    fun quickCommandsScrolledDownShowFromTheTopOnceTheWindowFitsThemAll() {
        val entry = DlcServerEntry().apply { host = "127.0.0.1" }
        mc.m_91152_(DlcServerRconQuickScreen(null, entry, rcon.getPort(), "secret"))
        val screen = mc.f_91080_
        // Three scroll steps of -1 at (100, 100) move the quick-command list down first.
        repeat(3) { screen.m_6050_(100.0, 100.0, -1.0) }

        // Resizing to 427 by 1000 gives room for every button at once.
        screen.m_6574_(mc, 427, 1000)

        val buttons = screen.m_6702_().filterIsInstance<AbstractWidget>()
        // On failure, the message lists the labels of the buttons that are still hidden.
        assertTrue(buttons.all { it.f_93624_ }, buttons.filter { !it.f_93624_ }.map { it.m_6035_().string }.toString())
    }
}
