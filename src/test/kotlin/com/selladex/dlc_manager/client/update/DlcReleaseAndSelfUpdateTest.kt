/*
 * Tests the pack release update service and the manager's self-update against a local HttpServer
 * on a free port, with UpdateTestGame providing a temporary game. The release test serves a
 * two-step chain in which only the first step has a client asset. It expects the check to target
 * the newest version but to download only as far as the client side can go. The self-update test
 * serves a version file and a jar, downloads the jar next to the running one, applies it as a
 * start would, and rolls it back. tearDown stops the server, clears the self-update URL property
 * and closes the game.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DlcReleaseAndSelfUpdateTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var t: UpdateTestGame
    private lateinit var server: HttpServer
    /**
     * Evaluated on each use, so it always reflects the port that the server actually bound.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @BeforeEach
    fun setUp() {
        t = UpdateTestGame(tmp)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.start()
    }

    @AfterEach
    fun tearDown() {
        server.stop(0)
        System.clearProperty("dlc.selfupdate.url")
        t.close()
    }

    /**
     * Each path becomes its own context that answers 200 with the body's exact length.
     * Unregistered paths get the server's default not-found reply.
     */
    private fun serve(path: String, body: ByteArray) {
        server.createContext(path) { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    @Test
    fun releaseCheckFollowsTheChainAndStopsWhereTheSideHasNoAsset() {
        t.setVersion("1.0.0", "1.0")
        // The package is built locally, served under /c-1.1.zip, and then deleted, so the download
        // has to fetch it over HTTP.
        val made = t.makePackage("made.zip", "1.0", "1.1", files = mapOf("a.txt" to "a"))
        serve("/c-1.1.zip", Files.readAllBytes(made))
        Files.delete(made)
        serve(
            "/releases.json",
            """{"releases": [
                {"oldBase": "1.0.0", "oldDlc": "1.0", "newDlc": "1.1", "client": "c-1.1.zip", "server": "s-1.1.zip",
                 "changelog": {"en_us": "one"}},
                {"oldBase": "1.0.0", "oldDlc": "1.1", "newDlc": "1.2", "server": "s-1.2.zip"}
            ]}""".toByteArray()
        )
        val side = DlcPackReleaseUpdateService.Side.CLIENT
        // The arguments are a first URL, the releases URL, base version 1.0.0, installed DLC 1.0,
        // and the client side.
        val result = DlcPackReleaseUpdateService.checkForUpdates("https://example.invalid/pack", "$base/releases.json", "1.0.0", "1.0", side)

        assertNull(result.error)
        assertTrue(result.hasUpdate())
        // The full chain 1.0 → 1.1 → 1.2 sets the target to 1.2. Step 1.1 → 1.2 has only a server
        // asset, so the client stops at 1.1 and a gap to the latest remains.
        assertEquals("1.2", result.targetDlc)
        assertEquals("1.1", result.downloadDlc)
        assertTrue(result.canDownload() && result.hasLatestGap())
        assertEquals(listOf("1.1"), result.steps!!.map { it.newDlc })
        assertEquals(listOf("1.1", "1.2"), result.fullSteps!!.map { it.newDlc })
        // The relative asset name "c-1.1.zip" is resolved against the base of the releases URL.
        assertEquals("$base/c-1.1.zip", result.steps!![0].client)
        // fr_fr has no entry, so the changelog falls back to the en_us text.
        assertEquals("one", result.steps!![0].resolveChangelog("fr_fr"))

        assertFalse(DlcPackReleaseUpdateService.isPromptSkippedForUpdate(result, side))
        // Skipping the prompt is remembered per side, so the server side is still asked.
        DlcPackReleaseUpdateService.skipPromptForUpdate(result, side)
        assertTrue(DlcPackReleaseUpdateService.isPromptSkippedForUpdate(result, side))
        assertFalse(DlcPackReleaseUpdateService.isPromptSkippedForUpdate(result, DlcPackReleaseUpdateService.Side.SERVER))

        // The client package lands in the update folder, where the update check finds it.
        val download = DlcPackReleaseUpdateService.downloadClientPackages(result, { _, _, _, _, _, _ -> }, { false })
        assertTrue(download!!.success)
        assertTrue(DlcPackReleaseUpdateService.hasDownloadedClientPackages(result))
        assertEquals(listOf("1.1"), DlcUpdateService.checkForUpdates(true).updates.map { it.targetDlc })

        // A missing releases file yields an error result with no update, not an exception.
        val failed = DlcPackReleaseUpdateService.checkForUpdates(null, "$base/missing.json", "1.0.0", "1.0", side)
        assertNotNull(failed.error)
        assertFalse(failed.hasUpdate())
    }

    @Test
    fun selfUpdateIsDownloadedAppliedAtTheNextStartAndRolledBack() {
        // The running version is read from the jar's manifest, whatever the jar is called.
        val oldJar = t.write("mods/dlc_manager.jar", "")
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            mainAttributes[Attributes.Name.IMPLEMENTATION_VERSION] = "1.0.0"
        }
        // The jar contains only a manifest whose implementation version is 1.0.0, and the check
        // reads the running version from that.
        JarOutputStream(Files.newOutputStream(oldJar), manifest).close()
        val oldBytes = Files.readAllBytes(oldJar)
        // The relative url in update.json resolves next to it, at /self/dlc_manager-1.2.0.jar.
        serve("/self/update.json", """{"version": "1.2.0", "url": "dlc_manager-1.2.0.jar"}""".toByteArray())
        serve("/self/dlc_manager-1.2.0.jar", "new".toByteArray())
        System.setProperty("dlc.selfupdate.url", "$base/self/update.json")

        val check = DlcSelfUpdateService.checkForUpdate()
        assertTrue(check.hasUpdate)
        assertEquals("1.0.0", check.currentVersion)
        assertTrue(DlcSelfUpdateService.downloadUpdate(check).success)
        val newJar = oldJar.resolveSibling("dlc_manager-1.2.0.jar")
        assertEquals("new", Files.readString(newJar))

        // Applying removes the old jar and records one history entry from 1.0.0 to 1.2.0.
        DlcSelfUpdateService.applyPendingUpdate()
        assertFalse(Files.exists(oldJar))
        val history = DlcSelfUpdateService.loadHistory()
        assertEquals(listOf("1.0.0" to "1.2.0"), history.map { it.dlcOld to it.dlcNew })
        // Nothing is pending any more, so a second start changes nothing.
        DlcSelfUpdateService.applyPendingUpdate()
        assertEquals(1, DlcSelfUpdateService.loadHistory().size)

        // With only the manager's history to go on, the planner yields a single row offering the
        // manager rollback.
        val row = DlcUpdateRowPlanner.planClientRows(null, history, null, false, null, null).rows.single()
        assertEquals(DlcUpdateRowPlanner.Action.MANAGER_ROLLBACK, row.action)
        // Rolling back restores the old jar byte for byte, deletes the new one, and empties the
        // history.
        assertTrue(DlcSelfUpdateService.rollbackToPrevious())
        assertArrayEquals(oldBytes, Files.readAllBytes(oldJar))
        assertFalse(Files.exists(newJar))
        assertTrue(DlcSelfUpdateService.loadHistory().isEmpty())
    }
}
