/*
 * Serves one JSON request and one JSON reply per connection over a TCP socket, for a client that
 * knows the password. listen accepts connections and hands each one to serve on its own daemon
 * thread. serve reads the message, checks the password, dispatches on the "action" field through
 * handle, and writes a reply carrying "ok" with a "result" or an "error". Actions that take a file
 * path pass it through resolve or resolveInside first. Required and remote downloads share Job and
 * startJob: a request thread creates the job, one background thread fills in its items, and the
 * status actions read them through the volatile fields and the job slots that startRequired and
 * startRemote replace under the object's lock.
 */
package com.selladex.dlc_manager.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.pack.DlcPackArchive
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerFileEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerItem
import com.selladex.dlc_manager.client.server.DlcServerRconInfo
import com.selladex.dlc_manager.client.server.DlcServerRemoteItem
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus
import com.selladex.dlc_manager.client.server.DlcServerUpdateState
import com.selladex.dlc_manager.client.update.DlcUpdateRuntime
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.core.DlcApplier
import com.selladex.dlc_manager.core.DlcApplyMode
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.isDirectory
import net.minecraft.server.MinecraftServer

/**
 * The DLC API a server offers to DlcServerConnection (see there for the wire format). It listens
 * on DlcConfig.getServerPort(), on every interface, when server support is on; a dedicated server
 * starts it with its MinecraftServer, the client with null, and then it serves the client's own
 * game folder (an integrated or LAN host).
 *
 * Every request must carry the password kept in `<config>/dlc_manager/server_password.txt`, the
 * file's first line. When there is none at start, a random one is written there and the log says
 * where, so the operator can hand it to admins. File paths are relative to the game folder and may
 * not leave it. Required and remote downloads each run as one background job at a time, whose
 * status the client polls.
 */
object DlcServerApi {
    private val LOGGER = LogUtils.getLogger()
    /**
     * Shared Gson with default settings that turns each handler's result object into the reply's
     * "result" tree; saveConfig builds its own instance because it needs a custom instance
     * creator.
     */
    private val GSON = Gson()
    private const val PASSWORD_FILE = "server_password.txt"
    /** How long a connection may take to send its request. */
    private const val READ_TIMEOUT_MS = 30000

    /**
     * Becomes true on the first start call that passes the config check and never goes back, even
     * when binding then fails, so a later start does not retry.
     */
    private val started = AtomicBoolean()

    /**
     * Set by start before the listener thread exists; null when the client started the API, which
     * makes the restart action fail.
     */
    @Volatile
    private var server: MinecraftServer? = null

    /**
     * Only a client sets this; while it is null, applyChanges neither records runtime overrides
     * nor notifies anyone.
     */
    @Volatile
    private var clientStateChangedListener: (() -> Unit)? = null

    /**
     * The last required-download job, kept after it finishes so status polls still see its items;
     * replaced only under the object's lock in startRequired.
     */
    @Volatile
    private var requiredJob: Job? = null

    /**
     * Same role as requiredJob for remote downloads; the two slots are separate, so one required
     * job and one remote job can run at once.
     */
    @Volatile
    private var remoteJob: Job? = null

    /** Binds in the background; a second call, or one with server support off, does nothing. */
    @JvmStatic
    fun start(server: MinecraftServer?) {
        // The config check comes first, so with server support off the flag stays false and a
        // later call, made after support is turned on, can still start.
        if (!DlcConfig.isServerSupportOnServer() || !started.compareAndSet(false, true)) return
        this.server = server
        val port = DlcConfig.getServerPort()
        // Binding happens on the new thread, so start returns at once and a port already in use
        // shows up only as a log warning.
        daemon("dlc-server-api") { listen(port) }
    }

    /** Called, from any thread, after a request changed the DLC state of this game folder. */
    @JvmStatic
    fun setClientStateChangedListener(listener: (() -> Unit)?) {
        clientStateChangedListener = listener
    }

