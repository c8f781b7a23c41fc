package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.google.gson.JsonElement
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The record of one installed pack, `<dlcRoot>/tmp/pack/<identifier>/meta.dc`:
 *
 *     [pack]
 *     identifier = "example"
 *     version = "1.2.0"
 *     order = "3"
 *     files = ["config/example.toml", "mods/example.jar"]
 *
 * `files` are the files the pack put into the game folder, relative to it with '/' separators.
 * `order` counts installs: of the packs that list one file, the one with the highest order wrote
 * the copy now in place.
 */
class DlcPackMeta(
    @JvmField val identifier: String,
    @JvmField val version: String,
    @JvmField val order: Long,
    @JvmField val files: List<String>,
) {
    fun save(path: Path) {
        // order is written as a quoted string like the other values; load reads it back with
        // toLongOrNull, so a missing or malformed order becomes 0.
        writeDc(path, "pack", linkedMapOf("identifier" to identifier, "version" to version, "order" to order.toString(), "files" to files))
    }

    companion object {
        @JvmStatic
        fun load(path: Path): DlcPackMeta? {
            // A missing record is not an error: the caller gets null, the same as for an
            // unreadable one.
            if (!Files.isRegularFile(path)) return null
            return try {
                val section = DlcDcConfigIO.getObjectIgnoreCase(DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC), "pack")
                val identifier = DlcDcConfigIO.getStringIgnoreCase(section, "identifier")?.trim()
                val version = DlcDcConfigIO.getStringIgnoreCase(section, "version")?.trim()
                // A record without a valid identifier or with a blank version is dropped as a
                // whole, so no partly filled DlcPackMeta is built.
                if (!DlcPackMetadata.isValidIdentifier(identifier) || version.isNullOrEmpty()) return null
                DlcPackMeta(
                    identifier!!,
                    version,
                    DlcDcConfigIO.getStringIgnoreCase(section, "order")?.trim()?.toLongOrNull() ?: 0L,
                    readStrings(DlcDcConfigIO.getIgnoreCase(section, "files")),
                )
            } catch (_: Exception) {
                // Any failure while reading or parsing counts as no record.
                null
            }
        }

        internal fun readStrings(element: JsonElement?): List<String> {
            if (element == null || !element.isJsonArray) return emptyList()
            // Numbers and booleans are kept as their text; nulls, nested arrays and objects are
            // skipped, so a missing or non-array value gives an empty list.
            return element.asJsonArray.mapNotNull { item -> if (item.isJsonPrimitive) item.asString else null }
        }

        /**
         * Writes one `[section]` of string and string-list values in the `.dc` syntax that
         * DlcDcConfigIO reads. The text goes to a sibling file first and is moved into place, so
         * a crash leaves either the old file or the new one.
         */
        internal fun writeDc(path: Path, section: String, values: Map<String, Any>) {
            val text = StringBuilder("[").append(section).append("]\n")
            values.forEach { (key, value) ->
                text.append(key).append(" = ")
                if (value is List<*>) {
                    text.append("[")
                    // ["a", "b"] becomes "[\n  \"a\",\n  \"b\"\n]"; an empty list becomes "[]".
                    value.forEachIndexed { index, item -> text.append(if (index == 0) "\n  " else ",\n  ").append(quote(item.toString())) }
                    text.append(if (value.isEmpty()) "]\n" else "\n]\n")
                } else {
                    text.append(quote(value.toString())).append('\n')
                }
            }
            Files.createDirectories(path.parent)
            // The temp file sits next to the target so the atomic move stays on one file system; a
            // .tmp left by an earlier crash is overwritten.
            val temp = path.resolveSibling(path.fileName.toString() + ".tmp")
            Files.writeString(temp, text)
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }

        /**
         * Backslashes are escaped before quotes so the backslash added for a quote is not doubled:
         * a"b\c becomes "a\"b\\c".
         */
        private fun quote(value: String): String = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}
