package com.selladex.dlc_manager.platform

import java.nio.file.Path

/**
 * What the common code needs to know about the loader and the game. A platform module installs
 * its [Services] first thing (Forge: `ForgePlatformServices.init()` in the mod constructor), so
 * everything after that, config loading included, can rely on it.
 */
object CrossPlatformRuntime {

    interface Services {
        fun isDedicatedServer(): Boolean
        fun isModLoaded(modId: String): Boolean
        fun gameDir(): Path
        fun configDir(): Path
        fun languageCode(): String
        fun playerName(): String
        fun playerUuid(): String
        fun mcVersion(): String?
        fun loaderName(): String?
    }

    /**
     * Volatile so that a platform installed on one thread is seen by the others without locking.
     */
    @Volatile
    private var services: Services? = null

    @JvmStatic
    fun install(platform: Services) {
        // A later install replaces the earlier one.
        services = platform
    }

    /**
     * Any call before install throws, so early use fails at once instead of yielding empty paths
     * or names.
     */
    private fun services(): Services =
        services ?: throw IllegalStateException("platform services are not initialised")

    @JvmStatic
    fun isDedicatedServer(): Boolean = services().isDedicatedServer()

    @JvmStatic
    fun isModLoaded(modId: String): Boolean = services().isModLoaded(modId)

    @JvmStatic
    fun gameDir(): Path = services().gameDir()

    @JvmStatic
    fun configDir(): Path = services().configDir()

    /** The game's language code, e.g. `en_us`; a dedicated server has none of its own and says `en_us`. */
    @JvmStatic
    fun languageCode(): String = services().languageCode()

    /** The local user's name, for when no player is in a world. */
    @JvmStatic
    fun playerName(): String = services().playerName()

    @JvmStatic
    fun playerUuid(): String = services().playerUuid()

    @JvmStatic
    fun mcVersion(): String? = services().mcVersion()

    @JvmStatic
    fun loaderName(): String? = services().loaderName()
}
