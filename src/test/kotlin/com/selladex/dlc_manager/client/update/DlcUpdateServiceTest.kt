/*
 * Runs the update service end to end on a temporary game folder built by UpdateTestGame. Packages
 * are written into the update folder, found by checkForUpdates, applied, rolled back, validated or
 * imported, and the results are read back from disk and from the saved DlcUpdateVersion. Each test
 * starts from base 1.0.0 with dlc 1.0, so every package chain used here begins at "1.0". Two tests
 * drive DlcUpdateManagerScreen instead: they render it into GuiGraphics to read the drawn text,
 * and pump runTasks while the update works.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.client.screen.DlcUpdateManagerScreen
import com.selladex.dlc_manager.client.screen.DlcUpdateResultScreen
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.network.chat.contents.TranslatableContents
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DlcUpdateServiceTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var t: UpdateTestGame

    @BeforeEach
    fun setUp() {
        // Built before setVersion because the dlc root that setVersion writes into is only
        // resolved after UpdateTestGame has set the game directory property.
        t = UpdateTestGame(tmp)
        t.setVersion("1.0.0", "1.0")
    }

    @AfterEach
    fun tearDown() = t.close()

    @Test
    fun applyRecordsHistoryAndRollbackRestoresFiles() {
        t.write("config/a.txt", "old")
        t.write("mods/gone.jar", "jar")
        t.makePackage(
            "p.zip", "1.0", "1.1",
            files = mapOf("config/a.txt" to "new", "config/b.txt" to "added"),
            replace = listOf("config/a.txt"), delete = listOf("mods/gone.jar")
        )

        val check = DlcUpdateService.checkForUpdates(true)
        assertEquals(1, check.updates.size)
        // With false, a replace path missing on disk stops the apply with a report, as
        // missingBaseFileIsReportedThenForced shows; here config/a.txt exists, so the step runs.
        val result = DlcUpdateService.applyUpdates(check.updates, false)
        assertTrue(result.isSuccess)
        assertEquals("new", t.read("config/a.txt"))
        assertEquals("added", t.read("config/b.txt"))
        assertNull(t.read("mods/gone.jar"))
        val version = DlcUpdateVersion.load(t.root)
        assertEquals("1.1", version.dlc)
        // After the update, the shown-changelog marker holds the pre-update key: base and dlc
        // joined by "+", here "1.0.0" and "1.0".
        assertEquals("1.0.0+1.0", version.changelogShown)
        assertFalse(DlcUpdateService.checkForUpdates().hasUpdates())

        val applied = DlcUpdateRuntime.loadClientSnapshot(t.root)
        // The snapshot reloaded from disk holds one history step, so the planner yields a single
        // row, and for that applied step the row offers ROLLBACK with a rollbackTarget.
        val row = DlcUpdateRowPlanner.planClientRows(applied.history, emptyList(), applied.updateCheck, applied.rolledBackMode, applied.baseVersion, applied.currentVersion).rows.single()
        assertEquals(DlcUpdateRowPlanner.Action.ROLLBACK, row.action)
        // The package only carries an en_us changelog, yet asking for de_de still returns that
        // text.
        assertEquals("changes for 1.1", DlcUpdateService.loadMetaForVersion("1.0.0", "1.1")?.resolveChangelog("de_de"))

        // Rolling back undoes all three kinds of change: the replaced file gets its old text back,
        // the added file is removed, the deleted jar returns, and dlc goes back to 1.0.
        assertTrue(DlcUpdateService.rollbackTo(row.rollbackTarget!!).isSuccess())
        assertEquals("old", t.read("config/a.txt"))
        assertNull(t.read("config/b.txt"))
        assertEquals("jar", t.read("mods/gone.jar"))
        assertEquals("1.0", DlcUpdateVersion.load(t.root).dlc)
        val rolledBack = DlcUpdateRuntime.loadClientSnapshot(t.root)
        assertTrue(rolledBack.rolledBackMode)
        // After the rollback, the snapshot's update check still finds the 1.1 package, but the
        // prompt is skipped for it and its only planned row is REUPDATE.
        assertTrue(DlcUpdateService.isPromptSkippedForUpdate(rolledBack.updateCheck!!))
        val rows = DlcUpdateRowPlanner.planClientRows(rolledBack.history, emptyList(), rolledBack.updateCheck, true, "1.0.0", "1.0").rows
        assertEquals(listOf(DlcUpdateRowPlanner.Action.REUPDATE), rows.map { it.action })
    }

    @Test
    fun updateManagerScrollsToTheOldestOfMoreRowsThanFit() {
        // Six applied updates: one row more than the 240 px high manager shows at once.
        for (i in 1..6) t.makePackage("p$i.zip", "1.${i - 1}", "1.$i")
        assertTrue(DlcUpdateService.applyUpdates(DlcUpdateService.checkForUpdates(true).updates, false).isSuccess)
        val mc = Minecraft.m_91087_()
        mc.m_91152_(DlcUpdateManagerScreen(null))
        // Renders the current screen into a fresh GuiGraphics and returns every drawn text, so the
        // checks only see what the current scroll position shows.
        fun drawn() = GuiGraphics().also { mc.f_91080_.m_88315_(it, -1, -1, 0f) }.texts().map { it.text() }
        assertFalse(drawn().any { it.endsWith("1.0 -> 1.1") })

        mc.f_91080_.m_6050_(200.0, 120.0, -1.0)
        assertTrue(drawn().any { it.endsWith("1.0 -> 1.1") })
    }

    @Test
    fun updateStartedFromTheManagerCannotBeStartedAgainWhileItRuns() {
        t.makePackage("p.zip", "1.0", "1.1")
        val mc = Minecraft.m_91087_()
        mc.m_91152_(DlcUpdateManagerScreen(null))
        fun render() = mc.f_91080_.m_88315_(GuiGraphics(), -1, -1, 0f)
        fun apply() = mc.f_91080_.m_6702_().filterIsInstance<Button>()
            .single { (it.m_6035_().m_214077_() as? TranslatableContents)?.m_237508_() == "dlc_manager.update.apply" }
        render()
        apply().onPress()
        (mc.f_91080_ as ConfirmScreen).m_6702_().filterIsInstance<Button>().first().onPress()

        assertTrue(mc.f_91080_ is DlcUpdateManagerScreen, "the update runs on the manager, not under the dialog")
        render()
        // While the update runs, the apply button's f_93623_ is false, so a second press cannot
        // start the update again.
        assertFalse(apply().f_93623_)
        // Pumps runTasks every 20 ms for at most 20 s until DlcUpdateResultScreen opens; if time
        // runs out, the loop just ends and the version check below reports the failure.
        val end = System.currentTimeMillis() + 20_000
        while (mc.f_91080_ !is DlcUpdateResultScreen && System.currentTimeMillis() < end) {
            mc.runTasks()
            Thread.sleep(20)
        }
        assertEquals("1.1", DlcUpdateVersion.load(t.root).dlc)
    }

    @Test
    fun chainOfTwoPackagesResolvesInOrder() {
        t.makePackage("a-second.zip", "1.1", "1.2", files = mapOf("x.txt" to "2"))
        // The file names sort opposite to the chain, since a-second comes first by name; the check
        // still orders the packages by version: b-first (1.0 -> 1.1), then a-second (1.1 -> 1.2).
        t.makePackage("b-first.zip", "1.0", "1.1", files = mapOf("x.txt" to "1"))

        val check = DlcUpdateService.checkForUpdates(true)
        assertEquals(listOf("b-first.zip", "a-second.zip"), check.updates.map { it.name })
        assertEquals(check.updates.map { it.name }, DlcUpdateService.resolveUpdateChainTo("1.0.0", "1.1", "1.0.0", "1.2", true).map { it.name })
        // Each step's header joins the old and new base+dlc keys with " -> ", the en_us changelog
        // follows on the next line, and a blank line separates the steps.
        assertEquals(
            "1.0.0+1.0 -> 1.0.0+1.1\nchanges for 1.1\n\n1.0.0+1.1 -> 1.0.0+1.2\nchanges for 1.2",
            DlcUpdateService.buildChangelogText(check.updates, "en_us")
        )
        // Both steps write x.txt, so the final "2" shows that they ran in chain order.
        assertTrue(DlcUpdateService.applyUpdates(check.updates, false).isSuccess)
        assertEquals("2", t.read("x.txt"))
        assertEquals("1.2", DlcUpdateVersion.load(t.root).dlc)
        // A chain that does not start at the installed version is refused.
        assertFalse(DlcUpdateService.applyUpdates(check.updates.takeLast(1), false).isSuccess)
    }

    @Test
    fun missingBaseFileIsReportedThenForced() {
        t.makePackage("p.zip", "1.0", "1.1", files = mapOf("config/a.txt" to "new"), replace = listOf("config/a.txt"))
        val check = DlcUpdateService.checkForUpdates(true)

        // config/a.txt is listed for replace but never written, so without force the apply reports
        // it in missingPaths and leaves dlc at 1.0.
        val missing = DlcUpdateService.applyUpdates(check.updates, false)
        assertTrue(missing.isMissing)
        assertEquals(listOf("config/a.txt"), missing.missingPaths)
        assertEquals("1.0", DlcUpdateVersion.load(t.root).dlc)

        assertTrue(DlcUpdateService.applyUpdates(check.updates, true).isSuccess)
        assertEquals("new", t.read("config/a.txt"))
    }

    @Test
    fun failedStepPutsBackWhatItReplaced() {
        t.write("config/a.txt", "old")
        t.write("mods/file.jar", "jar")
        // The second file cannot be written, as its folder would be a file.
        t.makePackage("p.zip", "1.0", "1.1", files = mapOf("config/a.txt" to "new", "mods/file.jar/x.txt" to "x"), replace = listOf("config/a.txt"))

        // The apply throws after config/a.txt was already listed for replacement; the checks below
        // show that file back at "old" and the version still at 1.0.
        assertThrows(Exception::class.java) { DlcUpdateService.applyUpdates(DlcUpdateService.checkForUpdates(true).updates, false) }
        assertEquals("old", t.read("config/a.txt"))
        assertEquals("1.0", DlcUpdateVersion.load(t.root).dlc)
    }

    @Test
    fun validationRefusesInvalidPackagesAndImportCopiesValidOnes() {
        val garbage = Files.writeString(tmp.resolve("bad.zip"), "not a zip")
        assertFalse(DlcUpdateService.validateImportPackage(garbage).isValid)
        // A "../" entry would land outside the game folder, and the refusal names that entry in
        // detail; the package is then deleted so that the last check does not find it.
        val escaping = t.makePackage("escape.zip", "1.0", "1.1", files = mapOf("../outside.txt" to "x"))
        val refused = DlcUpdateService.validateImportPackage(escaping)
        assertFalse(refused.isValid)
        assertEquals("../outside.txt", refused.detail)
        Files.delete(escaping)

        val valid = t.makePackage("valid.zip", "1.0", "1.1", files = mapOf("a.txt" to "a"))
        // makePackage writes straight into the update folder, so the valid package is moved out to
        // tmp, and the import has to bring it back before a check can find it.
        val moved = Files.move(valid, tmp.resolve("valid.zip"))
        assertTrue(DlcUpdateService.validateImportPackage(moved).isValid())
        assertTrue(DlcUpdateService.importUpdatePackage(moved))
        assertTrue(DlcUpdateService.checkForUpdates(true).hasUpdates())
    }
}
