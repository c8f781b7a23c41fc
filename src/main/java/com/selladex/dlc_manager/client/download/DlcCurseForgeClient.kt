package com.selladex.dlc_manager.client.download

import com.google.gson.JsonObject
import java.io.IOException
import java.net.URLEncoder

/**
 * CurseForge API v1 lookups. The base address is the `dlc.curseforge.api` system property, read
 * on every call, so a run can point it at a local server.
 */
object DlcCurseForgeClient {

    private const val DEFAULT_API = "https://api.curseforge.com"

    /**
     * A file of a project; a blank fileId means the project's newest file. The URL is null when
     * the project does not allow downloads outside CurseForge.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun fetchFile(projectId: String, fileId: String): CurseForgeFile? {
        val files = "${api()}/v1/mods/${encode(projectId)}/files"
        // Without a file id the project's file list is fetched and its first entry taken; with
        // one, "data" is that single file.
        return DlcDownloadHeaderUtil.getJson(if (fileId.isBlank()) files else "$files/${encode(fileId)}") { json ->
            val data = json.asJsonObject.get("data")
            val file = (if (data.isJsonArray) data.asJsonArray.firstOrNull() else data)?.asJsonObject
            file?.let { parseFile(it) }
        }
    }

    /**
     * Trailing slashes are trimmed, so a base ending in '/' does not give "//v1".
     */
    private fun api(): String = System.getProperty("dlc.curseforge.api", DEFAULT_API).trimEnd('/')

    /**
     * URLEncoder writes spaces as '+', which is the form encoding, not the path one, so they
     * become %20.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

    // CurseForge numbers its hash algorithms: 1 is SHA-1, 2 is MD5.
    private fun parseFile(json: JsonObject): CurseForgeFile {
        val sha1 = json.getAsJsonArray("hashes")?.map { it.asJsonObject }
            ?.firstOrNull { it.get("algo")?.asInt == 1 }
            ?.let { text(it, "value") }
        return CurseForgeFile(
            text(json, "fileName"),
            text(json, "downloadUrl"),
            json.get("fileLength")?.asLong ?: -1L,
            sha1
        )
    }

    private fun text(json: JsonObject, key: String): String? {
        val value = json.get(key)
        return if (value == null || value.isJsonNull) null else value.asString
    }

    class CurseForgeFile(val fileName: String?, val url: String?, val size: Long, val sha1: String?)
}
