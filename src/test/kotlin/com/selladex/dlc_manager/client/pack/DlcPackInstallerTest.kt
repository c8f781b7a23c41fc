/*
 * Runs DlcPackInstaller end to end on real zip archives in a temp game directory. makePack writes
 * an archive, and withPack stages and inspects it the way the pack manager does. install and
 * uninstall then change files under game and keep a record under dlc/tmp/pack/<id>, whose meta.dc
 * holds the identifier, version and written files. The tests cover several things: precheck issues
 * make strict installs throw, confirmed options let runtime changes go through, and install order
 * decides which copy of a shared file stays. The last tests show recovery and the update
 * coordinator repairing or rolling back installs.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DlcPackInstallerTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * These are getters, so every use resolves from the current tmp, and each use of installer
     * builds a new DlcPackInstaller. The tests rely on what install writes to disk, not on state
     * kept in an installer object.
     */
    private val game: Path get() = tmp.resolve("game")
    private val dlcRoot: Path get() = game.resolve("dlc")
    private val installer get() = DlcPackInstaller(game, dlcRoot)

    @BeforeEach
    fun platform() {
        // Before each test this sets fixed platform answers: a client with no other mods loaded,
        // game dir at tmp/game, config under it, English, and 1.20.1 on forge.
        CrossPlatformRuntime.install(object : CrossPlatformRuntime.Services {
            override fun isDedicatedServer() = false
            override fun isModLoaded(modId: String) = false
            override fun gameDir(): Path = game
            override fun configDir(): Path = game.resolve("config")
            override fun languageCode() = "en_us"
            override fun playerName() = "Tester"
            override fun playerUuid() = "00000000-0000-0000-0000-000000000000"
            override fun mcVersion() = "1.20.1"
            override fun loaderName() = "forge"
        })
    }

    /** Writes `<dlcRoot>/pack/<id>-<version>.zip` with a pack.dc and the given overrides. */
    private fun makePack(id: String, version: String, files: Map<String, String>, extraDc: String = "", manifest: String? = null): Path {
        val zip = dlcRoot.resolve("pack").resolve("$id-$version.zip")
        Files.createDirectories(zip.parent)
        ZipOutputStream(Files.newOutputStream(zip)).use { out ->
            out.putNextEntry(ZipEntry("pack.dc"))
            // extraDc is appended after the basic section, so it can open further sections such as
            // [dependencies] or [modpack].
            out.write("[basic]\nidentifier = \"$id\"\nversion = \"$version\"\nauthor = \"Tester\"\n$extraDc".toByteArray())
            if (manifest != null) {
                out.putNextEntry(ZipEntry("manifest.json"))
                out.write(manifest.toByteArray())
            }
            // Each key becomes an entry under overrides/, and install writes it to the same
            // relative path under game; for example, config/options.txt ends up at
            // game/config/options.txt.
            files.forEach { (path, text) ->
                out.putNextEntry(ZipEntry("overrides/$path"))
                out.write(text.toByteArray())
            }
        }
        return zip
    }

    /** Stages, inspects and hands the pack to the block, as the pack manager does. */
    private fun <T> withPack(archive: Path, block: (DlcPackPackage) -> T): T {
        // Extraction goes to a staging folder under dlcRoot. The finally block deletes it whether
        // the block returns or throws.
        val staging = DlcPackArchive.extractToStaging(archive, dlcRoot).stagingDir
        try {
            val result = DlcPackPackage.inspect(staging)
            // An invalid pack fails here, with the inspector's error as the message, before the
            // block runs.
            assertTrue(result.valid, result.error)
            return block(result.pack!!)
        } finally {
            DlcPackArchive.deleteRecursive(staging)
        }
    }

    /**
     * Strict options are the default. Tests that need confirmed runtime changes or progress hooks
     * pass their own options.
     */
    private fun install(archive: Path, options: DlcPackInstaller.InstallOptions = DlcPackInstaller.InstallOptions.strict()) =
        withPack(archive) { installer.install(it, false, options) }

    /**
     * A missing file gives null, which is how the tests check that an uninstall or undo removed
     * it.
     */
    private fun read(path: String): String? = game.resolve(path).takeIf { Files.exists(it) }?.let { Files.readString(it) }

    @Test
    fun installWritesFilesAndRecordAndUninstallRemovesThem() {
        // A user file is put in place first, so the test can check that uninstall puts it back
        // instead of deleting it.
        Files.createDirectories(game.resolve("config"))
        Files.writeString(game.resolve("config/options.txt"), "user")
        install(makePack("alpha", "1.2.0", mapOf("config/options.txt" to "alpha", "mods/alpha.jar" to "jar")))

        assertEquals("alpha", read("config/options.txt"))
        assertEquals("jar", read("mods/alpha.jar"))
        // The install record for alpha holds meta.dc and a copy of pack.dc under metadata/.
        val record = dlcRoot.resolve("tmp/pack/alpha")
        val meta = DlcPackMeta.load(record.resolve("meta.dc"))!!
        assertEquals("alpha" to "1.2.0", meta.identifier to meta.version)
        assertEquals("alpha", DlcPackMetadata.read(record.resolve("metadata/pack.dc")).metadata!!.identifier)
        // The update guard finds the installed record and counts it as compatible, because the
        // pack sets no base range.
        assertTrue(DlcPackUpdateGuard.check(dlcRoot, "1.0.0", "1.0.0").compatiblePacks.isNotEmpty())

        // The callback takes two values, which these tests ignore.
        installer.uninstall("alpha") { _, _ -> }
        assertNull(read("mods/alpha.jar"))
        assertEquals("user", read("config/options.txt"))
        assertFalse(Files.exists(record))
    }

    @Test
    fun precheckRefusesMissingDependencyAndExcludedVersion() {
        // needs lists other as a dependency, and other is not installed yet.
        val needsOther = makePack("needs", "1.0.0", mapOf("a.txt" to "a"), "[dependencies]\nlist = [\"other\"]\n")
        withPack(needsOther) { pack ->
            val precheck = installer.precheck(pack)
            assertEquals(listOf("other"), precheck.missingDependencies)
            assertTrue(precheck.hasBlockingIssues())
            // A strict install with a blocking issue throws IOException and writes nothing, as the
            // check on a.txt after this block shows.
            assertThrows(IOException::class.java) { installer.install(pack, false, DlcPackInstaller.InstallOptions.strict()) }
        }
        assertNull(read("a.txt"))

        install(makePack("other", "1.0.0", mapOf("b.txt" to "b")))
        // Once other has an install record, the same archive passes precheck.
        withPack(needsOther) { assertFalse(installer.precheck(it).hasBlockingIssues()) }

        // With no saved DlcUpdateVersion, the "2.0~" range gives one incompatible version. Saving
        // base 2.1 below satisfies the range.
        val later = makePack("later", "1.0.0", mapOf("c.txt" to "c"), "[modpack]\nbase = \"2.0~\"\n")
        withPack(later) { assertEquals(1, installer.precheck(it).incompatibleVersions.size) }
        DlcUpdateVersion().apply { base = "2.1" }.save(dlcRoot)
        withPack(later) { assertFalse(installer.precheck(it).hasBlockingIssues()) }
    }

    @Test
    fun itemAndPresetDependenciesAreEnabledOnlyWhenConfirmed() {
        // Preset state is global, so it is cleared before this test builds its own.
        DlcPresetRuntimeState.clearAll()
        Files.createDirectories(dlcRoot.resolve("preset"))
        // extra.jar lies at the DLC root and preset duo enables pxa. The two dependency names
        // therefore resolve to one DLC item and one preset.
        Files.writeString(dlcRoot.resolve("extra.jar"), "extra")
        Files.writeString(dlcRoot.resolve("pxa.jar"), "pxa")
        Files.writeString(dlcRoot.resolve("preset/duo.dc"), "enable = [pxa]\n")
        val archive = makePack("uses", "1.0.0", mapOf("d.txt" to "d"), "[dependencies]\nlist = [\"extra\", \"duo\"]\n")
        withPack(archive) { pack ->
            val precheck = installer.precheck(pack)
            // Neither is a blocking issue, but a strict install still refuses without confirmation
            // and copies nothing.
            assertEquals(listOf("extra") to listOf("duo"), precheck.dlcToEnable to precheck.presetsToEnable)
            assertFalse(precheck.hasBlockingIssues())
            assertThrows(IOException::class.java) { installer.install(pack, false, DlcPackInstaller.InstallOptions.strict()) }
        }
        assertNull(read("mods/extra.jar"))

        // With confirmed runtime changes, install enables the extra item, turns on preset duo, and
        // the preset's own item pxa is copied to mods as well.
        install(archive, DlcPackInstaller.InstallOptions.applyConfirmedRuntimeChanges())
        assertEquals("extra", read("mods/extra.jar"))
        assertTrue(DlcPresetRuntimeState.isPresetEnabled("duo"))
        assertEquals("pxa", read("mods/pxa.jar"))
        assertEquals("d", read("d.txt"))
    }

    @Test
    fun curseForgeManifestFileIsDownloadedIntoMods() {
        // A local server answers both the file lookup and the download. The dlc.curseforge.api
        // property points at it, and finally clears the property so later tests are unaffected.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        fun serve(path: String, body: String) = server.createContext(path) { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // The lookup reply gives the file name and a downloadUrl on the same server, so the jar is
        // then fetched from /cf.jar.
        serve("/v1/mods/10/files/20", """{"data":{"fileName":"cf.jar","downloadUrl":"$base/cf.jar","fileLength":5}}""")
        serve("/cf.jar", "bytes")
        server.start()
        System.setProperty("dlc.curseforge.api", base)
        try {
            // manifest.json names project 10 and file 20, which matches the lookup path served
            // above.
            install(makePack("cf", "1.0.0", mapOf("config/cf.txt" to "cf"), manifest = """{"files":[{"projectID":10,"fileID":20,"required":true}]}"""))
            assertEquals("bytes", read("mods/cf.jar"))
            // The record lists override files and downloaded mods together, in exactly this order.
            assertEquals(listOf("config/cf.txt", "mods/cf.jar"), DlcPackMeta.load(dlcRoot.resolve("tmp/pack/cf/meta.dc"))!!.files)
        } finally {
            System.clearProperty("dlc.curseforge.api")
            server.stop(0)
        }
    }

    @Test
    fun orderDecidesWhichSharedFileStays() {
        val a = makePack("a", "1.0.0", mapOf("config/shared.txt" to "from a"))
        val b = makePack("b", "1.0.0", mapOf("config/shared.txt" to "from b"))
        // The order file lies outside game and only records entries; the installs happen in
        // applyOrder.
        val orderFile = tmp.resolve("config/dlc_manager/order.dc")
        val packs = mapOf("a" to a, "b" to b)

        // The pack manager installs from the bottom of the order up.
        fun applyOrder(order: List<String>) {
            DlcPackOrder.save(orderFile, order.map { "$it-1.0.0.zip#$it@1.0.0" })
            val saved = DlcPackOrder.load(orderFile)!!.map { it.substringAfter('#').substringBefore('@') }
            // Every listed pack is uninstalled first and then installed in reverse. The first id
            // in the order is therefore installed last, and its copy of a shared file stays.
            saved.forEach { installer.uninstall(it) { _, _ -> } }
            saved.reversed().forEach { install(packs.getValue(it)) }
        }

        // For order a, b, b is installed first and a after it, so a's text remains.
        applyOrder(listOf("a", "b"))
        assertEquals("from a", read("config/shared.txt"))
        applyOrder(listOf("b", "a"))
        assertEquals("from b", read("config/shared.txt"))

        // Removing the lower pack keeps the top copy; removing the top one then clears the file.
        installer.uninstall("a") { _, _ -> }
        assertEquals("from b", read("config/shared.txt"))
        installer.uninstall("b") { _, _ -> }
        assertNull(read("config/shared.txt"))
    }

    @Test
    fun cancelUndoesAndRecoveryRepairsAnInstallCutShort() {
        Files.createDirectories(game)
        // one.txt holds user text that both the cancelled install and the recovery must put back.
        Files.writeString(game.resolve("one.txt"), "user")
        val archive = makePack("big", "1.0.0", mapOf("one.txt" to "pack", "two.txt" to "pack", "three.txt" to "pack"))

        // written counts progress callbacks, and the cancel checker trips once two have fired,
        // partway through the three files.
        var written = 0
        val cancel = DlcPackInstaller.InstallOptions.strict().withCancelChecker { written >= 2 }.withProgressListener { _, _ -> written++ }
        // A cancel throws the download service's cancel exception, and the installer undoes its
        // writes, including the record.
        assertThrows(DlcDownloadService.DownloadCanceledException::class.java) { install(archive, cancel) }
        assertEquals("user", read("one.txt"))
        assertNull(read("two.txt"))
        assertFalse(Files.exists(dlcRoot.resolve("tmp/pack/big")))

        // An Error passes the installer's own undo, as a crash would.
        class Crash : Error()
        // Throwing an Error once progress passes 0.5 stops the install with pack files written and
        // no undo, so two.txt still holds the pack's text.
        val crash = DlcPackInstaller.InstallOptions.strict().withProgressListener { _, progress -> if (progress > 0.5f) throw Crash() }
        assertThrows(Crash::class.java) { install(archive, crash) }
        assertEquals("pack", read("two.txt"))

        // Recovery puts one.txt back and removes the pack's files and record, after which a fresh
        // install of the same archive succeeds.
        DlcPackRecovery.recover(game, dlcRoot)
        assertEquals("user", read("one.txt"))
        assertNull(read("two.txt"))
        assertFalse(Files.exists(dlcRoot.resolve("tmp/pack/big")))
        install(archive)
        assertEquals("pack", read("three.txt"))
    }

    @Test
    fun coordinatorRemovesIncompatiblePackAndRestoresItAfterFailedUpdate() {
        // With no saved base version the "~1.9" range is not treated as incompatible, so the first
        // sweep removes nothing.
        install(makePack("legacy", "1.0.0", mapOf("config/legacy.txt" to "legacy"), "[modpack]\nbase = \"~1.9\"\n"))
        val coordinator = DlcPackUpdateCoordinator(game, dlcRoot)
        assertTrue(coordinator.uninstallIncompatibleForCurrentVersion().isEmpty())

        // Checked against base 2.0, legacy is incompatible. prepareForUpdate with true then
        // uninstalls its files and its record.
        val check = DlcPackUpdateGuard.check(dlcRoot, "2.0", "1.0.0")
        assertEquals(1, check.incompatiblePacks.size)
        val session = coordinator.prepareForUpdate(check, true)
        assertNull(read("config/legacy.txt"))
        assertFalse(Files.exists(dlcRoot.resolve("tmp/pack/legacy")))

        // After a failed update the session reinstalls what it removed, at the same version.
        session.restoreAfterFailedUpdate()
        assertEquals("legacy", read("config/legacy.txt"))
        assertEquals("1.0.0", DlcPackMeta.load(dlcRoot.resolve("tmp/pack/legacy/meta.dc"))!!.version)

        // Once base 2.0 is saved, the sweep itself finds legacy incompatible and removes it.
        DlcUpdateVersion().apply { base = "2.0" }.save(dlcRoot)
        assertEquals(1, coordinator.uninstallIncompatibleForCurrentVersion().size)
        assertNull(read("config/legacy.txt"))
    }
}
