package com.selladex.dlc_manager.client.update

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.client.pack.DlcPackArchive
import com.selladex.dlc_manager.client.pack.DlcPackInstaller.Companion.copyFile
import com.selladex.dlc_manager.client.pack.DlcPackMetadata
import com.selladex.dlc_manager.core.DlcPaths
import java.io.IOException
import java.lang.reflect.Type
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import net.minecraft.network.chat.Component

/**
 * DLC update packages: .zip files in `<dlcRoot>/update`, applied as a chain from the installed
 * base+dlc version (DlcUpdateVersion) onwards. Runs on dedicated servers too, so it touches no
 * client-only class.
 *
 * Package layout (the callers leave it open, so it is kept plain): `update.json` at the zip root,
 * read with Gson into DlcUpdatePackage.Manifest,
 * `{"version": {"base": "1.0.0", "dlcOld": "1.0", "baseNew": "", "dlcNew": "1.1"},
 *   "changelog": {"en_us": "markdown"}, "hidden": false, "replace": ["config/a.toml"],
 *   "delete": ["mods/old.jar"], "requiredAdd": false, "remoteAdd": false}`,
 * and the new file contents under `files/`, by path relative to the game directory. The paths in
 * `replace` and `delete` must exist beforehand; absent ones are reported as missing and nothing is
 * changed unless the apply is forced. `requiredAdd`/`remoteAdd` say that the package adds entries
 * to the required or remote download lists, so the follow-up download screens are offered.
 *
 * State lives in `<dlcRoot>/tmp/update`, out of the update folder because that folder is pushed to
 * servers as it is: `history.json` (applied steps oldest first, the rollback marker "base+dlc" of
 * the version a rollback started from, the skipped update set), `backup/<id>/` (the files a step
 * replaced or deleted, restored by a rollback) and `pending.json`. A file that cannot be replaced
 * while the game runs (locked) is listed there and moved by the helper, a shutdown hook, once the
 * game exits; what is still left is moved by the next check.
 */
object DlcUpdateService {
    private val LOGGER = LogUtils.getLogger()
    private const val MANIFEST = "update.json"
    private const val FILES = "files/"
    private val GSON: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    private val lock = Any()
    /**
     * Keyed by package file. The value pairs a "size:mtime" stamp with the parsed package, and a
     * package whose stamp changed is read again.
     */
    private val packageCache = ConcurrentHashMap<Path, Pair<String, DlcUpdatePackage>>()
    /**
     * Set by the first deferred move, so at most one shutdown hook is added per process. The hook
     * finishes the pending moves of the root it was registered with.
     */
    @Volatile
    private var helperRegistered = false

    class UpdateCheckResult(val current: DlcUpdateVersion?, val updates: List<DlcUpdatePackage>) {
        fun hasUpdates(): Boolean = updates.isNotEmpty()
    }

    class UpdateApplyResult(
        val isSuccess: Boolean,
        val isMissing: Boolean = false,
        val missingPaths: List<String>? = null,
        val isHelperScheduled: Boolean = false,
        private val requiredAdd: Boolean = false,
        private val remoteAdd: Boolean = false,
        val failureKey: String? = null
    ) {
        fun hasRequiredAdd(): Boolean = requiredAdd

        fun hasRemoteAdd(): Boolean = remoteAdd
    }

    class RollbackResult(private val success: Boolean) {
        fun isSuccess(): Boolean = success
    }

    /**
     * Serialized by Gson as history.json. The field names are the JSON keys.
     */
    private class State {
        var history: MutableList<DlcUpdateMeta> = ArrayList()
        var rollbackFrom: String? = null
        var skipped: String? = null
    }

    /**
     * A null `from` means the target is deleted rather than replaced.
     */
    private class PendingMove(val from: String?, val to: String)

