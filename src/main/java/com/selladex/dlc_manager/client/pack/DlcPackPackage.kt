/*
 * Checks a staging folder and turns it into a pack or an error message. inspect needs the
 * archive-pointer file and pack.dc, parses the metadata, then reads the optional manifest.json
 * only to choose the folder inside the archive that holds game files. Result carries either the
 * pack or the reason it was rejected.
 */
package com.selladex.dlc_manager.client.pack

import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path

/**
 * A staged pack: its parsed `pack.dc`, icon and CurseForge manifest in the staging folder, and
 * the archive whose `contentRoot` folder holds the files for the game folder (see
 * DlcPackArchive).
 */
class DlcPackPackage(
    @JvmField val packFile: Path,
    @JvmField val archive: Path,
    @JvmField val metadata: DlcPackMetadata,
    @JvmField val iconFile: Path?,
    @JvmField val manifestFile: Path?,
    @JvmField val contentRoot: String,
) {
    /**
     * The private constructor leaves only the two factories, so a valid result always has a pack
     * and an invalid one always has an error.
     */
    class Result private constructor(
        @JvmField val valid: Boolean,
        @JvmField val pack: DlcPackPackage?,
        @JvmField val error: String?,
    ) {
        companion object {
            @JvmStatic
            fun valid(pack: DlcPackPackage): Result = Result(true, pack, null)

            @JvmStatic
            fun invalid(error: String): Result = Result(false, null, error)
        }
    }

    companion object {
        /**
         * Used when there is no manifest, or the manifest names no usable overrides folder.
         */
        private const val DEFAULT_CONTENT_ROOT = "overrides"

        @JvmStatic
        fun inspect(stagingDir: Path): Result {
            val archiveFile = stagingDir.resolve(DlcPackArchive.ARCHIVE_FILE)
            if (!Files.isRegularFile(archiveFile)) return Result.invalid("missing archive")
            val packFile = stagingDir.resolve(DlcPackArchive.PACK_FILE)
            if (!Files.isRegularFile(packFile)) return Result.invalid("missing pack.dc")
            val parsed = DlcPackMetadata.read(packFile)
            val metadata = parsed.metadata
            if (!parsed.valid || metadata == null) return Result.invalid(parsed.error ?: "invalid pack.dc")
            val manifest = stagingDir.resolve(DlcPackArchive.MANIFEST_FILE).takeIf { Files.isRegularFile(it) }
            val contentRoot = try {
                // A null from readOverrides falls back to the default; only a manifest that throws
                // while being read or parsed rejects the pack.
                manifest?.let { readOverrides(it) } ?: DEFAULT_CONTENT_ROOT
            } catch (e: Exception) {
                return Result.invalid("invalid manifest.json: ${e.message}")
            }
            // The archive file holds the archive's path as text, trimmed here; this method does
            // not check that the path exists.
            return Result.valid(
                DlcPackPackage(
                    packFile,
                    Path.of(Files.readString(archiveFile).trim()),
                    metadata,
                    stagingDir.resolve(DlcPackArchive.ICON_FILE).takeIf { Files.isRegularFile(it) },
                    manifest,
                    contentRoot,
                ),
            )
        }

        private fun readOverrides(manifest: Path): String? {
            val root = Files.newBufferedReader(manifest).use { JsonParser.parseReader(it) }
            // A non-object root or a missing or non-primitive overrides value returns null, so the
            // default applies and the pack stays valid.
            if (!root.isJsonObject) return null
            val overrides = root.asJsonObject.get("overrides")
            if (overrides == null || !overrides.isJsonPrimitive) return null
            // Surrounding spaces and slashes go, so " /custom/ " gives "custom"; "/" trims to
            // empty and becomes null.
            return overrides.asString.trim().trim('/').ifEmpty { null }
        }
    }
}
