package com.selladex.dlc_manager.client.server

import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DlcServerListTest {
    @TempDir
    lateinit var game: Path

    @Test
    fun savedServersAndTheSelectionSurviveAReloadAndMatchByHost() {
        System.setProperty("dlc.gameDir", game.toString())
        ForgePlatformServices.init()
        DlcServerList.load()
        assertTrue(DlcServerList.getEntries().isEmpty())

        val saved = DlcServerEntry().apply { host = " Play.Example.org "; port = 25581; password = "pw"; rconPassword = "r" }
        DlcServerList.setEntries(listOf(saved))
        DlcServerList.setLastSelectedKey(saved.key)
        DlcServerList.save()
        DlcServerList.entries = emptyList()
        DlcServerList.load()

        val loaded = DlcServerList.getEntries().single()
        assertEquals("play.example.org", loaded.key)
        assertEquals(loaded.key, DlcServerList.getLastSelectedKey())
        assertEquals(listOf(25581, "pw", "r"), listOf(loaded.port, loaded.password, loaded.rconPassword))
        // An entry built in game with the configured port still finds the saved one.
        assertEquals(loaded.key, DlcServerEntry().apply { host = "play.example.org"; port = 25580 }.key)
        assertEquals("play.example.org", loaded.getDisplayName())
    }
}
