/*
 * Tests DlcRuntimeState's dependency, conflict, hidden-item and baseline rules on six mod jars,
 * whose sidecars set up the links described above setUp. setUp writes each jar with its .dc file
 * and puts a copy of c in mods, so only c scans as enabled. It registers the scanned items with
 * updateItemIndex and keys them by identifier for the tests.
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

class DlcRuntimeStateTest {
    @TempDir
    lateinit var game: Path

    private lateinit var items: Map<String, DlcItem>

    /**
     * a needs b, b needs the hidden h, e needs h too, d needs something unknown, and the enabled c
     * conflicts with a (named in another case).
     */
    @BeforeEach
    fun setUp() {
        System.setProperty("dlc.gameDir", game.toString())
        ForgePlatformServices.init()
        DlcConfig.loadClient()
        // Dependencies are listed in three forms, a bare list, a quoted list and a single value;
        // the tests show each form read as a dependency.
        val sidecars = mapOf(
            "a" to "dependencies = [b]",
            "b" to "dependencies = [\"h\"]",
            "h" to "hidden = true",
            "e" to "dependencies = h",
            "c" to "conflicts = [A]",
            "d" to "dependencies = [nowhere]"
        )
        for ((name, text) in sidecars) {
            Files.createDirectories(game.resolve("dlc"))
            Files.writeString(game.resolve("dlc/$name.jar"), name)
            Files.writeString(game.resolve("dlc/$name.dc"), text)
        }
        Files.createDirectories(game.resolve("mods"))
        Files.writeString(game.resolve("mods/c.jar"), "c")
        val scanned = DlcScanner().scan().values.flatten()
        // The index must be filled before the queries below, which look items up by identifier.
        DlcRuntimeState.updateItemIndex(scanned)
        items = scanned.associateBy { it.identifier }
    }

    private fun names(found: Collection<DlcItem>) = found.map { it.identifier }.toSet()

    @Test
    fun enablingReportsConflictsAndDisabledDependencies() {
        val a = items.getValue("a")
        val conflicts = DlcRuntimeState.collectConflicts(listOf(a)).lines
        // The item being enabled comes first in each pair, and the already enabled item it
        // conflicts with comes second.
        assertEquals(listOf("a" to "c"), conflicts.map { it.leftName to it.rightName })

        val missing = DlcRuntimeState.collectMissingDependencies(listOf(a))
        // Missing dependencies are followed through: a needs the disabled b, and b needs the
        // disabled h, so both land in itemsToEnable, hidden h included.
        assertEquals(listOf("a" to "b", "b" to "h"), missing.lines.map { it.itemName to it.dependencyName })
        assertEquals(setOf("b", "h"), names(missing.itemsToEnable))
        // A dependency that is itself being enabled is not reported.
        assertEquals(listOf("b" to "h"), DlcRuntimeState.collectMissingDependencies(listOf(a, items.getValue("b"))).lines.map { it.itemName to it.dependencyName })

        // a has no missing dependency because b exists, even though it is disabled; d depends on
        // nowhere, which matches no scanned item.
        assertFalse(DlcRuntimeState.hasMissingDependencies(a))
        assertTrue(DlcRuntimeState.hasMissingDependencies(items.getValue("d")))
        assertEquals(listOf("nowhere"), DlcRuntimeState.collectMissingDependencyIdentifiers(items.getValue("d")).toList())
    }

    @Test
    fun conflictsInsideABatchAreReportedWhenNeitherSideIsOn() {
        items.getValue("c").isEnabled = false
        assertTrue(DlcRuntimeState.collectConflicts(listOf(items.getValue("a"))).lines.isEmpty())
        // With c off, a alone gives no line, and putting both into the batch gives exactly one.
        val lines = DlcRuntimeState.collectConflicts(listOf(items.getValue("a"), items.getValue("c"))).lines
        assertEquals(1, lines.size)
    }

    @Test
    fun disablingTakesDependentsAndUnusedHiddenDependencies() {
        listOf("a", "b", "h", "e").forEach { items.getValue(it).isEnabled = true }
        val b = items.getValue("b")

        val dependents = DlcRuntimeState.collectDependentsRecursive(b)
        // The dependents of b include b itself and a, which needs it.
        assertEquals(setOf("b", "a"), names(dependents))
        dependents.forEach { it.isEnabled = false }
        // e still needs h.
        assertTrue(DlcRuntimeState.collectHiddenDependenciesToDisable(dependents).isEmpty())

        items.getValue("e").isEnabled = false
        // Once e is off too, nothing enabled needs h, so the hidden h is the one item to disable.
        assertEquals(setOf("h"), names(DlcRuntimeState.collectHiddenDependenciesToDisable(dependents + items.getValue("e"))))
    }

    @Test
    fun baselineIsKeptUntilUpdated() {
        DlcRuntimeState.ensureBaseline("x", false)
        DlcRuntimeState.ensureBaseline("x", true)
        // The second ensureBaseline call keeps the false recorded first, so true counts as
        // different until updateBaseline stores it.
        assertTrue(DlcRuntimeState.isBaselineDifferent("x", true))
        DlcRuntimeState.updateBaseline("x", true)
        assertFalse(DlcRuntimeState.isBaselineDifferent("x", true))
    }
}
