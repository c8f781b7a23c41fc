package com.selladex.dlc_manager.client.remote

import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.client.screen.DlcRemoteDownloadScreen
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcType
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

/**
 * The remote entries (see DlcRemoteEntry) of every DLC root that are not on disk, found by walking
 * the roots as DlcScanner does: names starting with a dot and folders that are items themselves are
 * left out, and so are the pack, tmp, update and required folders at the top of each root (the
 * required folder holds required-download configs, which name sources too).
 */
object DlcRemoteManager {
    private val LOGGER = LogUtils.getLogger()
    private const val DLC_MARKER = "dlc"
    private val RESERVED_FOLDERS = setOf("pack", "tmp", "update", "required")

    /**
     * Kept for the session only. It is volatile so a read on any thread sees the latest value.
     */
    @Volatile
    private var promptShown = false

    /**
     * Offers the missing DLC over the manager, once a session and never after the user skipped or
     * chose part of them (the `dlc` part marker), so the manager and the prompt do not bounce.
     * True when the prompt took over the screen.
     */
    @JvmStatic
    fun tryShowFromManager(managerScreen: Screen?): Boolean {
        // The marker is read only under DlcConfig.getDlcRoot(), so one skip silences the prompt
        // for every root.
        if (promptShown || DlcRemoteMarker.hasPartMarker(DlcConfig.getDlcRoot(), DLC_MARKER)) return false
        val missing = collectMissing()
        if (missing.isEmpty()) return false
        // Set before switching screens, so reopening the manager in the same session does not
        // prompt again.
        promptShown = true
        Minecraft.m_91087_().m_91152_(DlcRemoteDownloadScreen(managerScreen, missing))
        return true
    }

    /** Whether any DLC is missing, skipped or not: the manager's complete button stays available. */
    @JvmStatic
    fun hasMissing(): Boolean = collectMissing().isNotEmpty()

    /** The missing DLC other than DLC packs that are listed, with their missing dependencies linked. */
    @JvmStatic
    fun collectMissing(): List<DlcRemoteEntry> = findMissing().filter { it.inList && it.type != DlcType.DLC_PACK }

    @JvmStatic
    fun hasMissingDlcPacks(): Boolean = collectMissingDlcPacks().isNotEmpty()

    @JvmStatic
    fun collectMissingDlcPacks(): List<DlcRemoteEntry> = findMissing().filter { it.inList && it.type == DlcType.DLC_PACK }

    /** Writes the name a file was downloaded under into its sidecar's `fileName` key. */
    @JvmStatic
    fun updateFileNameKey(entry: DlcRemoteEntry, fileName: String?) {
        val config = entry.configPath ?: return
        // A blank name is not written, so the key is never set empty.
        if (fileName.isNullOrBlank()) return
        DlcDcConfigIO.writeKey(config, "fileName", fileName)
    }

    private fun findMissing(): List<DlcRemoteEntry> {
        val roots = DlcConfig.getDlcRoots()
        val missing = ArrayList<DlcRemoteEntry>()
        for (root in roots) {
            if (Files.isDirectory(root)) scanFolder(root, root, missing)
        }
        // Dependencies name identifiers; only the ones missing as well need downloading.
        val byId = missing.associateBy { it.dlcIdentifier.lowercase(Locale.ROOT) }
        for (entry in missing) {
            // An entry naming its own identifier is not made its own dependency. Identifiers with
            // no missing entry are dropped.
            entry.dependencyIds.mapNotNullTo(entry.remoteDependencies) { byId[it.lowercase(Locale.ROOT)]?.takeIf { dep -> dep !== entry } }
        }
        return missing
    }

    private fun scanFolder(dir: Path, root: Path, out: MutableList<DlcRemoteEntry>) {
        val children = try {
            // Sorted so entries come out in path order on every run. The list is taken inside use
            // so the stream is closed.
            Files.list(dir).use { stream -> stream.sorted().toList() }
        } catch (e: IOException) {
            // An unreadable folder is logged and skipped, and the rest of the walk goes on.
            LOGGER.warn("[dlc-manager] cannot list DLC folder {}", dir, e)
            return
        }
        for (child in children) {
            val name = child.fileName.toString()
            // Reserved names are skipped only at the top of a root, so a nested folder named pack
            // is still walked.
            if (name.startsWith(".") || (dir == root && name in RESERVED_FOLDERS)) continue
            if (Files.isDirectory(child)) {
                // A folder with pack.mcmeta, pack.dc or a sibling <name>.dc is an item rather than
                // a folder of items, so the walk does not descend into it.
                val isItem = Files.exists(child.resolve("pack.mcmeta")) || Files.exists(child.resolve("pack.dc")) ||
                    Files.isRegularFile(dir.resolve("$name.dc"))
                if (!isItem) scanFolder(child, root, out)
                continue
            }
            if (!DlcDcFormatUtil.isDcName(name)) continue
            val config = DlcDcConfigIO.read(child, DlcDcConfigIO.Layout.GENERIC) ?: continue
            val entry = DlcRemoteEntry(child, root, dir, config)
            // Only sidecars that name a source and whose file is absent count as missing.
            if (entry.hasSource() && !entry.isPresent()) out.add(entry)
        }
    }
}
