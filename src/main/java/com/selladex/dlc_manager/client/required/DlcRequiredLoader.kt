package com.selladex.dlc_manager.client.required

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcPaths
import java.nio.file.Path
import java.util.Locale

/**
 * The required downloads a DLC root declares: one `<root>/required/<base>.dc` per file, in the
 * mod's .dc format. The downloaded file is kept beside its config in that folder. Keys, at the top
 * or under `[basic]` as in DLC sidecars:
 * - `identifier` (default: the base name), `name`, and the sections `[DisplayName]` and `[tips]` by
 *   language;
 * - where to get it: `url` (one direct link or a list), `curseforgeProjectId` and
 *   `curseforgeFileId`, `modrinthProjectId` and `modrinthVersionId`;
 * - `fileName`: its name in the required folder (written back after a download when not declared);
 * - `target`: one or more paths relative to the game dir; a folder gets a copy of the file, a path
 *   ending in .jar or .zip is the copy itself; no target means the file is only kept;
 * - `dependencies`: identifiers of other required entries installed with it;
 * - `hidden` (installed only as a dependency), `inList` (default true; false leaves it out of every
 *   download), `userRemoved` (written when the user uninstalls it in the required manager).
 *
 */
object DlcRequiredLoader {
    internal const val FOLDER = "required"

    /** The entries of one root, with dependencies linked within that root. */
    @JvmStatic
    fun load(root: Path): List<DlcRequiredEntry> = readFolder(root.resolve(FOLDER)).also { link(it) }

    /**
     * A config that cannot be read is skipped and the other entries still load.
     */
    internal fun readFolder(dir: Path): List<DlcRequiredEntry> = DlcDcConfigIO.configFiles(dir).mapNotNull { readEntry(it, dir) }

    private fun readEntry(configPath: Path, dir: Path): DlcRequiredEntry? {
        val config = DlcDcConfigIO.read(configPath, DlcDcConfigIO.Layout.GENERIC) ?: return null
        val base = DlcDcFormatUtil.stripConfigExtension(configPath.fileName.toString())
        // Relative target paths are taken from the game dir.
        val gameDir = DlcPaths.gameDir()
        return DlcRequiredEntry(configPath, dir, base).apply {
            identifier = DlcDcConfigIO.text(config, "identifier") ?: base
            setName(DlcDcConfigIO.text(config, "name"))
            setDisplayNames(DlcDcConfigIO.localized(config, "DisplayName"))
            tips = DlcDcConfigIO.localized(config, "tips")
            requiredFileName = DlcDcConfigIO.text(config, "fileName")
            // The screens find the copies in the targets by this name, also in a later session.
            resolvedFileName = requiredFileName
            isInList = DlcDcConfigIO.flag(config, "inList", true)
            isHidden = DlcDcConfigIO.flag(config, "hidden", false)
            isUserRemoved = DlcDcConfigIO.flag(config, "userRemoved", false)
            dependencyIds = DlcDcConfigIO.strings(config, "dependencies")
            // Unparsable targets are dropped. normalize folds .., so mods/../x.jar becomes
            // <gameDir>/x.jar.
            setAppliedTargets(DlcDcConfigIO.strings(config, "target").mapNotNull { DlcPaths.parsePathLenient(it) }.map { gameDir.resolve(it).normalize() })
            curseforgeProjectId = DlcDcConfigIO.text(config, "curseforgeProjectId")
            curseforgeFileId = DlcDcConfigIO.text(config, "curseforgeFileId")
            modrinthProjectId = DlcDcConfigIO.text(config, "modrinthProjectId")
            modrinthVersionId = DlcDcConfigIO.text(config, "modrinthVersionId")
            directUrls = DlcDcConfigIO.strings(config, "url")
        }
    }

    /** Fills each entry's dependencies from its dependency ids; identifiers compare ignoring case. */
    internal fun link(entries: List<DlcRequiredEntry>) {
        val byId = HashMap<String, DlcRequiredEntry>()
        // putIfAbsent means that with duplicate identifiers, the first entry read wins.
        for (entry in entries) byId.putIfAbsent(entry.identifier.lowercase(Locale.ROOT), entry)
        for (entry in entries) {
            // Cleared first so that linking again replaces the earlier links instead of adding to
            // them.
            entry.dependencies.clear()
            entry.dependencyIds.mapNotNullTo(entry.dependencies) { byId[it.lowercase(Locale.ROOT)] }
        }
    }
}
