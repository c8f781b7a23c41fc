/*
 * Checks one DlcScanner pass over a dlc folder with several kinds of content: a mod jar, a data
 * pack zip, a resource pack folder, a tacz zip with a full sidecar, a file with only a target, and
 * files the scan is expected to skip. Items are compared by id, type, enabled state and target
 * paths, against copies placed in the game folder.
 */
package com.selladex.dlc_manager.core

import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class DlcScannerTest {
    @TempDir
    lateinit var game: Path

    @BeforeEach
    fun setUp() {
        System.setProperty("dlc.gameDir", game.toString())
        ForgePlatformServices.init()
        DlcConfig.loadClient()
    }

    @Test
    fun scanFindsEveryTypeWithFoldersAndOnDiskState() {
        val dlc = game.resolve("dlc")
        write(dlc.resolve("extra.jar"), "jar")
        zip(dlc.resolve("maps/castle.zip"), "pack.mcmeta", "data/castle/x.json")
        write(dlc.resolve("maps/textures/pack.mcmeta"), "{}")
        write(dlc.resolve("maps/textures/assets/a.png"), "png")
        zip(dlc.resolve("guns.zip"), "index.json")
        // Lists two targets with a trailing comment, sets type, identifier and hidden in a [basic]
        // section, and gives the en-US display name in [DisplayName].
        write(dlc.resolve("guns.dc"), "target = [tacz, extra] # two folders\n[basic]\ntype = tacz\nidentifier = gunpack\nhidden = true\n[DisplayName]\nen-US = Guns\n")
        write(dlc.resolve("shader.txt"), "s")
        write(dlc.resolve("shader.dc"), "target = shaderpacks\n")
        write(dlc.resolve("readme.md"), "not a DLC")
        // A zip holding only a pack.dc entry is left out of the results, as is readme.md.
        zip(dlc.resolve("pack/stored.zip"), "pack.dc")
        // castle is installed, guns only in one of its two targets
        write(game.resolve("datapacks/castle.zip"), "x")
        write(game.resolve("tacz/guns.zip"), "x")

        val scanned = DlcScanner().scan(true)
        val all = scanned.values.flatten().associateBy { it.id }

        // Ids are "dlc/" plus the path inside the dlc folder, and the textures folder counts as
        // one item rather than one per file.
        assertEquals(setOf("dlc/extra.jar", "dlc/maps/castle.zip", "dlc/maps/textures", "dlc/guns.zip", "dlc/shader.txt"), all.keys)
        assertEquals(DlcType.MOD, all.getValue("dlc/extra.jar").type)
        assertEquals(DlcType.DATA_PACK, all.getValue("dlc/maps/castle.zip").type)
        assertEquals(DlcType.RESOURCE_PACK, all.getValue("dlc/maps/textures").type)
        assertEquals(DlcType.UNKNOWN, all.getValue("dlc/shader.txt").type)

        val castle = all.getValue("dlc/maps/castle.zip")
        // castle counts as enabled because a copy exists in datapacks, its one target.
        assertTrue(castle.isEnabled)
        assertEquals(dlc.resolve("maps/castle.zip"), castle.sourcePath)
        assertEquals(listOf(game.resolve("datapacks/castle.zip")), castle.appliedTargets)
        assertFalse(all.getValue("dlc/extra.jar").isEnabled)

        val guns = scanned.getValue(DlcType.TACZ_PACK).single()
        assertEquals("gunpack", guns.identifier)
        assertTrue(guns.isHidden)
        // The en-US key is stored as en_us.
        assertEquals(mapOf("en_us" to "Guns"), guns.displayNames)
        // Of guns' two targets, only tacz holds a copy, so the item is not enabled and
        // appliedTargets lists just that copy.
        assertFalse(guns.isEnabled, "only one of two targets exists")
        assertEquals(listOf(game.resolve("tacz/guns.zip")), guns.appliedTargets)
        // The target folder is joined with the file's own name.
        assertEquals(listOf(game.resolve("shaderpacks/shader.txt")), all.getValue("dlc/shader.txt").targetPaths)
    }

    private fun write(path: Path, text: String) {
        Files.createDirectories(path.parent)
        Files.writeString(path, text)
    }

    /**
     * Each entry holds a single byte, which is enough for the scan to see the entry names.
     */
    private fun zip(path: Path, vararg entries: String) {
        Files.createDirectories(path.parent)
        ZipOutputStream(Files.newOutputStream(path)).use { out ->
            for (entry in entries) {
                out.putNextEntry(ZipEntry(entry))
                out.write(1)
                out.closeEntry()
            }
        }
    }
}
