package com.selladex.dlc_manager.client.remote

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.google.gson.JsonObject
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * A DLC that a root declares but that is not on disk: a DLC sidecar `<base>.dc` (the keys DlcScanner
 * reads) that also names where to get the file (`url`, one link or a list; `curseforgeProjectId`
 * and `curseforgeFileId`; `modrinthProjectId` and `modrinthVersionId`) and has no `<base>` or
 * `<base>.*` file beside it. Further keys: `fileName` (the name to download under, written back
 * after a download) and `inList` (default true; false leaves it out unless another entry depends
 * on it).
 *
 * The file goes beside its sidecar, a DLC pack (type dlcpack) into `<dlcRoot>/pack` where the pack
 * manager finds it; either way it is stored under the sidecar's base name with the downloaded
 * file's extension, so the scanner pairs the file with its sidecar. [config] is the parsed
 * sidecar; an entry made without one keeps the downloaded name.
 *
 * Kotlin with non-null id strings, which the download screen smart-casts; the source ids are
 * fields so that the getters of DlcDownloadCandidate.Source do not clash with them.
 */
class DlcRemoteEntry(
    val configPath: Path?,
    val dlcRoot: Path?,
    val baseDir: Path?,
    config: JsonObject?
) : DlcDownloadCandidate.Source {
    /**
     * Null without a sidecar. Downloads then keep their own name, and isPresent reports false.
     */
    private val baseName: String? = configPath?.let { DlcDcFormatUtil.stripConfigExtension(it.fileName.toString()) }
    private val name: String? = DlcDcConfigIO.text(config, "name")
    private val displayNames: Map<String, String> = DlcDcConfigIO.localized(config, "DisplayName")

    var type: DlcType? = DlcScanner.parseType(DlcDcConfigIO.text(config, "type"))
    /**
     * Falls back to the sidecar's base name, or to an empty string when there is no sidecar.
     */
    var dlcIdentifier: String = DlcDcConfigIO.text(config, "identifier") ?: baseName.orEmpty()
    var fileNameHint: String? = DlcDcConfigIO.text(config, "fileName")
    /**
     * Fixed at construction, so it still tells whether the sidecar declared a name after
     * fileNameHint is reassigned.
     */
    val isFileNameExplicit: Boolean = fileNameHint != null

    @JvmField
    var curseforgeProjectId: String = DlcDcConfigIO.text(config, "curseforgeProjectId").orEmpty()

    @JvmField
    var curseforgeFileId: String = DlcDcConfigIO.text(config, "curseforgeFileId").orEmpty()

    @JvmField
    var modrinthProjectId: String = DlcDcConfigIO.text(config, "modrinthProjectId").orEmpty()

    @JvmField
    var modrinthVersionId: String = DlcDcConfigIO.text(config, "modrinthVersionId").orEmpty()

    @JvmField
    val directUrls: List<String> = DlcDcConfigIO.strings(config, "url")

    var inList: Boolean = DlcDcConfigIO.flag(config, "inList", true)

    internal val dependencyIds: List<String> = DlcDcConfigIO.strings(config, "dependencies")

    /** The missing remote entries this one depends on, linked by DlcRemoteManager. */
    val remoteDependencies: MutableList<DlcRemoteEntry> = ArrayList()

    /** The sidecar for a declared entry, else its sources. */
    val uniqueKey: String
        get() = configPath?.toString()
            ?: listOf(curseforgeProjectId, curseforgeFileId, modrinthProjectId, modrinthVersionId, directUrls.joinToString(","))
                .joinToString("|")

    override fun getCurseforgeProjectId(): String = curseforgeProjectId

    override fun getCurseforgeFileId(): String = curseforgeFileId

    override fun getModrinthProjectId(): String = modrinthProjectId

    override fun getModrinthVersionId(): String = modrinthVersionId

    override fun getDirectUrls(): List<String> = directUrls

    /**
     * The fallback order is localized display name, then name, then identifier, then fileNameHint,
     * then uniqueKey.
     */
    fun resolveDisplayName(): String =
        DlcDcConfigIO.localize(displayNames, CrossPlatformRuntime.languageCode())?.takeIf { it.isNotBlank() }
            ?: name ?: dlcIdentifier.ifBlank { fileNameHint ?: uniqueKey }

    /** Where the file downloaded under [fileName] is stored; null for no name or a name with a path in it. */
    fun resolveTargetPath(fileName: String?): Path? {
        // Only bare file names are accepted. A name containing either path separator gives null.
        if (fileName.isNullOrBlank() || fileName.contains('/') || fileName.contains('\\')) return null
        val dir = targetDir() ?: return null
        val base = baseName ?: return dir.resolve(fileName)
        // Keeps the download's extension on the base name: base mypack with pack-1.2.zip gives
        // mypack.zip. Because the test is dot > 0, a leading-dot name such as .zip counts as
        // having no extension and gives mypack.
        val dot = fileName.lastIndexOf('.')
        return dir.resolve(if (dot > 0) base + fileName.substring(dot) else base)
    }

    /**
     * With no non-blank source there is nothing to download, so the scan ignores the sidecar.
     */
    internal fun hasSource(): Boolean =
        curseforgeProjectId.isNotBlank() || curseforgeFileId.isNotBlank() || modrinthProjectId.isNotBlank() ||
            modrinthVersionId.isNotBlank() || directUrls.any { it.isNotBlank() }

    /** A `<base>` or `<base>.*` file or folder (not a sidecar or partial download) in either place it may be. */
    internal fun isPresent(): Boolean {
        val base = baseName ?: return false
        // baseDir and the pack folder can be the same path, hence distinct().
        return listOfNotNull(baseDir, targetDir()).distinct().any { dir ->
            Files.exists(dir.resolve(base)) || try {
                // The glob also matches the sidecar itself, which the filter below drops along
                // with .part downloads.
                Files.newDirectoryStream(dir, "$base.*").use { stream ->
                    stream.any { val n = it.fileName.toString(); !DlcDcFormatUtil.isDcName(n) && !n.endsWith(".part") }
                }
            } catch (_: IOException) {
                // A listing failure counts as absent, so the entry is still offered.
                false
            }
        }
    }

    /**
     * DLC packs go to dlcRoot()/pack whichever root declared them. Everything else goes beside its
     * sidecar.
     */
    private fun targetDir(): Path? = if (type == DlcType.DLC_PACK) DlcPaths.dlcRoot().resolve("pack") else baseDir
}
