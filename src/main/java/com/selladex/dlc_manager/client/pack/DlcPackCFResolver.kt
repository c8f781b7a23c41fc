package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.download.DlcCurseForgeClient
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.google.gson.JsonParser
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns the CurseForge manifest of a pack (`manifest.json`, the CurseForge modpack format: a
 * `files` array of `{projectID, fileID, required}`) into the files to download. Each required file
 * goes to `mods/<file name>`. The pack manager asks for the same packs many times while it looks
 * for shared files, so each resolved file is kept for the session.
 */
object DlcPackCFResolver {
    /**
     * Kept in memory only. A failed lookup is never stored, so it is tried again the next time.
     */
    private val resolved = ConcurrentHashMap<String, Target>()

    class Target(
        @JvmField val url: String,
        @JvmField val size: Long,
        @JvmField val relativePath: String,
    )

    @JvmStatic
    fun resolveManifestTargets(pack: DlcPackPackage): List<Target> {
        val manifest = pack.manifestFile ?: return emptyList()
        // A malformed manifest throws from here.
        val root = Files.newBufferedReader(manifest).use { JsonParser.parseReader(it) }
        val files = if (root.isJsonObject) root.asJsonObject.get("files") else null
        if (files == null || !files.isJsonArray) return emptyList()
        val out = ArrayList<Target>()
        for (element in files.asJsonArray) {
            if (!element.isJsonObject) continue
            val file = element.asJsonObject
            val required = file.get("required")
            // Only a required value that reads false is skipped; a missing one counts as required.
            if (required != null && required.isJsonPrimitive && !required.asBoolean) continue
            // An entry without either id is skipped. A numeric id reads as its digits, e.g. 12345.
            val projectId = file.get("projectID")?.takeIf { it.isJsonPrimitive }?.asString ?: continue
            val fileId = file.get("fileID")?.takeIf { it.isJsonPrimitive }?.asString ?: continue
            // One file that cannot be resolved throws and fails the whole manifest.
            out += resolved[key(projectId, fileId)] ?: resolve(projectId, fileId)
        }
        return out
    }

    private fun resolve(projectId: String, fileId: String): Target {
        val file = DlcCurseForgeClient.fetchFile(projectId, fileId)
        val url = file?.url
        // A name that is blank after sanitizing counts as not found.
        val fileName = DlcDownloadUtil.sanitizeFileName(file?.fileName)
        if (file == null || url.isNullOrBlank() || fileName.isNullOrBlank()) throw IOException("CurseForge file $projectId/$fileId not found")
        val target = Target(url, file.size, "mods/$fileName")
        resolved[key(projectId, fileId)] = target
        return target
    }

    private fun key(projectId: String, fileId: String) = "$projectId/$fileId"
}
