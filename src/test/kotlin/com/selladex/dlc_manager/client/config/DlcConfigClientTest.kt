/*
 * Exercises the client config screen's options against DlcConfig and the client.json it saves to.
 * Every test starts from a fresh temp game folder: setUp sets the game directory, initialises the
 * platform, loads the client config and copies it into the UI options. Edits travel options ->
 * applyToConfig -> DlcConfig, and save, load and syncFromConfig carry them to the file and back.
 * One test drives the real screen through its reset confirmation and Save label.
 */
package com.selladex.dlc_manager.client.config

import com.selladex.dlc_manager.client.screen.DlcConfigScreen
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import fi.dy.masa.malilib.config.IConfigBase
import fi.dy.masa.malilib.config.IConfigBoolean
import fi.dy.masa.malilib.config.IConfigValue
import fi.dy.masa.malilib.util.StringUtils
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The config screen's Save and Cancel paths: options -> DlcConfig -> file, and back. */
class DlcConfigClientTest {
    @TempDir
    lateinit var game: Path

    /**
     * A getter, because game is injected per test after the instance is built.
     */
    private val file get() = game.resolve("config/dlc_manager/client.json")

    @BeforeEach
    fun setUp() {
        System.setProperty("dlc.gameDir", game.toString())
        ForgePlatformServices.init()
        DlcConfig.loadClient()
        DlcConfigClient.syncFromConfig()
    }

    /**
     * single fails the test when the name matches no option or more than one.
     */
    private fun option(configs: List<IConfigBase>, name: String) = configs.single { it.name == name } as IConfigValue

    @Test
    fun savedEditsSurviveAReloadAndCancelledOnesAreDropped() {
        assertTrue(Files.exists(file), "the first load writes the defaults")
        option(DlcConfigClient.getUiConfigs(), "titleAnchor").setValueFromString("top_left")
        option(DlcConfigClient.getPathConfigs(), "dlcRoots").setValueFromString("dlc; extra/more")
        (option(DlcConfigClient.getModpackConfigs(), "packFunc") as IConfigBoolean).setBooleanValue(false)
        // An unparsable port is expected to leave the port at 25580 after the save and reload.
        option(DlcConfigClient.getServerConfigs(), "serverPort").setValueFromString("not a number")
        DlcConfigClient.applyToConfig()
        DlcConfig.save()

        // This edit reaches DlcConfig but is never saved, so the load that follows brings back the
        // saved top_left.
        option(DlcConfigClient.getUiConfigs(), "titleAnchor").setValueFromString("center")
        DlcConfigClient.applyToConfig()
        DlcConfig.load()
        DlcConfigClient.syncFromConfig()

        assertEquals("top_left", option(DlcConfigClient.getUiConfigs(), "titleAnchor").stringValue)
        assertEquals(listOf(game.resolve("dlc"), game.resolve("extra/more")), DlcConfig.getDlcRoots())
        assertFalse(DlcConfig.isPackFuncOn())
        assertEquals(25580, DlcConfig.getServerPort())
        // The reloaded value still counts as modified, as top_left is not the option's default.
        assertTrue(option(DlcConfigClient.getUiConfigs(), "titleAnchor").isModified)
    }

    @Test
    fun buttonsMoveToTheirAnchorAndAutoKeepsTheDefault() {
        // Worked numbers for all three asserts: a 427 by 240 screen, a 200 by 20 button and a
        // default position of 113, 100, which comes back unchanged before any anchor is set.
        assertArrayEquals(intArrayOf(113, 100), DlcConfig.computeTitleButtonPosition(427, 240, 200, 20, 113, 100))
        // Anchor names are accepted with mixed case and a hyphen.
        option(DlcConfigClient.getUiConfigs(), "titleAnchor").setValueFromString("Bottom-Right")
        option(DlcConfigClient.getUiConfigs(), "noticePanelAnchor").setValueFromString("top")
        DlcConfigClient.applyToConfig()

        // Bottom-right keeps 8 px from the right and bottom edges: 427 - 200 - 8 = 219 and 240 -
        // 20 - 8 = 212.
        assertArrayEquals(intArrayOf(427 - 200 - 8, 240 - 20 - 8), DlcConfig.computeTitleButtonPosition(427, 240, 200, 20, 113, 100))
        // A top anchor centres the 120 px panel, (427 - 120) / 2 = 153, 8 px from the top,
        // ignoring the 0, 0 default.
        assertArrayEquals(intArrayOf((427 - 120) / 2, 8), DlcConfig.computeNoticePanelPosition(427, 240, 120, 60, 0, 0))
    }

    @Test
    fun resetOnATextFieldIsShownAndSavedAsTheDefault() {
        // A non-default 4 is written first so the reset has something to change.
        Files.writeString(file, """{"maxConcurrentDownloads": 4}""")
        DlcConfig.load()
        val mc = Minecraft.m_91087_()
        mc.m_91152_(DlcConfigScreen(null, DlcConfigScreen.Tab.DOWNLOADS))
        // Draws the current screen into a fresh GuiGraphics and returns the texts it recorded, so
        // every call sees the screen's latest state.
        fun texts() = GuiGraphics().also { mc.f_91080_.m_88315_(it, -1, -1, 0f) }.texts()
        // Finds a drawn label by its translated text and clicks one pixel inside its origin.
        fun click(key: String) = texts().first { it.text() == StringUtils.translate(key) }.let { mc.f_91080_.m_6375_(it.x() + 1.0, it.y() + 1.0, 0) }

        click("dlc_manager.config.reset") // the first row: parallel downloads
        (mc.f_91080_ as ConfirmScreen).m_6702_().filterIsInstance<Button>().first().onPress()
        // Exactly one Save label must be drawn after the reset, which the click below relies on.
        assertEquals(1, texts().count { it.text() == StringUtils.translate("dlc_manager.config.save") })
        click("dlc_manager.config.save")

        DlcConfig.load()
        // 3 is the value the reset is expected to have saved in place of 4.
        assertEquals(3, DlcConfig.getMaxConcurrentDownloads())
    }

    @Test
    fun anUnreadableFileFallsBackToDefaults() {
        // Malformed JSON must not make load throw; the defaults are checked instead.
        Files.writeString(file, "{ not json")
        DlcConfig.load()
        assertTrue(DlcConfig.isPackFuncOn())
        assertEquals(listOf(game.resolve("dlc")), DlcConfig.getDlcRoots())
    }
}
