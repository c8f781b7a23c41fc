/*
 * Runs DlcRemoteManager and DlcRemoteDownloadScreen against a local HTTP server whose /files/
 * handler replies with the request path, so each downloaded file shows which URL it came from.
 * Sidecar .dc files under the DLC root name a url. collectMissing lists those with no local file,
 * the screen downloads the ticked rows, and a part marker records a partial selection. The tests
 * also cover dlcpack entries, which go to the pack folder, and redirect rows filtered by language
 * and hidden flag.
 */
package com.selladex.dlc_manager.client.remote

import com.selladex.dlc_manager.client.screen.DlcRemoteDownloadScreen
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.loading.FMLEnvironment
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DlcRemoteDownloadTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var root: Path
    private val mc = Minecraft.m_91087_()

    @BeforeEach
    fun setUp() {
        System.setProperty("dlc.gameDir", tmp.resolve("game").toString())
        FMLEnvironment.dist = Dist.CLIENT
        ForgePlatformServices.init()
        DlcConfig.values().apply {
            dlcRoots = listOf("dlc")
            downloadMirrorMode = "official_only"
        }
        root = DlcPaths.dlcRoot()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // HEAD gets headers with -1, meaning no body; other methods get the path as the body, for
        // example /files/tower.jar.
        server.createContext("/files/") { exchange ->
            val body = exchange.requestURI.path.toByteArray()
            exchange.sendResponseHeaders(200, if (exchange.requestMethod == "HEAD") -1 else body.size.toLong())
            if (exchange.requestMethod != "HEAD") exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @AfterEach
    fun tearDown() {
        server.stop(0)
    }

    /**
     * Creates parent folders, writes the text without its indent, and returns the path.
     */
    private fun write(rel: String, text: String): Path =
        root.resolve(rel).also { Files.createDirectories(it.parent); Files.writeString(it, text.trimIndent()) }

    /**
     * Runs queued client tasks every 20 ms until the condition holds, failing the test after 20
     * seconds.
     */
    private fun pumpUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end, "timed out")
            mc.runTasks()
            Thread.sleep(20)
        }
    }

    /** Opens the prompt, optionally unticks list rows by index, downloads and waits for it to close. */
    private fun download(missing: List<DlcRemoteEntry>, untick: List<Int> = emptyList()) {
        val screen = DlcRemoteDownloadScreen(null, missing)
        mc.m_91152_(screen)
        // The first Button on the screen is treated as the download button; it is pressed only
        // once download.f_93623_ is true.
        val download = screen.m_6702_().filterIsInstance<Button>().first()
        pumpUntil { download.f_93623_ }
        // The list rows start at y 64, 10 px each, with their checkbox at x 12.
        for (row in untick) screen.m_6375_(14.0, 64.0 + row * 10 + 4, 0)
        download.onPress()
        // A TitleScreen in mc.f_91080_ marks the end of the flow.
        pumpUntil { mc.f_91080_ is TitleScreen }
    }

    @Test
    fun partialSelectionWritesThePartMarkerAndAFullOneClearsIt() {
        // castle lies in maps/ and names castle-v2.zip. local.jar already sits beside local.dc, so
        // local is not missing.
        val castle = write("maps/castle.dc", "type = \"resource\"\nurl = \"$base/files/castle-v2.zip\"")
        write("tower.dc", "type = \"mod\"\nurl = \"$base/files/tower.jar\"")
        write("local.dc", "url = \"$base/files/local.jar\"")
        Files.writeString(root.resolve("local.jar"), "already here")

        val missing = DlcRemoteManager.collectMissing()
        // Only castle and tower are missing, in this order.
        assertEquals(listOf("castle", "tower"), missing.map { it.dlcIdentifier })

        // Row 1 is tower, so only castle gets downloaded.
        download(missing, untick = listOf(1))
        // Stored under the sidecar's name so the scanner pairs them; the downloaded name is recorded.
        assertEquals("/files/castle-v2.zip", Files.readString(root.resolve("maps/castle.zip")))
        assertTrue(Files.readString(castle).contains("fileName = \"castle-v2.zip\""))
        assertFalse(Files.exists(root.resolve("tower.jar")))
        // Leaving a row out writes the part marker for the root named dlc.
        assertTrue(DlcRemoteMarker.hasPartMarker(root, "dlc"))
        assertFalse(DlcRemoteManager.tryShowFromManager(null), "a skipped prompt is not offered by itself again")
        assertTrue(DlcRemoteManager.hasMissing(), "the complete button still offers the rest")

        // Downloading the rest removes the marker, and nothing is missing any more.
        download(DlcRemoteManager.collectMissing())
        assertEquals("/files/tower.jar", Files.readString(root.resolve("tower.jar")))
        assertFalse(DlcRemoteMarker.hasPartMarker(root, "dlc"))
        assertFalse(DlcRemoteManager.hasMissing())
    }

    @Test
    fun dlcPacksAreListedApartAndGoToThePackFolder() {
        // A dlcpack entry is left out of collectMissing and returned by collectMissingDlcPacks
        // instead.
        write("packs/adventure.dc", "type = \"dlcpack\"\nurl = \"$base/files/adventure-1.0.zip\"")
        assertTrue(DlcRemoteManager.collectMissing().isEmpty())
        val packs = DlcRemoteManager.collectMissingDlcPacks()
        // The target takes the sidecar's name with the downloaded file's extension, inside pack/:
        // adventure-1.0.zip becomes pack/adventure.zip.
        assertEquals(root.resolve("pack/adventure.zip"), packs.single().resolveTargetPath("adventure-1.0.zip"))
    }

    @Test
    fun redirectRowsShowOnlyForTheirLanguages() {
        // a-wiki is limited to zh_cn, b-site has no language list but an English notice, and c-old
        // is hidden.
        write("redirect/a-wiki.dc", "redirectUrl = \"https://wiki.example\"\nlanguages = [\"zh_cn\"]\n[DisplayName]\nzh_cn = \"Wiki (zh)\"")
        write("redirect/b-site.dc", "redirectUrl = \"https://site.example\"\n[notice]\nen_us = \"Leaving the game\"")
        write("redirect/c-old.dc", "redirectUrl = \"https://old.example\"\nhidden = true")

        // The filter the DLC manager applies to the rows.
        fun shown(lang: String) = DlcRedirectLoader.load(root).filter { !it.isHidden && it.isAvailableFor(lang) }

        // In en_us only b-site shows.
        assertEquals(listOf("https://site.example"), shown("en_us").map { it.redirectUrl })
        // b-site has no display name and shows its file's base name.
        assertEquals(listOf("Wiki (zh)", "b-site"), shown("zh_cn").map { it.resolveDisplayName("zh_cn") })
        assertEquals("Leaving the game", shown("en_us").single().resolveNotice("en_us"))
    }
}
