/*
 * Drives the DLC manager screen end to end in a headless client. Each test writes files under a
 * temporary game directory, opens the screen, reads back the texts it drew, and clicks labels
 * found by their translated text. setUp redirects the game directory and resets the config, the
 * saved state and the preset runtime state, so no test sees another's toggles. Helpers find
 * widgets from drawn text alone: a row's toggle is the rightmost text level with the item's name,
 * and its state is read from that label's ending. Assertions then check the current screen, the
 * jars placed under mods, and the JSON written into the config directory.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.preset.DlcPresetStatus
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.core.DlcStateConfig
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.abs
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.network.chat.Component
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.loading.FMLEnvironment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Uses one shared client instance, but each test gets its own temporary directory and freshly
 * reset state.
 */
class DlcMaLiLibScreenTest {
    @TempDir
    lateinit var tmp: Path
    private val mc = Minecraft.m_91087_()
    private lateinit var game: Path

    @BeforeEach
    fun setUp() {
        // The property must be set before ForgePlatformServices.init() and DlcPaths.gameDir() run,
        // because both resolve paths from it.
        System.setProperty("dlc.gameDir", tmp.toString())
        FMLEnvironment.dist = Dist.CLIENT
        ForgePlatformServices.init()
        // The "dlc" root matches the paths that write() creates, and presetFunc is switched on for
        // the preset tests.
        DlcConfig.values().apply {
            dlcRoots = listOf("dlc")
            presetFunc = true
        }
        // Reloading the state file and clearing overrides and presets stops earlier tests from
        // leaking enabled items into this one.
        DlcStateConfig.load()
        DlcRuntimeState.clearOverrides()
        DlcPresetRuntimeState.clearAll()
        game = DlcPaths.gameDir()
    }

