package com.selladex.dlc_manager.client.remote

import com.google.gson.JsonObject
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.required.DlcRequiredLoader
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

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
 * sidecar; an entry made without one (a dependency found online) keeps the downloaded name.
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
    private val baseName: String? = configPath?.let { DlcDcFormatUtil.stripConfigExtension(it.fileName.toString()) }
    private val name: String? = DlcRequiredLoader.text(config, "name")
    private val displayNames: Map<String, String> = DlcRequiredLoader.localized(config, "DisplayName")

    var type: DlcType? = parseType(DlcRequiredLoader.text(config, "type"))
    var dlcIdentifier: String = DlcRequiredLoader.text(config, "identifier") ?: baseName.orEmpty()
    var fileNameHint: String? = DlcRequiredLoader.text(config, "fileName")
    val isFileNameExplicit: Boolean = fileNameHint != null

    @JvmField
    var curseforgeProjectId: String = DlcRequiredLoader.text(config, "curseforgeProjectId").orEmpty()

    @JvmField
    var curseforgeFileId: String = DlcRequiredLoader.text(config, "curseforgeFileId").orEmpty()

    @JvmField
    var modrinthProjectId: String = DlcRequiredLoader.text(config, "modrinthProjectId").orEmpty()

    @JvmField
    var modrinthVersionId: String = DlcRequiredLoader.text(config, "modrinthVersionId").orEmpty()

    @JvmField
    val directUrls: List<String> = DlcRequiredLoader.strings(config, "url")

    var inList: Boolean = DlcRequiredLoader.flag(config, "inList", true)
    var hidden: Boolean = DlcRequiredLoader.flag(config, "hidden", false)
    var allowEnableByAll: Boolean = DlcRequiredLoader.flag(config, "allowEnableByAll", true)

    internal val dependencyIds: List<String> = DlcRequiredLoader.strings(config, "dependencies")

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

    fun resolveDisplayName(): String =
        DlcRequiredLoader.localize(displayNames, CrossPlatformRuntime.languageCode())?.takeIf { it.isNotBlank() }
            ?: name ?: dlcIdentifier.ifBlank { fileNameHint ?: uniqueKey }

    /** Where the file downloaded under [fileName] is stored; null for no name or a name with a path in it. */
    fun resolveTargetPath(fileName: String?): Path? {
        if (fileName.isNullOrBlank() || fileName.contains('/') || fileName.contains('\\')) return null
        val dir = targetDir() ?: return null
        val base = baseName ?: return dir.resolve(fileName)
        val dot = fileName.lastIndexOf('.')
        return dir.resolve(if (dot > 0) base + fileName.substring(dot) else base)
    }

    internal fun hasSource(): Boolean =
        curseforgeProjectId.isNotBlank() || curseforgeFileId.isNotBlank() || modrinthProjectId.isNotBlank() ||
            modrinthVersionId.isNotBlank() || directUrls.any { it.isNotBlank() }

    /** A `<base>` or `<base>.*` file or folder (not a sidecar or partial download) in either place it may be. */
    internal fun isPresent(): Boolean {
        val base = baseName ?: return false
        return listOfNotNull(baseDir, targetDir()).distinct().any { dir ->
            Files.exists(dir.resolve(base)) || try {
                Files.newDirectoryStream(dir, "$base.*").use { stream ->
                    stream.any { val n = it.fileName.toString(); !DlcDcFormatUtil.isDcName(n) && !n.endsWith(".part") }
                }
            } catch (_: IOException) {
                false
            }
        }
    }

    private fun targetDir(): Path? = if (type == DlcType.DLC_PACK) DlcPaths.dlcRoot().resolve("pack") else baseDir

    private companion object {
        /** The type names of DLC sidecars. */
        fun parseType(raw: String?): DlcType? = when (raw?.lowercase(Locale.ROOT)) {
            null -> null
            "mod", "mods" -> DlcType.MOD
            "resource", "resourcepack", "resource_pack", "resourcepacks" -> DlcType.RESOURCE_PACK
            "data", "datapack", "data_pack", "datapacks" -> DlcType.DATA_PACK
            "tacz", "taczpack", "tacz_pack", "tacz_packs" -> DlcType.TACZ_PACK
            "dlcpack", "dlc_pack" -> DlcType.DLC_PACK
            else -> DlcType.UNKNOWN
        }
    }
}
