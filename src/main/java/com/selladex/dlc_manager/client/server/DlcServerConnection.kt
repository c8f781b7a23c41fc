package com.selladex.dlc_manager.client.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.selladex.dlc_manager.core.DlcPaths
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.isDirectory

/**
 * The client of a server's DLC API (server.DlcServerApi). Each call opens one TCP connection to
 * `entry.host` on `entry.port`, sends one JSON request (the action, the entry's password and the
 * call's arguments) and reads one JSON reply: `{"ok": true, "result": ...}` or
 * `{"ok": false, "error": "..."}`. Each message is a 4-byte big-endian length and that many bytes
 * of UTF-8. The timeout applies to the connect and to every read. A refusal or failure throws an
 * IOException with the server's text, which the screens show; file contents travel base64.
 */
object DlcServerConnection {
    private val GSON = Gson()

    class ApplyResponse(val ok: Boolean = false, val requiresRestart: Boolean = false)

    class UpdateResponse(val ok: Boolean = false)

    @JvmStatic
    @JvmOverloads
    fun fetchServerInfo(entry: DlcServerEntry?, timeoutMs: Int, playerName: String? = null, playerUuid: String? = null): DlcServerInfo? =
        call(entry, timeoutMs, "info", player(playerName, playerUuid)).let { GSON.fromJson(it, DlcServerInfo::class.java) }

    /** Sends only the id and new state of each changed item. */
    @JvmStatic
    fun applyChangesWithResponse(entry: DlcServerEntry?, timeoutMs: Int, changes: List<DlcServerItem>): ApplyResponse? {
        val list = JsonArray()
        for (change in changes) {
            list.add(JsonObject().apply { addProperty("id", change.id); addProperty("enabled", change.enabled) })
        }
        // Reply fields left out stay false: every parameter has a default, so Gson can use the
        // no-arg constructor.
        return GSON.fromJson(call(entry, timeoutMs, "apply", JsonObject().apply { add("changes", list) }), ApplyResponse::class.java)
    }

    @JvmStatic
    fun restartServer(entry: DlcServerEntry?, timeoutMs: Int): Boolean = call(entry, timeoutMs, "restart").asBoolean

    /** The server's config as JSON text, keyed as DlcConfig.Values. */
    @JvmStatic
    fun fetchServerConfig(entry: DlcServerEntry?, timeoutMs: Int): String? = call(entry, timeoutMs, "config_get").toString()

    @JvmStatic
    fun saveServerConfig(entry: DlcServerEntry?, timeoutMs: Int, json: String): Boolean =
        call(entry, timeoutMs, "config_save", JsonObject().apply { add("config", JsonParser.parseString(json)) }).asBoolean

    /**
     * Sends local files to the same paths under the server's game folder. [paths] are game-folder
     * relative, '/' separated; a folder sends every file under it. [deletePaths] are removed on the
     * server first. Mode `overwrite` writes every file; `diff` writes only files the server lacks
     * or has with other content.
     */
    @JvmStatic
    @JvmOverloads
    fun push(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        deletePaths: List<String>,
        paths: List<String>,
        mode: String,
        playerName: String? = null,
        playerUuid: String? = null
    ): Boolean {
        val gameDir = DlcPaths.gameDir()
        val files = JsonArray()
        for (rel in paths) {
            val local = gameDir.resolve(rel).normalize()
            // normalize folds "..", so a path outside the game folder, or a missing one, fails the
            // whole push before anything is sent.
            if (!local.startsWith(gameDir) || !Files.exists(local)) throw IOException("not in the game folder: $rel")
            // Every file is read fully and sent as base64, a third larger: a 3 MB file becomes 4
            // MB of text.
            val sources = if (local.isDirectory()) Files.walk(local).use { s -> s.filter { Files.isRegularFile(it) }.toList() } else listOf(local)
            for (file in sources) {
                files.add(JsonObject().apply {
                    // Separators become '/' so paths sent from Windows match the server's.
                    addProperty("path", gameDir.relativize(file).toString().replace('\\', '/'))
                    addProperty("data", encode(file))
                })
            }
        }
        // Null player fields are sent as JSON null, not left out.
        val request = player(playerName, playerUuid).apply {
            add("delete", GSON.toJsonTree(deletePaths))
            add("files", files)
            addProperty("mode", mode)
        }
        return call(entry, timeoutMs, "push", request).asBoolean
    }

