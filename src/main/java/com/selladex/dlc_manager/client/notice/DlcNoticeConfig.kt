package com.selladex.dlc_manager.client.notice

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * The pack author's notice, from `<dlcRoot>/notice.dc` (the mod's .dc format); no file, no notice.
 * Keys: `enabled` (default true) and `showFrequency` (`once`: shown by itself the first time only;
 * `always`, the default: each time, until the user ticks "never show"); the sections `[title]`,
 * `[contents]` (Markdown) and `[contentUrl]` (an address whose text replaces the contents), each by
 * language (`en_us = "..."`), and `[subhead]` with `enabled` (default true) beside its texts by
 * language. Texts resolve in the asked language, then English, then any.
 *
 * The user's side, "never show" and whether a ONCE notice was shown, is kept in
 * `<config>/dlc_manager/notice.json`. load() runs every frame, so it hands out one instance until
 * the notice file changes.
 */
class DlcNoticeConfig private constructor(
    val isNoticeEnabled: Boolean,
    val showFrequency: ShowFrequency,
    val title: LocalizedText,
    val subhead: Subhead,
    val contents: LocalizedText,
    private val contentUrls: LocalizedText,
    private val state: UserState
) {
    enum class ShowFrequency {
        ONCE,
        ALWAYS
    }

    class LocalizedText(private val texts: Map<String, String>) {
        /**
         * A section with no text in any language resolves to "".
         */
        fun resolve(lang: String?): String = DlcDcConfigIO.localize(texts, lang) ?: ""
    }

    class Subhead(val enabled: Boolean, val text: LocalizedText)

    private class UserState {
        var neverShow: Boolean = false
        var shown: Boolean = false
    }

    var isNeverShow: Boolean
        get() = state.neverShow
        set(value) {
            // This is kept in memory only, and save() is what keeps it. A reload rereads
            // notice.json, so an unsaved change is lost once notice.dc changes.
            state.neverShow = value
        }

    internal val isShown: Boolean
        get() = state.shown

    internal fun markShown() {
        // Saved at once, unlike isNeverShow.
        state.shown = true
        save()
    }

    fun save() {
        val file = stateFile()
        try {
            Files.createDirectories(file.parent)
            Files.writeString(file, GSON.toJson(state))
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] failed to save notice state {}", file, e)
        }
    }

    /** Blank when the language has no address, in which case the local contents are shown. */
    fun getContentUrl(lang: String): String = contentUrls.resolve(lang).trim()

    /** Fetches the text at the language's address (blocking); blank when there is none or it fails. */
    fun resolveContents(lang: String): String {
        val url = getContentUrl(lang)
        if (url.isBlank()) return ""
        var connection: HttpURLConnection? = null
        return try {
            connection = URI.create(url).toURL().openConnection() as HttpURLConnection
            connection.connectTimeout = DlcConfig.getConnectTimeoutMs()
            connection.readTimeout = DlcConfig.getConnectTimeoutMs()
            connection.setRequestProperty("User-Agent", "DLC-Manager")
            // Any status outside 200–299 gives blank text, so the local contents show.
            if (connection.responseCode / 100 != 2) {
                LOGGER.warn("[dlc-manager] notice text {} answered {}", url, connection.responseCode)
                ""
            } else {
                // The body is read as UTF-8, whatever charset the server declares.
                connection.inputStream.use { String(it.readAllBytes(), StandardCharsets.UTF_8) }
            }
        } catch (e: Exception) {
            // Only I/O failures and a malformed address become blank; any other exception
            // propagates.
            if (e !is IOException && e !is IllegalArgumentException) throw e
            LOGGER.warn("[dlc-manager] cannot fetch notice text {}", url, e)
            ""
        } finally {
            // Runs on every path, including a failed status.
            connection?.disconnect()
        }
    }

    companion object {
        private val LOGGER = LogUtils.getLogger()
        private val GSON = GsonBuilder().setPrettyPrinting().create()

        @Volatile
        private var cached: DlcNoticeConfig? = null

        @Volatile
        private var cachedKey: Any? = null

        @JvmStatic
        fun load(): DlcNoticeConfig {
            val file = DlcPaths.dlcRoot().resolve("notice.dc")
            // A missing notice file gives a null stamp, which read() takes as no file, so the
            // notice is disabled.
            val stamp = try {
                Files.getLastModifiedTime(file)
            } catch (_: IOException) {
                null
            }
            val key = listOf(file, stamp, stateFile())
            // The key changes when notice.dc is edited, created or deleted, or when the config
            // folder moves. Only then is the file read again; otherwise the same instance comes
            // back with its in-memory user state.
            cached?.let { if (key == cachedKey) return it }
            val config = read(file, stamp != null)
            cached = config
            cachedKey = key
            return config
        }

        private fun read(file: Path, exists: Boolean): DlcNoticeConfig {
            val config = if (exists) DlcDcConfigIO.read(file, DlcDcConfigIO.Layout.GENERIC) else null
            val subhead = DlcDcConfigIO.getObjectIgnoreCase(config, "subhead")
            // With no file the notice is disabled whatever the sections say. Any showFrequency
            // other than "once" (case ignored), or none at all, means ALWAYS. The subhead is on
            // only when its section exists.
            return DlcNoticeConfig(
                config != null && flag(config, "enabled", true),
                if (DlcDcConfigIO.getStringIgnoreCase(config, "showFrequency").equals("once", ignoreCase = true)) {
                    ShowFrequency.ONCE
                } else {
                    ShowFrequency.ALWAYS
                },
                localized(config, "title"),
                Subhead(subhead != null && flag(subhead, "enabled", true), localized(config, "subhead")),
                localized(config, "contents"),
                localized(config, "contentUrl"),
                readState()
            )
        }

        /**
         * Only a missing key gives the default. Any value other than "true" (trimmed, case
         * ignored) reads false, so "enabled = yes" turns it off.
         */
        private fun flag(obj: JsonObject, key: String, default: Boolean): Boolean =
            DlcDcConfigIO.getStringIgnoreCase(obj, key)?.trim()?.equals("true", ignoreCase = true) ?: default

        private fun localized(config: JsonObject?, section: String) = LocalizedText(DlcDcConfigIO.localized(config, section))

        private fun readState(): UserState {
            val file = stateFile()
            if (!Files.exists(file)) return UserState()
            return try {
                // An empty state file parses to null and starts afresh.
                GSON.fromJson(Files.readString(file), UserState::class.java) ?: UserState()
            } catch (e: Exception) {
                // Only I/O and JSON errors reset the state; other exceptions propagate.
                if (e !is IOException && e !is JsonParseException) throw e
                LOGGER.warn("[dlc-manager] unreadable notice state {}, starting afresh", file, e)
                UserState()
            }
        }

        private fun stateFile(): Path = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("notice.json")
    }
}