    /**
     * Paths are relative to the game directory, and missing parent folders are created first. Most
     * items only need to exist, so the default content is a single "x".
     */
    private fun write(rel: String, text: String = "x") {
        val file = game.resolve(rel)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    /**
     * Comparing against resolved translations keeps the assertions independent of the active
     * language.
     */
    private fun tr(key: String): String = Component.m_237115_(key).string

    /**
     * Every call renders the current screen again, so the returned texts always reflect the latest
     * clicks.
     */
    private fun texts(): List<GuiGraphics.DrawnText> = GuiGraphics().also { mc.f_91080_.m_88315_(it, -1, -1, 0f) }.texts()

    /** Clicks the middle of a drawn label, which lies in its button even when the label is wider. */
    private fun click(text: GuiGraphics.DrawnText) {
        // Using y + 1 puts the click one pixel below the label's top edge, inside its line.
        mc.f_91080_.m_6375_(text.x() + mc.f_91062_.m_92895_(text.text()) / 2.0, text.y() + 1.0, 0)
    }

    /**
     * When a label is drawn more than once, the first drawn occurrence is clicked.
     */
    private fun click(label: String) = click(texts().first { it.text() == label })

    /** The rightmost text on an item's row: its toggle button's label. */
    private fun toggleOf(name: String): GuiGraphics.DrawnText {
        // A text counts as on the row when it lies within 3 pixels vertically of the name. For a
        // name at y 40, a toggle at 42 qualifies but text at 58 does not. The name itself always
        // matches, so maxBy never sees an empty list.
        val all = texts()
        val label = all.first { it.text() == name }
        return all.filter { abs(it.y() - label.y()) <= 3 }.maxBy { it.x() }
    }

    /**
     * endsWith allows the toggle label to carry a prefix before the translated "on" word.
     */
    private fun isOn(name: String): Boolean = toggleOf(name).text().endsWith(tr("dlc_manager.toggle.on"))

    /**
     * A null parent is passed, and the new screen is made current before it is returned.
     */
    private fun open(): DlcMaLiLibScreen = DlcMaLiLibScreen(null).also { mc.m_91152_(it) }

    @Test
    fun managerListsItemsByTypeAndFolder() {
        // alpha sits directly in the root and beta in the extras folder. gamma is a folder holding
        // pack.mcmeta, listed under resource packs.
        write("dlc/alpha.jar")
        write("dlc/extras/beta.jar")
        write("dlc/gamma/pack.mcmeta", "{}")
        // A copy in mods makes alpha count as on. beta has none, so it is off.
        write("mods/alpha.jar")
        open()
        val shown = texts().map { it.text() }
        assertTrue(
            shown.containsAll(
                listOf(
                    tr(DlcType.MOD.displayKey), tr("dlc_manager.group.root"), "alpha", "extras", "beta",
                    tr(DlcType.RESOURCE_PACK.displayKey), "gamma"
                )
            ), shown.toString()
        )
        assertTrue(isOn("alpha"))
        assertFalse(isOn("beta"))
    }

    @Test
    fun enablingAnItemResolvesItsConflictAndDependencyThenApplies() {
        write("dlc/ta.jar")
        write("dlc/ta.dc", "dependencies = [tb]\nconflicts = [tc]\n")
        write("dlc/tb.jar")
        write("dlc/tc.jar")
        write("mods/tc.jar")
        // tc is recorded as already enabled and applied to mods/tc.jar. This gives the conflict
        // prompt something to turn off and gives Apply a file to remove.
        DlcStateConfig.setState("dlc/tc.jar", DlcStateConfig.DlcState().apply { enabled = true; appliedTargets = listOf("mods/tc.jar") })
        open()

        // Turning on ta first asks about its conflict with tc and then about its dependency tb.
        // Each prompt is a ConfirmScreen, and answering both returns to the manager.
        click(toggleOf("ta"))
        assertTrue(mc.f_91080_ is ConfirmScreen)
        click(tr("dlc_manager.conflict.resolve"))
        assertTrue(mc.f_91080_ is ConfirmScreen)
        click(tr("dlc_manager.dependency.enable"))
        assertTrue(mc.f_91080_ is DlcMaLiLibScreen)
        assertTrue(isOn("ta") && isOn("tb") && !isOn("tc"))

        // Choosing to restart later still performs the file changes, which the following lines
        // check.
        click(tr("dlc_manager.apply"))
        click(tr("dlc_manager.restart_later"))
        assertTrue(Files.exists(game.resolve("mods/ta.jar")) && Files.exists(game.resolve("mods/tb.jar")))
        assertFalse(Files.exists(game.resolve("mods/tc.jar")))
        // The state file must record the applied targets of both newly enabled jars, and tc must
        // now be disabled.
        val state = Files.readString(CrossPlatformRuntime.configDir().resolve("dlc_manager/state.json"))
        assertTrue(state.contains("mods/ta.jar") && state.contains("mods/tb.jar"), state)
        assertFalse(DlcStateConfig.getState("dlc/tc.jar")!!.enabled)
    }

    @Test
    fun enableAllAsksTheAlarmConfirmationAfterTheDependencyPrompt() {
        write("dlc/warn.jar")
        // warn is flagged as an alarm and needs base, while base opts out of enable-all.
        write("dlc/warn.dc", "alarm = true\ndependencies = [base]\n")
        write("dlc/base.jar")
        write("dlc/base.dc", "allowEnableByAll = false\n")
        open()

        click(tr("dlc_manager.enable_all"))
        click(tr("dlc_manager.confirm_yes"))
        // The dependency prompt's button text is built by formatting the batch key with the "all"
        // scope component, so it matches the drawn label.
        click(Component.m_237110_("dlc_manager.batch.enable_deps", Component.m_237115_("dlc_manager.scope.all")).string)
        assertTrue(mc.f_91080_ is DlcAlarmConfirmScreen, mc.f_91080_.toString())
    }

    @Test
    fun presetTurnsItsItemsOnAndIsPartAfterOneIsTurnedOff() {
        write("dlc/pxa.jar")
        write("dlc/pxb.jar")
        // The preset's id comes from the file name duo, while its shown name is Duo from the name
        // line.
        write("dlc/preset/duo.dc", "name = Duo\nenable = [pxa, pxb]\n")
        open()

        click(tr("dlc_manager.preset.manager"))
        assertTrue(mc.f_91080_ is DlcPresetManagerScreen)
        val label = texts().first { it.text() == "Duo" }
        // Clicks at x 26 on the preset's row, two pixels below its label's top, rather than on the
        // label's middle.
        mc.f_91080_.m_6375_(26.0, label.y() + 2.0, 0)
        assertEquals(DlcPresetStatus.ON, DlcPresetRuntimeState.getPresetStatus("duo"))
        click(tr("dlc_manager.back"))
        assertTrue(isOn("pxa") && isOn("pxb"))

        click(toggleOf("pxb"))
        assertFalse(isOn("pxb"))
        // Turning off one of the preset's two items moves the preset from ON to PART.
        assertEquals(DlcPresetStatus.PART, DlcPresetRuntimeState.getPresetStatus("duo"))
        click(tr("dlc_manager.apply"))
        click(tr("dlc_manager.restart_later"))
        assertTrue(Files.exists(game.resolve("mods/pxa.jar")))
        assertFalse(Files.exists(game.resolve("mods/pxb.jar")))
        val saved = Files.readString(CrossPlatformRuntime.configDir().resolve("dlc_manager/presets.json"))
        // After Apply, presets.json stores the status under the id "duo", not the display name.
        assertTrue(saved.contains("\"duo\": \"PART\""), saved)
    }

    @Test
    fun backDiscardsPendingTogglesAndPresets() {
        write("dlc/bk1.jar")
        write("dlc/bk2.jar")
        // The preset has no name line, so its row is labelled with its id, solo.
        write("dlc/preset/solo.dc", "enable = bk2\n")
        open()
        click(toggleOf("bk1"))
        click(tr("dlc_manager.preset.manager"))
        val label = texts().first { it.text() == "solo" }
        mc.f_91080_.m_6375_(26.0, label.y() + 2.0, 0)
        click(tr("dlc_manager.back"))
        // bk1 is on from the direct toggle, and bk2 is on through the preset.
        assertTrue(isOn("bk1") && isOn("bk2"))

        // With changes pending, the manager offers the discard-and-leave label. Because the parent
        // is null, leaving ends on the title screen.
        click(tr("dlc_manager.back_discard"))
        assertTrue(mc.f_91080_ is TitleScreen)
        open()
        val shown = texts().map { it.text() }
        assertFalse(isOn("bk1") || isOn("bk2"))
        // After discarding, the plain back label is shown and the trimmed pending-restart notice
        // is not drawn.
        assertTrue(tr("dlc_manager.back") in shown && tr("dlc_manager.pending.restart").trim() !in shown, shown.toString())
        assertTrue(DlcPresetRuntimeState.getEnabledPresetIds().isEmpty())
    }

    @Test
    fun reloadApplySelectsPacksToggledUnderAnotherFilter() {
        write("dlc/rp/pack.mcmeta", "{}")
        open()
        // rp is toggled under the default filter. The screen then switches to the data-pack filter
        // before applying, and the reload must still select rp.
        click(toggleOf("rp"))
        click(tr(DlcType.DATA_PACK.displayKey))
        click(tr("dlc_manager.apply"))
        click(tr("dlc_manager.reload_now"))
        // runTasks lets the queued reload work run before the pack list is checked for "file/rp".
        mc.runTasks()
        assertTrue("file/rp" in mc.f_91066_.f_92117_, mc.f_91066_.f_92117_.toString())
        open()
        // A reopened manager shows no pending-reload notice once the reload has applied.
        assertFalse(tr("dlc_manager.pending.reload").trim() in texts().map { it.text() })
    }

    @Test
    fun hotReloadApplyThatPutsAModInPlaceOffersARestart() {
        // A mod the user copied into mods by hand: on, but not yet in the state file.
        write("dlc/hand.jar")
        // Having a copy in mods is what makes hand count as on without a state entry.
        write("mods/hand.jar")
        write("dlc/hrp/pack.mcmeta", "{}")
        open()
        click(toggleOf("hrp"))
        click(tr("dlc_manager.apply"))
        val shown = texts().map { it.text() }
        // Only a pack was toggled, yet Apply put a mod in place, so a restart is offered instead
        // of only a reload.
        assertTrue(tr("dlc_manager.restart_now") in shown, shown.toString())
    }

    @Test
    fun escOnThePresetScreenGoesBackToTheManager() {
        write("dlc/preset/esc.dc", "enable = nothing\n")
        val manager = open()
        click(tr("dlc_manager.preset.manager"))
        // Sends the key press the test is named for.
        mc.f_91080_.m_7933_(256, 0, 0)
        // The identity check requires the manager instance itself to come back, not a newly built
        // one.
        assertTrue(mc.f_91080_ === manager)
    }
}
