/*
 * Runs DlcRconClient.execute against an RconListener started on a free port for each test, with
 * two players joined. It checks the plain reply to list, the null result for a wrong password or
 * for a port with no listener, and a reply long enough to span several packets.
 */
package com.selladex.dlc_manager.server

import java.net.ServerSocket
import net.minecraft.server.MinecraftServer
import net.minecraft.server.rcon.RconListener
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class DlcRconClientTest {
    private val server = MinecraftServer(true)
    private lateinit var rcon: RconListener

    @BeforeEach
    fun startRcon() {
        server.joinPlayer("Alex", false)
        server.joinPlayer("Steve", false)
        rcon = RconListener.start(server, 0, "secret")
    }

    @AfterEach
    fun stopRcon() {
        rcon.stop()
    }

    private fun run(command: String, password: String = "secret") =
        DlcRconClient.execute("127.0.0.1", rcon.getPort(), password, command, 5000)

    @Test
    fun listReturnsThePlayersOnline() {
        assertEquals("There are 2 of a max of 20 players online: Alex, Steve", run("list"))
    }

    @Test
    fun wrongPasswordOrNoListenerGivesNull() {
        assertNull(run("list", "wrong"))
        // The socket is closed again at once, so nothing listens on that port.
        val unused = ServerSocket(0).use { it.localPort }
        assertNull(DlcRconClient.execute("127.0.0.1", unused, "secret", "list", 2000))
    }

    @Test
    fun longRepliesSpanSeveralPackets() {
        // 400 more names make the list reply longer than one packet, and it must still come back
        // whole and in join order.
        val names = (1..400).map { "Player$it" }
        names.forEach { server.joinPlayer(it, false) }
        val reply = run("list")!!
        assertEquals("Alex, Steve, " + names.joinToString(", "), reply.substringAfter(": "))
    }
}
