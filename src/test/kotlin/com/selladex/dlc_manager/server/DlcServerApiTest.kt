/*
 * Tests the server API end to end over loopback: DlcServerConnection calls and client screens talk
 * to the API started in setUp, which serves a fresh temp game folder for each test. setUp points
 * dlc.gameDir at tmp/game, switches to the dedicated server dist, loads the server config with the
 * shared PORT, writes the password file, starts the API and probes until it answers. Screen tests
 * render the current screen into GuiGraphics to read its text and positions, click by coordinates,
 * and pump client tasks until a condition holds. A held HTTP file server keeps downloads running
 * so that tests can act mid-download, then releases them in finally.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.client.config.DlcServerConfigClient
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.screen.DlcServerConfigMaLiLibScreen
import com.selladex.dlc_manager.client.screen.DlcServerFileManagerScreen
import com.selladex.dlc_manager.client.screen.DlcServerMaLiLibScreen
import com.selladex.dlc_manager.client.screen.DlcServerPushScreen
import com.selladex.dlc_manager.client.screen.DlcServerRemoteDownloadScreen
import com.selladex.dlc_manager.client.screen.DlcServerRequiredManagerScreen
import com.selladex.dlc_manager.client.screen.DlcServerUpdateManagerScreen
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerItem
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcStateConfig
import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.loading.FMLEnvironment
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The API runs once per JVM on a loopback port; each test gives it a fresh game folder. */
class DlcServerApiTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var game: Path
    /**
     * The target of the calls and screens below, aimed at the loopback API with the password
     * written in setUp.
     */
    private val entry = DlcServerEntry().apply { host = "127.0.0.1"; port = PORT; password = "secret" }

    companion object {
        /**
         * A free port is picked once for the class by opening and closing a socket, and each test
         * reuses it.
         */
        private val PORT = ServerSocket(0).use { it.localPort }
    }

    @BeforeEach
    fun setUp() {
        game = tmp.resolve("game")
        System.setProperty("dlc.gameDir", game.toString())
        FMLEnvironment.dist = Dist.DEDICATED_SERVER
        ForgePlatformServices.init()
        DlcConfig.loadServer()
        // Set before start so that the API listens on PORT.
        DlcConfig.values().serverPort = PORT
        DlcConfig.values().downloadMirrorMode = "official_only"
        DlcStateConfig.load()
        // The file's content matches entry's password apart from the trailing newline.
        write("config/dlc_manager/server_password.txt", "secret\n")
        DlcServerApi.start(MinecraftServer(true))
        // The API binds on its own thread.
        val deadline = System.currentTimeMillis() + 10000
        // fetchRconInfo serves as a readiness probe: it is retried every 50 ms until it stops
        // throwing, and check fails setUp after 10 s.
        while (runCatching { DlcServerConnection.fetchRconInfo(entry, 1000) }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "the API did not start" }
            Thread.sleep(50)
        }
    }

    @AfterEach
    fun tearDown() {
        // Only dist is reset here; dlc.gameDir keeps pointing at this test's folder until the next
        // setUp replaces it.
        FMLEnvironment.dist = Dist.CLIENT
    }

    private fun write(rel: String, text: String): Path =
        game.resolve(rel).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    @Test
    fun serverInfoListsTheMadeItemsAndAWrongPasswordIsRefused() {
        write("dlc/extra.jar", "mod")
        write("dlc/maps/castle.zip", "map")
        write("dlc/maps/castle.dc", "name = Castle\ntype = data\nalarm = true\n")

        // Sorted by id so the checks do not depend on the order the server uses.
        val items = DlcServerConnection.fetchServerInfo(entry, 5000)!!.items!!.sortedBy { it.id }

        // path is the folder inside dlc, empty for a top-level item; the sidecar's type "data" is
        // reported as "data_pack", and extra is off because mods holds no copy of it.
        assertEquals(listOf("dlc/extra.jar", "dlc/maps/castle.zip"), items.map { it.id })
        assertEquals(listOf("mod", "data_pack"), items.map { it.type })
        assertEquals(listOf("", "maps"), items.map { it.path })
        assertEquals("Castle", items[1].name)
        assertTrue(items[1].alarm)
        assertFalse(items[0].enabled)

        entry.password = "wrong"
        // A wrong password surfaces as an IOException with the message "wrong password", not as a
        // null result.
        val refused = assertThrows<IOException> { DlcServerConnection.fetchServerInfo(entry, 5000) }
        assertEquals("wrong password", refused.message)
    }

    @Test
    fun applyChangesEnablesAnItemOnTheServersDisk() {
        write("dlc/extra.jar", "mod")
        val change = DlcServerItem().apply { id = "dlc/extra.jar"; enabled = true }

        // The change carries only id and enabled: the server copies extra.jar into mods, reports a
        // restart, and the next info shows the item enabled.
        val response = DlcServerConnection.applyChangesWithResponse(entry, 8000, listOf(change))!!

        assertTrue(response.ok)
        assertTrue(response.requiresRestart)
        assertEquals("mod", Files.readString(game.resolve("mods/extra.jar")))
        assertTrue(DlcServerConnection.fetchServerInfo(entry, 5000)!!.items!!.single().enabled)
    }

    @Test
    fun filesAreUploadedListedDownloadedAndDeleted() {
        val local = Files.writeString(tmp.resolve("a.txt"), "hello")
        assertTrue(DlcServerConnection.uploadFile(entry, 20000, "config/a.txt", local))

        val listed = DlcServerConnection.listFiles(entry, 10000, "config")!!
        // config already holds dlc_manager from setUp, so the listing shows a folder and then the
        // file; size is the 5 bytes of "hello".
        assertEquals(listOf("dlc_manager", "a.txt"), listed.map { it.name })
        assertEquals(listOf(true, false), listed.map { it.dir })
        assertEquals(5L, listed[1].size)

        val saved = tmp.resolve("saved/a.txt")
        assertTrue(DlcServerConnection.downloadFile(entry, 20000, "config/a.txt", saved))
        assertEquals("hello", Files.readString(saved))

        // A folder arrives as a zip of its files.
        val zip = tmp.resolve("config.zip")
        // The zip entries are named relative to the folder, so nested files keep their sub-path
        // with "/".
        assertTrue(DlcServerConnection.downloadFile(entry, 20000, "config", zip))
        val names = ZipInputStream(Files.newInputStream(zip)).use { generateSequence { it.nextEntry?.name }.toList() }
        assertTrue("a.txt" in names && "dlc_manager/server_password.txt" in names, names.toString())

        assertTrue(DlcServerConnection.deleteFile(entry, 15000, "config/a.txt"))
        assertFalse(Files.exists(game.resolve("config/a.txt")))
    }

    /** The screens' confirm dialogs hand control back to the screen once the work is started. */
    @Test
    fun confirmedPushAndDeleteReturnToTheirScreens() {
        // Clicks a.txt's row at x 16, starts the push and confirms two dialogs in turn; the push
        // screen comes back at once, and the last title shows success once the push is done.
        write("a.txt", "hello")

        mc.m_91152_(DlcServerPushScreen(null, entry))
        val pushed = texts().first { it.text() == "a.txt" }
        mc.f_91080_.m_6375_(16.0, pushed.y() + 4.0, 0)
        pressButton("dlc_manager.server.push_start")
        pressButton("dlc_manager.confirm_yes")
        pressButton("dlc_manager.confirm_yes")
        assertInstanceOf(DlcServerPushScreen::class.java, mc.f_91080_)
        pumpUntil { mc.m_91300_().getLastTitle()?.string == Component.m_237115_("dlc_manager.server.push_success").string }

        mc.m_91152_(DlcServerFileManagerScreen(null, entry))
        // The file manager fills its list only after the server answers, so the pump waits for
        // a.txt to appear before clicking it.
        pumpUntil { texts().any { it.text() == "a.txt" } }
        val listed = texts().first { it.text() == "a.txt" }
        mc.f_91080_.m_6375_(listed.x() + 2.0, listed.y() + 2.0, 0)
        pressButton("dlc_manager.server.files_delete")
        pressButton("dlc_manager.confirm_yes")
        // Delete asks twice: the first yes opens a second ConfirmScreen, and the second returns to
        // the file manager, after which the file disappears from the game folder.
        assertInstanceOf(ConfirmScreen::class.java, mc.f_91080_)
        pressButton("dlc_manager.confirm_yes")
        assertInstanceOf(DlcServerFileManagerScreen::class.java, mc.f_91080_)
        pumpUntil { !Files.exists(game.resolve("a.txt")) }
    }

    @Test
    fun pathsOutsideTheGameFolderAreRefused() {
        val local = Files.writeString(tmp.resolve("b.txt"), "x")
        val outside = tmp.resolve("outside.txt").toAbsolutePath().toString()

        // Three ways out are tried: a plain ../, a ../ placed after a real folder, and an absolute
        // path; each one is refused with the same message prefix.
        for (path in listOf("../outside.txt", "config/../../outside.txt", outside)) {
            val refused = assertThrows<IOException> { DlcServerConnection.uploadFile(entry, 20000, path, local) }
            assertTrue(refused.message!!.startsWith("path outside the game folder"), refused.message)
        }
        assertThrows<IOException> { DlcServerConnection.listFiles(entry, 10000, "..") }
        // An empty path is refused too, and the last check shows that the game folder itself still
        // exists.
        assertThrows<IOException> { DlcServerConnection.deleteFile(entry, 15000, "") }
        assertFalse(Files.exists(tmp.resolve("outside.txt")))
        assertTrue(Files.exists(game))
    }

    @Test
    fun serverConfigIsFetchedAndSaved() {
        DlcServerConfigClient.loadFromJson(DlcServerConnection.fetchServerConfig(entry, 5000)!!)
        // Found by name in DlcServerConfigClient's list, then cast to the malilib IConfigValue so
        // it can be read and set as a string.
        val port = DlcServerConfigClient.getServerConfigs().first { it.name == "serverPort" } as fi.dy.masa.malilib.config.IConfigValue
        assertEquals(PORT.toString(), port.stringValue)

        port.setValueFromString("25590")
        assertTrue(DlcServerConnection.saveServerConfig(entry, 5000, DlcServerConfigClient.toJson()))

        // Saved through the API, the new port is seen by DlcConfig in this JVM and written to
        // server.json, and a fresh fetch shows it as well.
        assertEquals(25590, DlcConfig.getServerPort())
        assertTrue(Files.readString(game.resolve("config/dlc_manager/server.json")).contains("\"serverPort\": 25590"))
        DlcServerConfigClient.loadFromJson(DlcServerConnection.fetchServerConfig(entry, 5000)!!)
        assertEquals("25590", port.stringValue)
    }

    @Test
    fun requiredListAndItsDownloadJobReachDone() {
        // A latch already at zero lets the file server answer at once, with "library".
        val http = heldFileServer(CountDownLatch(0), "library")
        try {
            write("dlc/required/lib.dc", "url = \"http://127.0.0.1:${http.address.port}/lib.jar\"\ntarget = mods\n")

            // The id comes from lib.dc's file name; no file exists yet, and server info reports
            // that required items exist.
            val listed = DlcServerConnection.fetchRequiredList(entry, 8000)!!.single()
            assertEquals("lib", listed.id)
            assertFalse(listed.hasFile)
            assertTrue(DlcServerConnection.fetchServerInfo(entry, 5000)!!.hasRequired)

            DlcServerConnection.startRequiredDownload(entry, 8000, listOf("lib"))
            val deadline = System.currentTimeMillis() + 10000
            // Polls the status every 100 ms for up to 10 s; the first item's error, if any,
            // becomes the failure message.
            var status = DlcServerConnection.fetchRequiredDownloadStatus(entry, 3000)!!
            while (!status.finished && System.currentTimeMillis() < deadline) {
                Thread.sleep(100)
                status = DlcServerConnection.fetchRequiredDownloadStatus(entry, 3000)!!
            }

            assertTrue(status.success, status.items.firstOrNull()?.error)
            assertEquals(1, status.completedCount)
            assertEquals("library", Files.readString(game.resolve("mods/lib.jar")))
            assertTrue(DlcServerConnection.fetchRequiredList(entry, 8000)!!.single().applied)
            assertEquals(0, DlcServerConnection.fetchServerInfo(entry, 5000)!!.requiredMissing)
        } finally {
            http.stop(0)
        }
    }

    private val mc = Minecraft.m_91087_()

    /**
     * Renders the current screen into a new GuiGraphics and returns what it drew as texts with x
     * and y, which the tests use both to read the screen and to find where to click.
     */
    private fun texts() = GuiGraphics().also { mc.f_91080_.m_88315_(it, -1, -1, 0f) }.texts()

    private fun button(key: String): AbstractWidget {
        val label = Component.m_237115_(key).string
        // Buttons are matched by their translated label, and first takes the earliest widget that
        // carries it.
        return mc.f_91080_.m_6702_().filterIsInstance<AbstractWidget>().first { it.m_6035_().string == label }
    }

    /**
     * Clicks 2 px inside the button's top-left corner through the screen's own m_6375_.
     */
    private fun pressButton(key: String) = button(key).let { mc.f_91080_.m_6375_(it.getX() + 2.0, it.getY() + 2.0, 0) }

    /**
     * Runs queued client tasks every 20 ms until done holds; after 10 s check throws and fails the
     * test.
     */
    private fun pumpUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < deadline)
            mc.runTasks()
            Thread.sleep(20)
        }
    }

    /** A file server whose answers wait until [release] is counted down, so a server download stays running. */
    private fun heldFileServer(release: CountDownLatch, content: String = "file"): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Each answer waits on release for up to 30 s. Then HEAD gets only a Content-Length
        // header, since length -1 sends no body, and GET gets the bytes of content.
        createContext("/") { exchange ->
            release.await(30, TimeUnit.SECONDS)
            val body = content.toByteArray()
            if (exchange.requestMethod == "HEAD") {
                exchange.responseHeaders.add("Content-Length", body.size.toString())
                exchange.sendResponseHeaders(200, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        // Port 0 was asked for, so callers read the real port from address.
        start()
    }

    @Test
    fun upPressedWhileAFolderIsStillListingListsTheParent() {
        // config/sub gives config a sub-folder, so config's own listing would show sub/.
        write("config/sub/x.txt", "x")
        mc.m_91152_(DlcServerFileManagerScreen(null, entry))
        pumpUntil { texts().any { it.text() == "config/" } }
        val config = texts().first { it.text() == "config/" }
        // Two clicks on config/ start its listing, and up is pressed before that listing has come
        // back.
        repeat(2) { mc.f_91080_.m_6375_(config.x() + 2.0, config.y() + 2.0, 0) }

        pressButton("dlc_manager.server.files_up")
        val save = button("dlc_manager.server.files_save")
        // Waits until the save button's f_93623_ is false; the list must then show the root with
        // config/, not config's contents.
        pumpUntil { !save.f_93623_ }

        val shown = texts().map { it.text() }
        assertTrue("config/" in shown && "sub/" !in shown, shown.toString())
    }

    @Test
    fun aRefusedRemoteDownloadStartLeavesDownloadUsable() {
        // The latch holds every download answer until finally counts it down.
        val release = CountDownLatch(1)
        val http = heldFileServer(release)
        try {
            write("dlc/tower.dc", "type = \"mod\"\nurl = \"http://127.0.0.1:${http.address.port}/tower.jar\"\n")
            // A download already running on the server makes it refuse another start.
            DlcServerConnection.startRemoteDownload(entry, 8000, emptyList())
            // The remote download started just above is still held, so the server refuses the
            // screen's start; the test waits for the button's f_93623_ to turn true again and then
            // for the failure title.
            mc.m_91152_(DlcServerRemoteDownloadScreen(null, entry))
            val download = button("dlc_manager.remote.download")
            pumpUntil { download.f_93623_ }

            pressButton("dlc_manager.remote.download")

            pumpUntil { download.f_93623_ }
            assertEquals(Component.m_237115_("dlc_manager.server.remote_missing_failed").string, mc.m_91300_().getLastTitle()?.string)
        } finally {
            // Releasing the latch and waiting for the held download to finish keeps it from
            // reaching the next test.
            release.countDown()
            pumpUntil { DlcServerConnection.fetchRemoteDownloadStatus(entry, 3000)!!.finished }
            http.stop(0)
        }
    }

    @Test
    fun leavingTheRequiredScreenMidDownloadEndsItsPolling() {
        val release = CountDownLatch(1)
        val http = heldFileServer(release)
        // The required screen polls on a thread named dlc-server-required-poll; the test expects
        // it while the download is held and expects it gone after back.
        fun polling() = Thread.getAllStackTraces().keys.any { it.name == "dlc-server-required-poll" }
        try {
            write("dlc/required/lib.dc", "url = \"http://127.0.0.1:${http.address.port}/lib.jar\"\ntarget = mods\n")
            mc.m_91152_(DlcServerRequiredManagerScreen(null, entry))
            // More than two widgets means the required list has arrived.
            pumpUntil { mc.f_91080_.m_6702_().size > 2 }
            pressButton("dlc_manager.required.download")
            pumpUntil { polling() }

            pressButton("dlc_manager.back")

            pumpUntil { !polling() }
        } finally {
            release.countDown()
            pumpUntil { DlcServerConnection.fetchRequiredDownloadStatus(entry, 3000)!!.finished }
            http.stop(0)
        }
    }

    private fun tr(key: String): String = Component.m_237115_(key).string

    private fun clickText(label: String) {
        val text = texts().first { it.text() == label }
        mc.f_91080_.m_6375_(text.x() + 2.0, text.y() + 2.0, 0)
    }

    @Test
    fun aServerConfigThatCouldNotBeFetchedIsNotSavedOverTheServers() {
        // The server does not answer while the screen opens, and answers again by the time Save
        // is pressed.
        entry.port = ServerSocket(0).use { it.localPort }
        // The screen opens while entry points at a closed port, so its fetch fails; entry is
        // pointed back at PORT before Save, so the save could reach the server.
        mc.m_91152_(DlcServerConfigMaLiLibScreen(null, entry))
        entry.port = PORT
        // Server support is switched off on the screen.
        clickText("true")
        mc.f_91080_.m_86600_()
        clickText(tr("dlc_manager.config.save"))

        // Server support stays on in the server's config and the title reports the failed load, so
        // nothing was written over it.
        assertTrue(DlcConfig.isServerSupportOnServer())
        assertEquals(tr("dlc_manager.server.config_load_failed"), mc.m_91300_().getLastTitle()?.string)
    }

    @Test
    fun turningOffAPresetGivesItsItemsBackTheServersState() {
        write("dlc/extra.jar", "mod")
        // extra has a copy in mods, so the server reports it as on, and the preset pe lists it to
        // enable.
        write("mods/extra.jar", "mod")
        write("dlc/preset/pe.dc", "enable = [extra]\n")
        // Clears preset state left by earlier tests before the screen reads it.
        DlcPresetRuntimeState.clearAll()
        mc.m_91152_(DlcServerMaLiLibScreen(null, entry, DlcServerConnection.fetchServerInfo(entry, 5000)))

        // Tick the preset, then untick it.
        repeat(2) {
            // Each pass opens the preset manager, clicks at x 26 on pe's row and goes back, so two
            // passes leave the preset off.
            clickText(tr("dlc_manager.preset.manager"))
            mc.f_91080_.m_6375_(26.0, texts().first { it.text() == "pe" }.y() + 2.0, 0)
            clickText(tr("dlc_manager.back"))
        }

        val shown = texts()
        val row = shown.first { it.text() == "extra" }.y()
        // The toggle is taken as the right-most text within 3 px of extra's row.
        val toggle = shown.filter { kotlin.math.abs(it.y() - row) <= 3 }.maxBy { it.x() }
        // With the preset off, extra shows the server's on state again, and no pending-restart
        // label appears.
        assertTrue(toggle.text().endsWith(tr("dlc_manager.toggle.on")), shown.map { it.text() }.toString())
        assertFalse(shown.any { it.text() == tr("dlc_manager.pending.restart").trim() })
    }

    @Test
    fun theWheelScrollsTheLastUpdateRowIntoView() {
        // Eight history steps, from 1.0 -> 1.1 up to 1.7 -> 1.8 on base 1.0.0, written into the
        // file the server reads for update history.
        val steps = (0 until 8).joinToString(",") { "{\"baseOld\": \"1.0.0\", \"dlcOld\": \"1.$it\", \"dlcNew\": \"1.${it + 1}\"}" }
        write("dlc/tmp/update/history.json", "{\"history\": [$steps]}")
        mc.m_91152_(DlcServerUpdateManagerScreen(null, entry))
        val deadline = System.currentTimeMillis() + 10000
        // Waits for the newest row, 1.7 -> 1.8, as the sign that the list has loaded.
        while (texts().none { it.text().endsWith("1.7 -> 1.8") }) {
            check(System.currentTimeMillis() < deadline)
            mc.runTasks()
            Thread.sleep(20)
        }

        // Eight wheel steps bring the oldest row, 1.0 -> 1.1, into view.
        repeat(8) { mc.f_91080_.m_6050_(100.0, 100.0, -1.0) }

        val shown = texts().map { it.text() }
        assertTrue(shown.any { it.endsWith("1.0 -> 1.1") }, shown.toString())
    }

    @Test
    fun pressingTheScrollbarBesideAFolderScrollsTheList() {
        // Fifteen folders, d01 to d15, zero-padded so they sort in number order, next to config
        // from setUp.
        for (i in 1..15) write("d%02d/f.txt".format(i), "x")
        mc.m_91152_(DlcServerPushScreen(null, entry))

        // The scrollbar runs down the right edge, beside the ninth row.
        mc.f_91080_.m_6375_(mc.f_91080_.f_96543_ - 8.0, 175.0, 0)

        // The click 8 px from the right edge at y 175 must not open a folder: the current dir
        // stays "/", and the list has scrolled past config/.
        val shown = texts().map { it.text() }
        assertTrue(Component.m_237110_("dlc_manager.server.push_current_dir", "/").string in shown, shown.toString())
        assertFalse("config/" in shown, shown.toString())
    }
}
