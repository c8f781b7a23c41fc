package com.selladex.dlc_manager.platform.forge

import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import net.minecraft.client.Minecraft
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.ModList
import net.minecraftforge.fml.loading.FMLEnvironment
import net.minecraftforge.fml.loading.FMLPaths
import java.nio.file.Path
import java.util.UUID

/**
 * Backs [CrossPlatformRuntime] with Forge. Client facts (language, player) are read through
 * [ClientFacts], which is only loaded on the physical client, so a dedicated server never touches
 * client classes.
 */
object ForgePlatformServices : CrossPlatformRuntime.Services {
    private const val MC_VERSION = "1.20.1"
    private const val LOADER = "forge"
    private const val SERVER_LANGUAGE = "en_us"
    private const val SERVER_PLAYER = "Server"
    private const val CLIENT_PLAYER = "Player"

    @JvmStatic
    fun init() {
        CrossPlatformRuntime.install(this)
    }

    override fun isDedicatedServer(): Boolean = FMLEnvironment.dist == Dist.DEDICATED_SERVER

    override fun isModLoaded(modId: String): Boolean = ModList.get().isLoaded(modId)

    override fun gameDir(): Path = FMLPaths.GAMEDIR.get()

    override fun configDir(): Path = FMLPaths.CONFIGDIR.get()

    /**
     * Client facts are read only off the dedicated server, so client classes stay unloaded there;
     * a missing value falls back to en_us.
     */
    override fun languageCode(): String =
        if (isDedicatedServer()) SERVER_LANGUAGE else ClientFacts.languageCode() ?: SERVER_LANGUAGE

    /** The player's profile name when a player is in a world. */
    override fun playerName(): String =
        if (isDedicatedServer()) SERVER_PLAYER else ClientFacts.playerName() ?: CLIENT_PLAYER

    /**
     * The profile's UUID when a player is in a world; otherwise the offline-mode UUID of the name,
     * which is what the game itself gives a player without an account.
     */
    override fun playerUuid(): String {
        if (!isDedicatedServer()) {
            ClientFacts.playerUuid()?.let { return it }
        }
        // The same name always gives the same UUID, so a dedicated server always reports the UUID
        // of "Server".
        return UUID.nameUUIDFromBytes("OfflinePlayer:${playerName()}".toByteArray(Charsets.UTF_8)).toString()
    }

    override fun mcVersion(): String = MC_VERSION

    override fun loaderName(): String = LOADER

    /**
     * The nested object is initialised on first use, so its client references are resolved only
     * when a client path calls it.
     */
    private object ClientFacts {
        fun languageCode(): String? = Minecraft.m_91087_().f_91066_?.f_92075_

        /**
         * A blank profile name counts as none.
         */
        fun playerName(): String? = Minecraft.m_91087_().f_91074_?.m_36316_()?.name?.takeIf { it.isNotBlank() }

        fun playerUuid(): String? = Minecraft.m_91087_().f_91074_?.m_36316_()?.id?.toString()
    }
}
