package com.selladex.dlc_manager.client.required

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcPaths
import java.io.IOException
import java.nio.file.Files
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
 * The .dc helpers here are shared with the remote and redirect loaders, which read the same keys.
 */
object DlcRequiredLoader {
    private val LOGGER = LogUtils.getLogger()
    internal const val FOLDER = "required"

    /** The entries of one root, with dependencies linked within that root. */
    @JvmStatic
    fun load(root: Path): List<DlcRequiredEntry> = readFolder(root.resolve(FOLDER)).also { link(it) }

    internal fun readFolder(dir: Path): List<DlcRequiredEntry> {
        if (!Files.isDirectory(dir)) return emptyList()
        val configs = try {
            Files.list(dir).use { stream ->
                stream.filter { Files.isRegularFile(it) && DlcDcFormatUtil.isDcName(it.fileName.toString()) }.sorted().toList()
            }
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] cannot list required folder {}", dir, e)
            return emptyList()
        }
        return configs.mapNotNull { readEntry(it, dir) }
    }

    private fun readEntry(configPath: Path, dir: Path): DlcRequiredEntry? {
        val config = DlcDcConfigIO.read(configPath, DlcDcConfigIO.Layout.GENERIC) ?: return null
        val base = DlcDcFormatUtil.stripConfigExtension(configPath.fileName.toString())
        val gameDir = DlcPaths.gameDir()
        return DlcRequiredEntry(configPath, dir, base).apply {
            identifier = text(config, "identifier") ?: base
            setName(text(config, "name"))
            setDisplayNames(localized(config, "DisplayName"))
            tips = localized(config, "tips")
            requiredFileName = text(config, "fileName")
            // The screens find the copies in the targets by this name, also in a later session.
            resolvedFileName = requiredFileName
            isInList = flag(config, "inList", true)
            isHidden = flag(config, "hidden", false)
            isUserRemoved = flag(config, "userRemoved", false)
            dependencyIds = strings(config, "dependencies")
            setAppliedTargets(strings(config, "target").mapNotNull { DlcPaths.parsePathLenient(it) }.map { gameDir.resolve(it).normalize() })
            curseforgeProjectId = text(config, "curseforgeProjectId")
            curseforgeFileId = text(config, "curseforgeFileId")
            modrinthProjectId = text(config, "modrinthProjectId")
            modrinthVersionId = text(config, "modrinthVersionId")
            directUrls = strings(config, "url")
        }
    }

    /** Fills each entry's dependencies from its dependency ids; identifiers compare ignoring case. */
    internal fun link(entries: List<DlcRequiredEntry>) {
        val byId = HashMap<String, DlcRequiredEntry>()
        for (entry in entries) byId.putIfAbsent(entry.identifier.lowercase(Locale.ROOT), entry)
        for (entry in entries) {
            entry.dependencies.clear()
            entry.dependencyIds.mapNotNullTo(entry.dependencies) { byId[it.lowercase(Locale.ROOT)] }
        }
    }

    internal fun value(config: JsonObject?, key: String): JsonElement? =
        DlcDcConfigIO.getIgnoreCase(DlcDcConfigIO.getObjectIgnoreCase(config, "basic"), key)
            ?: DlcDcConfigIO.getIgnoreCase(config, key)

    internal fun text(config: JsonObject?, key: String): String? =
        value(config, key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.ifEmpty { null }

    internal fun flag(config: JsonObject?, key: String, default: Boolean): Boolean =
        text(config, key)?.equals("true", ignoreCase = true) ?: default

    /** A list value, or a single value as a list of one. */
    internal fun strings(config: JsonObject?, key: String): List<String> {
        val element = value(config, key) ?: return emptyList()
        val values = if (element.isJsonArray) element.asJsonArray.toList() else listOf(element)
        return values.filter { it.isJsonPrimitive }.map { it.asString.trim() }.filter { it.isNotEmpty() }
    }

    /** A section of texts by language code, e.g. `[DisplayName]` with `en_us = "..."`. */
    internal fun localized(config: JsonObject?, section: String): Map<String, String> {
        val obj = DlcDcConfigIO.getObjectIgnoreCase(config, section) ?: return emptyMap()
        val out = LinkedHashMap<String, String>()
        for ((key, value) in obj.entrySet()) {
            val lang = DlcDcConfigIO.normalizeLangKey(key) ?: continue
            if (value.isJsonPrimitive) out[lang] = value.asString.trimEnd()
        }
        return out
    }

    /** The text for the language, then English, then any; null when there is none. */
    @JvmStatic
    fun localize(texts: Map<String, String>, lang: String?): String? {
        val key = DlcDcConfigIO.normalizeLangKey(lang)
        return (if (key != null) texts[key] else null) ?: texts["en_us"] ?: texts.values.firstOrNull()
    }

    /**
     * Sets a top-level key of a .dc file, replacing its line where it already stands at the top or
     * under `[basic]`, else adding it as the first line, where it is top-level whatever follows.
     */
    internal fun writeKey(config: Path, key: String, value: Any) {
        val literal = if (value is Boolean) value.toString() else "\"" + value.toString()
            .replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
        val line = "$key = $literal"
        val keyLine = Regex("^\\s*[\"']?${Regex.escape(key)}[\"']?\\s*=", RegexOption.IGNORE_CASE)
        try {
            val lines = if (Files.exists(config)) Files.readAllLines(config).toMutableList() else ArrayList()
            var section: String? = null
            var index = -1
            for ((i, raw) in lines.withIndex()) {
                val trimmed = raw.trim()
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    section = trimmed.substring(1, trimmed.length - 1).trim()
                } else if ((section == null || section.equals("basic", ignoreCase = true)) && keyLine.containsMatchIn(raw)) {
                    index = i
                    break
                }
            }
            if (index >= 0) lines[index] = line else lines.add(0, line)
            Files.write(config, lines)
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] cannot write {} to {}", key, config, e)
        }
    }
}
