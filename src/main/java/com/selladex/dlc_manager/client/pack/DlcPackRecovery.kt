package com.selladex.dlc_manager.client.pack

import com.mojang.logging.LogUtils
import java.nio.file.Files
import java.nio.file.Path
import org.slf4j.Logger

/**
 * Runs at startup, before anything reads the installed packs: drops staging folders left by a
 * crash, undoes pack installs and finishes uninstalls that were cut short (from each record's
 * journal, see DlcPackInstaller), and puts back packs an unfinished update had set aside (see
 * DlcPackUpdateCoordinator). It logs failures and never throws, since its caller does not catch.
 */
object DlcPackRecovery {
    private val LOGGER: Logger = LogUtils.getLogger()

    @JvmStatic
    fun recover(gameDir: Path, dlcRoot: Path) {
        try {
            // Staging is cleared in its own try so a failure there does not stop the records from
            // being repaired.
            DlcPackArchive.deleteRecursive(DlcPackArchive.stagingRoot(dlcRoot))
        } catch (ex: Exception) {
            LOGGER.warn("[dlc-manager] failed to clear pack staging", ex)
        }
        val installer = DlcPackInstaller(gameDir, dlcRoot)
        try {
            val root = installer.recordRoot()
            val dirs = if (Files.isDirectory(root)) Files.list(root).use { stream -> stream.filter { Files.isDirectory(it) }.toList() } else emptyList()
            dirs.forEach { dir ->
                try {
                    // Each record has its own try, so one broken record does not stop the others.
                    if (installer.repair(dir)) LOGGER.info("[dlc-manager] repaired interrupted pack operation: {}", dir.fileName)
                } catch (ex: Exception) {
                    LOGGER.warn("[dlc-manager] failed to repair pack record {}", dir, ex)
                }
            }
            // Runs after the records are repaired, so restore's isInstalled check sees their
            // settled state.
            DlcPackUpdateCoordinator(gameDir, dlcRoot).restoreUnfinishedSession()
        } catch (ex: Exception) {
            LOGGER.warn("[dlc-manager] pack recovery failed", ex)
        }
    }
}
