package com.selladex.dlc_manager.client.config

import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import fi.dy.masa.malilib.config.IConfigBase
import fi.dy.masa.malilib.config.IConfigBoolean
import fi.dy.masa.malilib.config.IConfigValue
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

    private val file get() = game.resolve("config/dlc_manager/client.json")

    @BeforeEach
    fun setUp() {
        System.setProperty("dlc.gameDir", game.toString())
        ForgePlatformServices.init()
        DlcConfig.loadClient()
        DlcConfigClient.syncFromConfig()
    }

    private fun option(configs: List<IConfigBase>, name: String) = configs.single { it.name == name } as IConfigValue

    @Test
    fun savedEditsSurviveAReloadAndCancelledOnesAreDropped() {
        assertTrue(Files.exists(file), "the first load writes the defaults")
        option(DlcConfigClient.getUiConfigs(), "titleAnchor").setValueFromString("top_left")
        option(DlcConfigClient.getPathConfigs(), "dlcRoots").setValueFromString("dlc; extra/more")
        (option(DlcConfigClient.getModpackConfigs(), "packFunc") as IConfigBoolean).setBooleanValue(false)
        option(DlcConfigClient.getServerConfigs(), "serverPort").setValueFromString("not a number")
        DlcConfigClient.applyToConfig()
        DlcConfig.save()

        option(DlcConfigClient.getUiConfigs(), "titleAnchor").setValueFromString("center")
        DlcConfigClient.applyToConfig()
        DlcConfig.load()
        DlcConfigClient.syncFromConfig()

        assertEquals("top_left", option(DlcConfigClient.getUiConfigs(), "titleAnchor").stringValue)
        assertEquals(listOf(game.resolve("dlc"), game.resolve("extra/more")), DlcConfig.getDlcRoots())
        assertFalse(DlcConfig.isPackFuncOn())
        assertEquals(25580, DlcConfig.getServerPort())
        assertTrue(option(DlcConfigClient.getUiConfigs(), "titleAnchor").isModified)
    }

    @Test
    fun buttonsMoveToTheirAnchorAndAutoKeepsTheDefault() {
        assertArrayEquals(intArrayOf(113, 100), DlcConfig.computeTitleButtonPosition(427, 240, 200, 20, 113, 100))
        option(DlcConfigClient.getUiConfigs(), "titleAnchor").setValueFromString("Bottom-Right")
        option(DlcConfigClient.getUiConfigs(), "noticePanelAnchor").setValueFromString("top")
        DlcConfigClient.applyToConfig()

        assertArrayEquals(intArrayOf(427 - 200 - 8, 240 - 20 - 8), DlcConfig.computeTitleButtonPosition(427, 240, 200, 20, 113, 100))
        assertArrayEquals(intArrayOf((427 - 120) / 2, 8), DlcConfig.computeNoticePanelPosition(427, 240, 120, 60, 0, 0))
    }

    @Test
    fun anUnreadableFileFallsBackToDefaults() {
        Files.writeString(file, "{ not json")
        DlcConfig.load()
        assertTrue(DlcConfig.isPackFuncOn())
        assertEquals(listOf(game.resolve("dlc")), DlcConfig.getDlcRoots())
    }
}
