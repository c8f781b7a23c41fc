/*
 * Turns a pack.dc config into a DlcPackMetadata, validating the identifier and version, filling
 * defaults for missing fields, and reporting the outcome as a Result. It also offers static
 * helpers that match version and string rules against current values. read(Path) passes both the
 * parsed object and the raw file text on, and the raw text is scanned again on its own to tell
 * whether a modpack "any" was written unquoted. Localized names and descriptions are stored per
 * normalized language key and resolved on request. Links are fixed at parse time, with the runtime
 * language's sub-table layered over the defaults.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.Locale
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.max
import net.minecraft.network.chat.Component

/**
 * Built by read() with defaults already applied: authors becomes "Unknown Author" and the modpack,
 * base and dlc lists become "any" when empty, while dependencies and conflicts may stay empty.
 */
class DlcPackMetadata(
    @JvmField val identifier: String,
    @JvmField val version: String,
    @JvmField val gameVersion: String,
    @JvmField val modLoader: String,
    @JvmField val authors: List<String>,
    @JvmField val modpacks: List<String>,
    @JvmField val modpackAnyWildcard: Boolean,
    @JvmField val baseVersions: List<String>,
    @JvmField val dlcVersions: List<String>,
    @JvmField val displayNames: Map<String, String>,
    @JvmField val descriptions: Map<String, String>,
    @JvmField val links: Map<String, String>,
    @JvmField val dependencies: List<String>,
    @JvmField val conflicts: List<String>,
) {
    /**
     * Exactly one of metadata or error is non-null, because the constructor is private and the two
     * factories are the only way to build one.
     */
    class Result private constructor(
        @JvmField val valid: Boolean,
        @JvmField val metadata: DlcPackMetadata?,
        @JvmField val error: String?,
    ) {
        companion object {
            @JvmStatic
            fun valid(metadata: DlcPackMetadata): Result = Result(true, metadata, null)

            @JvmStatic
            fun invalid(error: String): Result = Result(false, null, error)
        }
    }

    /**
     * Falls back to the identifier, so a pack with no usable name still shows something; the
     * description below falls back to an empty string instead.
     */
    fun resolveDisplayName(lang: String?): String = resolveLocalized(displayNames, lang, identifier)

    fun resolveDescription(lang: String?): String = resolveLocalized(descriptions, lang, "")

    fun displayNameComponent(lang: String?): Component = DlcTextFormatter.parse(resolveDisplayName(lang))

    fun descriptionComponent(lang: String?): Component =
        DlcMarkdownRenderer.renderMarkdownComponent(resolveDescription(lang))

    companion object {
        // Only these link keys are copied; any other key under links is ignored.
        private val LINK_KEYS: Set<String> = setOf("homepage", "issue", "sponsor")
        // Accepts dotted numbers with an optional suffix after - or +: "1.2.3", "1.0-beta.2" and
        // "2+build_7" match, while "v1.0" and "1..2" do not.
        private val VERSION_PATTERN: Regex = Regex("^\\d+(?:\\.\\d+)*(?:[-+][A-Za-z0-9_.-]+)?$")
        private val FORBIDDEN_IDENTIFIER_CHARS: Set<Char> = setOf('/', '\\', ':', '*', '?', '"', '<', '>', '|', '\u0000')

        @JvmStatic
        fun read(obj: JsonObject?): Result = read(obj, null)

        @JvmStatic
        fun read(path: Path?): Result {
            if (path == null) return Result.invalid("missing pack.dc")
            // A failed text read leaves source null, and the modpack wildcard check then treats
            // any "any" as bare.
            val source = try {
                Files.readString(path)
            } catch (_: Exception) {
                null
            }
            return read(DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC), source)
        }

        @JvmStatic
        fun read(obj: JsonObject?, sourceText: String?): Result {
            // The identifier is checked before the version, so only the first failure is reported.
            if (obj == null) return Result.invalid("missing pack.dc")

            val basic = DlcDcConfigIO.getObjectIgnoreCase(obj, "basic")

            val identifier = DlcDcConfigIO.getStringIgnoreCase(basic, "identifier")?.trim()
            if (!isValidIdentifier(identifier)) return Result.invalid("invalid identifier")

            val version = DlcDcConfigIO.getStringIgnoreCase(basic, "version")?.trim()
            if (!isValidVersion(version)) return Result.invalid("invalid version")

            val modpack = DlcDcConfigIO.getObjectIgnoreCase(obj, "modpack")

            val modpackValues = readStringList(DlcDcConfigIO.getIgnoreCase(modpack, "modpack"))

            // The non-null assertions hold because both validators return false for null.
            val metadata = DlcPackMetadata(
                identifier!!,
                version!!,
                DlcDcConfigIO.getStringIgnoreCase(basic, "gameVersion")?.trim() ?: "",
                DlcDcConfigIO.getStringIgnoreCase(basic, "modLoader")?.trim() ?: "",
                readStringList(DlcDcConfigIO.getIgnoreCase(basic, "author")).ifEmpty { listOf("Unknown Author") },
                modpackValues.ifEmpty { listOf("any") },
                resolveModpackAnyWildcard(modpackValues, sourceText),
                readStringList(DlcDcConfigIO.getIgnoreCase(modpack, "base")).ifEmpty { listOf("any") },
                readStringList(DlcDcConfigIO.getIgnoreCase(modpack, "dlc")).ifEmpty { listOf("any") },
                readLocalized(DlcDcConfigIO.getObjectIgnoreCase(obj, "DisplayName")),
                readLocalized(DlcDcConfigIO.getObjectIgnoreCase(obj, "description")),
                readLinks(obj),
                readStringSection(DlcDcConfigIO.getIgnoreCase(obj, "dependencies")),
                readStringSection(DlcDcConfigIO.getIgnoreCase(obj, "conflicts")),
            )
            return Result.valid(metadata)
        }

        @JvmStatic
        fun isValidIdentifier(value: String?): Boolean {
            if (value.isNullOrBlank()) return false
            if (value != value.trim()) return false
            if (value.any { it.code < 0x20 || it in FORBIDDEN_IDENTIFIER_CHARS }) return false
            return try {
                Path.of(value)
                true
            } catch (_: InvalidPathException) {
                false
            }
        }

        @JvmStatic
        fun isValidVersion(value: String?): Boolean {
            if (value.isNullOrBlank()) return false
            // Unlike the identifier check, surrounding whitespace is trimmed here rather than
            // rejected.
            return VERSION_PATTERN.matches(value.trim())
        }

        @JvmStatic
        fun versionMatches(rule: String?, current: String?): Boolean {
            val normalizedRule = rule?.trim()
            if (normalizedRule.isNullOrEmpty() || normalizedRule.equals("any", ignoreCase = true)) return true

            val normalizedCurrent = current?.trim()
            if (normalizedCurrent.isNullOrEmpty()) return false

            if (normalizedRule.endsWith(".x", ignoreCase = true)) {
                // Only the "x" is cut off and the dot stays, so "1.20.x" matches "1.20.4" but
                // neither "1.20" nor "1.200".
                return normalizedCurrent.startsWith(normalizedRule.substring(0, normalizedRule.length - 1))
            }

            // limit = 2 splits only at the first "~". "1.19~1.20.1" bounds both sides, "~1.20"
            // sets only an upper bound, and in "a~b~c" the right bound is "b~c".
            val range = normalizedRule.split("~", limit = 2)
            if (range.size == 2) {
                val left = range[0].trim()
                val right = range[1].trim()
                if (left.isNotEmpty() && compareVersions(normalizedCurrent, left) < 0) return false
                if (right.isNotEmpty() && compareVersions(normalizedCurrent, right) > 0) return false
                return true
            }

            return normalizedCurrent == normalizedRule
        }

        @JvmStatic
        fun anyVersionMatches(rules: List<String>?, current: String?): Boolean {
            // An empty or null rule list places no restriction.
            if (rules.isNullOrEmpty()) return true
            return rules.any { rule -> versionMatches(rule, current) }
        }

        @JvmStatic
        fun anyStringMatches(rules: List<String>?, current: String?): Boolean = anyStringMatches(rules, current, true)

        @JvmStatic
        fun anyStringMatches(rules: List<String>?, current: String?, allowAnyWildcard: Boolean): Boolean {
            if (rules.isNullOrEmpty()) return true
            val normalizedCurrent = current?.trim() ?: ""
            if (normalizedCurrent.isEmpty()) return allowAnyWildcard && rules.any { it.trim().equals("any", ignoreCase = true) }
            return rules.any { rule ->
                val normalizedRule = rule.trim()
                normalizedRule.isEmpty() ||
                    (allowAnyWildcard && normalizedRule.equals("any", ignoreCase = true)) ||
                    normalizedCurrent.equals(normalizedRule, ignoreCase = true)
            }
        }

        @JvmStatic
        fun stringRuleMatches(rule: String?, current: String?): Boolean {
            val normalizedRule = rule?.trim() ?: ""
            if (normalizedRule.isEmpty() || normalizedRule.equals("any", ignoreCase = true)) return true
            val normalizedCurrent = current?.trim() ?: ""
            return normalizedCurrent.isNotEmpty() && normalizedCurrent.equals(normalizedRule, ignoreCase = true)
        }

        @JvmStatic
        fun compareVersionStrings(left: String?, right: String?): Int =
            compareVersions(left?.trim() ?: "", right?.trim() ?: "")

        // Lookup order is the requested language, then en_us, then the first non-blank value in
        // insertion order, then the fallback. Blank entries are skipped at each step.
        private fun resolveLocalized(values: Map<String, String>, lang: String?, fallback: String): String {
            if (values.isEmpty()) return fallback
            val current = DlcDcConfigIO.normalizeLangKey(lang)
            if (!current.isNullOrBlank()) {
                values[current]?.let { if (it.isNotBlank()) return it }
            }
            values["en_us"]?.let { if (it.isNotBlank()) return it }
            return values.values.firstOrNull { it.isNotBlank() } ?: fallback
        }

        // Keys that normalize to null and non-primitive values are dropped. Only trailing
        // whitespace is trimmed, and if two keys normalize to the same language the later one
        // wins.
        private fun readLocalized(obj: JsonObject?): Map<String, String> {
            if (obj == null) return emptyMap()
            val out = linkedMapOf<String, String>()
            obj.entrySet().forEach { (key, value) ->
                val lang = DlcDcConfigIO.normalizeLangKey(key) ?: return@forEach
                primitiveString(value)?.let { out[lang] = it.trimEnd() }
            }
            return out
        }

        // Top-level links are read first, then the sub-table named after the current language
        // overwrites the same keys. The language is read once here, so a later language change
        // does not update the stored links.
        private fun readLinks(root: JsonObject?): Map<String, String> {
            if (root == null) return emptyMap()
            val out = linkedMapOf<String, String>()
            val links = DlcDcConfigIO.getObjectIgnoreCase(root, "links")
            readLinksInto(out, links)
            val lang = DlcDcConfigIO.normalizeLangKey(CrossPlatformRuntime.languageCode())
            if (!lang.isNullOrBlank()) {
                readLinksInto(out, DlcDcConfigIO.getObjectIgnoreCase(links, lang))
            }
            return out
        }

        private fun readLinksInto(out: MutableMap<String, String>, obj: JsonObject?) {
            if (obj == null) return
            LINK_KEYS.forEach { key ->
                val value = DlcDcConfigIO.getStringIgnoreCase(obj, key)?.trim()
                if (!value.isNullOrEmpty()) out[key] = value
            }
        }

        // Accepts a single primitive or an array of them. Numbers and booleans become their string
        // form, and blank entries are dropped.
        private fun readStringList(element: JsonElement?): List<String> {
            if (element == null || element.isJsonNull) return emptyList()
            if (element.isJsonArray) return readStringArray(element.asJsonArray)
            val value = primitiveString(element)?.trim()
            return if (value.isNullOrEmpty()) emptyList() else listOf(value)
        }

        // A table is flattened entry by entry: a string or array value adds its items, a sub-table
        // adds its identifier field, and otherwise the key itself is used. For example {a = "x", b
        // = {identifier = "y"}, c = {}, d = ""} gives [x, y, c, d].
        private fun readStringSection(element: JsonElement?): List<String> {
            if (element == null || element.isJsonNull) return emptyList()
            if (!element.isJsonObject) return readStringList(element)
            val out = mutableListOf<String>()
            element.asJsonObject.entrySet().forEach { (key, value) ->
                val values = readStringList(value)
                if (values.isNotEmpty()) {
                    out.addAll(values)
                } else if (value != null && value.isJsonObject) {
                    val identifier = DlcDcConfigIO.getStringIgnoreCase(value.asJsonObject, "identifier")?.trim()
                    if (!identifier.isNullOrEmpty()) {
                        out.add(identifier)
                    } else if (key.isNotBlank()) {
                        out.add(key.trim())
                    }
                } else if (key.isNotBlank()) {
                    out.add(key.trim())
                }
            }
            return out
        }

        private fun readStringArray(array: JsonArray): MutableList<String> {
            val out = mutableListOf<String>()
            array.forEach { item ->
                val value = primitiveString(item)?.trim()
                if (!value.isNullOrEmpty()) out.add(value)
            }
            return out
        }

        // An empty list defaults to the wildcard, and a list without "any" never has one.
        // Otherwise the raw text decides. If no raw values are found the result is true, and if
        // "any" appears only quoted the result is false, so it is a literal pack name.
        private fun resolveModpackAnyWildcard(values: List<String>, sourceText: String?): Boolean {
            if (values.isEmpty()) return true
            if (values.none { it.trim().equals("any", ignoreCase = true) }) return false

            val rawValues = readRawModpackValues(sourceText)
            if (rawValues.isEmpty()) return true
            return rawValues.any { isBareAnyToken(it) }
        }

        // Reads the raw modpack values from the source text with their quotes kept,
        // so an unquoted any can be told apart from a quoted one.
        private fun readRawModpackValues(sourceText: String?): List<String> {
            if (sourceText.isNullOrBlank()) return emptyList()
            val lines = sourceText.lines()
            val out = mutableListOf<String>()
            var inModpack = false

            var index = 0
            while (index < lines.size) {
                val stripped = stripComment(lines[index]).trim()
                // Any section header resets the flag, so only lines under a header named modpack,
                // quoted or not, are scanned. Keys in the document before the first header are
                // ignored.
                if (stripped.startsWith("[") && stripped.endsWith("]")) {
                    inModpack = stripped.substring(1, stripped.length - 1).trim().trim('"', '\'').equals("modpack", ignoreCase = true)
                    index++
                    continue
                }

                if (inModpack) {
                    val eq = stripped.indexOf('=')
                    // eq > 0 requires a non-empty key before the equals sign.
                    if (eq > 0 && stripped.substring(0, eq).trim().equals("modpack", ignoreCase = true)) {
                        val valueText = StringBuilder(stripped.substring(eq + 1).trim())
                        // A value that opens a bracket keeps pulling in later comment-stripped
                        // lines until the accumulated text ends with "]" or the file ends.
                        while (valueText.toString().trimStart().startsWith("[") && !valueText.toString().trimEnd().endsWith("]") && index + 1 < lines.size) {
                            index++
                            valueText.append('\n').append(stripComment(lines[index]).trim())
                        }
                        out.addAll(splitRawValues(valueText.toString()))
                    }
                }
                index++
            }
            return out
        }

        // Splits an array literal at commas that are not inside quotes, and keeps each token's
        // quotes and escapes. For example ["a, b", any] gives the tokens "a, b" (quotes kept) and
        // any. A value without brackets comes back as one token, and empty tokens, such as after a
        // trailing comma, are dropped.
        private fun splitRawValues(raw: String): List<String> {
            val value = raw.trim()
            if (value.startsWith("[") && value.endsWith("]")) {
                val inner = value.substring(1, value.length - 1)
                val out = mutableListOf<String>()
                val current = StringBuilder()
                var quote = '\u0000'
                var escaped = false

                inner.forEach { ch ->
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
                        ch == ',' -> {
                            current.toString().trim().takeIf { it.isNotEmpty() }?.let(out::add)
                            current.setLength(0)
                        }
                        else -> current.append(ch)
                    }
                }

                current.toString().trim().takeIf { it.isNotEmpty() }?.let(out::add)
                return out
            }
            return listOf(value)
        }

        // Cuts the line at the first # that is outside quotes, using the same quote and escape
        // rules as splitRawValues, so a # inside a string value is kept.
        private fun stripComment(line: String): String {
            var quote = '\u0000'
            var escaped = false
            for (i in line.indices) {
                val ch = line[i]
                when {
                    escaped -> {
                        escaped = false
                    }
                    quote != '\u0000' -> {
                        when {
                            quote == '"' && ch == '\\' -> escaped = true
                            ch == quote -> quote = '\u0000'
                        }
                    }
                    ch == '"' || ch == '\'' -> quote = ch
                    ch == '#' -> return line.substring(0, i)
                }
            }
            return line
        }

        private fun isBareAnyToken(raw: String): Boolean {
            return raw.trim().equals("any", ignoreCase = true)
        }

        // Returns null for objects, arrays and JSON null, so callers skip those values instead of
        // failing.
        private fun primitiveString(element: JsonElement?): String? {
            if (element == null || !element.isJsonPrimitive) return null
            return try { element.asString } catch (_: Exception) { null }
        }

        // Splits on ".", "+", "_" and "-" after lowercasing, and pads the shorter list with "0",
        // so "1.0" equals "1" and "1.20" is below "1.20.1". Parts are compared as numbers when
        // both are numeric, so "1.10" is above "1.9", and as text otherwise.
        private fun compareVersions(left: String, right: String): Int {
            val leftParts = left.lowercase(Locale.ROOT).split(Regex("[.+_-]"))
            val rightParts = right.lowercase(Locale.ROOT).split(Regex("[.+_-]"))
            val count = max(leftParts.size, rightParts.size)
            for (i in 0 until count) {
                val l = leftParts.getOrNull(i) ?: "0"
                val r = rightParts.getOrNull(i) ?: "0"
                val ln = l.toLongOrNull()
                val rn = r.toLongOrNull()
                val cmp = if (ln != null && rn != null) ln.compareTo(rn) else l.compareTo(r)
                if (cmp != 0) return cmp
            }
            return 0
        }
    }
}
