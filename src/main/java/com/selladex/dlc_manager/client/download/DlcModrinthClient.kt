package com.selladex.dlc_manager.client.download

import com.google.gson.JsonObject
import java.io.IOException
import java.net.URLEncoder

/**
 * Modrinth API v2 lookups. The base address is the `dlc.modrinth.api` system property, read on
 * every call, so a run can point it at a local server.
 */
object DlcModrinthClient {

    private const val DEFAULT_API = "https://api.modrinth.com"

    @JvmStatic
    @Throws(IOException::class)
    fun fetchVersion(versionId: String): Version? {
        return DlcDownloadHeaderUtil.getJson("${api()}/v2/version/${encode(versionId)}") { parseVersion(it.asJsonObject) }
    }

    /**
     * A project's version by version id or version number. A blank one means the project's
     * newest version, narrowed to the loader and game version when they are given.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun fetchVersionByIdOrVersion(
        projectId: String,
        versionIdOrNumber: String,
        loader: String?,
        gameVersion: String?
    ): Version? {
        val versions = "${api()}/v2/project/${encode(projectId)}/version"
        if (versionIdOrNumber.isNotBlank()) {
            return DlcDownloadHeaderUtil.getJson("$versions/${encode(versionIdOrNumber)}") { parseVersion(it.asJsonObject) }
        }
        // Each filter is a JSON array of one value, so loader "forge" gives
        // loaders=%5B%22forge%22%5D. A null loader or game version adds no filter.
        val filters = listOfNotNull(
            loader?.let { "loaders=" + encode("[\"$it\"]") },
            gameVersion?.let { "game_versions=" + encode("[\"$it\"]") }
        )
        val url = if (filters.isEmpty()) versions else versions + "?" + filters.joinToString("&")
        // Modrinth lists a project's versions newest first.
        return DlcDownloadHeaderUtil.getJson(url) { json -> json.asJsonArray.firstOrNull()?.let { parseVersion(it.asJsonObject) } }
    }

    private fun api(): String = System.getProperty("dlc.modrinth.api", DEFAULT_API).trimEnd('/')

    /**
     * URLEncoder writes form encoding, where a space becomes '+', which a path reads literally. So
     * spaces become %20: "1.0 beta" gives "1.0%20beta". A '+' in the value is already %2B, so only
     * spaces change.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

    // The download is the version's primary file, or its first file when none is marked primary.
    private fun parseVersion(json: JsonObject): Version {
        val files = json.getAsJsonArray("files")?.map { it.asJsonObject }.orEmpty()
        // A file whose primary is absent or false is not primary.
        val file = files.firstOrNull { it.get("primary")?.asBoolean == true } ?: files.firstOrNull()
        val hashes = LinkedHashMap<String, String>()
        file?.getAsJsonObject("hashes")?.entrySet()?.forEach { (type, value) -> hashes[type] = value.asString }
        val dependencies = json.getAsJsonArray("dependencies")?.map { it.asJsonObject }.orEmpty()
            .filter { text(it, "dependency_type") == "required" }
            .map { Dependency(text(it, "project_id"), text(it, "version_id")) }
        // Size is -1 when there is no file or it gives no size.
        return Version(
            file?.let { text(it, "filename") },
            file?.let { text(it, "url") },
            file?.get("size")?.asLong ?: -1L,
            hashes,
            dependencies
        )
    }

    private fun text(json: JsonObject, key: String): String? {
        val value = json.get(key)
        // A JSON null counts as absent, since asString on it would throw.
        return if (value == null || value.isJsonNull) null else value.asString
    }

    /** A version reduced to its download file (name, URL, size, hashes by type) and required dependencies. */
    class Version(
        val fileName: String?,
        val url: String?,
        val size: Long,
        val hashes: Map<String, String>,
        val requiredDependencies: List<Dependency>
    )

    class Dependency(val projectId: String?, val versionId: String?)
}
