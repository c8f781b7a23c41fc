/*
 * Checks that the startup sync rewrites stored DLC state to match what is present under mods. A
 * DLC file with a copy in mods becomes enabled with that target, and one whose applied target is
 * missing becomes disabled with no targets. The test writes the folder and state.json by hand,
 * loads config and state, clears the once-per-launch flag, runs the sync and reloads state from
 * disk to read the result.
 */
package com.selladex.dlc_manager.client

import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcStateConfig
import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class DlcStartupStateSyncTest {
    @TempDir
    lateinit var game: Path

    @Test
    fun stateFollowsWhatIsInstalled() {
        // The game directory property is set before the platform and config are initialised.
        System.setProperty("dlc.gameDir", game.toString())
        ForgePlatformServices.init()
        DlcConfig.loadClient()
        Files.createDirectories(game.resolve("dlc"))
        Files.createDirectories(game.resolve("mods"))
        Files.writeString(game.resolve("dlc/kept.jar"), "k")
        Files.writeString(game.resolve("dlc/gone.jar"), "g")
        // kept was installed by hand, gone's file was deleted by hand after it was applied
        Files.writeString(game.resolve("mods/kept.jar"), "k")
        Files.createDirectories(game.resolve("config/dlc_manager"))
        Files.writeString(
            game.resolve("config/dlc_manager/state.json"),
            """{"dlc/gone.jar": {"enabled": true, "appliedTargets": ["mods/gone.jar"]}}"""
        )
        DlcStateConfig.load()
        // The sync runs once per launch; a start that an earlier test ran in this JVM must not count.
        DlcStartupStateSync::class.java.getDeclaredField("syncedThisLaunch").apply { isAccessible = true }.set(null, false)

        DlcStartupStateSync.syncOnStartup()

        // Reloaded so the asserts read what the sync wrote to state.json.
        DlcStateConfig.load()
        val kept = DlcStateConfig.getState("dlc/kept.jar")!!
        assertTrue(kept.enabled)
        assertEquals(listOf("mods/kept.jar"), kept.appliedTargets)
        assertFalse(DlcStateConfig.getState("dlc/gone.jar")!!.enabled)
        assertEquals(emptyList<String>(), DlcStateConfig.getState("dlc/gone.jar")!!.appliedTargets)
    }
}
