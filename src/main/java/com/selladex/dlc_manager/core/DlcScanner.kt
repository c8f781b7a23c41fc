package com.selladex.dlc_manager.core

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mojang.logging.LogUtils
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.EnumMap
import java.util.Locale
import java.util.zip.ZipFile
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension

/**
 * Finds the DLC items under every DLC root.
 *
 * An item is a `.jar` or `.zip` file, a pack folder (one holding `pack.mcmeta` or `pack.dc`), or
 * any file or folder with a `.dc` sidecar of the same base name beside it (`maps/castle.zip` +
 * `maps/castle.dc`). Other folders only group items and are searched. The primary root's `pack`,
 * `tmp`, `update` and `required` folders belong to the pack, update and required-download stores
 * and are skipped, as are names starting with a dot.
 *
 * The sidecar (keys at the top or under `[basic]`): `identifier` (default: the base name), `name`,
 * `type` (mod, resource, data, tacz, dlcpack, other; default: guessed from the content), `target`
 * (one or more folders, game-dir relative, the item is copied into; default by type: mods,
 * resourcepacks, datapacks, tacz, `<dlc root>/pack`), `hidden`, `alarm`, `allowEnableByAll`,
 * `redirectUrl`, `dependencies` and `conflicts` (identifiers), and the `[DisplayName]` and
 * `[tips]` sections by language.
 *
 * An item is enabled when all its targets exist on disk.
 */
class DlcScanner {

    /**
     * [withAppliedTargets] also fills each item's `appliedTargets` with the targets found on disk;
     * only the startup reconcile, which records them, asks for that.
     */
    fun scan(withAppliedTargets: Boolean = false): Map<DlcType, List<DlcItem>> {
        val grouped = EnumMap<DlcType, MutableList<DlcItem>>(DlcType::class.java)
        // Shared across roots, so an item reached twice, e.g. through overlapping roots, is kept
        // from its first sighting only.
        val seen = HashSet<String>()
        val roots = DlcConfig.getDlcRoots()
        for (root in roots) {
            if (!root.isDirectory()) continue
            // Reserved folders are skipped only in the first configured root.
            scanFolder(root, root == roots[0], grouped, seen, withAppliedTargets)
        }
        return grouped
    }

    private fun scanFolder(
        dir: Path,
        primaryRoot: Boolean,
        grouped: MutableMap<DlcType, MutableList<DlcItem>>,
        seen: MutableSet<String>,
        withAppliedTargets: Boolean
    ) {
        val children = try {
            // Sorted so items come out in path order and the same sighting of a duplicate wins on
            // every run.
            Files.list(dir).use { stream -> stream.sorted().toList() }
        } catch (e: IOException) {
            // An unlistable folder is skipped with its contents; the rest of the scan goes on.
            LOGGER.warn("[dlc-manager] cannot list DLC folder {}", dir, e)
            return
        }
        for (child in children) {
            val name = child.name
            if (name.startsWith(".") || (primaryRoot && name in RESERVED_FOLDERS)) continue
            // Sidecars describe items and are not items themselves; `.part` names are skipped too.
            if (DlcDcFormatUtil.isDcName(name) || name.endsWith(".part")) continue
            val isFolder = child.isDirectory()
            // A folder keeps its full name for the sidecar, a file drops its last extension:
            // `castle.zip` pairs with `castle.dc`, folder `castle.v2` with `castle.v2.dc`.
            val sidecar = dir.resolve((if (isFolder) name else child.nameWithoutExtension) + ".dc")
            // A sidecar makes anything an item, so a folder with one is not searched for items
            // inside it.
            val isItem = Files.isRegularFile(sidecar) || if (isFolder) {
                Files.exists(child.resolve("pack.mcmeta")) || Files.exists(child.resolve("pack.dc"))
            } else {
                child.extension.lowercase(Locale.ROOT) in ITEM_EXTENSIONS
            }
            if (isItem) {
                val item = readItem(child, sidecar, withAppliedTargets)
                if (seen.add(item.id)) {
                    grouped.getOrPut(item.type) { ArrayList() }.add(item)
                }
            } else if (isFolder) {
                // Nested folders are never primary, so a `pack` folder deeper down is searched
                // normally.
                scanFolder(child, false, grouped, seen, withAppliedTargets)
            }
        }
    }

