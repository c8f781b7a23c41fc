package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.preset.DlcPresetEntry
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.core.DlcApplier
import com.selladex.dlc_manager.core.DlcApplyMode
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

/**
 * Installs packs into the game folder and removes them. An installed pack is the folder
 * `<dlcRoot>/tmp/pack/<identifier>/` holding:
 * - `meta.dc` (DlcPackMeta): identifier, version, install order and the installed files;
 * - `metadata/pack.dc`: the pack's own metadata, which DlcPackUpdateGuard checks;
 * - `backup/<path>`: the file that was at each path before the pack wrote it;
 * - `journal.dc`, only while an install or uninstall runs: the operation, the paths it writes
 *   and those that did not exist before, so that DlcPackRecovery can undo an install or finish
 *   an uninstall that was cut short.
 *
 * Packs that write one file stack in install order: removing the top pack puts back its backup
 * (the copy of the pack below), removing a lower one leaves the file and hands its backup to the
 * pack right above, so the file from before any pack comes back when the last one goes.
 *
 * Precheck: `incompatibleVersions` are the pack.dc rules that the current modpack, game version,
 * loader, base and dlc miss. Each dependency must be an installed pack, a DLC item or a preset (a
 * name that is no item, by preset id or file name, as preset lists name presets); an item or
 * preset that is off goes to `dlcToEnable`/`presetsToEnable`, anything else is missing. Enabled
 * items and presets named as conflicts go to `dlcToDisable`/`presetsToDisable`. Turning them on
 * or off is a runtime change, made only with applyConfirmedRuntimeChanges().
 */
class DlcPackInstaller(private val gameDir: Path, private val dlcRoot: Path) {

    class PrecheckResult(
        @JvmField val incompatibleVersions: List<String>,
        @JvmField val missingDependencies: List<String>,
        @JvmField val dlcToEnable: List<String>,
        @JvmField val presetsToEnable: List<String>,
        @JvmField val dlcToDisable: List<String>,
        @JvmField val presetsToDisable: List<String>,
    ) {
        /**
         * Blocking issues stop an install outright; runtime changes only need confirmation.
         */
        fun hasBlockingIssues(): Boolean = incompatibleVersions.isNotEmpty() || missingDependencies.isNotEmpty()

        fun requiresRuntimeConfirmation(): Boolean =
            dlcToEnable.isNotEmpty() || presetsToEnable.isNotEmpty() || dlcToDisable.isNotEmpty() || presetsToDisable.isNotEmpty()
    }

    /**
     * Immutable; the with-methods return copies.
     */
    class InstallOptions private constructor(
        @JvmField val applyRuntimeChanges: Boolean,
        @JvmField val cancelChecker: (() -> Boolean)?,
        @JvmField val progressListener: ((String?, Float) -> Unit)?,
    ) {
        fun withCancelChecker(checker: () -> Boolean): InstallOptions = InstallOptions(applyRuntimeChanges, checker, progressListener)

        fun withProgressListener(listener: (String?, Float) -> Unit): InstallOptions = InstallOptions(applyRuntimeChanges, cancelChecker, listener)

        companion object {
            // Allows no runtime changes, so any pack that needs them is refused.
            @JvmStatic
            fun strict(): InstallOptions = InstallOptions(false, null, null)

            @JvmStatic
            fun applyConfirmedRuntimeChanges(): InstallOptions = InstallOptions(true, null, null)
        }
    }

    /** One file of a record: its path in the game folder and how to write it there. */
    internal class Source(val relativePath: String, val write: (target: Path, progress: (String?, Float) -> Unit) -> Unit)

