package com.selladex.dlc_manager.client.pack

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.zip.ZipFile

/**
 * A pack archive is a zip holding, at its root:
 * - `pack.dc`, the pack's metadata (read by DlcPackMetadata);
 * - `icon.png`, an optional icon;
 * - `manifest.json`, an optional CurseForge manifest whose files are downloaded into `mods/`
 *   (DlcPackCFResolver);
 * - `overrides/` (or the folder the manifest's `overrides` names), the files copied into the
 *   game folder at the same relative paths.
 *
 * The pack manager stages every archive on every rescan, so staging extracts only the three
 * metadata files, into a fresh folder under `<dlcRoot>/tmp/staging` (outside `tmp/pack`, where
 * every folder is an installed pack), and notes the archive's path in `archive.txt`; the content
 * is read from the zip itself when the pack is installed.
 */
object DlcPackArchive {
    internal const val PACK_FILE = "pack.dc"
    internal const val ICON_FILE = "icon.png"
    internal const val MANIFEST_FILE = "manifest.json"
    internal const val ARCHIVE_FILE = "archive.txt"

    class Staging(@JvmField val stagingDir: Path)

    @JvmStatic
    fun extractToStaging(archive: Path, dlcRoot: Path): Staging {
        val root = stagingRoot(dlcRoot)
        Files.createDirectories(root)
        /**
         * A fresh, uniquely named folder each time, so repeated rescans never write into an
         * earlier staging.
         */
        val dir = Files.createTempDirectory(root, "pack-")
        try {
            ZipFile(archive.toFile()).use { zip ->
                for (name in listOf(PACK_FILE, ICON_FILE, MANIFEST_FILE)) {
                    // Any of the three files may be absent; staging still succeeds without it.
                    val entry = zip.getEntry(name) ?: continue
                    if (entry.isDirectory) continue
                    zip.getInputStream(entry).use { Files.copy(it, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING) }
                }
            }
            // Stored absolute and normalized, so the path resolves whatever the working directory
            // is when the pack is installed.
            Files.writeString(dir.resolve(ARCHIVE_FILE), archive.toAbsolutePath().normalize().toString())
        } catch (e: IOException) {
            // A failed extraction leaves no half-filled staging folder behind.
            deleteRecursive(dir)
            throw e
        }
        return Staging(dir)
    }

    @JvmStatic
    fun deleteRecursive(dir: Path?) {
        if (dir == null || !Files.exists(dir)) return
        // Reverse order deletes children before their parents: dir/a/b, then dir/a, then dir.
        Files.walk(dir).use { stream ->
            stream.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
        }
    }

    internal fun stagingRoot(dlcRoot: Path): Path = dlcRoot.resolve("tmp").resolve("staging")
}