    private fun readItem(source: Path, sidecar: Path, withAppliedTargets: Boolean): DlcItem {
        val config = if (sidecar.isRegularFile()) DlcDcConfigIO.read(sidecar, DlcDcConfigIO.Layout.GENERIC) else null
        fun value(key: String): JsonElement? = DlcDcConfigIO.value(config, key)
        fun text(key: String): String? = DlcDcConfigIO.text(config, key)
        fun flag(key: String, default: Boolean): Boolean = DlcDcConfigIO.flag(config, key, default)

        val baseName = if (source.isDirectory()) source.name else source.nameWithoutExtension
        // Any type text that is present gives a type, UNKNOWN if unrecognised; content is examined
        // only when the key is absent.
        val type = parseType(text("type")) ?: detectType(source)
        val gameDir = DlcPaths.gameDir()
        // Relative targets resolve against the game dir and absolute ones stay as written;
        // unparseable entries are dropped, and if none remain the type's default is used.
        val targetDirs = strings(value("target")).mapNotNull { DlcPaths.parsePathLenient(it) }.map { gameDir.resolve(it) }
            .ifEmpty { listOfNotNull(defaultTargetDir(type, gameDir)) }
        // Each target holds the item under its full name: `maps/castle.zip` with target `mods`
        // gives `<game>/mods/castle.zip`.
        val targets = targetDirs.map { it.resolve(source.name).normalize() }

        return DlcItem(DlcPaths.toStoredPath(source), type, source).apply {
            identifier = text("identifier") ?: baseName
            name = text("name") ?: baseName
            isHidden = flag("hidden", false)
            isAlarm = flag("alarm", false)
            setAllowEnableByAll(flag("allowEnableByAll", true))
            redirectUrl = text("redirectUrl")
            displayNames = DlcDcConfigIO.localized(config, "DisplayName")
            tooltips = DlcDcConfigIO.localized(config, "tips")
            dependencies = strings(value("dependencies"))
            conflicts = strings(value("conflicts"))
            targetPaths = targets
            // An UNKNOWN item without a target key has no targets and therefore always reads as
            // off.
            isEnabled = targets.isNotEmpty() && targets.all { Files.exists(it) }
            if (withAppliedTargets) {
                appliedTargets = targets.filter { Files.exists(it) }
            }
        }
    }

    private fun defaultTargetDir(type: DlcType, gameDir: Path): Path? = when (type) {
        DlcType.MOD -> gameDir.resolve("mods")
        DlcType.RESOURCE_PACK -> gameDir.resolve("resourcepacks")
        DlcType.DATA_PACK -> gameDir.resolve("datapacks")
        DlcType.TACZ_PACK -> gameDir.resolve("tacz")
        // Relative to the primary root, not to the root the item was found in.
        DlcType.DLC_PACK -> DlcConfig.getDlcRoot().resolve("pack")
        DlcType.UNKNOWN -> null
    }

    /**
     * Jars are mods; a pack with a `pack.dc` (at its top or under `metadata/`) is a DLC pack; a
     * `pack.mcmeta` pack is a data pack when it has a `data/` folder and a resource pack
     * otherwise. TACZ gun packs are told apart only by their sidecar's type.
     */
    private fun detectType(source: Path): DlcType {
        val entries: (String) -> Boolean = when {
            source.isDirectory() -> { entry -> Files.exists(source.resolve(entry)) }
            source.extension.equals("jar", ignoreCase = true) -> return DlcType.MOD
            source.extension.equals("zip", ignoreCase = true) -> {
                val names = try {
                    // Only entry names are read; an archive that cannot be opened counts as
                    // UNKNOWN.
                    ZipFile(source.toFile()).use { zip -> zip.entries().asSequence().map { it.name }.toList() }
                } catch (_: IOException) {
                    return DlcType.UNKNOWN
                }
                // Matches an entry or anything under it, so `data` is found through `data/x.json`
                // even without a directory entry.
                val inZip: (String) -> Boolean = { entry -> names.any { it == entry || it.startsWith("$entry/") } }
                inZip
            }
            else -> return DlcType.UNKNOWN
        }
        return when {
            // Checked before pack.mcmeta, so a pack with both is a DLC pack.
            entries("pack.dc") || entries("metadata/pack.dc") -> DlcType.DLC_PACK
            entries("pack.mcmeta") -> if (entries("data")) DlcType.DATA_PACK else DlcType.RESOURCE_PACK
            else -> DlcType.UNKNOWN
        }
    }

    /** An array, a single value, or a table whose values (or, failing those, keys) are the strings. */
    private fun strings(element: JsonElement?): List<String> {
        if (element == null || element.isJsonNull) return emptyList()
        // Values are trimmed, and blank ones are dropped.
        if (element.isJsonPrimitive) return listOf(element.asString.trim()).filter { it.isNotEmpty() }
        if (element.isJsonArray) return element.asJsonArray.flatMap { strings(it) }
        // For example, `{ a = "x", b = "" }` gives `x` and `b`.
        return element.asJsonObject.entrySet().flatMap { (key, value) -> strings(value).ifEmpty { listOf(key.trim()) } }
    }

    internal companion object {
        private val LOGGER = LogUtils.getLogger()
        private val RESERVED_FOLDERS = setOf("pack", "tmp", "update", "required")
        private val ITEM_EXTENSIONS = setOf("jar", "zip")

        /** Type ids as the DLC server speaks them, plus the folder-style spellings. */
        fun parseType(raw: String?): DlcType? = when (raw?.lowercase(Locale.ROOT)) {
            // Case is ignored, surrounding spaces are not; any other text, blank included, gives
            // UNKNOWN.
            null -> null
            "mod", "mods" -> DlcType.MOD
            "resource", "resourcepack", "resource_pack", "resourcepacks" -> DlcType.RESOURCE_PACK
            "data", "datapack", "data_pack", "datapacks" -> DlcType.DATA_PACK
            "tacz", "taczpack", "tacz_pack", "tacz_packs" -> DlcType.TACZ_PACK
            "dlcpack", "dlc_pack" -> DlcType.DLC_PACK
            else -> DlcType.UNKNOWN
        }
    }
}
