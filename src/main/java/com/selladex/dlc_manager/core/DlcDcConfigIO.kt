package com.selladex.dlc_manager.core

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.mojang.logging.LogUtils
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Reader of the mod's `.dc` files (pack.dc, DLC sidecars, meta.dc, ...), a TOML-like text turned
 * into a Gson tree:
 * - `#` starts a comment outside quotes;
 * - `[a]` or `[a.b]` opens a section, a nested object, section names in any case;
 * - `key = value`, where a value is a `"string"` (backslash escapes), a `'string'` (none), a
 *   `"""multi-line"""` or `'''multi-line'''` string, `true`/`false`, an array `[x, y]` that may
 *   run over several lines, or a bare word, kept as its text (`any`, `1.20.x`, `3`).
 * The lexing rules are the ones `DlcPackMetadata.readRawModpackValues` re-applies to raw text.
 */
object DlcDcConfigIO {

    /** GENERIC: sections become nested objects under the root, keys before any section sit on the root. */
    enum class Layout { GENERIC }

    private val LOGGER = LogUtils.getLogger()
    /**
     * This matches two or three letters with an optional underscore part, e.g. "en", "en_us",
     * "zh_hant".
     */
    private val LANG_KEY = Regex("^[a-z]{2,3}(_[a-z0-9]+)?$")

    /** The file's tree, or null when it cannot be read or parsed. */
    @JvmStatic
    fun read(path: Path, @Suppress("UNUSED_PARAMETER") layout: Layout): JsonObject? {
        // Any exception, a missing file included, gives null.
        return try {
            parse(Files.readString(path))
        } catch (_: Exception) {
            null
        }
    }

    @JvmStatic
    fun getIgnoreCase(obj: JsonObject?, key: String): JsonElement? {
        if (obj == null) return null
        // An exact key wins. Otherwise the first case-insensitive match in insertion order is
        // used.
        obj.get(key)?.let { return it }
        return obj.entrySet().firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
    }

    @JvmStatic
    fun getObjectIgnoreCase(obj: JsonObject?, key: String): JsonObject? {
        val element = getIgnoreCase(obj, key)
        return if (element != null && element.isJsonObject) element.asJsonObject else null
    }

    @JvmStatic
    fun getStringIgnoreCase(obj: JsonObject?, key: String): String? {
        val element = getIgnoreCase(obj, key)
        return if (element != null && element.isJsonPrimitive) element.asString else null
    }

    /** `en-US` and `EN_us` give `en_us`; anything that is not a language code gives null. */
    @JvmStatic
    fun normalizeLangKey(key: String?): String? {
        if (key.isNullOrBlank()) return null
        val normalized = key.trim().lowercase(Locale.ROOT).replace('-', '_')
        return if (LANG_KEY.matches(normalized)) normalized else null
    }

    /** A key at the top or under `[basic]` (as in DLC sidecars), ignoring case. */
    @JvmStatic
    fun value(config: JsonObject?, key: String): JsonElement? =
        getIgnoreCase(getObjectIgnoreCase(config, "basic"), key)
            ?: getIgnoreCase(config, key)

    @JvmStatic
    fun text(config: JsonObject?, key: String): String? =
        value(config, key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.ifEmpty { null }

    @JvmStatic
    fun flag(config: JsonObject?, key: String, default: Boolean): Boolean =
        text(config, key)?.equals("true", ignoreCase = true) ?: default

    /** A list value, or a single value as a list of one. */
    @JvmStatic
    fun strings(config: JsonObject?, key: String): List<String> {
        val element = value(config, key) ?: return emptyList()
        val values = if (element.isJsonArray) element.asJsonArray.toList() else listOf(element)
        // Nested arrays and objects inside the list are dropped.
        return values.filter { it.isJsonPrimitive }.map { it.asString.trim() }.filter { it.isNotEmpty() }
    }

    /** A section of texts by language code, e.g. `[DisplayName]` with `en_us = "..."`. */
    @JvmStatic
    fun localized(config: JsonObject?, section: String): Map<String, String> {
        val obj = getObjectIgnoreCase(config, section) ?: return emptyMap()
        val out = LinkedHashMap<String, String>()
        for ((key, value) in obj.entrySet()) {
            val lang = normalizeLangKey(key) ?: continue
            // Only trailing whitespace is removed; leading spaces are kept.
            if (value.isJsonPrimitive) out[lang] = value.asString.trimEnd()
        }
        return out
    }

    /** The text for the language, then English, then any; null when there is none. */
    @JvmStatic
    fun localize(texts: Map<String, String>, lang: String?): String? {
        val key = normalizeLangKey(lang)
        // An unparsable lang skips straight to English. With a map from localized, "any" means the
        // first language in file order.
        return (if (key != null) texts[key] else null) ?: texts["en_us"] ?: texts.values.firstOrNull()
    }

    /** The .dc files of a folder in name order; none when it is missing or cannot be listed. */
    @JvmStatic
    fun configFiles(dir: Path): List<Path> {
        if (!Files.isDirectory(dir)) return emptyList()
        return try {
            Files.list(dir).use { stream ->
                stream.filter { Files.isRegularFile(it) && DlcDcFormatUtil.isDcName(it.fileName.toString()) }.sorted().toList()
            }
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] cannot list {}", dir, e)
            emptyList()
        }
    }