    /** The folder's entries, folders first; "" is the game folder. */
    @JvmStatic
    fun listFiles(entry: DlcServerEntry?, timeoutMs: Int, path: String): MutableList<DlcServerFileEntry>? =
        GSON.fromJson(call(entry, timeoutMs, "list", pathArg(path)), object : TypeToken<ArrayList<DlcServerFileEntry>>() {}.type)

    @JvmStatic
    fun uploadFile(entry: DlcServerEntry?, timeoutMs: Int, target: String, file: Path): Boolean =
        call(entry, timeoutMs, "upload", pathArg(target).apply { addProperty("data", encode(file)) }).asBoolean

    /** Saves a server file to [target]; a server folder arrives as a zip. */
    @JvmStatic
    fun downloadFile(entry: DlcServerEntry?, timeoutMs: Int, remotePath: String, target: Path): Boolean {
        val data = call(entry, timeoutMs, "download", pathArg(remotePath)).asString
        // toAbsolutePath gives a bare file name a parent folder to create.
        target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        // An existing file at target is overwritten.
        Files.write(target, Base64.getDecoder().decode(data))
        return true
    }

    @JvmStatic
    fun deleteFile(entry: DlcServerEntry?, timeoutMs: Int, path: String): Boolean =
        call(entry, timeoutMs, "delete", pathArg(path)).asBoolean

    @JvmStatic
    fun fetchUpdateState(entry: DlcServerEntry?, timeoutMs: Int): DlcServerUpdateState? =
        GSON.fromJson(call(entry, timeoutMs, "update_state"), DlcServerUpdateState::class.java)

    @JvmStatic
    fun applyUpdate(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        baseOld: String?,
        dlcOld: String?,
        baseNew: String?,
        dlcNew: String?
    ): UpdateResponse? {
        val request = JsonObject().apply {
            addProperty("baseOld", baseOld)
            addProperty("dlcOld", dlcOld)
            addProperty("baseNew", baseNew)
            addProperty("dlcNew", dlcNew)
        }
        return GSON.fromJson(call(entry, timeoutMs, "update_apply", request), UpdateResponse::class.java)
    }

    /** [targetVersion] is a "base+dlc" marker. */
    @JvmStatic
    fun rollbackUpdate(entry: DlcServerEntry?, timeoutMs: Int, targetVersion: String): UpdateResponse? =
        GSON.fromJson(
            call(entry, timeoutMs, "update_rollback", JsonObject().apply { addProperty("target", targetVersion) }),
            UpdateResponse::class.java
        )

    /** Uploads an update package into the server's update folder. */
    @JvmStatic
    fun importUpdatePackage(entry: DlcServerEntry?, timeoutMs: Int, file: Path): Boolean {
        val request = JsonObject().apply {
            addProperty("name", file.fileName.toString())
            addProperty("data", encode(file))
        }
        return call(entry, timeoutMs, "update_import", request).asBoolean
    }

    @JvmStatic
    fun fetchRequiredList(entry: DlcServerEntry?, timeoutMs: Int): List<DlcServerRequiredItem>? =
        GSON.fromJson(call(entry, timeoutMs, "required_list"), object : TypeToken<ArrayList<DlcServerRequiredItem>>() {}.type)

    /** Starts the server's one required-download job; one already running is refused. */
    @JvmStatic
    fun startRequiredDownload(entry: DlcServerEntry?, timeoutMs: Int, ids: List<String>): DlcServerRequiredStatus? =
        GSON.fromJson(call(entry, timeoutMs, "required_start", idsArg(ids)), DlcServerRequiredStatus::class.java)