    private fun listen(port: Int) {
        val socket = try {
            // The password exists before the socket opens; failing to write it is caught below and
            // leaves the API down.
            ensurePassword()
            ServerSocket(port)
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] DLC server API cannot listen on port {}", port, e)
            return
        }
        LOGGER.info("[dlc-manager] DLC server API listening on port {}", port)
        // Accepts on this thread until accept fails; each connection gets its own daemon thread,
        // so one slow client does not hold up the others.
        while (true) {
            val connection = try {
                socket.accept()
            } catch (e: IOException) {
                LOGGER.warn("[dlc-manager] DLC server API stopped", e)
                return
            }
            daemon("dlc-server-api-request") { serve(connection) }
        }
    }

    private fun serve(socket: Socket) {
        socket.use {
            try {
                // The timeout bounds every read on this socket, including the request read below;
                // running out throws into the outer catch, and the connection closes with no
                // reply.
                socket.soTimeout = READ_TIMEOUT_MS
                // A message that is not a JSON object throws here, before the inner try, so it
                // also gets no reply, only a log line.
                val request = JsonParser.parseString(DlcServerConnection.readMessage(DataInputStream(socket.getInputStream()))).asJsonObject
                val reply = JsonObject()
                // Any exception from the password check or the handler, including a
                // NullPointerException from a missing field, becomes ok=false with its message, or
                // its toString when it has none.
                try {
                    checkPassword(request, socket)
                    // The password is checked before the action is read, so a wrong password gets
                    // the same error whatever was asked.
                    reply.add("result", handle(text(request, "action"), request))
                    reply.addProperty("ok", true)
                } catch (e: Exception) {
                    reply.addProperty("ok", false)
                    reply.addProperty("error", e.message ?: e.toString())
                }
                DlcServerConnection.writeMessage(DataOutputStream(socket.getOutputStream()), reply.toString())
            } catch (e: Exception) {
                LOGGER.warn("[dlc-manager] DLC server API request from {} failed", socket.remoteSocketAddress, e)
            }
        }
    }

    /**
     * Each action maps to one handler whose return value becomes the reply's result; an unknown
     * action throws, and serve turns that into an error reply.
     */
    private fun handle(action: String, request: JsonObject): JsonElement = when (action) {
        "info" -> GSON.toJsonTree(serverInfo())
        "apply" -> GSON.toJsonTree(applyChanges(request))
        "restart" -> JsonPrimitive(restart())
        "config_get" -> GSON.toJsonTree(DlcConfig.values())
        "config_save" -> JsonPrimitive(saveConfig(request.getAsJsonObject("config")))
        "update_state" -> GSON.toJsonTree(updateState())
        "update_apply" -> GSON.toJsonTree(applyUpdate(request))
        "update_rollback" -> GSON.toJsonTree(
            DlcServerConnection.UpdateResponse(DlcUpdateService.rollbackTo(text(request, "target")).isSuccess())
        )
        "update_import" -> JsonPrimitive(importUpdate(text(request, "name"), text(request, "data")))
        "push" -> JsonPrimitive(push(request))
        "list" -> GSON.toJsonTree(listFiles(resolve(text(request, "path"))))
        "upload" -> JsonPrimitive(writeFile(resolveInside(text(request, "path")), decode(text(request, "data"))))
        "download" -> JsonPrimitive(Base64.getEncoder().encodeToString(readForDownload(resolve(text(request, "path")))))
        "delete" -> JsonPrimitive(delete(resolveInside(text(request, "path"))))
        "required_list" -> GSON.toJsonTree(DlcRequiredManager.loadAllEntries().map { requiredItem(it) })
        "required_start" -> GSON.toJsonTree(requiredStatus(startRequired(ids(request))))
        "required_status" -> GSON.toJsonTree(requiredStatus(requiredJob))
        "required_uninstall" -> JsonPrimitive(uninstallRequired(ids(request)))
        "remote_list" -> GSON.toJsonTree(DlcRemoteManager.collectMissing().map { DlcServerRemoteItem(it.uniqueKey, it.resolveDisplayName()) })
        "remote_start" -> GSON.toJsonTree(remoteStatus(startRemote(ids(request))))
        "remote_status" -> GSON.toJsonTree(remoteStatus(remoteJob))
        "rcon_info" -> GSON.toJsonTree(rconInfo())
        else -> throw IOException("unknown request: $action")
    }

    private fun checkPassword(request: JsonObject, socket: Socket) {
        // The password is read from the file on every request, so editing the file changes it
        // without a restart; if the file is removed or its first line blanked, every request
        // fails.
        val expected = readPassword() ?: throw IOException("the server has no DLC API password set")
        val given = text(request, "password")
        // MessageDigest.isEqual compares the UTF-8 bytes without returning at the first differing
        // byte; a missing password field reads as an empty string, which never matches because a
        // stored password is never empty.
        if (!MessageDigest.isEqual(expected.toByteArray(Charsets.UTF_8), given.toByteArray(Charsets.UTF_8))) {
            LOGGER.warn("[dlc-manager] DLC server API refused a wrong password from {}", socket.remoteSocketAddress)
            throw IOException("wrong password")
        }
    }

    private fun passwordFile(): Path = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve(PASSWORD_FILE)

    private fun readPassword(): String? {
        val file = passwordFile()
        if (!Files.isRegularFile(file)) return null
        // Only the first line counts, trimmed; a file whose first line is blank is treated as
        // having no password.
        return Files.readAllLines(file).firstOrNull()?.trim()?.ifEmpty { null }
    }

    private fun ensurePassword() {
        if (readPassword() != null) return
        // 12 random bytes give 96 bits, which URL-safe Base64 writes as exactly 16 characters with
        // no padding.
        val bytes = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val file = passwordFile()
        Files.createDirectories(file.parent)
        // writeString truncates, so a file whose first line was blank is replaced rather than
        // appended to.
        Files.writeString(file, Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) + "\n")
        LOGGER.info("[dlc-manager] DLC server API password written to {}", file)
    }

    private fun serverInfo(): DlcServerInfo {
        val roots = DlcConfig.getDlcRoots()
        val required = DlcRequiredManager.loadAllEntries()
        val version = DlcUpdateVersion.load(DlcPaths.dlcRoot())
        return DlcServerInfo().apply {
            // Every scanned item of every type goes into one flat list.
            items = DlcScanner().scan().values.flatten().map { serverItem(it, roots) }
            remoteMissing = DlcRemoteManager.collectMissing().size
            requiredMissing = DlcRequiredManager.collectMissingDownloadsForPrompt().size
            // True when at least one entry is both listed and not hidden, whether or not anything
            // is missing.
            hasRequired = required.any { it.isInList && !it.isHidden }
            baseVersion = DlcUpdateService.safeVersion(version.base)
            dlcVersion = DlcUpdateService.safeVersion(version.dlc)
        }
    }

    private fun serverItem(item: DlcItem, roots: List<Path>): DlcServerItem {
        // The folder is the parent of the absolute, normalized source path, and the first
        // configured root that contains it wins; for example, root /g/dlc with source
        // /g/dlc/maps/x.zip gives "maps", and a source directly in a root, or under no root, gives
        // "".
        val folder = item.sourcePath.toAbsolutePath().normalize().parent
        val root = roots.firstOrNull { folder.startsWith(it) }
        // TYPE_IDS is declared last in the object, but the object is fully initialized before any
        // request thread runs, so the map is filled by the time this line reads it.
        return DlcServerItem(
            item.identifier,
            item.name,
            item.displayNames,
            item.tooltips,
            TYPE_IDS[item.type],
            root?.relativize(folder)?.toString()?.replace('\\', '/').orEmpty(),
            item.dependencies,
            item.conflicts,
            item.isAlarm
        ).also {
            // id and enabled are not constructor arguments, so they are set afterwards.
            it.id = item.id
            it.enabled = item.isEnabled
        }
    }

    /** Applies only the items the request names, so items it does not mention are left as they are. */
    private fun applyChanges(request: JsonObject): DlcServerConnection.ApplyResponse {
        // A later change for the same id overwrites an earlier one; ids that match no scanned item
        // are dropped without error.
        val wanted = HashMap<String, Boolean>()
        for (change in request.getAsJsonArray("changes")) {
            val obj = change.asJsonObject
            wanted[obj.get("id").asString] = obj.get("enabled").asBoolean
        }
        // Items are rescanned on every call, so the ids are matched against the current disk
        // state, not against what the client last saw.
        val changed = DlcScanner().scan().values.flatten().filter { it.id in wanted }
        changed.forEach { it.isEnabled = wanted.getValue(it.id) }
        val result = DlcApplier.apply(changed, DlcApplyMode.RESTART_ONLY)
        // Overrides are recorded before the listener runs, so the listener already sees the new
        // states.
        clientStateChangedListener?.let { listener ->
            changed.forEach { DlcRuntimeState.setOverride(it.id, it.isEnabled) }
            listener()
        }
        // Success means no result message starts with "Failed to "; the second flag asks for a
        // restart when the applier needs one or scheduled its helper.
        return DlcServerConnection.ApplyResponse(
            result.messages().none { it.startsWith("Failed to ") },
            result.requiresRestart() || result.helperScheduled()
        )
    }

    /** Stops the server; bringing it back is the job of whatever started it. */
    private fun restart(): Boolean {
        // When the client started the API there is no server here, and the action reports an
        // error.
        val target = server ?: throw IOException("no dedicated server to restart")
        // The stop command is queued onto the server's own thread; true is returned before it
        // runs, so the reply can still be sent while the server shuts down.
        target.execute { DlcServerCompat.executeCommand(target, "stop") }
        return true
    }

    /** Gson fills the live values in place, so keys the request leaves out keep their current value. */
    private fun saveConfig(sent: JsonObject): Boolean {
        // The creator hands Gson the live values object and the return value is discarded; Gson's
        // reflective adapter skips keys that match no field.
        GsonBuilder().registerTypeAdapter(DlcConfig.Values::class.java, InstanceCreator { DlcConfig.values() }).create()
            .fromJson(sent, DlcConfig.Values::class.java)
        // The file is saved after the merge, so it holds both the sent keys and the untouched
        // ones.
        DlcConfig.save()
        return true
    }

    private fun updateState(): DlcServerUpdateState {
        val snapshot = DlcUpdateRuntime.loadClientSnapshot(DlcPaths.dlcRoot())
        // The update list is null, not empty, when the snapshot has no update check.
        return DlcServerUpdateState(
            snapshot.baseVersion,
            snapshot.currentVersion,
            DlcConfig.getUpdateGitRepoUrl(),
            DlcConfig.getModpackUrl(),
            snapshot.rollbackFrom,
            snapshot.history,
            snapshot.updateCheck?.updates?.map { it.toMeta() }
        )
    }

    private fun applyUpdate(request: JsonObject): DlcServerConnection.UpdateResponse {
        val chain = DlcUpdateService.resolveUpdateChainTo(
            text(request, "baseOld"), text(request, "dlcOld"), text(request, "baseNew"), text(request, "dlcNew"), true
        )
        // An empty chain means no path from the old versions to the new ones was found, and the
        // reply is false without applying anything.
        return DlcServerConnection.UpdateResponse(chain.isNotEmpty() && DlcUpdateService.applyUpdates(chain, false).isSuccess)
    }

    /** The package is checked as the client's import checks it before it goes into the update folder. */
    private fun importUpdate(name: String, data: String): Boolean {
        // Only the last name component is kept, so a name such as "a/b/pkg.zip" is written as
        // "pkg.zip" inside the temporary folder.
        val fileName = parse(name).fileName?.toString() ?: throw IOException("no package name")
        // A new temporary folder for each import keeps two imports with the same name apart.
        val dir = Files.createTempDirectory("dlc-import")
        val file = dir.resolve(fileName)
        try {
            Files.write(file, decode(data))
            val validation = DlcUpdateService.validateImportPackage(file)
            // A failed check throws with its reason key and detail, and nothing is imported.
            if (!validation.isValid) throw IOException("${validation.reasonKey}: ${validation.detail.orEmpty()}")
            return DlcUpdateService.importUpdatePackage(file)
        } finally {
            Files.deleteIfExists(file)
            Files.deleteIfExists(dir)
        }
    }

    private fun push(request: JsonObject): Boolean {
        // Deletes run before any write, so a path that is both deleted and sent ends up with the
        // sent bytes; a listed path that does not exist throws and stops the push before any file
        // is written.
        request.getAsJsonArray("delete")?.forEach { delete(resolveInside(it.asString)) }
        // Any mode other than "diff" rewrites every file.
        val diff = text(request, "mode") == "diff"
        for (file in request.getAsJsonArray("files")) {
            val obj = file.asJsonObject
            val target = resolveInside(text(obj, "path"))
            val bytes = decode(text(obj, "data"))
            // In diff mode an existing file with identical bytes is skipped, so its modification
            // time stays as it was.
            if (diff && Files.isRegularFile(target) && Files.readAllBytes(target).contentEquals(bytes)) continue
            // Writes are not rolled back: if a later file fails, the earlier ones stay written and
            // the reply is an error.
            writeFile(target, bytes)
        }
        return true
    }

    /** A path relative to the game folder ("" is the folder itself); anything leading out of it is refused. */
    private fun resolve(rel: String): Path {
        val game = DlcPaths.gameDir()
        // Backslashes become slashes first, so Windows-style paths from a client work on any host;
        // leading and trailing spaces are dropped.
        val relative = parse(rel.trim().replace('\\', '/'))
        // Normalizing removes ".." before the check: "mods/../config" becomes the game folder's
        // config, while "../x" lands outside and is refused.
        val path = game.resolve(relative).normalize()
        // Absolute input is refused separately, because resolving an absolute path ignores the
        // game folder.
        if (relative.isAbsolute || !path.startsWith(game)) throw IOException("path outside the game folder: $rel")
        return path
    }

    /** As [resolve], but the game folder itself is refused too. */
    private fun resolveInside(rel: String): Path =
        resolve(rel).also { if (it == DlcPaths.gameDir()) throw IOException("the game folder itself cannot be changed") }

    /**
     * Input that cannot be parsed becomes an IOException, so it reaches the client as an error
     * reply.
     */
    private fun parse(raw: String): Path = DlcPaths.parsePathLenient(raw) ?: throw IOException("invalid path: $raw")

    private fun listFiles(dir: Path): List<DlcServerFileEntry> {
        // The error shows the path relative to the game folder, not the absolute one.
        if (!dir.isDirectory()) throw IOException("not a folder: ${DlcPaths.gameDir().relativize(dir)}")
        // Entries are collected inside use so the directory stream gets closed, and folders report
        // size 0; the list is then sorted folders first (false sorts before true on !dir), then by
        // name ignoring case, so folder Z with files b.txt and a.jar gives Z, a.jar, b.txt.
        return Files.list(dir).use { stream ->
            stream.map { DlcServerFileEntry(it.fileName.toString(), it.isDirectory(), if (it.isDirectory()) 0L else Files.size(it)) }.toList()
        }.sortedWith(compareBy({ !it.dir }, { it.name.orEmpty().lowercase(Locale.ROOT) }))
    }

    private fun writeFile(target: Path, bytes: ByteArray): Boolean {
        // Missing parent folders are created, and an existing file is overwritten in full.
        Files.createDirectories(target.parent)
        Files.write(target, bytes)
        return true
    }

    /** A file's bytes, or a folder's files zipped with paths relative to it. */
    private fun readForDownload(path: Path): ByteArray {
        if (!Files.exists(path)) throw IOException("not found: ${DlcPaths.gameDir().relativize(path)}")
        // A path that exists and is not a folder is returned byte for byte; only a folder gets
        // zipped.
        if (!path.isDirectory()) return Files.readAllBytes(path)
        // The whole archive is built in memory before the caller Base64-encodes it.
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            Files.walk(path).use { stream ->
                for (file in stream.filter { Files.isRegularFile(it) }.toList()) {
                    // Entry names are relative to the requested folder with '/' separators; folder
                    // mods containing mods/a/b.jar gives the entry "a/b.jar".
                    zip.putNextEntry(ZipEntry(path.relativize(file).toString().replace('\\', '/')))
                    Files.copy(file, zip)
                    zip.closeEntry()
                }
            }
        }
        return out.toByteArray()
    }

    private fun delete(path: Path): Boolean {
        // Deleting something that is not there is an error, not a no-op.
        if (!Files.exists(path)) throw IOException("not found: ${DlcPaths.gameDir().relativize(path)}")
        DlcPackArchive.deleteRecursive(path)
        return true
    }

    private fun requiredItem(entry: DlcRequiredEntry): DlcServerRequiredItem {
        // Installed means a downloaded file exists and no apply is pending; both raw flags are
        // sent as well.
        val hasFile = DlcRequiredManager.findStoredFileName(entry) != null
        val needsApply = DlcRequiredManager.entryNeedsApply(entry)
        // No display-name map is sent; the client gets only the resolved name.
        return DlcServerRequiredItem(
            entry.identifier,
            entry.resolveDisplayName(),
            emptyMap(),
            entry.tips,
            entry.dependencyIds,
            entry.isInList,
            entry.isHidden,
            hasFile && !needsApply,
            hasFile,
            needsApply
        )
    }

    /** Downloads the named entries and the entries they need, then copies each file into its targets. */
    private fun startRequired(ids: List<String>): Job {
        // Ids match case-insensitively.
        val wanted = ids.map { it.lowercase(Locale.ROOT) }.toSet()
        val entries = DlcRequiredManager.loadAllEntries()
        // Entries that are not in the list are dropped after dependencies are collected, so an
        // unlisted dependency is not installed by this job.
        val chosen = DlcRequiredManager.collectDependencies(entries.filter { it.identifier.lowercase(Locale.ROOT) in wanted })
            .filter { it.isInList }
        // The lock makes checking the current job and storing the new one a single step, shared
        // with startRemote; no ids, or none that match, give a job with no items, which finishes
        // at once and reports success.
        synchronized(this) {
            return startJob(requiredJob, chosen.map { entry -> entry.identifier to { item: Job.Item -> installRequired(entry, item) } })
                .also { requiredJob = it }
        }
    }

    private fun installRequired(entry: DlcRequiredEntry, item: Job.Item) {
        // A file that is already stored is reused, so only entries without one are downloaded.
        var fileName = DlcRequiredManager.findStoredFileName(entry)
        if (fileName == null) {
            val dir = entry.requiredDir ?: throw IOException("no required folder")
            // The download may choose a name other than the hint, so the name actually written is
            // stored on the entry and under its key.
            fileName = fetch(entry, dir, entry.requiredFileName, item).fileName.toString()
            entry.resolvedFileName = fileName
            DlcRequiredManager.updateFileNameKey(entry, fileName)
        }
        val source = entry.resolveRequiredPath(fileName) ?: throw IOException("invalid file name: $fileName")
        for (target in entry.resolveAppliedTargets()) {
            val file = DlcRequiredManager.targetFile(target, fileName)
            // Existing target files are left as they are, even if they differ from the source.
            if (Files.exists(file)) continue
            Files.createDirectories(file.parent)
            Files.copy(source, file)
        }
        // The entry is marked not removed only after every copy succeeded; a failed copy throws
        // before this line.
        DlcRequiredManager.updateUserRemoved(entry, false)
    }

    /** Removes the copies in the targets and marks the entries removed; the downloaded files stay. */
    private fun uninstallRequired(ids: List<String>): Boolean {
        val wanted = ids.map { it.lowercase(Locale.ROOT) }.toSet()
        for (entry in DlcRequiredManager.loadAllEntries()) {
            if (entry.identifier.lowercase(Locale.ROOT) !in wanted) continue
            val fileName = DlcRequiredManager.findStoredFileName(entry)
            // Without a known stored file name there is nothing to delete in the targets, but the
            // entry is still marked removed; ids that match nothing are ignored, and the reply is
            // always true.
            if (fileName != null) entry.resolveAppliedTargets().forEach { Files.deleteIfExists(DlcRequiredManager.targetFile(it, fileName)) }
            DlcRequiredManager.updateUserRemoved(entry, true)
        }
        return true
    }

    /** No keys means every missing entry; the entries the chosen ones need come along. */
    private fun startRemote(keys: List<String>): Job {
        val missing = DlcRemoteManager.collectMissing()
        val chosen = LinkedHashMap<String, DlcRemoteEntry>()
        // putIfAbsent returns null only for a new key, so each entry's dependencies are walked
        // once and a cycle ends; an entry goes in before its dependencies, so A needing B is
        // installed in the order A, B.
        fun add(entry: DlcRemoteEntry) {
            if (chosen.putIfAbsent(entry.uniqueKey, entry) == null) entry.remoteDependencies.forEach { add(it) }
        }
        // Keys match exactly, unlike required ids, which ignore case.
        missing.filter { keys.isEmpty() || it.uniqueKey in keys }.forEach { add(it) }
        synchronized(this) {
            return startJob(remoteJob, chosen.values.map { entry -> entry.uniqueKey to { item: Job.Item -> installRemote(entry, item) } })
                .also { remoteJob = it }
        }
    }

    /** The file is stored where the entry says, under its sidecar's base name, and its name written back. */
    private fun installRemote(entry: DlcRemoteEntry, item: Job.Item) {
        // A placeholder name is resolved only to learn the target folder, and the download lands
        // in that folder.
        val dir = entry.resolveTargetPath("download.bin")?.parent ?: throw IOException("no target folder")
        val downloaded = fetch(entry, dir, entry.fileNameHint, item)
        val fileName = downloaded.fileName.toString()
        // If the entry cannot place the real name, the file stays where it was downloaded.
        val target = entry.resolveTargetPath(fileName) ?: downloaded
        // Replacing lets a new download overwrite an older copy at the target.
        if (target != downloaded) Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING)
        entry.fileNameHint = fileName
        DlcRemoteManager.updateFileNameKey(entry, fileName)
    }

    /** Tries each source in the resolver's order until one downloads. */
    private fun fetch(source: DlcDownloadCandidate.Source, dir: Path, fileName: String?, item: Job.Item): Path {
        val resolver = DlcDownloadCandidate.resolver(source)
        // Progress goes straight into the job item, where status polls read it; each new attempt
        // overwrites the previous attempt's numbers.
        val listener = DlcDownloadService.ProgressListener { downloaded, total ->
            item.downloadedBytes = downloaded
            item.totalBytes = total
        }
        var lastError: IOException? = null
        // next() yields batches of candidates, and an empty batch ends the search.
        var candidates = resolver.next()
        while (candidates.isNotEmpty()) {
            for (candidate in candidates) {
                try {
                    // Direct candidates take the hint name as given; the others also take an
                    // expected size and fall back to the candidate's own name when there is no
                    // hint.
                    return if (candidate.direct) {
                        DlcDownloadService.download(candidate.url, dir, fileName, listener, null)
                    } else {
                        DlcDownloadService.downloadKnown(candidate.url, dir, fileName ?: candidate.fileNameOverride, candidate.expectedSize, listener, null)
                    }
                } catch (e: IOException) {
                    lastError = e
                }
            }
            candidates = resolver.next()
        }
        // On failure the last candidate's error is thrown first, then the resolver's own, and a
        // generic one when neither exists.
        throw lastError ?: resolver.lastError() ?: IOException("no download source")
    }

    /** One download run: its items in order, each worked off on a daemon thread. */
    private class Job(val items: List<Item>) {
        /**
         * Written only by the download thread and read by request threads, hence the volatile
         * fields.
         */
        class Item(val key: String) {
            @Volatile var done = false
            /**
             * success and error are written before done on the same thread, so a reader that sees
             * done also sees the final success and error.
             */
            @Volatile var success = false
            @Volatile var error: String? = null
            @Volatile var totalBytes = 0L
            @Volatile var downloadedBytes = 0L
        }

        /**
         * Set after the last item, so a finished job has every item done.
         */
        @Volatile
        var finished = false
    }

    private fun startJob(current: Job?, work: List<Pair<String, (Job.Item) -> Unit>>): Job {
        // A finished or absent job may be replaced; a running one makes the start request fail.
        if (current != null && !current.finished) throw IOException("a download is already running")
        // Items exist before the thread starts, so the first status poll already shows the full
        // list.
        val job = Job(work.map { Job.Item(it.first) })
        daemon("dlc-server-api-download") {
            // Steps run one at a time in order; a failing step records its error and the next step
            // still runs.
            for ((index, step) in work.withIndex()) {
                val item = job.items[index]
                try {
                    step.second(item)
                    item.success = true
                } catch (e: Exception) {
                    item.error = e.message ?: e.toString()
                } finally {
                    item.done = true
                }
            }
            job.finished = true
        }
        return job
    }

    private fun requiredStatus(job: Job?): DlcServerRequiredStatus {
        // Without a job the status reads as finished and successful, so a client that polls before
        // any start does not wait.
        if (job == null) return DlcServerRequiredStatus(finished = true, success = true)
        val items = job.items.map { DlcServerRequiredStatus.Item(it.key, it.error, it.done, it.success, it.totalBytes, it.downloadedBytes) }
        // Success needs the job to be finished and every item to have succeeded; negative totals
        // count as zero in the sum, so totals of 100 and -1 give 100.
        return DlcServerRequiredStatus(
            job.finished,
            job.finished && items.all { it.success },
            null,
            items,
            items.sumOf { it.totalBytes.coerceAtLeast(0L) },
            items.sumOf { it.downloadedBytes },
            items.size,
            items.count { it.done }
        )
    }

    private fun remoteStatus(job: Job?): DlcServerRemoteStatus {
        // Same shape as requiredStatus, without the per-item error and the null field.
        if (job == null) return DlcServerRemoteStatus(finished = true, success = true)
        val items = job.items.map { DlcServerRemoteStatus.Item(it.key, it.done, it.success, it.totalBytes, it.downloadedBytes) }
        return DlcServerRemoteStatus(
            job.finished,
            job.finished && items.all { it.success },
            items,
            items.sumOf { it.totalBytes.coerceAtLeast(0L) },
            items.sumOf { it.downloadedBytes },
            items.size,
            items.count { it.done }
        )
    }

    private fun rconInfo(): DlcServerRconInfo {
        val properties = Properties()
        val file = DlcPaths.gameDir().resolve("server.properties")
        // A missing file leaves every property unset.
        if (Files.isRegularFile(file)) Files.newBufferedReader(file).use { properties.load(it) }
        // Only whether a password exists is reported, never its value; the port falls back to
        // 25575 when it is absent or not a number.
        return DlcServerRconInfo(
            properties.getProperty("enable-rcon")?.trim() == "true",
            !properties.getProperty("rcon.password").isNullOrBlank(),
            properties.getProperty("rcon.port")?.trim()?.toIntOrNull() ?: 25575
        )
    }

    /**
     * A missing key, JSON null, an array or an object all read as an empty string; a number reads
     * as its text.
     */
    private fun text(request: JsonObject, key: String): String =
        request.get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    /**
     * A missing ids array reads as an empty list, which for remote downloads means every missing
     * entry.
     */
    private fun ids(request: JsonObject): List<String> = request.getAsJsonArray("ids")?.map { it.asString }.orEmpty()

    /**
     * Bad Base64 becomes an IOException with one fixed message, which the client receives as the
     * error.
     */
    private fun decode(data: String): ByteArray = try {
        Base64.getDecoder().decode(data)
    } catch (e: IllegalArgumentException) {
        throw IOException("file data is not base64")
    }

    private fun daemon(name: String, body: () -> Unit) {
        // Daemon threads do not keep the JVM alive, so neither the listener nor a download holds
        // up a shutdown.
        Thread(body, name).apply { isDaemon = true }.start()
    }

    // The spellings every client screen's type mapping accepts (DlcServerManagerScreen knows no
    // "resource" or "data").
    private val TYPE_IDS = mapOf(
        DlcType.MOD to "mod",
        DlcType.RESOURCE_PACK to "resource_pack",
        DlcType.DATA_PACK to "data_pack",
        DlcType.TACZ_PACK to "tacz",
        DlcType.DLC_PACK to "dlcpack",
        DlcType.UNKNOWN to "other"
    )
}
