package com.selladex.dlc_manager.core

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * What was last applied, per item id: whether it is on and where its files were put. Kept in
 * `<config>/dlc_manager/state.json`. An id without an entry counts as applied disabled.
 */
object DlcStateConfig {
    private val LOGGER = LogUtils.getLogger()
    private val GSON = GsonBuilder().setPrettyPrinting().create()
    private val MAP_TYPE = object : TypeToken<LinkedHashMap<String, DlcState>>() {}.type

    class DlcState {
        var enabled: Boolean = false
        /** Stored paths: game-dir relative inside the game dir, absolute otherwise. */
        var appliedTargets: List<String>? = emptyList()
    }

    /**
     * Replaced as a whole by load(); it is private, and every method touching it is synchronized.
     */
    private var states = LinkedHashMap<String, DlcState>()

    @JvmStatic
    @Synchronized
    fun load() {
        val file = file()
        states = try {
            // A file holding just JSON null makes Gson return null, which is read as empty.
            if (Files.exists(file)) GSON.fromJson(Files.readString(file), MAP_TYPE) ?: LinkedHashMap() else LinkedHashMap()
        } catch (e: Exception) {
            // Only read and parse failures fall back to empty; anything else is rethrown.
            if (e !is IOException && e !is JsonParseException) throw e
            LOGGER.warn("[dlc-manager] unreadable DLC state {}, starting empty", file, e)
            LinkedHashMap()
        }
    }

    @JvmStatic
    @Synchronized
    fun save() {
        val file = file()
        try {
            Files.createDirectories(file.parent)
            Files.writeString(file, GSON.toJson(states, MAP_TYPE))
        } catch (e: IOException) {
            // A failed save only logs; the in-memory state is kept, and the file stays behind
            // until a later save succeeds.
            LOGGER.warn("[dlc-manager] failed to save DLC state {}", file, e)
        }
    }

    @JvmStatic
    @Synchronized
    fun getState(id: String): DlcState? = states[id]

    @JvmStatic
    @Synchronized
    fun setState(id: String, state: DlcState) {
        // The object itself is stored, so changing it afterwards changes what the next save
        // writes.
        states[id] = state
    }

    private fun file(): Path = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("state.json")
}
