package com.selladex.dlc_manager.client.required

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcPaths
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

/**
 * The required downloads of all DLC roots (declared as DlcRequiredLoader describes) and the prompt
 * that offers the missing ones. Markers, all in the primary root:
 * - `required/force.marker` and `required/force_restart.marker`, shipped by the pack author: the
 *   prompt cannot be skipped, and it ends on a restart screen that cannot be left;
 * - `tmp/required/skipped`, written by Skip: the start-up check no longer prompts.
 * Whether the prompt was shown is kept for the session only.
 */
object DlcRequiredManager {
    private val LOGGER = LogUtils.getLogger()
    private const val FORCE_MARKER = "force.marker"
    private const val FORCE_RESTART_MARKER = "force_restart.marker"
    private const val FILE_NAME_KEY = "fileName"

    /**
     * Per session only and never written to disk, unlike the skip marker.
     */
    @Volatile
    private var prompted = false

    /**
     * Both force markers are looked up only in the required folder under DlcPaths.dlcRoot().
     */
    @JvmStatic
    fun hasForceMarker(): Boolean = Files.exists(requiredDir().resolve(FORCE_MARKER))

    @JvmStatic
    fun hasForceRestartMarker(): Boolean = Files.exists(requiredDir().resolve(FORCE_RESTART_MARKER))

    @JvmStatic
    fun markPrompted() {
        prompted = true
    }