    @JvmStatic
    fun fetchRequiredDownloadStatus(entry: DlcServerEntry?, timeoutMs: Int): DlcServerRequiredStatus? =
        GSON.fromJson(call(entry, timeoutMs, "required_status"), DlcServerRequiredStatus::class.java)

    @JvmStatic
    fun uninstallRequired(entry: DlcServerEntry?, timeoutMs: Int, ids: List<String>): Boolean =
        call(entry, timeoutMs, "required_uninstall", idsArg(ids)).asBoolean

    @JvmStatic
    fun fetchRemoteMissingList(entry: DlcServerEntry?, timeoutMs: Int): MutableList<DlcServerRemoteItem?>? =
        GSON.fromJson(call(entry, timeoutMs, "remote_list"), object : TypeToken<ArrayList<DlcServerRemoteItem?>>() {}.type)

    /** An empty key list downloads everything missing. */
    @JvmStatic
    fun startRemoteDownload(entry: DlcServerEntry?, timeoutMs: Int, keys: List<String?>): DlcServerRemoteStatus? =
        GSON.fromJson(call(entry, timeoutMs, "remote_start", idsArg(keys.filterNotNull())), DlcServerRemoteStatus::class.java)

    @JvmStatic
    fun fetchRemoteDownloadStatus(entry: DlcServerEntry?, timeoutMs: Int): DlcServerRemoteStatus? =
        GSON.fromJson(call(entry, timeoutMs, "remote_status"), DlcServerRemoteStatus::class.java)

    @JvmStatic
    fun fetchRconInfo(entry: DlcServerEntry?, timeoutMs: Int): DlcServerRconInfo? =
        GSON.fromJson(call(entry, timeoutMs, "rcon_info"), DlcServerRconInfo::class.java)

    private fun call(entry: DlcServerEntry?, timeoutMs: Int, action: String, request: JsonObject = JsonObject()): JsonElement {
        val host = entry?.host?.trim()
        // A blank or missing host fails here, before any connection.
        if (host.isNullOrEmpty()) throw IOException("no server address")
        // Written into the caller's object, replacing any action or password key it already held.
        request.addProperty("action", action)
        request.addProperty("password", entry.password.orEmpty())
        // The socket closes once the reply is read, before the reply is checked.
        val reply = Socket().use { socket ->
            socket.connect(InetSocketAddress(host, entry.port), timeoutMs)
            // Set after connect, which has its own timeout; from here each read waits at most
            // timeoutMs.
            socket.soTimeout = timeoutMs
            writeMessage(DataOutputStream(socket.getOutputStream()), request.toString())
            JsonParser.parseString(readMessage(DataInputStream(socket.getInputStream()))).asJsonObject
        }
        // A reply without "ok": true counts as refused; a string error becomes the exception
        // message.
        if (reply.get("ok")?.asBoolean != true) {
            throw IOException(reply.get("error")?.takeIf { it.isJsonPrimitive }?.asString ?: "request refused")
        }
        // A reply with ok but no result is still an error.
        return reply.get("result") ?: throw IOException("empty reply")
    }

    private fun player(name: String?, uuid: String?) = JsonObject().apply {
        addProperty("playerName", name)
        addProperty("playerUuid", uuid)
    }

    private fun pathArg(path: String) = JsonObject().apply { addProperty("path", path) }

    private fun idsArg(ids: List<String>) = JsonObject().apply { add("ids", GSON.toJsonTree(ids)) }

    private fun encode(file: Path): String = Base64.getEncoder().encodeToString(Files.readAllBytes(file))

    internal fun writeMessage(output: DataOutputStream, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The length counts UTF-8 bytes, not characters: "é" takes 2.
        output.writeInt(bytes.size)
        output.write(bytes)
        output.flush()
    }

    internal fun readMessage(input: DataInputStream): String {
        val length = input.readInt()
        // A negative length is rejected before allocating.
        if (length < 0) throw IOException("bad message length")
        val bytes = ByteArray(length)
        // Blocks until all bytes arrive; the socket timeout or an early end of stream stops it
        // with an exception.
        input.readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }
}
