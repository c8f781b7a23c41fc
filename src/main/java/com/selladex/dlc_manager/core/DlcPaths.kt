package com.selladex.dlc_manager.core

import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths

object DlcPaths {

    @JvmStatic
    fun gameDir(): Path = CrossPlatformRuntime.gameDir().toAbsolutePath().normalize()

    /** The primary DLC root, the first one configured. */
    @JvmStatic
    fun dlcRoot(): Path = DlcConfig.getDlcRoot()

    /** Null when the text is not a path on this system. */
    @JvmStatic
    fun parsePathLenient(raw: String): Path? {
        return try {
            Paths.get(raw)
        } catch (_: InvalidPathException) {
            null
        }
    }

    /** A stored path: game-dir relative with '/' separators when inside the game dir, absolute otherwise. */
    internal fun toStoredPath(path: Path): String {
        val game = gameDir()
        val normalized = path.toAbsolutePath().normalize()
        // Relative paths use '/' on every system, e.g. `mods/castle.jar`, so the stored text does
        // not depend on the OS; paths outside keep the native form.
        return if (normalized.startsWith(game)) game.relativize(normalized).toString().replace('\\', '/') else normalized.toString()
    }

    /** The reverse of [toStoredPath]; null for text that is no path. */
    internal fun fromStoredPath(stored: String): Path? {
        val parsed = parsePathLenient(stored) ?: return null
        // Resolving an absolute path returns it unchanged, so both stored forms come back as
        // absolute paths.
        return gameDir().resolve(parsed).normalize()
    }
}