    @JvmStatic
    fun markSkipped() {
        val marker = skipMarker()
        try {
            Files.createDirectories(marker.parent)
            // An existing marker is kept, since only its presence counts.
            if (!Files.exists(marker)) Files.createFile(marker)
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] cannot write {}", marker, e)
        }
    }

    @JvmStatic
    fun hasSkipMarker(): Boolean = Files.exists(skipMarker())

    @JvmStatic
    fun hasMissingDownloadsForPrompt(): Boolean = collectMissingDownloadsForPrompt().isNotEmpty()

    /**
     * The listed entries the user has not uninstalled, with the entries they depend on, whose file
     * is not in the required folder or not yet copied into every target.
     */
    @JvmStatic
    fun collectMissingDownloadsForPrompt(): List<DlcRequiredEntry> {
        // Hidden and uninstalled entries are not wanted by themselves, but they still come in as
        // dependencies of wanted ones.
        val wanted = loadAllEntries().filter { it.isInList && !it.isHidden && !it.isUserRemoved }
        // inList is checked again because dependencies are added as they are. An entry with inList
        // false is never offered, even when another entry needs it.
        return collectDependencies(wanted).filter { it.isInList && (findStoredFileName(it) == null || entryNeedsApply(it)) }
    }

    /** Opens the download prompt over [parent] when it was not shown or skipped and something is missing. */
    @JvmStatic
    fun tryShowFromTitle(parent: Screen?): Boolean {
        // Prompts at most once per session, and never once Skip has written its marker.
        if (prompted || hasSkipMarker()) return false
        val missing = collectMissingDownloadsForPrompt()
        if (missing.isEmpty()) return false
        markPrompted()
        Minecraft.m_91087_().m_91152_(DlcRequiredDownloadScreen(parent, missing))
        return true
    }

    /** The file is in the required folder but at least one target has no copy. */
    @JvmStatic
    fun entryNeedsApply(entry: DlcRequiredEntry): Boolean {
        // With no stored file there is nothing to copy, so this is false. The prompt counts that
        // case as missing instead.
        val fileName = findStoredFileName(entry) ?: return false
        // An entry without targets never needs applying.
        return entry.resolveAppliedTargets().any { !Files.exists(targetFile(it, fileName)) }
    }

    /** Records the name of a file found in the required folder when the config names none. */
    @JvmStatic
    fun ensureFileNameKey(entry: DlcRequiredEntry, fileName: String?) {
        // Writes only when the config names no file yet, so a declared name is never replaced.
        if (fileName.isNullOrBlank() || !entry.requiredFileName.isNullOrBlank()) return
        writeFileName(entry, fileName)
    }

    /** Records the name of a freshly downloaded file, so the next check finds it without a lookup. */
    @JvmStatic
    fun updateFileNameKey(entry: DlcRequiredEntry, fileName: String?) {
        // Unlike ensureFileNameKey, this does replace a declared name. It writes only when the
        // name actually changes.
        if (fileName.isNullOrBlank() || fileName == entry.requiredFileName) return
        writeFileName(entry, fileName)
    }

    @JvmStatic
    fun updateUserRemoved(entry: DlcRequiredEntry, removed: Boolean) {
        if (entry.isUserRemoved == removed) return
        // Memory is updated even when there is no config to write to.
        entry.isUserRemoved = removed
        entry.configPath?.let { DlcDcConfigIO.writeKey(it, "userRemoved", removed) }
    }

    /** The entries of every DLC root, dependencies linked across roots. */
    @JvmStatic
    fun loadAllEntries(): List<DlcRequiredEntry> {
        // Linking after reading every root lets a dependency live in another root. With duplicate
        // identifiers, the entry from the earliest root wins.
        val entries = DlcConfig.getDlcRoots().flatMap { DlcRequiredLoader.readFolder(it.resolve(DlcRequiredLoader.FOLDER)) }
        DlcRequiredLoader.link(entries)
        return entries
    }

    /** For each identifier, the identifiers of the entries that depend on it. */
    @JvmStatic
    fun buildDependents(entries: List<DlcRequiredEntry>): Map<String, Set<String>> {
        val dependents = HashMap<String, MutableSet<String>>()
        for (entry in entries) {
            for (dependency in entry.dependencies) {
                // Keyed by the identifier as written, with its case kept.
                dependents.getOrPut(dependency.identifier) { LinkedHashSet() }.add(entry.identifier)
            }
        }
        return dependents
    }

    /**
     * The entries and everything they depend on, directly or not, each once, every dependency
     * before the entries that need it, so an install stopped by a failure leaves none without one.
     */
    @JvmStatic
    fun collectDependencies(entries: List<DlcRequiredEntry>): List<DlcRequiredEntry> {
        val result = ArrayList<DlcRequiredEntry>()
        val seen = HashSet<String>()
        // Depth-first: an entry is added after its dependencies. Marking seen on entry stops a
        // cycle, and the cycle member reached first comes last.
        fun visit(entry: DlcRequiredEntry) {
            // Compared ignoring case, so identifiers differing only in case count once.
            if (!seen.add(entry.identifier.lowercase(Locale.ROOT))) return
            entry.dependencies.forEach(::visit)
            result.add(entry)
        }
        entries.forEach(::visit)
        return result
    }

    /**
     * The file's name in the required folder: the name this session settled on or the declared
     * one when that file exists, else the first `base.*` file that is neither a config nor a
     * partial download.
     */
    internal fun findStoredFileName(entry: DlcRequiredEntry): String? {
        // The session's name is tried before the declared one, and the base-name glob comes last.
        for (name in listOf(entry.resolvedFileName, entry.requiredFileName)) {
            // Config and partial-download names are never taken as the stored file.
            if (name.isNullOrBlank() || !isPayloadName(name)) continue
            val path = entry.resolveRequiredPath(name) ?: continue
            if (Files.isRegularFile(path)) return name
        }
        val dir = entry.requiredDir ?: return null
        if (!Files.isDirectory(dir) || entry.baseName.isBlank()) return null
        return try {
            // Sorted so the pick is the same every run, e.g. base.jar before base.zip. The glob
            // also matches base.dc, which isPayloadName drops.
            Files.newDirectoryStream(dir, "${entry.baseName}.*").use { stream ->
                stream.map { it.fileName.toString() }.sorted().firstOrNull { isPayloadName(it) }
            }
        } catch (_: IOException) {
            // An unreadable folder counts as no stored file.
            null
        }
    }

    private fun isPayloadName(name: String): Boolean =
        !DlcDcFormatUtil.isDcName(name) && !name.lowercase(Locale.ROOT).endsWith(".part")

    /** A target ending in .jar or .zip is the copy itself; any other is the folder it goes into. */
    internal fun targetFile(target: Path, fileName: String): Path {
        // A root path has no file name, so it is treated as a folder.
        val name = target.fileName?.toString() ?: ""
        // For example, target mods gives mods/<fileName>, while mods/lib.jar is itself the copy.
        return if (name.endsWith(".jar") || name.endsWith(".zip")) target else target.resolve(fileName)
    }

    private fun writeFileName(entry: DlcRequiredEntry, fileName: String) {
        // Also kept in memory, so later checks this session see the name even when there is no
        // config path.
        entry.requiredFileName = fileName
        entry.configPath?.let { DlcDcConfigIO.writeKey(it, FILE_NAME_KEY, fileName) }
    }

    private fun requiredDir(): Path = DlcPaths.dlcRoot().resolve(DlcRequiredLoader.FOLDER)

    private fun skipMarker(): Path = DlcPaths.dlcRoot().resolve("tmp").resolve(DlcRequiredLoader.FOLDER).resolve("skipped")
}