    fun precheck(pack: DlcPackPackage): PrecheckResult {
        val metadata = pack.metadata
        val version = DlcUpdateVersion.load(dlcRoot)
        val base = DlcUpdateService.safeVersion(version.base)
        val dlc = DlcUpdateService.safeVersion(version.dlc)
        val gameVersion = CrossPlatformRuntime.mcVersion()
        val modLoader = CrossPlatformRuntime.loaderName()
        val incompatible = ArrayList<String>()
        if (!DlcPackMetadata.anyStringMatches(metadata.modpacks, version.modpack, metadata.modpackAnyWildcard)) {
            incompatible += "modpack ${version.modpack.orEmpty()} not in ${metadata.modpacks.joinToString(", ")}"
        }
        if (!DlcPackMetadata.stringRuleMatches(metadata.gameVersion, gameVersion)) incompatible += "gameVersion ${gameVersion.orEmpty()} not in ${metadata.gameVersion}"
        if (!DlcPackMetadata.stringRuleMatches(metadata.modLoader, modLoader)) incompatible += "modLoader ${modLoader.orEmpty()} not in ${metadata.modLoader}"
        if (!DlcPackMetadata.anyVersionMatches(metadata.baseVersions, base)) incompatible += "base $base not in ${metadata.baseVersions.joinToString(", ")}"
        if (!DlcPackMetadata.anyVersionMatches(metadata.dlcVersions, dlc)) incompatible += "dlc $dlc not in ${metadata.dlcVersions.joinToString(", ")}"

        /**
         * Compared in lower case. An installed pack meets a dependency whatever its version.
         */
        val installed = installedRecords().mapTo(HashSet()) { it.second.identifier.lowercase() }
        val dependencies = metadata.dependencies.filter { it.lowercase() !in installed }
        /**
         * Items are scanned, and presets reloaded, only when there are dependencies or conflicts
         * left to look up.
         */
        val items = if (dependencies.isEmpty() && metadata.conflicts.isEmpty()) emptyList() else scanItems()
            .also { if (DlcConfig.isPresetFuncOn()) DlcPresetRuntimeState.reload() }
        val missing = ArrayList<String>()
        val toEnable = ArrayList<String>()
        val toDisable = ArrayList<String>()
        val presetsToEnable = ArrayList<String>()
        val presetsToDisable = ArrayList<String>()
        dependencies.forEach { dependency ->
            val item = findItem(items, dependency)
            // An item wins over a preset of the same name.
            val preset = if (item == null) findPreset(dependency) else null
            // Nothing is added for an enabled preset or an enabled item.
            when {
                preset != null -> if (!DlcPresetRuntimeState.isPresetEnabled(preset.id)) presetsToEnable += preset.id
                item == null -> missing += dependency
                !item.isEnabled -> toEnable += dependency
            }
        }
        metadata.conflicts.forEach { conflict ->
            val item = findItem(items, conflict)
            if (item?.isEnabled == true) toDisable += conflict
            // Presets are consulted only for a conflict that matches no item.
            if (item == null) findPreset(conflict)?.takeIf { DlcPresetRuntimeState.isPresetEnabled(it.id) }?.let { presetsToDisable += it.id }
        }
        return PrecheckResult(incompatible, missing, toEnable, presetsToEnable, toDisable, presetsToDisable)
    }

    /**
     * An installed pack of the same identifier is uninstalled first when replaceExisting is set,
     * otherwise it stops the install. A cancel, or any failure, undoes the files written so far
     * before the exception leaves, so a paused apply can simply install the pack again.
     */
    fun install(pack: DlcPackPackage, replaceExisting: Boolean, options: InstallOptions) {
        val identifier = pack.metadata.identifier
        // Checked again here, so the state at install time decides.
        val precheck = precheck(pack)
        if (precheck.hasBlockingIssues()) {
            throw IOException((precheck.incompatibleVersions + precheck.missingDependencies.map { "missing dependency $it" }).joinToString("; "))
        }
        // strict() options refuse any install that would switch items or presets.
        if (precheck.requiresRuntimeConfirmation() && !options.applyRuntimeChanges) {
            throw IOException("$identifier needs DLC changes that were not confirmed")
        }
        // The plan, including the CurseForge lookups, is built before an existing pack is removed.
        // A bad path or an unresolvable file then fails with the old pack still in place.
        val plan = DlcPackInstallPlan.merge(
            DlcPackInstallPlan.build(pack, gameDir, dlcRoot),
            DlcPackCFResolver.resolveManifestTargets(pack),
            gameDir,
            dlcRoot,
        )
        if (isInstalled(identifier)) {
            if (!replaceExisting) throw IOException("$identifier is already installed")
            // Uninstall progress is not reported.
            uninstall(identifier) { _, _ -> }
        }
        // Sources read from the zip when they are written, so it stays open until every file is
        // done.
        ZipFile(pack.archive.toFile()).use { zip ->
            val sources = plan.files.map { file ->
                Source(file.relativePath) { target, progress ->
                    val entryName = file.entryName
                    if (entryName != null) {
                        zip.getInputStream(zip.getEntry(entryName)).use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
                    } else {
                        download(file.target!!, target, progress, options.cancelChecker)
                    }
                }
            }
            writeRecord(identifier, pack.metadata.version, pack.packFile, sources, options.cancelChecker, options.progressListener)
        }
        // Runs only after the record is complete, so an exception here leaves the pack installed.
        if (options.applyRuntimeChanges) applyRuntimeChanges(precheck)
    }

