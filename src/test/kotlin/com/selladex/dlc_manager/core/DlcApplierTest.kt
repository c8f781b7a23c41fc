/*
 * Checks DlcApplier on a temporary game folder. Items found by DlcScanner are switched on or off
 * and applied; then the files in place, the apply result and the saved DlcStateConfig are compared
 * with what is expected. setUp points dlc.gameDir at the temp folder before platform services and
 * configs load, so all of them read and write there.
 */
package com.selladex.dlc_manager.core

import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class DlcApplierTest {
    @TempDir
    lateinit var game: Path

    @BeforeEach
    fun setUp() {
        System.setProperty("dlc.gameDir", game.toString())
        ForgePlatformServices.init()
        DlcConfig.loadClient()
        DlcStateConfig.load()
    }

    /**
     * The scan groups items by type, and the tests only need one flat list.
     */
    private fun scanAll() = DlcScanner().scan().values.flatten()

    @Test
    fun enablingThenDisablingPutsFilesInPlaceAndRemovesThem() {
        val dlc = game.resolve("dlc")
        Files.createDirectories(dlc.resolve("lang/assets"))
        Files.writeString(dlc.resolve("extra.jar"), "mod")
        // A folder item placed in the config folder: it counts as needing a restart like a mod.
        Files.writeString(dlc.resolve("lang/assets/a.txt"), "a")
        // The sidecar sends the lang folder under config/extra, where it keeps its own name.
        Files.writeString(dlc.resolve("lang.dc"), "target = config/extra\n")

        var items = scanAll()
        items.forEach { it.isEnabled = true }
        val enabled = DlcApplier.apply(items, DlcApplyMode.RESTART_ONLY)

        assertEquals("mod", Files.readString(game.resolve("mods/extra.jar")))
        assertEquals("a", Files.readString(game.resolve("config/extra/lang/assets/a.txt")))
        // Enabling the mod and the config folder item asks for a restart without a scheduled
        // helper, with one message per item.
        assertTrue(enabled.requiresRestart())
        assertFalse(enabled.helperScheduled())
        assertEquals(listOf("Enabled extra", "Enabled lang"), enabled.messages().sorted())
        // Reloaded from disk so that the checks read the saved state rather than what is held in
        // memory.
        DlcStateConfig.load()
        val state = DlcStateConfig.getState("dlc/extra.jar")!!
        assertTrue(state.enabled)
        assertEquals(listOf("mods/extra.jar"), state.appliedTargets)

        // A fresh scan reads both items as enabled from the files placed on disk.
        items = scanAll()
        assertTrue(items.all { it.isEnabled })
        items.forEach { it.isEnabled = false }
        DlcApplier.apply(items, DlcApplyMode.RESTART_ONLY)

        assertFalse(Files.exists(game.resolve("mods/extra.jar")))
        assertFalse(Files.exists(game.resolve("config/extra/lang")))
        DlcStateConfig.load()
        assertFalse(DlcStateConfig.getState("dlc/extra.jar")!!.enabled)
        // After disabling, the folder item's state entry remains, but with no applied targets.
        assertEquals(emptyList<String>(), DlcStateConfig.getState("dlc/lang")!!.appliedTargets)
        assertTrue(scanAll().none { it.isEnabled })
    }

    @Test
    fun itemWithoutTargetFailsAndStaysUnrecorded() {
        Files.createDirectories(game.resolve("dlc"))
        Files.writeString(game.resolve("dlc/notes.txt"), "n")
        // Type other with no target: enabling fails with a message, asks for no restart and saves
        // no state entry.
        Files.writeString(game.resolve("dlc/notes.dc"), "type = other\n")
        val item = scanAll().single()
        item.isEnabled = true

        val result = DlcApplier.apply(listOf(item), DlcApplyMode.TRY_HOT_RELOAD)

        assertEquals(listOf("Failed to enable notes: no target folder is set"), result.messages())
        assertFalse(result.requiresRestart())
        assertNull(DlcStateConfig.getState("dlc/notes.txt"))
    }
}
