/*
 * Drives DlcNoticeManager and DlcNoticeScreen through the client UI. writeNotice puts a notice.dc
 * file at the DLC root. drawn collects the text the open screen renders, and click presses a label
 * by its text. The tests check the rules for showing a notice: it keeps appearing until never-show
 * is ticked, a once notice appears a single time, and forceShow ignores both. They also check that
 * contents given by a per-language URL replace the local text after a background fetch.
 */
package com.selladex.dlc_manager.client.notice

import com.selladex.dlc_manager.client.screen.DlcNoticeScreen
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.network.chat.Component
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.loading.FMLEnvironment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DlcNoticeTest {
    @TempDir
    lateinit var tmp: Path
    private val mc = Minecraft.m_91087_()

    @BeforeEach
    fun setUp() {
        // Before each test the game directory goes to this test's temp dir and the DLC roots to
        // one "dlc" folder, so notice files never leak between tests.
        System.setProperty("dlc.gameDir", tmp.toString())
        FMLEnvironment.dist = Dist.CLIENT
        ForgePlatformServices.init()
        DlcConfig.values().dlcRoots = listOf("dlc")
    }

    private fun writeNotice(text: String) {
        // trimIndent removes the raw-string margin, so each section header and key starts the
        // line.
        val file = DlcPaths.dlcRoot().resolve("notice.dc")
        Files.createDirectories(file.parent)
        Files.writeString(file, text.trimIndent())
    }

    /**
     * Each call uses a new GuiGraphics and has mc.f_91080_ draw into it with the mouse at 0,0,
     * then returns the text that was recorded along with its positions.
     */
    private fun drawn(): List<GuiGraphics.DrawnText> = GuiGraphics().also { mc.f_91080_.m_88315_(it, 0, 0, 0f) }.texts()

    private fun click(label: String) {
        val text = drawn().first { it.text() == label }
        // Presses button 0 at the label's horizontal middle, one pixel below its top; the width
        // comes from mc.f_91062_.m_92895_. first throws if the label is not drawn.
        mc.f_91080_.m_6375_(text.x() + mc.f_91062_.m_92895_(label) / 2.0, text.y() + 1.0, 0)
    }

    @Test
    fun noticeShowsUntilNeverShowIsTicked() {
        writeNotice(
            """
            [title]
            en_us = "Season news"
            [contents]
            en_us = "New maps are out."
            """
        )
        val title = TitleScreen()
        // true means the notice was opened; a notice that has never been dismissed opens from the
        // title screen.
        assertTrue(DlcNoticeManager.showFromTitle(title))
        assertTrue(mc.f_91080_ is DlcNoticeScreen)
        assertTrue(drawn().map { it.text() }.containsAll(listOf("Season news", "New maps are out.")))

        // "[ ]" is the unticked never-show box. Ticking it and then pressing the read button
        // closes the notice and brings back the title screen that was passed in.
        click("[ ]")
        click(Component.m_237115_("dlc_manager.notice.read").string)
        assertEquals(title, mc.f_91080_)
        // Once the box is ticked, neither the title path nor the manager path opens the notice
        // again.
        assertFalse(DlcNoticeManager.showFromTitle(title))
        assertFalse(DlcNoticeManager.tryShowFromManager(title))
        // The button still opens it.
        DlcNoticeManager.forceShow(title)
        assertTrue(mc.f_91080_ is DlcNoticeScreen)
    }

    @Test
    fun onceNoticeHasNoNeverShowBoxAndShowsOnlyOnce() {
        writeNotice(
            """
            showFrequency = once
            [contents]
            en_us = "Welcome"
            """
        )
        // A null parent is accepted here.
        assertTrue(DlcNoticeManager.showFromTitle(null))
        // A once notice draws no never-show box at all.
        assertFalse(drawn().any { it.text() == "[ ]" })
        // The second call returns false because this once notice has already been shown.
        assertFalse(DlcNoticeManager.showFromTitle(null))
    }

    @Test
    fun contentsComeFromTheConfiguredAddressAndFallBackWhenItFails() {
        // Port 0 lets the OS pick a free port, which is read back from server.address after start.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/news.md") { exchange ->
            val body = "Fetched **news**".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            writeNotice(
                """
                [contents]
                en_us = "Local text"
                [contentUrl]
                en_us = "$base/news.md"
                fr_fr = "$base/missing.md"
                """
            )
            DlcNoticeManager.forceShow(null)
            val screen = mc.f_91080_
            // While the fetch is still running, the screen draws the loading string.
            assertTrue(drawn().any { it.text() == Component.m_237115_("dlc_manager.notice.loading").string })
            // Polls for up to 10 seconds, calling screen.m_86600_() every 20 ms. The loop ends
            // either on the fetched text or at the deadline, and the assert below fails in the
            // second case.
            val end = System.currentTimeMillis() + 10_000
            while (drawn().none { it.text().startsWith("Fetched") } && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                screen.m_86600_()
            }
            assertTrue(drawn().any { it.text().startsWith("Fetched") && it.text().contains("news") })

            // A failed fetch gives blank text, on which the screen shows the local contents.
            assertEquals("", DlcNoticeConfig.load().resolveContents("fr_fr"))
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges, even when an
            // assert has failed.
            server.stop(0)
        }
    }
}
