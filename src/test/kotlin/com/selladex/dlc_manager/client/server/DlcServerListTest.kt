/*
 * Checks DlcServerList persistence and DlcServerListScreen against a temporary game directory. The
 * first test saves an entry whose host has mixed case and surrounding spaces, clears the in-memory
 * list, reloads it, and expects a trimmed lower-case key that ignores the port. The screen tests
 * seed a saved list and check the selection in two cases. Adding a server through the edit boxes
 * must select it, and a click below the last drawn row must keep the current selection.
 */
package com.selladex.dlc_manager.client.server

import com.selladex.dlc_manager.client.screen.DlcServerListScreen
import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component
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

        // The key is derived from the host, so " Play.Example.org " becomes "play.example.org".
        val saved = DlcServerEntry().apply { host = " Play.Example.org "; port = 25581; password = "pw"; rconPassword = "r" }
        DlcServerList.setEntries(listOf(saved))
        DlcServerList.setLastSelectedKey(saved.key)
        DlcServerList.save()
        // Emptying the in-memory list means that load() has to read everything back from disk.
        DlcServerList.entries = emptyList()
        DlcServerList.load()

        val loaded = DlcServerList.getEntries().single()
        assertEquals("play.example.org", loaded.key)
        assertEquals(loaded.key, DlcServerList.getLastSelectedKey())
        assertEquals(listOf(25581, "pw", "r"), listOf(loaded.port, loaded.password, loaded.rconPassword))
        // An entry built in game with the configured port still finds the saved one.
        assertEquals(loaded.key, DlcServerEntry().apply { host = "play.example.org"; port = 25580 }.key)
        // With no name set, the display name is the normalised host.
        assertEquals("play.example.org", loaded.getDisplayName())
    }

    @Test
    fun aServerAddedOnTheListScreenBecomesTheSelectedOne() {
        System.setProperty("dlc.gameDir", game.toString())
        ForgePlatformServices.init()
        DlcServerList.setEntries(listOf(DlcServerEntry().apply { name = "Old"; host = "old.example.org" }))
        DlcServerList.setLastSelectedKey("old.example.org")
        DlcServerList.save()
        val mc = Minecraft.m_91087_()
        // Finds a widget by its translated label and clicks 2 pixels inside its top-left corner.
        fun press(key: String) {
            val label = Component.m_237115_(key).string
            val button = mc.f_91080_.m_6702_().filterIsInstance<AbstractWidget>().first { it.m_6035_().string == label }
            mc.f_91080_.m_6375_(button.getX() + 2.0, button.getY() + 2.0, 0)
        }
        fun render() = GuiGraphics().also { mc.f_91080_.m_88315_(it, -1, -1, 0f) }.texts().map { it.text() }

        mc.m_91152_(DlcServerListScreen(null))
        press("selectServer.add")
        // The first two edit boxes are taken as name and host, in that order.
        val (name, host) = mc.f_91080_.m_6702_().filterIsInstance<EditBox>()
        name.m_94144_("New")
        host.m_94144_("new.example.org")
        // Renders once between typing and saving.
        render()
        press("dlc_manager.server.save")

        assertEquals("new.example.org", DlcServerList.getLastSelectedKey())
        press("selectServer.delete")
        val asked = render()
        // The delete prompt quoting 'New' shows that the entry just added is now the selected one.
        assertTrue(asked.any { "'New'" in it }, asked.toString())
    }

    @Test
    fun aClickBelowTheLastDrawnServerSelectsNothing() {
        System.setProperty("dlc.gameDir", game.toString())
        ForgePlatformServices.init()
        DlcServerList.setEntries((1..6).map { i -> DlcServerEntry().apply { name = "S$i"; host = "s$i.example.org" } })
        DlcServerList.setLastSelectedKey("s1.example.org")
        DlcServerList.save()
        val mc = Minecraft.m_91087_()
        mc.m_91152_(DlcServerListScreen(null))

        // Five 22-pixel rows fit between 50 and 170; the sixth server is not drawn.
        mc.f_91080_.m_6375_(100.0, 165.0, 0)

        assertEquals("s1.example.org", DlcServerList.getLastSelectedKey())
    }
}