    @JvmStatic
    fun ensureUpdateDir() {
        val dir = getUpdateDir() ?: return
        try {
            Files.createDirectories(dir)
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] cannot create update dir {}", dir, e)
        }
    }

    @JvmStatic
    fun getUpdateDir(): Path? = DlcPaths.dlcRoot().resolve("update")

    /**
     * The chain of packages that leads on from the installed version, taking at each step the
     * package that reaches the highest version. `rescan` drops the cached manifests, for callers
     * that have just added packages.
     */
    @JvmStatic
    @JvmOverloads
    fun checkForUpdates(rescan: Boolean = false): UpdateCheckResult = check(DlcPaths.dlcRoot(), rescan)

    internal fun check(root: Path, rescan: Boolean): UpdateCheckResult {
        // Runs first, so files left locked by an earlier session are in place before the chain is
        // worked out.
        finishPending(root)
        if (rescan) packageCache.clear()
        val version = DlcUpdateVersion.load(root)
        return UpdateCheckResult(
            version,
            pendingChain(scanPackages(root), loadState(root).history, safeVersion(version.base), safeVersion(version.dlc))
        )
    }

    @JvmStatic
    fun isPromptSkippedForUpdate(result: UpdateCheckResult): Boolean =
        result.hasUpdates() && loadState(DlcPaths.dlcRoot()).skipped == updateKey(result.updates)

    @JvmStatic
    fun skipPromptForUpdate(result: UpdateCheckResult) {
        val root = DlcPaths.dlcRoot()
        synchronized(lock) {
            val state = loadState(root)
            state.skipped = updateKey(result.updates)
            saveState(root, state)
        }
    }

    /**
     * Applies the packages in order. Each must start where the one before ended, the first at the
     * installed version. The status passed to `progress` is display text; it may throw, in which
     * case the package that failed is undone and the ones before it stay applied.
     */
    @JvmStatic
    @JvmOverloads
    fun applyUpdates(
        updates: List<DlcUpdatePackage?>?,
        forceMissing: Boolean,
        progress: ((String?, Float) -> Unit)? = null
    ): UpdateApplyResult {
        // Null entries are dropped, and an empty result fails with no_updates before anything is
        // touched.
        val packages = updates?.filterNotNull().orEmpty()
        if (packages.isEmpty()) {
            return UpdateApplyResult(false, failureKey = "dlc_manager.update.no_updates")
        }
        // Shares one lock with rollback, skip and the pending moves, so two of them never change
        // the files or history.json at once.
        synchronized(lock) {
            return applyChain(DlcPaths.gameDir(), DlcPaths.dlcRoot(), packages, forceMissing, progress)
        }
    }

    private fun applyChain(
        gameDir: Path,
        root: Path,
        packages: List<DlcUpdatePackage>,
        forceMissing: Boolean,
        progress: ((String?, Float) -> Unit)?
    ): UpdateApplyResult {
        val version = DlcUpdateVersion.load(root)
        val startMarker = marker(version.base, version.dlc)
        // The whole chain is checked before any file is written. For example, from 1.0.0+1.0, the
        // order 1.0→1.1 then 1.1→1.2 passes, and the reverse order fails.
        var cursor = startMarker
        for (pkg in packages) {
            if (pkg.manifest == null || pkg.sourceMarker() != cursor) {
                return UpdateApplyResult(false, failureKey = "dlc_manager.update.failed_version")
            }
            cursor = pkg.targetMarker()
        }
        // Checked for the whole chain up front, so an unforced apply that reports missing paths
        // changes nothing.
        val missing = findMissing(gameDir, packages)
        if (missing.isNotEmpty() && !forceMissing) {
            return UpdateApplyResult(false, isMissing = true, missingPaths = missing)
        }

        val state = loadState(root)
        var helper = false
        for ((index, pkg) in packages.withIndex()) {
            progress?.invoke(
                Component.translatable("dlc_manager.update.applying_package", index + 1, packages.size, pkg.name).string,
                index.toFloat() / packages.size
            )
            val meta = pkg.toMeta()
            // If applyPackage throws, it has already undone this package, and the exception leaves
            // applyUpdates. Packages before it stay applied and recorded.
            helper = applyPackage(gameDir, root, pkg, meta) || helper
            // A re-applied step replaces the rolled-back row it came from.
            state.history.removeAll { it.rolledBack && it.sameStep(meta) }
            state.history.add(meta)
            version.base = meta.baseNew
            version.dlc = meta.dlcNew
            // The marker from before the update lets the changelog be shown once afterwards.
            if (version.changelogShown.isNullOrBlank()) {
                version.changelogShown = startMarker
            }
            // Reaching the version the rollback started from clears the rollback marker.
            if (state.rollbackFrom == meta.targetMarker()) {
                state.rollbackFrom = null
            }
            // Both are saved after every package, so a later failure still leaves the earlier
            // steps on record.
            version.save(root)
            saveState(root, state)
        }
        progress?.invoke(Component.translatable("dlc_manager.update.success").string, 1f)
        return UpdateApplyResult(
            true,
            isHelperScheduled = helper,
            requiredAdd = packages.any { it.manifest?.requiredAdd == true },
            remoteAdd = packages.any { it.manifest?.remoteAdd == true }
        )
    }

    /** Files the chain expects that are absent, counting what earlier packages add or delete. */
    private fun findMissing(gameDir: Path, packages: List<DlcUpdatePackage>): List<String> {
        val created = HashSet<String>()
        val removed = HashSet<String>()
        val missing = LinkedHashSet<String>()
        for (pkg in packages) {
            val manifest = pkg.manifest ?: continue
            val deleted = manifest.delete.orEmpty()
            for (rel in manifest.replace.orEmpty() + deleted) {
                // The check runs against the state the earlier packages leave. If package 1
                // deletes a.cfg and package 2 replaces it, a.cfg counts as missing. If package 1
                // ships b.cfg, package 2 may replace b.cfg even though it is not on disk yet.
                val exists = rel in created || (rel !in removed && Files.exists(inside(gameDir, rel)))
                if (!exists) missing.add(rel)
            }
            created.addAll(pkg.files)
            created.removeAll(deleted.toSet())
            removed.addAll(deleted)
            removed.removeAll(pkg.files.toSet())
        }
        return missing.toList()
    }

    /** Returns true when some file was left to the helper. */
    private fun applyPackage(gameDir: Path, root: Path, pkg: DlcUpdatePackage, meta: DlcUpdateMeta): Boolean {
        // Milliseconds plus the package name keep the backup folders of separate steps apart.
        val backupId = "${System.currentTimeMillis()}-${pkg.name}"
        val backupFiles = stateDir(root).resolve("backup").resolve(backupId).resolve("files")
        val added = ArrayList<String>()
        // Set before any file is written, so undoStep finds the backup and the `added` list even
        // when the step fails part way.
        meta.backupId = backupId
        meta.added = added
        var deferred = false
        try {
            ZipFile(pkg.file.toFile()).use { zip ->
                for (rel in pkg.files) {
                    val target = inside(gameDir, rel)
                    val existed = Files.exists(target)
                    // Only files that already existed are backed up. New ones are recorded in
                    // `added` and deleted by an undo.
                    if (existed) copyFile(target, inside(backupFiles, rel))
                    Files.createDirectories(target.parent)
                    // The new content is written next to the target and then moved over it. If the
                    // target is locked, the finished file waits beside it for the helper.
                    val temp = target.resolveSibling(target.name + ".dlcupdate")
                    // pkg.files was built from this zip's entries under files/, so the entry is
                    // present.
                    zip.getInputStream(zip.getEntry(FILES + rel)).use {
                        Files.copy(it, temp, StandardCopyOption.REPLACE_EXISTING)
                    }
                    deferred = moveOrDefer(root, temp, target) || deferred
                    // Only once written, so the undo of a failed step never trips over a path it could not create.
                    if (!existed) added.add(rel)
                }
                // Deletes run after the writes. A path that is absent or not a regular file is
                // skipped, which is the case when a missing path was forced.
                for (rel in pkg.manifest?.delete.orEmpty()) {
                    val target = inside(gameDir, rel)
                    if (!Files.isRegularFile(target)) continue
                    copyFile(target, inside(backupFiles, rel))
                    deferred = moveOrDefer(root, null, target) || deferred
                }
            }
        } catch (e: Exception) {
            try {
                undoStep(gameDir, root, meta)
            } catch (undoError: Exception) {
                e.addSuppressed(undoError)
            }
            throw e
        }
        return deferred
    }

    /** Removes what a step added and puts back what it replaced or deleted. */
    private fun undoStep(gameDir: Path, root: Path, meta: DlcUpdateMeta) {
        // Added files are removed first, then the backup is copied back over the game folder.
        for (rel in meta.added.orEmpty()) {
            Files.deleteIfExists(inside(gameDir, rel))
        }
        // Without a backupId, only the added files are removed.
        val backupDir = stateDir(root).resolve("backup").resolve(meta.backupId ?: return)
        val backupFiles = backupDir.resolve("files")
        if (Files.isDirectory(backupFiles)) {
            // The backup tree mirrors paths relative to the game directory, so relativize gives
            // the original location.
            Files.walk(backupFiles).use { stream ->
                stream.filter { it.isRegularFile() }.forEach { file ->
                    copyFile(file, gameDir.resolve(backupFiles.relativize(file).toString()))
                }
            }
        }
        // The backup is gone once it has been restored, so a step can be undone only once.
        DlcPackArchive.deleteRecursive(backupDir)
    }

    /**
     * Rolls back applied steps, newest first, until the installed version is `target`
     * ("base+dlc"). Nothing is changed when the history does not lead back to it. The update set
     * pending afterwards is marked skipped, so the rolled-back update is not prompted again.
     */
    @JvmStatic
    fun rollbackTo(target: String): RollbackResult {
        synchronized(lock) {
            val gameDir = DlcPaths.gameDir()
            val root = DlcPaths.dlcRoot()
            val version = DlcUpdateVersion.load(root)
            val from = marker(version.base, version.dlc)
            val wanted = normalizeMarker(target)
            val state = loadState(root)
            val steps = ArrayList<DlcUpdateMeta>()
            var cursor = from
            // Walks the history newest first, following rows that end at the current marker.
            // Example: installed 1.0.0+1.2, target "1.0", history 1.0→1.1 then 1.1→1.2. The steps
            // are [1.1→1.2, 1.0→1.1].
            for (meta in state.history.asReversed()) {
                if (cursor == wanted) break
                if (meta.rolledBack || meta.targetMarker() != cursor) continue
                steps.add(meta)
                cursor = meta.sourceMarker()
            }
            // A target that equals the installed version also fails, because no step is taken.
            if (steps.isEmpty() || cursor != wanted) {
                return RollbackResult(false)
            }
            // Each step is saved as soon as it is undone. On failure, the steps already undone
            // stay rolled back and the version matches the last one.
            try {
                for (meta in steps) {
                    undoStep(gameDir, root, meta)
                    meta.rolledBack = true
                    version.base = safeVersion(meta.baseOld)
                    version.dlc = safeVersion(meta.dlcOld)
                    version.save(root)
                    saveState(root, state)
                }
            } catch (e: Exception) {
                LOGGER.warn("[dlc-manager] rollback to {} failed", target, e)
                saveState(root, state)
                return RollbackResult(false)
            }
            // Consecutive rollbacks keep the version the first one started from.
            if (state.rollbackFrom.isNullOrBlank()) {
                state.rollbackFrom = from
            }
            // Whatever chain is pending now is marked skipped. isPromptSkippedForUpdate matches it
            // until the set of updates changes.
            state.skipped = updateKey(pendingChain(scanPackages(root), state.history, safeVersion(version.base), safeVersion(version.dlc)))
            saveState(root, state)
            return RollbackResult(true)
        }
    }

    /** The marker stays active while the installed version differs from the one rolled back from. */
    @JvmStatic
    fun isRollbackMarkerActive(rollbackFrom: String?, base: String, dlc: String): Boolean =
        !rollbackFrom.isNullOrBlank() && normalizeMarker(rollbackFrom) != marker(base, dlc)

    /**
     * The packages leading to baseNew+dlcNew. With `fromInstalled` the chain starts at the installed
     * version (so a row further down a pending or rolled-back chain brings the steps before it
     * along); otherwise at baseOld+dlcOld. Empty when no chain of packages leads there.
     */
    @JvmStatic
    fun resolveUpdateChainTo(
        baseOld: String,
        dlcOld: String,
        baseNew: String,
        dlcNew: String,
        fromInstalled: Boolean
    ): List<DlcUpdatePackage> {
        val root = DlcPaths.dlcRoot()
        val start = if (fromInstalled) {
            DlcUpdateVersion.load(root).let { marker(it.base, it.dlc) }
        } else {
            marker(baseOld, dlcOld)
        }
        // A blank new version keeps the old one.
        val goal = marker(baseNew.ifBlank { baseOld }, dlcNew.ifBlank { dlcOld })
        val packages = scanPackages(root)
        // When start and goal are the same marker, the answer is the isPatch() packages leaving
        // that marker, and no walk is done.
        if (start == goal) {
            return packages.filter { it.isPatch() && it.sourceMarker() == start }
        }
        // Breadth-first search, so the chain with the fewest packages wins. The first package
        // found for a marker is kept, and packages come in file name order. Skipping `start` keeps
        // the walk from looping back.
        val via = HashMap<String, DlcUpdatePackage>()
        val queue = ArrayDeque<String>().apply { add(start) }
        while (queue.isNotEmpty()) {
            val node = queue.poll()
            if (node == goal) break
            for (pkg in packages) {
                val next = pkg.targetMarker()
                if (pkg.sourceMarker() == node && next != start && !via.containsKey(next)) {
                    via[next] = pkg
                    queue.add(next)
                }
            }
        }
        val chain = ArrayList<DlcUpdatePackage>()
        var node = goal
        while (node != start) {
            // No package leads to this marker, so there is no chain.
            val pkg = via[node] ?: return emptyList()
            chain.add(0, pkg)
            node = pkg.sourceMarker()
        }
        return chain
    }

    /** Markdown: each package headed by its "from -> to" marker; blank changelogs are left out. */
    @JvmStatic
    fun buildChangelogText(chain: List<DlcUpdatePackage?>, lang: String): String {
        val builder = StringBuilder()
        for (pkg in chain) {
            val changelog = pkg?.manifest?.resolveChangelog(lang)?.trim()
            if (pkg == null || changelog.isNullOrBlank()) continue
            if (builder.isNotEmpty()) builder.append("\n\n")
            builder.append(pkg.sourceMarker())
            // A patch package is headed by its source marker alone.
            if (!pkg.isPatch()) builder.append(" -> ").append(pkg.targetMarker())
            builder.append("\n").append(changelog)
        }
        return builder.toString()
    }

    /** The newest applied step that ends at base+dlc. */
    @JvmStatic
    fun loadMetaForVersion(base: String, dlc: String): DlcUpdateMeta? {
        val wanted = marker(base, dlc)
        return loadState(DlcPaths.dlcRoot()).history.lastOrNull { !it.rolledBack && it.targetMarker() == wanted }
    }

    @JvmStatic
    fun toFailureComponent(result: UpdateApplyResult?): Component = when {
        result == null -> Component.translatable("dlc_manager.update.failed")
        result.isMissing -> Component.translatable("dlc_manager.update.missing_title")
        else -> Component.translatable(result.failureKey ?: "dlc_manager.update.failed")
    }

    @JvmStatic
    fun validateImportPackage(path: Path): DlcUpdateImportValidation {
        if (!Files.isRegularFile(path)) {
            return DlcUpdateImportValidation(false, "dlc_manager.update.import_not_found", path.toString())
        }
        val pkg = try {
            readPackage(path)
        } catch (e: Exception) {
            return DlcUpdateImportValidation(false, "dlc_manager.update.import_not_zip", path.name)
        }
        val manifest = pkg.manifest
        if (manifest?.version == null) {
            return DlcUpdateImportValidation(false, "dlc_manager.update.import_no_manifest", MANIFEST)
        }
        // Every path must stay inside the game folder, and each replaced file must come with its
        // new content.
        val gameDir = Path.of("game")
        val paths = pkg.files + manifest.replace.orEmpty() + manifest.delete.orEmpty()
        // The first blank path, path leaving the folder, or replaced path without content under
        // files/ is reported.
        paths.firstOrNull { rel ->
            rel.isBlank() || runCatching { inside(gameDir, rel) }.isFailure ||
                (rel in manifest.replace.orEmpty() && rel !in pkg.files)
        }?.let {
            return DlcUpdateImportValidation(false, "dlc_manager.update.import_bad_path", it)
        }
        return DlcUpdateImportValidation(true, "dlc_manager.update.import_valid", pkg.targetMarker())
    }

    @JvmStatic
    fun toImportValidationComponent(validation: DlcUpdateImportValidation): Component =
        Component.translatable(validation.reasonKey, validation.detail ?: "")

    /**
     * Copies the package into the update folder, over a package of the same name; a package that
     * is already in the folder stays where it is.
     */
    @JvmStatic
    fun importUpdatePackage(path: Path): Boolean {
        val dir = getUpdateDir() ?: return false
        return try {
            Files.createDirectories(dir)
            val target = dir.resolve(path.name)
            // The copy is skipped when the path already is that package in the update folder.
            if (!Files.exists(target) || !Files.isSameFile(path, target)) {
                Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING)
            }
            // Dropped so the next scan reads the package again even if its size and mtime match
            // the old entry.
            packageCache.remove(target)
            true
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] cannot import update package {}", path, e)
            false
        }
    }

    internal fun loadHistory(root: Path): List<DlcUpdateMeta> = loadState(root).history

    internal fun loadRollbackFrom(root: Path): String? = loadState(root).rollbackFrom

    /**
     * At each marker, patches not yet applied (no live history row with the same name and source)
     * are added. Then the package reaching the highest version above the marker is followed.
     * Example: from 1.0.0+1.0 with packages to 1.1 and 1.3, the chain takes 1.3. `visited` stops
     * cycles.
     */
    private fun pendingChain(
        packages: List<DlcUpdatePackage>,
        history: List<DlcUpdateMeta>,
        base: String,
        dlc: String
    ): List<DlcUpdatePackage> {
        val chain = ArrayList<DlcUpdatePackage>()
        val visited = HashSet<String>()
        var b = base
        var d = dlc
        while (visited.add(marker(b, d))) {
            val here = packages.filter { it.sourceBase == b && it.sourceDlc == d }
            here.filter { pkg ->
                pkg.isPatch() && history.none { !it.rolledBack && it.packageName == pkg.name && it.sourceMarker() == pkg.sourceMarker() }
            }.forEach { chain.add(it) }
            // Only packages that move forward count. maxWithOrNull keeps the first of equal
            // targets in file name order.
            val next = here.filter { compareVersions(it.targetBase, it.targetDlc, b, d) > 0 }
                .maxWithOrNull { x, y -> compareVersions(x.targetBase, x.targetDlc, y.targetBase, y.targetDlc) }
                ?: break
            chain.add(next)
            b = next.targetBase
            d = next.targetDlc
        }
        return chain
    }

    /** Base first, then dlc; blank versions count as 1.0.0. */
    internal fun compareVersions(baseA: String?, dlcA: String?, baseB: String?, dlcB: String?): Int {
        val byBase = DlcPackMetadata.compareVersionStrings(safeVersion(baseA), safeVersion(baseB))
        return if (byBase != 0) byBase else DlcPackMetadata.compareVersionStrings(safeVersion(dlcA), safeVersion(dlcB))
    }

    /**
     * For example "u1.zip:1.0.0+1.0>1.0.0+1.1", joined with "|". An empty set gives null, so it
     * never matches a stored skip.
     */
    private fun updateKey(updates: List<DlcUpdatePackage>): String? =
        if (updates.isEmpty()) null
        else updates.joinToString("|") { "${it.name}:${it.sourceMarker()}>${it.targetMarker()}" }

    private fun scanPackages(root: Path): List<DlcUpdatePackage> {
        val dir = root.resolve("update")
        if (!Files.isDirectory(dir)) return emptyList()
        // Sorted by path, so ties are broken the same way on every scan.
        val files = Files.list(dir).use { stream ->
            stream.filter { it.isRegularFile() && it.name.lowercase().endsWith(".zip") }.sorted().toList()
        }
        return files.mapNotNull { file ->
            try {
                val stamp = "${Files.size(file)}:${Files.getLastModifiedTime(file).toMillis()}"
                val cached = packageCache[file]
                // A package whose file cannot be read throws and is never cached. A package
                // without a version is cached, but left out below.
                val pkg = if (cached != null && cached.first == stamp) cached.second else readPackage(file)
                packageCache[file] = stamp to pkg
                pkg.takeIf { it.manifest?.version != null }
            } catch (e: Exception) {
                LOGGER.warn("[dlc-manager] unreadable update package {}", file, e)
                null
            }
        }
    }

    private fun readPackage(file: Path): DlcUpdatePackage {
        ZipFile(file.toFile()).use { zip ->
            val manifest = zip.getEntry(MANIFEST)?.let { entry ->
                zip.getInputStream(entry).reader(Charsets.UTF_8).use {
                    // A manifest that cannot be parsed gives a null manifest rather than a
                    // failure. Scans then drop the package, and import reports no_manifest.
                    try {
                        GSON.fromJson(it, DlcUpdatePackage.Manifest::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
            }
            val files = zip.entries().asSequence()
                .filter { !it.isDirectory && it.name.startsWith(FILES) && it.name.length > FILES.length }
                .map { it.name.substring(FILES.length) }
                .toList()
            return DlcUpdatePackage(file, manifest, files)
        }
    }

    /** Moves or deletes (`from` null) now; a locked target is left to the helper. */
    private fun moveOrDefer(root: Path, from: Path?, to: Path): Boolean {
        try {
            // Only FileSystemException counts as locked, and NoSuchFileException is one too. Any
            // other IOException propagates and undoes the step.
            if (from == null) Files.delete(to) else Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
            return false
        } catch (e: FileSystemException) {
            LOGGER.info("[dlc-manager] {} is in use, it is finished after the game exits", to)
        }
        val file = stateDir(root).resolve("pending.json")
        val pending = readPending(file)
        pending.add(PendingMove(from?.toString(), to.toString()))
        // Appended to the moves already waiting, which are kept.
        writeJson(file, pending)
        if (!helperRegistered) {
            helperRegistered = true
            Runtime.getRuntime().addShutdownHook(Thread({ finishPending(root) }, "dlc-update-helper"))
        }
        return true
    }

    private fun finishPending(root: Path) {
        val file = stateDir(root).resolve("pending.json")
        // Checked without the lock, so the usual case with nothing pending stays cheap.
        if (!Files.exists(file)) return
        synchronized(lock) {
            // Moves that succeed are dropped, and failed ones are kept for the next check. With
            // none left, the file is deleted.
            val left = readPending(file).filter { move ->
                try {
                    val to = Path.of(move.to)
                    if (move.from == null) Files.deleteIfExists(to)
                    else Files.move(Path.of(move.from), to, StandardCopyOption.REPLACE_EXISTING)
                    false
                } catch (e: IOException) {
                    true
                }
            }
            if (left.isEmpty()) Files.deleteIfExists(file) else writeJson(file, left)
        }
    }

    private fun readPending(file: Path): MutableList<PendingMove> {
        val type: Type = object : TypeToken<MutableList<PendingMove>>() {}.type
        return readJson<MutableList<PendingMove>>(file, type) ?: ArrayList()
    }

    private fun stateDir(root: Path): Path = root.resolve("tmp").resolve("update")

    private fun loadState(root: Path): State =
        readJson<State>(stateDir(root).resolve("history.json"), State::class.java) ?: State()

    private fun saveState(root: Path, state: State) {
        writeJson(stateDir(root).resolve("history.json"), state)
    }

    private fun inside(dir: Path, rel: String): Path {
        // Backslashes become '/', and leading slashes are cut. For example, "\config\a.toml"
        // resolves inside `dir`, and "../x" throws.
        val path = dir.resolve(rel.replace('\\', '/').trimStart('/')).normalize()
        if (!path.startsWith(dir.normalize())) throw IOException("path leaves its folder: $rel")
        return path
    }

    internal fun safeVersion(value: String?): String = if (value.isNullOrBlank()) "1.0.0" else value.trim()

    internal fun marker(base: String?, dlc: String?): String = "${safeVersion(base)}+${safeVersion(dlc)}"

    /** "base+dlc"; a marker without '+' holds only the DLC version. */
    private fun normalizeMarker(value: String): String {
        val plus = value.indexOf('+')
        // "2.0.0+1.1" stays as it is. "1.1" becomes "1.0.0+1.1".
        return if (plus > 0) marker(value.substring(0, plus), value.substring(plus + 1)) else marker(null, value)
    }

    internal fun <T> readJson(file: Path, type: Type): T? {
        // A missing file gives null silently, and an unreadable one is logged. Callers then use
        // defaults, so a corrupt history.json loads as empty and is overwritten by the next save.
        if (!Files.isRegularFile(file)) return null
        return try {
            Files.newBufferedReader(file).use { GSON.fromJson<T>(it, type) }
        } catch (e: Exception) {
            LOGGER.warn("[dlc-manager] cannot read {}", file, e)
            null
        }
    }

    internal fun writeJson(file: Path, value: Any) {
        try {
            Files.createDirectories(file.parent)
            // Written to a temp file and moved over, so readers never see half a file. Failures
            // are only logged, and callers are not told.
            val temp = file.resolveSibling(file.name + ".tmp")
            Files.writeString(temp, GSON.toJson(value))
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] cannot write {}", file, e)
        }
    }
}
