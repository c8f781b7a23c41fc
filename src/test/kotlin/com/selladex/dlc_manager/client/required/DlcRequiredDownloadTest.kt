/*
 * Covers the required-download flow. Each .dc under dlc/required declares a file by url or
 * fileName, a target folder, dependencies and flags, and DlcRequiredManager lists what the prompt
 * offers. DlcRequiredDownloadScreen downloads into the required folder, checks the Content-MD5
 * header, copies the file to its target under game, records the name and ends on a ConfirmScreen;
 * a failed check drops the file. In DlcRequiredManagerScreen, apply all installs dependencies
 * before the entries that need them, and uninstall removes a copy together with the dependencies
 * nothing else needs.
 */
package com.selladex.dlc_manager.client.required

import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen
import com.selladex.dlc_manager.client.screen.DlcRequiredManagerScreen
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.contents.TranslatableContents
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.loading.FMLEnvironment
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DlcRequiredDownloadTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var game: Path
    private lateinit var required: Path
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
        game = DlcPaths.gameDir()
        required = DlcPaths.dlcRoot().resolve("required")
        Files.createDirectories(required)
        // The server starts with no handlers, and each test registers the paths it needs, so other
        // paths get the server's 404.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @AfterEach
    fun tearDown() {
        server.stop(0)
    }

    /**
     * Each reply carries the given Content-MD5, which may be made to disagree with the body. HEAD
     * gets headers only.
     */
    private fun serve(path: String, body: ByteArray, contentMd5: String) {
        server.createContext(path) { exchange ->
            exchange.responseHeaders.add("Content-MD5", contentMd5)
            if (exchange.requestMethod == "HEAD") {
                exchange.sendResponseHeaders(200, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
    }

    /**
     * Writes required/<base>.dc. Here base is the config name, and it shadows the server URL field
     * of the same name.
     */
    private fun declare(base: String, text: String): Path =
        required.resolve("$base.dc").also { Files.writeString(it, text.trimIndent()) }

    /**
     * Base64 of the raw MD5 digest, the form a Content-MD5 header takes.
     */
    private fun md5(bytes: ByteArray): String = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes))

    private fun pumpUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end, "timed out")
            mc.runTasks()
            Thread.sleep(20)
        }
    }

    /**
     * Lists a screen's Button children; the screen must not be null.
     */
    private fun buttons(screen: Screen?): List<Button> = screen!!.m_6702_().filterIsInstance<Button>()

    /**
     * For a button whose label content is TranslatableContents, gives the key that the tests
     * compare with dlc_manager keys; otherwise null.
     */
    private fun key(button: Button): String? = (button.m_6035_().m_214077_() as? TranslatableContents)?.m_237508_()

    @Test
    fun missingFileIsDownloadedVerifiedAndCopiedThenNoLongerMissing() {
        val body = "helper mod bytes".toByteArray()
        serve("/files/helper-1.0.jar", body, md5(body))
        val config = declare(
            "helper",
            """
            name = "Helper"
            url = "$base/files/helper-1.0.jar"
            target = "mods"
            """
        )

        // helper has a url and no local file, so it is listed as missing.
        val missing = DlcRequiredManager.collectMissingDownloadsForPrompt()
        assertEquals(listOf("helper"), missing.map { it.identifier })

        mc.m_91152_(DlcRequiredDownloadScreen(null, missing))
        val download = buttons(mc.f_91080_).first { key(it) == "dlc_manager.required.download" }
        pumpUntil { download.f_93624_ && download.f_93623_ }
        download.onPress()
        pumpUntil { mc.f_91080_ is ConfirmScreen }

        // The downloaded name is kept both in required and in game/mods, and the config records it
        // as fileName.
        assertArrayEquals(body, Files.readAllBytes(required.resolve("helper-1.0.jar")))
        assertArrayEquals(body, Files.readAllBytes(game.resolve("mods/helper-1.0.jar")))
        assertTrue(Files.readString(config).contains("fileName = \"helper-1.0.jar\""))
        // Once the file is recorded, the entry is not offered again.
        assertTrue(DlcRequiredManager.collectMissingDownloadsForPrompt().isEmpty())
    }

    @Test
    fun resizeDuringADownloadKeepsItRunningAndCancellable() {
        val body = "slow mod bytes".toByteArray()
        // The handler waits on the latch for up to 20 seconds, so the download is still in flight
        // when the screen is resized.
        val release = CountDownLatch(1)
        server.createContext("/files/slow-1.0.jar") { exchange ->
            release.await(20, TimeUnit.SECONDS)
            exchange.sendResponseHeaders(200, if (exchange.requestMethod == "HEAD") -1 else body.size.toLong())
            if (exchange.requestMethod != "HEAD") exchange.responseBody.write(body)
            exchange.close()
        }
        declare("slow", "url = \"$base/files/slow-1.0.jar\"\ntarget = \"mods\"")

        mc.m_91152_(DlcRequiredDownloadScreen(null, DlcRequiredManager.collectMissingDownloadsForPrompt()))
        val download = buttons(mc.f_91080_).first { key(it) == "dlc_manager.required.download" }
        pumpUntil { download.f_93624_ && download.f_93623_ }
        download.onPress()
        // Resizes to 427 by 240 while the request waits. The rebuilt screen must show a live
        // cancel button as its first button.
        mc.f_91080_!!.m_6574_(mc, 427, 240)

        val cancel = buttons(mc.f_91080_).first()
        assertEquals("dlc_manager.required.cancel", key(cancel))
        assertTrue(cancel.f_93624_ && cancel.f_93623_)
        // Releasing the latch lets that same download finish and copy its file, so the resize did
        // not lose it.
        release.countDown()
        pumpUntil { mc.f_91080_ is ConfirmScreen }
        assertArrayEquals(body, Files.readAllBytes(game.resolve("mods/slow-1.0.jar")))
    }

    @Test
    fun fileFailingItsChecksumIsDroppedAndNothingIsCopied() {
        // The header carries the MD5 of other bytes, so the check fails.
        serve("/files/bad.jar", "tampered".toByteArray(), md5("original".toByteArray()))
        declare("bad", "url = \"$base/files/bad.jar\"\ntarget = \"mods\"")

        mc.m_91152_(DlcRequiredDownloadScreen(null, DlcRequiredManager.collectMissingDownloadsForPrompt()))
        val download = buttons(mc.f_91080_).first { key(it) == "dlc_manager.required.download" }
        pumpUntil { download.f_93624_ && download.f_93623_ }
        download.onPress()
        // The button returns to its download label and becomes active again once the attempt has
        // ended.
        pumpUntil { key(download) == "dlc_manager.required.download" && download.f_93623_ }

        assertFalse(Files.exists(required.resolve("bad.jar")))
        assertFalse(Files.exists(game.resolve("mods/bad.jar")))
        // The failed entry is still missing and is offered again.
        assertEquals(listOf("bad"), DlcRequiredManager.collectMissingDownloadsForPrompt().map { it.identifier })
    }

    @Test
    fun installAllPutsADependencyInBeforeTheEntryNeedingIt() {
        // liba needs the hidden libc; libd, listed after liba, cannot be downloaded and stops the batch.
        for ((id, extra) in listOf("liba" to "dependencies = [\"libc\"]", "libb" to "", "libc" to "hidden = true")) {
            // Each of these has its file already in required under its fileName, so applying it
            // needs no download.
            declare(id, "fileName = \"$id.jar\"\ntarget = \"mods\"\n$extra")
            Files.writeString(required.resolve("$id.jar"), id)
        }
        // The server has no handler under /missing, so this request gets a 404.
        declare("libd", "url = \"$base/missing/libd.jar\"\ntarget = \"mods\"")

        mc.m_91152_(DlcRequiredManagerScreen(null))
        // Index 0 is apply all; the wait ends when it is active again.
        val applyAll = buttons(mc.f_91080_)[0]
        applyAll.onPress()
        pumpUntil { applyAll.f_93623_ }

        assertTrue(Files.exists(game.resolve("mods/liba.jar")))
        assertTrue(Files.exists(game.resolve("mods/libc.jar")), "liba is not left without libc")
        assertFalse(Files.exists(game.resolve("mods/libd.jar")))
    }

    @Test
    fun uninstallRemovesTheCopyAndTheDependenciesOnlyItNeeded() {
        // a needs the hidden b and d; c needs d too, so d must stay. The files, installed in an
        // earlier session, are named as their configs declare, not after the configs.
        for ((id, deps) in listOf("a" to "[\"b\", \"d\"]", "b" to "[]", "c" to "[\"d\"]", "d" to "[]")) {
            val hidden = id == "b" || id == "d"
            // Every file already exists both in required and in game/mods, and hidden is true only
            // for b and d.
            declare(id, "fileName = \"$id-1.0.jar\"\ntarget = \"mods\"\nhidden = $hidden\ndependencies = $deps\nurl = \"$base/$id.jar\"")
            Files.writeString(required.resolve("$id-1.0.jar"), id)
            Files.createDirectories(game.resolve("mods"))
            Files.writeString(game.resolve("mods/$id-1.0.jar"), id)
        }

        mc.m_91152_(DlcRequiredManagerScreen(null))
        // Apply all and Back come first, then one button per listed entry: a, c.
        buttons(mc.f_91080_)[2].onPress()

        assertFalse(Files.exists(game.resolve("mods/a-1.0.jar")))
        assertFalse(Files.exists(game.resolve("mods/b-1.0.jar")))
        assertTrue(Files.exists(game.resolve("mods/c-1.0.jar")))
        assertTrue(Files.exists(game.resolve("mods/d-1.0.jar")))
        assertTrue(Files.exists(required.resolve("a-1.0.jar")), "the stored download is kept for a reinstall")
        assertTrue(DlcRequiredRuntimeState.isPending("a", true), "takes effect after a restart")
        // The choice sticks: the prompt no longer offers a, nor b, which only a needed.
        assertTrue(Files.readString(required.resolve("a.dc")).contains("userRemoved = true"))
        assertTrue(DlcRequiredManager.collectMissingDownloadsForPrompt().isEmpty())
    }
}
