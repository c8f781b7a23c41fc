package com.selladex.dlc_manager.client.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The saved DLC servers and the key of the one last selected, kept in
 * `<config>/dlc_manager/servers.json`. Passwords are stored as typed. Callers read and write the
 * list both as fields and through the getters, so both forms are here.
 */
object DlcServerList {
    private val LOGGER = LogUtils.getLogger()
    private val GSON = GsonBuilder().setPrettyPrinting().create()

    /**
     * The file's shape: the list and the selected key written together as one JSON object.
     */
    private class Stored {
        var entries: List<DlcServerEntry>? = null
        var lastSelectedKey: String? = null
    }

    @JvmField
    var entries: List<DlcServerEntry> = ArrayList()

    @JvmField
    var lastSelectedKey: String? = null

    @JvmStatic
    fun getEntries(): List<DlcServerEntry> = entries

    @JvmStatic
    fun setEntries(list: List<DlcServerEntry>) {
        // Copies the list, so later changes to the caller's list do not reach the saved entries.
        entries = ArrayList(list)
    }

    @JvmStatic
    fun getLastSelectedKey(): String? = lastSelectedKey

    @JvmStatic
    fun setLastSelectedKey(key: String?) {
        lastSelectedKey = key
    }

    /** A missing or unreadable file gives an empty list. */
    @JvmStatic
    fun load() {
        val file = file()
        val stored = try {
            if (Files.exists(file)) GSON.fromJson(Files.readString(file), Stored::class.java) else null
        } catch (e: Exception) {
            // Only I/O and JSON errors count as an unreadable file; anything else still
            // propagates.
            if (e !is IOException && e !is JsonParseException) throw e
            LOGGER.warn("[dlc-manager] unreadable server list {}", file, e)
            null
        }
        // stored is null for a missing or unreadable file. A JSON null inside the entries array is
        // dropped rather than kept as a null entry.
        entries = ArrayList(stored?.entries.orEmpty().filterNotNull())
        lastSelectedKey = stored?.lastSelectedKey
    }

    @JvmStatic
    fun save() {
        val file = file()
        try {
            Files.createDirectories(file.parent)
            // A failed write is only logged, so the list in memory keeps the edits even when the
            // file does not.
            Files.writeString(file, GSON.toJson(Stored().also { it.entries = entries; it.lastSelectedKey = lastSelectedKey }))
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] failed to save server list {}", file, e)
        }
    }

    private fun file(): Path = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("servers.json")
}