    /** Nothing happens when no pack of this identifier is installed. */
    fun uninstall(identifier: String, listener: (String?, Float) -> Unit) {
        val dir = recordRoot().resolve(identifier).takeIf { Files.isDirectory(it) } ?: return
        // The journal is written first, so repair() finishes a removal that was cut short.
        writeJournal(dir, OP_UNINSTALL, emptyList(), emptyList())
        removeRecord(dir, listener)
    }

    /**
     * Writes the files and the record of one pack. Existing files are backed up before the
     * journal is written, and the journal before the first file, so a record folder without
     * journal or meta.dc has touched nothing in the game folder.
     */
    internal fun writeRecord(
        identifier: String,
        version: String,
        packFile: Path,
        sources: List<Source>,
        cancelChecker: (() -> Boolean)?,
        listener: ((String?, Float) -> Unit)?,
    ) {
        val dir = recordRoot().resolve(identifier)
        // Any leftover folder of this identifier is cleared first.
        DlcPackArchive.deleteRecursive(dir)
        // One above the highest installed order: orders 1 and 4 give 5, and the first pack gets 1.
        val order = (installedRecords().maxOfOrNull { it.second.order } ?: 0L) + 1
        val paths = sources.map { it.relativePath }
        val created = ArrayList<String>()
        paths.forEach { path ->
            val target = gameDir.resolve(path)
            // A path without a regular file is recorded as created, so an undo deletes it rather
            // than restoring it.
            if (Files.isRegularFile(target)) copyFile(target, dir.resolve(BACKUP_DIR).resolve(path)) else created += path
        }
        writeJournal(dir, OP_INSTALL, paths, created)
        try {
            // Cancel is checked between files only. The exception is caught below, which undoes
            // the files written so far.
            sources.forEachIndexed { index, source ->
                if (cancelChecker?.invoke() == true) throw DlcDownloadService.DownloadCanceledException("canceled")
                val target = gameDir.resolve(source.relativePath)
                Files.createDirectories(target.parent)
                // Overall fraction: file index 2 of 4 at half gives (2 + 0.5) / 4 = 0.625. A
                // negative fraction is passed on as -1, meaning unknown.
                source.write(target) { message, fraction ->
                    listener?.invoke(message, if (fraction < 0f) -1f else (index + fraction.coerceIn(0f, 1f)) / sources.size)
                }
                listener?.invoke(null, (index + 1f) / sources.size)
            }
            copyFile(packFile, dir.resolve("metadata").resolve("pack.dc"))
            DlcPackMeta(identifier, version, order, paths).save(dir.resolve(META_FILE))
            // The journal goes last. A crash before this line makes repair() undo the install even
            // though meta.dc was written.
            Files.delete(dir.resolve(JOURNAL_FILE))
        } catch (e: Exception) {
            try {
                // An undo failure rides along as suppressed, so the original error is the one
                // thrown.
                undoInstall(dir)
            } catch (undoError: Exception) {
                e.addSuppressed(undoError)
            }
            throw e
        }
    }

