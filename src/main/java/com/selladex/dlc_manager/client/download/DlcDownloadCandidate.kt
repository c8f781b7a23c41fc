package com.selladex.dlc_manager.client.download

import java.io.IOException

/**
 * One place an entry's file can be fetched from. A [direct] candidate is a plain URL from the
 * entry, whose name and size are only known once it is probed; a CurseForge or Modrinth candidate
 * carries the file name, size and hash its API reported.
 */
class DlcDownloadCandidate(
    val url: String,
    val direct: Boolean,
    val fileNameOverride: String?,
    val expectedSize: Long,
    val hashType: String?,
    val hashValue: String?
) {

    /**
     * The download sources of a required or remote entry. Getter functions, so a Java bean's
     * getters implement it as they are and its callers keep calling them by name.
     */
    interface Source {
        fun getCurseforgeProjectId(): String?
        fun getCurseforgeFileId(): String?
        fun getModrinthProjectId(): String?
        fun getModrinthVersionId(): String?
        fun getDirectUrls(): List<String>
    }

    /**
     * Yields one group per kind of source, in the order the screens count them: CurseForge,
     * Modrinth, then all the direct URLs together. The API lookups happen inside [next], which the
     * screens call off the client thread; a source that cannot be resolved is kept as [lastError]
     * and skipped, and an empty group means every source is used up.
     */
    class Resolver(private val source: Source) {
        /**
         * 0 is CurseForge, 1 Modrinth, 2 direct. It advances before resolving, so a failing source
         * is never tried again.
         */
        private var step = 0
        private var lastError: IOException? = null

        @Throws(IOException::class, InterruptedException::class)
        fun next(): List<DlcDownloadCandidate> {
            while (step < 3) {
                // Checked before each lookup, so a cancelled worker stops between sources; the
                // check also clears the interrupt flag.
                if (Thread.interrupted()) {
                    throw InterruptedException()
                }
                val group = try {
                    resolve(step++)
                } catch (e: IOException) {
                    lastError = e
                    // A failure counts as an empty group, so the loop moves on to the next source.
                    emptyList()
                }
                if (group.isNotEmpty()) {
                    return group
                }
            }
            // Once step reaches 3, every later call returns empty at once.
            return emptyList()
        }

        /**
         * The latest failure only, kept even after a later source succeeds; null when none failed.
         */
        fun lastError(): IOException? = lastError

        private fun resolve(step: Int): List<DlcDownloadCandidate> {
            return when (step) {
                0 -> curseForge()
                1 -> modrinth()
                else -> source.getDirectUrls().filter { it.isNotBlank() }
                    .map { DlcDownloadCandidate(it.trim(), true, null, -1L, null, null) }
            }
        }

        // The API needs the project; a file id alone cannot be looked up.
        private fun curseForge(): List<DlcDownloadCandidate> {
            val projectId = source.getCurseforgeProjectId()
            val fileId = source.getCurseforgeFileId()
            if (projectId.isNullOrBlank()) {
                // No CurseForge fields at all means the source is unused, not an error.
                if (fileId.isNullOrBlank()) {
                    return emptyList()
                }
                throw IOException("curseforge file $fileId has no project id")
            }
            val file = DlcCurseForgeClient.fetchFile(projectId, fileId.orEmpty())
                ?: throw IOException("curseforge file not found: $projectId/$fileId")
            val url = file.url ?: throw IOException("curseforge file has no download url: $projectId/$fileId")
            // The hash type is "sha1" only when the API reported a SHA-1.
            return listOf(DlcDownloadCandidate(url, false, file.fileName, file.size, file.sha1?.let { "sha1" }, file.sha1))
        }

        // With a project the version id may also be a version number; without one it must be an id.
        private fun modrinth(): List<DlcDownloadCandidate> {
            val projectId = source.getModrinthProjectId()
            val versionId = source.getModrinthVersionId()
            val version = when {
                !projectId.isNullOrBlank() -> DlcModrinthClient.fetchVersionByIdOrVersion(projectId, versionId.orEmpty(), null, null)
                !versionId.isNullOrBlank() -> DlcModrinthClient.fetchVersion(versionId)
                else -> return emptyList()
            } ?: throw IOException("modrinth version not found: ${projectId.orEmpty()}/${versionId.orEmpty()}")
            val url = version.url ?: throw IOException("modrinth version has no file: ${projectId.orEmpty()}/${versionId.orEmpty()}")
            // The first hash the version lists is used; with none the candidate carries no hash.
            val hash = version.hashes.entries.firstOrNull()
            return listOf(DlcDownloadCandidate(url, false, version.fileName, version.size, hash?.key, hash?.value))
        }
    }

    companion object {
        @JvmStatic
        fun resolver(entry: Source): Resolver = Resolver(entry)
    }
}
