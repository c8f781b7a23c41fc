package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Keeps the installed packs in line with the base/dlc version.
 *
 * Before an update, each pack that does not fit the target version is saved to
 * `<dlcRoot>/tmp/pack-update/<identifier>/` (`files/<path>`: its installed files as they are,
 * `pack.dc`, and `meta.dc` copied last, so a save without it is incomplete) and then
 * uninstalled. A failed update installs the saved packs again; a successful one drops them. A
 * session the game never finished is restored by DlcPackRecovery at the next start, and the
 * startup check then removes whatever does not fit the version the game ended up at.
 */
class DlcPackUpdateCoordinator(private val gameDir: Path, private val dlcRoot: Path) {
    private val installer = DlcPackInstaller(gameDir, dlcRoot)

    /** Returns the packs it uninstalled, with the reasons they did not fit. */
    fun uninstallIncompatibleForCurrentVersion(): List<DlcPackUpdateGuard.PackStatus> {
        val version = DlcUpdateVersion.load(dlcRoot)
        val check = DlcPackUpdateGuard.check(
            dlcRoot,
            DlcUpdateService.safeVersion(version.base),
            DlcUpdateService.safeVersion(version.dlc),
        )
        // Uninstalls with a callback that ignores both arguments.
        check.incompatiblePacks.forEach { installer.uninstall(it.identifier()) { _, _ -> } }
        return check.incompatiblePacks
    }

    fun prepareForUpdate(check: DlcPackUpdateGuard.CheckResult?, uninstallIncompatible: Boolean): UpdateSession {
        val saved = ArrayList<Path>()
        if (uninstallIncompatible && check != null) {
            for (status in check.incompatiblePacks) {
                val meta = status.meta
                val packDir = status.packDir
                // A pack without meta, folder or pack.dc is uninstalled unsaved, so a failed
                // update cannot bring it back.
                if (meta != null && packDir != null && Files.isRegularFile(packDir.resolve("metadata").resolve("pack.dc"))) {
                    // Saving has to come before uninstall, since it copies the pack's files out of
                    // the game folder.
                    saved.add(save(packDir, meta))
                }
                installer.uninstall(status.identifier()) { _, _ -> }
            }
        }
        return UpdateSession(saved)
    }

    inner class UpdateSession internal constructor(private val saved: List<Path>) {
        fun finishAfterSuccessfulUpdate() {
            // After a successful update the saved copies are only deleted, never reinstalled.
            saved.forEach { DlcPackArchive.deleteRecursive(it) }
        }

        fun restoreAfterFailedUpdate() {
            saved.forEach { restore(it) }
        }
    }

    internal fun restoreUnfinishedSession() {
        val root = sessionRoot()
        if (!Files.isDirectory(root)) return
        // Each leftover save is restored and then deleted, so a second start finds none.
        Files.list(root).use { stream -> stream.filter { Files.isDirectory(it) }.toList() }.forEach { restore(it) }
    }

    private fun save(packDir: Path, meta: DlcPackMeta): Path {
        val target = sessionRoot().resolve(meta.identifier)
        // An older save of the same identifier is cleared so its files do not mix with this one.
        DlcPackArchive.deleteRecursive(target)
        meta.files.forEach { path ->
            val file = gameDir.resolve(path)
            // Files the pack lists but that are gone from the game folder are not saved; restore
            // reinstalls only the files present here.
            if (Files.isRegularFile(file)) DlcPackInstaller.copyFile(file, target.resolve(FILES_DIR).resolve(path))
        }
        DlcPackInstaller.copyFile(packDir.resolve("metadata").resolve("pack.dc"), target.resolve("pack.dc"))
        // meta.dc goes last: restore reinstalls only when it can load it, so a save cut short is
        // deleted rather than half reinstalled.
        DlcPackInstaller.copyFile(packDir.resolve(DlcPackInstaller.META_FILE), target.resolve(DlcPackInstaller.META_FILE))
        return target
    }

    /** A pack that is installed again already, or was never uninstalled, only loses its saved copy. */
    private fun restore(saved: Path) {
        if (!Files.isDirectory(saved)) return
        val meta = DlcPackMeta.load(saved.resolve(DlcPackInstaller.META_FILE))
        // A save without a readable meta.dc is deleted without reinstalling.
        if (meta != null && !installer.isInstalled(meta.identifier)) {
            val files = saved.resolve(FILES_DIR)
            val sources = meta.files.filter { Files.isRegularFile(files.resolve(it)) }.map { path ->
                DlcPackInstaller.Source(path) { target, _ -> Files.copy(files.resolve(path), target, StandardCopyOption.REPLACE_EXISTING) }
            }
            installer.writeRecord(meta.identifier, meta.version, saved.resolve("pack.dc"), sources, null, null)
        }
        // The save is deleted in every case, including when nothing was reinstalled.
        DlcPackArchive.deleteRecursive(saved)
    }

    private fun sessionRoot(): Path = dlcRoot.resolve("tmp").resolve("pack-update")

    private companion object {
        const val FILES_DIR = "files"
    }
}