    /**
     * Finishes what a record folder's journal says was cut short: an install is undone, an
     * uninstall completed. A folder with neither journal nor meta.dc is dropped. Returns whether
     * anything was repaired.
     */
    internal fun repair(dir: Path): Boolean {
        val journal = dir.resolve(JOURNAL_FILE)
        if (Files.exists(journal)) {
            val section = DlcDcConfigIO.getObjectIgnoreCase(DlcDcConfigIO.read(journal, DlcDcConfigIO.Layout.GENERIC), "journal")
            // Any operation other than install is treated as an uninstall and finished.
            if (DlcDcConfigIO.getStringIgnoreCase(section, "operation") == OP_INSTALL) undoInstall(dir) else removeRecord(dir, null)
            return true
        }
        // With no journal and no meta.dc, at most backups were written, so the folder is simply
        // dropped.
        if (!Files.exists(dir.resolve(META_FILE))) {
            DlcPackArchive.deleteRecursive(dir)
            return true
        }
        return false
    }

    internal fun recordRoot(): Path = dlcRoot.resolve("tmp").resolve("pack")

    internal fun isInstalled(identifier: String): Boolean = DlcPackMeta.load(recordRoot().resolve(identifier).resolve(META_FILE)) != null

    private fun installedRecords(): List<Pair<Path, DlcPackMeta>> {
        val root = recordRoot()
        if (!Files.isDirectory(root)) return emptyList()
        // Sorted for a stable order. Folders whose meta.dc is missing or unreadable are not
        // installed packs.
        return Files.list(root).use { stream ->
            stream.filter { Files.isDirectory(it) }.sorted().toList()
                .mapNotNull { dir -> DlcPackMeta.load(dir.resolve(META_FILE))?.let { dir to it } }
        }
    }

    private fun removeRecord(dir: Path, listener: ((String?, Float) -> Unit)?) {
        val meta = DlcPackMeta.load(dir.resolve(META_FILE))
        if (meta != null) {
            val others = installedRecords().filter { it.first != dir }
            meta.files.forEachIndexed { index, path ->
                val backup = dir.resolve(BACKUP_DIR).resolve(path)
                // The nearest pack above that writes the same path receives the backup. Say A(1),
                // B(2) and C(3) all write one file. Removing B gives B's backup (A's copy) to C;
                // removing C then copies that back into the game folder.
                val above = others.filter { it.second.order > meta.order && path in it.second.files }.minByOrNull { it.second.order }
                // Each step only copies or deletes, so running it again after a crash gives the same result.
                val target = if (above == null) gameDir.resolve(path) else above.first.resolve(BACKUP_DIR).resolve(path)
                // No backup means the path did not exist below this pack, so it is deleted. That
                // may be in the game folder or in the receiving pack's backup, and in the second
                // case that pack deletes it when it goes.
                if (Files.isRegularFile(backup)) copyFile(backup, target) else Files.deleteIfExists(target)
                listener?.invoke(null, (index + 1f) / meta.files.size)
            }
        }
        // meta.dc goes first, so the pack stops counting as installed. A rerun after a crash finds
        // no meta and only deletes the folder.
        Files.deleteIfExists(dir.resolve(META_FILE))
        DlcPackArchive.deleteRecursive(dir)
    }

    private fun undoInstall(dir: Path) {
        val section = DlcDcConfigIO.getObjectIgnoreCase(DlcDcConfigIO.read(dir.resolve(JOURNAL_FILE), DlcDcConfigIO.Layout.GENERIC), "journal")
        val created = DlcPackMeta.readStrings(DlcDcConfigIO.getIgnoreCase(section, "created")).toSet()
        DlcPackMeta.readStrings(DlcDcConfigIO.getIgnoreCase(section, "files")).forEach { path ->
            val backup = dir.resolve(BACKUP_DIR).resolve(path)
            // A path neither backed up nor created is left as it is.
            if (Files.isRegularFile(backup)) {
                copyFile(backup, gameDir.resolve(path))
            } else if (path in created) {
                Files.deleteIfExists(gameDir.resolve(path))
            }
        }
        DlcPackArchive.deleteRecursive(dir)
    }

