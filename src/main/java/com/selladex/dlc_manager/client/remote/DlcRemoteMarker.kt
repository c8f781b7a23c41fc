package com.selladex.dlc_manager.client.remote

import com.mojang.logging.LogUtils
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Part markers: an empty file `<root>/tmp/remote/part-<key>` recording that the user skipped or
 * chose only part of the remote downloads for [key] (`dlc` for DLC, `dlcpack` for DLC packs), so
 * they are not offered again by themselves. Downloading everything clears it.
 */
object DlcRemoteMarker {
    private val LOGGER = LogUtils.getLogger()

    @JvmStatic
    fun writePartMarker(root: Path, key: String) {
        val marker = marker(root, key)
        try {
            Files.createDirectories(marker.parent)
            // An existing marker is left as it is, since only its presence counts.
            if (!Files.exists(marker)) Files.createFile(marker)
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] cannot write {}", marker, e)
        }
    }

    @JvmStatic
    fun clearPartMarker(root: Path, key: String) {
        try {
            // A missing marker is not an error.
            Files.deleteIfExists(marker(root, key))
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] cannot remove {}", marker(root, key), e)
        }
    }

    @JvmStatic
    fun hasPartMarker(root: Path, key: String): Boolean = Files.exists(marker(root, key))

    /**
     * For example, key dlc gives <root>/tmp/remote/part-dlc.
     */
    private fun marker(root: Path, key: String): Path = root.resolve("tmp").resolve("remote").resolve("part-$key")
}