    /**
     * Sets a top-level key of a .dc file, replacing its line where it already stands at the top or
     * under `[basic]`, else adding it as the first line, where it is top-level whatever follows.
     */
    @JvmStatic
    fun writeKey(config: Path, key: String, value: Any) {
        // Booleans are written bare and everything else is quoted, so numbers come back as text,
        // as the reader keeps them anyway. Backslashes are escaped first, so the ones added for
        // quotes are not doubled.
        val literal = if (value is Boolean) value.toString() else "\"" + value.toString()
            .replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
        val line = "$key = $literal"
        // Matches the key bare or quoted, in any case, at the start of a line.
        val keyLine = Regex("^\\s*[\"']?${Regex.escape(key)}[\"']?\\s*=", RegexOption.IGNORE_CASE)
        try {
            val lines = if (Files.exists(config)) Files.readAllLines(config).toMutableList() else ArrayList()
            var section: String? = null
            var index = -1
            for ((i, raw) in lines.withIndex()) {
                val trimmed = raw.trim()
                // Sections are tracked so that a same-named key under another section is left
                // alone. A header like [basic.x] does not count as [basic].
                if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                    section = trimmed.substring(1, trimmed.length - 1).trim()
                } else if ((section == null || section.equals("basic", ignoreCase = true)) && keyLine.containsMatchIn(raw)) {
                    index = i
                    break
                }
            }
            if (index >= 0) lines[index] = line else lines.add(0, line)
            // Files.write keeps every other line, comments included, and writes UTF-8.
            Files.write(config, lines)
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] cannot write {} to {}", key, config, e)
        }
    }

    private fun parse(text: String): JsonObject {
        val root = JsonObject()
        var current = root
        val lines = text.lines()
        var index = 0
        while (index < lines.size) {
            val raw = lines[index++]
            // Comments are stripped before the header check, so "[a] # note" still opens section
            // a.
            val stripped = stripComment(raw).trim()
            if (stripped.isEmpty()) continue
            if (stripped.startsWith("[") && stripped.endsWith("]")) {
                current = openSection(root, stripped.substring(1, stripped.length - 1))
                continue
            }
            val eq = stripped.indexOf('=')
            // Lines that are neither a section nor a key are ignored.
            if (eq <= 0) continue
            val key = unquote(stripped.substring(0, eq).trim())
            val valueText = stripped.substring(eq + 1).trim()

            val delimiter = when {
                valueText.startsWith("\"\"\"") -> "\"\"\""
                valueText.startsWith("'''") -> "'''"
                else -> null
            }
            if (delimiter != null) {
                // Multi-line text is taken from the raw lines, so a '#' inside it is kept.
                val body = StringBuilder(raw.substring(raw.indexOf(delimiter, raw.indexOf('=')) + 3))
                var end = body.indexOf(delimiter)
                // An unterminated string runs to the end of the file.
                while (end < 0 && index < lines.size) {
                    body.append('\n').append(lines[index++])
                    end = body.indexOf(delimiter)
                }
                var value = if (end >= 0) body.substring(0, end) else body.toString()
                // A line break right after the opening quotes is not part of the text.
                if (value.startsWith("\n")) value = value.substring(1)
                // A ''' string keeps backslashes as they are.
                current.add(key, JsonPrimitive(if (delimiter == "'''") value else unescape(value)))
                continue
            }

            val value = StringBuilder(valueText)
            // An array left open continues on the following lines until one ends with "]".
            while (value.startsWith("[") && !value.endsWith("]") && index < lines.size) {
                value.append('\n').append(stripComment(lines[index++]).trim())
            }
            // A repeated key in the same section replaces the earlier value.
            current.add(key, parseValue(value.toString()))
        }
        return root
    }

    private fun openSection(root: JsonObject, name: String): JsonObject {
        var obj = root
        for (part in splitUnquoted(name, '.')) {
            val key = unquote(part.trim())
            // Sections merge regardless of case, so [Basic] and later [basic] fill one object. A
            // non-object value under that name is replaced.
            val existing = getIgnoreCase(obj, key)
            obj = if (existing != null && existing.isJsonObject) {
                existing.asJsonObject
            } else {
                JsonObject().also { obj.add(key, it) }
            }
        }
        return obj
    }

    private fun parseValue(text: String): JsonElement {
        if (text.startsWith("[") && text.endsWith("]")) {
            val array = JsonArray()
            splitUnquoted(text.substring(1, text.length - 1), ',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach { array.add(parseScalar(it)) }
            return array
        }
        return parseScalar(text)
    }

    private fun parseScalar(text: String): JsonElement {
        // Other bare words stay strings, e.g. 3 gives "3", not a number.
        if (text.equals("true", ignoreCase = true)) return JsonPrimitive(true)
        if (text.equals("false", ignoreCase = true)) return JsonPrimitive(false)
        return JsonPrimitive(unquote(text))
    }

    /** `"a\"b"` gives `a"b`, `'a'` gives `a`; unquoted text is returned as it is. */
    private fun unquote(text: String): String {
        // Text after the closing quote is dropped, e.g. `"a" x` gives a. An unterminated quote
        // takes the rest.
        if (text.length >= 2 && text.startsWith("\"")) {
            val end = closingQuote(text, '"')
            return unescape(text.substring(1, if (end > 0) end else text.length))
        }
        if (text.length >= 2 && text.startsWith("'")) {
            val end = text.indexOf('\'', 1)
            return text.substring(1, if (end > 0) end else text.length)
        }
        return text
    }

    private fun closingQuote(text: String, quote: Char): Int {
        var escaped = false
        for (i in 1 until text.length) {
            val ch = text[i]
            when {
                escaped -> escaped = false
                ch == '\\' -> escaped = true
                ch == quote -> return i
            }
        }
        return -1
    }

    private fun unescape(text: String): String {
        if (!text.contains('\\')) return text
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val ch = text[i++]
            // A lone trailing backslash is kept as it is.
            if (ch != '\\' || i >= text.length) {
                out.append(ch)
                continue
            }
            when (val next = text[i++]) {
                'n' -> out.append('\n')
                't' -> out.append('\t')
                'r' -> out.append('\r')
                'u' -> if (i + 4 <= text.length) {
                    out.append(text.substring(i, i + 4).toInt(16).toChar())
                    i += 4
                } else {
                    out.append(next)
                }
                else -> out.append(next)
            }
        }
        return out.toString()
    }

    /** Splits at [separator] outside quotes; backslash escapes count only inside double quotes. */
    private fun splitUnquoted(text: String, separator: Char): List<String> {
        val out = mutableListOf<String>()
        val current = StringBuilder()
        var quote = '\u0000'
        var escaped = false
        for (ch in text) {
            when {
                escaped -> {
                    current.append(ch)
                    escaped = false
                }
                quote != '\u0000' -> {
                    current.append(ch)
                    when {
                        quote == '"' && ch == '\\' -> escaped = true
                        ch == quote -> quote = '\u0000'
                    }
                }
                ch == '"' || ch == '\'' -> {
                    quote = ch
                    current.append(ch)
                }
                ch == separator -> {
                    out.add(current.toString())
                    current.setLength(0)
                }
                else -> current.append(ch)
            }
        }
        out.add(current.toString())
        return out
    }

    private fun stripComment(line: String): String {
        var quote = '\u0000'
        var escaped = false
        for (i in line.indices) {
            val ch = line[i]
            when {
                escaped -> escaped = false
                quote != '\u0000' -> when {
                    quote == '"' && ch == '\\' -> escaped = true
                    ch == quote -> quote = '\u0000'
                }
                ch == '"' || ch == '\'' -> quote = ch
                // For example, `a = "x#y" # note` gives `a = "x#y" `.
                ch == '#' -> return line.substring(0, i)
            }
        }
        return line
    }
}