    private fun writeJournal(dir: Path, operation: String, files: List<String>, created: List<String>) {
        DlcPackMeta.writeDc(dir.resolve(JOURNAL_FILE), "journal", linkedMapOf("operation" to operation, "files" to files, "created" to created))
    }

    private fun download(target: DlcPackCFResolver.Target, file: Path, progress: (String?, Float) -> Unit, cancelChecker: (() -> Boolean)?) {
        val listener = object : DlcDownloadService.StatusProgressListener {
            override fun onStatusKey(statusKey: String) {
                // Only source selection becomes a message, with an unknown fraction.
                if (statusKey == "selecting_source") progress("dlc_manager.pack.selecting_source", -1f)
            }

            override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
                // An unknown total gives -1, the same unknown value.
                progress(null, if (totalBytes > 0) downloadedBytes.toFloat() / totalBytes else -1f)
            }
        }
        DlcDownloadService.downloadKnown(
            target.url,
            file.parent,
            file.fileName.toString(),
            target.size,
            listener,
            cancelChecker?.let { checker -> DlcDownloadService.CancelChecker { checker() } },
        )
    }

    private fun applyRuntimeChanges(precheck: PrecheckResult) {
        if (!precheck.requiresRuntimeConfirmation()) return
        // Scanned afresh, since items may have changed since the precheck; one no longer found is
        // skipped.
        val items = scanItems()
        precheck.dlcToEnable.forEach { findItem(items, it)?.isEnabled = true }
        precheck.dlcToDisable.forEach { findItem(items, it)?.isEnabled = false }
        val presets = precheck.presetsToEnable.isNotEmpty() || precheck.presetsToDisable.isNotEmpty()
        if (presets) {
            precheck.presetsToEnable.forEach { DlcPresetRuntimeState.setPresetEnabled(it, true) }
            precheck.presetsToDisable.forEach { DlcPresetRuntimeState.setPresetEnabled(it, false) }
            // The presets switch their items on these rows, as they do on the manager's.
            DlcRuntimeState.updateItemIndex(items)
            DlcPresetRuntimeState.applyOverridesToRuntime()
        }
        // Failures are recognized by the "Failed to " prefix of the applier's messages.
        val failures = DlcApplier.apply(items, DlcApplyMode.RESTART_ONLY).messages().filter { it.startsWith("Failed to ") }
        if (failures.isNotEmpty()) throw IOException(failures.joinToString("; "))
        // Preset status is synced only after a successful apply.
        if (presets) DlcPresetRuntimeState.syncStatusFromRuntime()
    }

    /** A scan that fails finds nothing, so dependencies count as missing rather than met. */
    private fun scanItems(): List<DlcItem> = try {
        // The scan's groups are flattened into one list.
        DlcScanner().scan().values.flatMap { it }
    } catch (_: Exception) {
        emptyList()
    }

    private fun findPreset(name: String): DlcPresetEntry? {
        // With presets off no name matches a preset, so such dependencies count as missing.
        if (!DlcConfig.isPresetFuncOn()) return null
        // "preset:" is seven characters, so "preset: Shaders" looks up "Shaders".
        val key = name.trim().let { if (it.startsWith("preset:", ignoreCase = true)) it.substring(7).trim() else it }
        return DlcPresetRuntimeState.getPresets().firstOrNull { it.id.equals(key, ignoreCase = true) || it.fileName.equals(key, ignoreCase = true) }
    }

    /**
     * Both sides are trimmed and case is ignored. An item without an identifier never matches.
     */
    private fun findItem(items: List<DlcItem>, identifier: String): DlcItem? =
        items.firstOrNull { it.identifier?.trim().equals(identifier.trim(), ignoreCase = true) }

    companion object {
        internal const val META_FILE = "meta.dc"
        private const val JOURNAL_FILE = "journal.dc"
        private const val BACKUP_DIR = "backup"
        private const val OP_INSTALL = "install"
        private const val OP_UNINSTALL = "uninstall"

        /**
         * Creates missing parent folders and overwrites any existing target.
         */
        internal fun copyFile(source: Path, target: Path) {
            Files.createDirectories(target.parent)
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
