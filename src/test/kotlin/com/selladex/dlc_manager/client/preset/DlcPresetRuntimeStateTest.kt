/*
 * Builds a DLC root of jar and preset .dc files on disk, scans it into DlcItem objects, and drives
 * DlcPresetRuntimeState over them. A preset enables items or other presets and may list conflicts.
 * applyOverridesToRuntime writes the outcome into each item's isEnabled and into DlcRuntimeState
 * overrides. setUp clears both global states, and each test scans, then reloads presets, before
 * toggling any.
 */
package com.selladex.dlc_manager.client.preset

import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The preset rules over a scanned root, as the manager's rows see them. */
class DlcPresetRuntimeStateTest {
    @TempDir
    lateinit var tmp: Path

    @BeforeEach
    fun setUp() {
        System.setProperty("dlc.gameDir", tmp.toString())
        ForgePlatformServices.init()
        DlcConfig.values().dlcRoots = listOf("dlc")
        DlcRuntimeState.clearOverrides()
        DlcPresetRuntimeState.clearAll()
    }

    private fun write(rel: String, text: String = "x") {
        val file = DlcPaths.gameDir().resolve(rel)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    private fun scan(): Map<String, DlcItem> {
        val items = DlcScanner().scan().values.flatten()
        // Each item's current state is stored as its baseline before the index is built. The first
        // test gets those values back when it turns its preset off.
        items.forEach { DlcRuntimeState.ensureBaseline(it.id, it.isEnabled) }
        DlcRuntimeState.updateItemIndex(items)
        // Items are keyed by identifier, so dlc/pa.jar gives pa.
        return items.associateBy { it.identifier }
    }

    @Test
    fun referencesConflictsAndBlockingFollowTheEnabledPresets() {
        listOf("pa", "pb", "pc", "pd").forEach { write("dlc/$it.jar") }
        // pd depends on pc. pc and pd also have copies in mods and start enabled, while pa and pb
        // start disabled.
        write("dlc/pd.dc", "dependencies = [pc]\n")
        write("mods/pc.jar")
        write("mods/pd.jar")
        write("dlc/preset/base.dc", "enable = [pa]\n")
        // pvp enables preset base, and so pa, plus pb, and it conflicts with pc; its English
        // display name is PvP.
        write("dlc/preset/pvp.dc", "enable = [\"preset:base\", pb]\nconflicts = [pc]\n[DisplayName]\nen_us = PvP\n")
        write("dlc/preset/peace.dc", "enable = [pc]\n")
        val items = scan()
        DlcPresetRuntimeState.reload()

        DlcPresetRuntimeState.setPresetEnabled("pvp", true)
        // Item lookup ignores case here.
        assertTrue(DlcPresetRuntimeState.isDlcBlocked("PC"))
        assertEquals(listOf("PvP"), DlcPresetRuntimeState.getDlcBlockerNames("pc", "en_us"))
        // peace enables the blocked pc, so peace is blocked too, while pvp is not blocked by its
        // own conflict.
        assertTrue(DlcPresetRuntimeState.isPresetBlocked("peace"))
        assertFalse(DlcPresetRuntimeState.isPresetBlocked("pvp"))
        DlcPresetRuntimeState.applyOverridesToRuntime()
        // The conflict turns pc off, and pd follows because it depends on pc; pd also gets an
        // explicit false override.
        assertEquals(listOf(true, true, false, false), listOf("pa", "pb", "pc", "pd").map { items.getValue(it).isEnabled })
        assertEquals(false, DlcRuntimeState.getOverride(items.getValue("pd").id))
        // After this apply, pending file conflict changes are reported.
        assertTrue(DlcPresetRuntimeState.hasPendingFileConflictChanges())

        // Turning the preset off gives back what it changed.
        DlcPresetRuntimeState.setPresetEnabled("pvp", false)
        DlcPresetRuntimeState.applyOverridesToRuntime()
        assertEquals(listOf(false, false, true, true), listOf("pa", "pb", "pc", "pd").map { items.getValue(it).isEnabled })
        assertFalse(DlcPresetRuntimeState.isDlcBlocked("pc"))
    }

    @Test
    fun statusIsSavedOnSyncAndReadInTheNextSession() {
        write("dlc/qa.jar")
        write("dlc/qb.jar")
        write("dlc/preset/both.dc", "enable = [qa, qb]\n")
        val items = scan()
        DlcPresetRuntimeState.reload()
        DlcPresetRuntimeState.setPresetEnabled("both", true)
        DlcPresetRuntimeState.applyOverridesToRuntime()
        assertEquals(DlcPresetStatus.ON, DlcPresetRuntimeState.getPresetStatus("both"))
        // Turning one of the two items off by hand makes the status PART.
        items.getValue("qb").isEnabled = false
        assertEquals(DlcPresetStatus.PART, DlcPresetRuntimeState.getPresetStatus("both"))
        // The status saved here is what clearAll and reload read back, as a new session would.
        DlcPresetRuntimeState.syncStatusFromRuntime()

        DlcPresetRuntimeState.clearAll()
        DlcPresetRuntimeState.reload()
        assertEquals(setOf("both"), DlcPresetRuntimeState.getEnabledPresetIds())
        assertEquals(DlcPresetStatus.PART, DlcPresetRuntimeState.getPresets().single().status)
        // A later rebuild keeps the item the user turned off.
        DlcPresetRuntimeState.applyOverridesToRuntime()
        assertFalse(items.getValue("qb").isEnabled)
    }
}
