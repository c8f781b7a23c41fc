package com.selladex.dlc_manager.client.selfupdate

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.client.download.DlcDownloadHeaderUtil
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.pack.DlcPackMetadata
import com.selladex.dlc_manager.client.update.DlcUpdateMeta
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.jar.JarFile
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * The mod's own updates; runs on both sides, so no client-only class is touched.
 *
 * Source: no config value names one, and the code names no public address, so it is the JVM
 * system property `dlc.selfupdate.url`; without it the check reports that no source is set. It
 * serves JSON `{"version": "1.2.0", "url": "dlc_manager-1.2.0.jar"}` (the url
 * may be relative to the source). The download goes straight into the mods folder beside the
 * running jar, so the loader can take the newer jar at the next start, and is recorded in
 * `pending.json`. At that start applyPendingUpdate, which runs before the config is loaded, moves
 * the old jar into `backup/` and adds a history row; so everything lives under the config folder,
 * in `<config>/dlc_manager/selfupdate` (also `history.json` and the skipped version in `skip.txt`).
 * rollbackToPrevious puts the newest backup back and removes the jar it replaced.
 */
object DlcSelfUpdateService {
    private val LOGGER = LogUtils.getLogger()
    private const val SOURCE_PROPERTY = "dlc.selfupdate.url"

    class SelfUpdateResult(
        val hasUpdate: Boolean,
        val currentVersion: String?,
        val latestVersion: String?,
        val downloadUrl: String?,
        val error: String?
    )

    class DownloadResult(val success: Boolean, val message: String?)

    private class Pending(val from: String?, val to: String?, val file: String, val old: String?)

    @JvmStatic
    fun checkForUpdate(): SelfUpdateResult {
        val current = currentVersion()
        return try {
            // A missing property becomes "", so require throws; the catch turns that into
            // hasUpdate false with the message as error.
            val source = System.getProperty(SOURCE_PROPERTY).orEmpty()
            require(source.isNotBlank()) { "No self-update source is set (-D$SOURCE_PROPERTY)" }
            // A null from getJson ends the check with a "not found" error.
            val json = DlcDownloadHeaderUtil.getJson(source) { it.asJsonObject } ?: throw IOException("not found: $source")
            val latest = text(json, "version")
            // A relative url resolves against the source: a bare file name lands in the same
            // folder as the JSON.
            val url = text(json, "url")?.let { URI.create(source).resolve(it).toString() }
            // Needs both version and url; with no known current version any listed version counts
            // as newer.
            val newer = latest != null && url != null &&
                (current == null || DlcPackMetadata.compareVersionStrings(latest, current) > 0)
            SelfUpdateResult(newer, current, latest, url, null)
        } catch (e: Exception) {
            LOGGER.info("[dlc-manager] self update check failed: {}", e.toString())
            SelfUpdateResult(false, current, null, null, e.message ?: e.toString())
        }
    }

    @JvmStatic
    fun downloadUpdate(result: SelfUpdateResult): DownloadResult {
        val url = result.downloadUrl
        if (!result.hasUpdate || url == null) return DownloadResult(false, "no update")
        return try {
            val oldJar = ownJar()
            // Without a locatable jar the download goes to <game>/mods and pending.old stays null,
            // so no backup is made.
            val modsDir = oldJar?.parent ?: DlcPaths.gameDir().resolve("mods")
            val target = DlcDownloadService.download(url, modsDir, "dlc_manager-${result.latestVersion}.jar", null, null)
            val pending = Pending(result.currentVersion, result.latestVersion, target.toString(), oldJar?.toString())
            // Written only after the download returned, so a failed download leaves no pending
            // record.
            DlcUpdateService.writeJson(stateDir().resolve("pending.json"), pending)
            DownloadResult(true, null)
        } catch (e: Exception) {
            LOGGER.warn("[dlc-manager] self update download failed", e)
            DownloadResult(false, e.message ?: e.toString())
        }
    }

    /** Runs before the config is loaded, from the recorded absolute paths only. Never throws. */
    @JvmStatic
    fun applyPendingUpdate() {
        try {
            val dir = stateDir()
            val pendingFile = dir.resolve("pending.json")
            val pending = DlcUpdateService.readJson<Pending>(pendingFile, Pending::class.java) ?: return
            val newJar = Path.of(pending.file)
            val oldJar = pending.old?.let { Path.of(it) }
            // If the new jar is gone no history row is added, but the record is still deleted
            // below.
            if (Files.isRegularFile(newJar)) {
                var backup: String? = null
                // No move when the old jar is absent or is the downloaded file itself; the row
                // then has no backupId and cannot be rolled back.
                if (oldJar != null && Files.isRegularFile(oldJar) && !Files.isSameFile(oldJar, newJar)) {
                    val backupFile = dir.resolve("backup").resolve(oldJar.name)
                    Files.createDirectories(backupFile.parent)
                    Files.move(oldJar, backupFile, StandardCopyOption.REPLACE_EXISTING)
                    backup = backupFile.name
                }
                val history = loadHistory().toMutableList()
                history.add(DlcUpdateMeta().also {
                    it.dlcOld = pending.from ?: ""
                    it.dlcNew = pending.to ?: ""
                    it.packageName = newJar.toString()
                    it.backupId = backup
                })
                DlcUpdateService.writeJson(dir.resolve("history.json"), history)
            }
            // Deleted whether or not the jar was found, so each record is applied once; an
            // exception above keeps it for the next start.
            Files.deleteIfExists(pendingFile)
        } catch (e: Exception) {
            LOGGER.warn("[dlc-manager] applying the pending self update failed", e)
        }
    }

    /** Past self-updates, oldest first: dlcOld/dlcNew hold the mod versions. */
    @JvmStatic
    fun loadHistory(): List<DlcUpdateMeta> {
        val type = object : TypeToken<List<DlcUpdateMeta>>() {}.type
        return DlcUpdateService.readJson<List<DlcUpdateMeta>>(stateDir().resolve("history.json"), type).orEmpty()
    }

    @JvmStatic
    fun rollbackToPrevious(): Boolean {
        val history = loadHistory().toMutableList()
        val latest = history.lastOrNull() ?: return false
        // Needs the newest row's backup and recorded jar path; lacking either, returns false and
        // changes nothing.
        val backup = stateDir().resolve("backup").resolve(latest.backupId ?: return false)
        val current = latest.packageName?.let { Path.of(it) } ?: return false
        return try {
            // The backup goes beside the current jar under its own name, e.g.
            // dlc_manager-1.1.0.jar next to dlc_manager-1.2.0.jar.
            Files.copy(backup, current.resolveSibling(backup.name), StandardCopyOption.REPLACE_EXISTING)
            // When both names match, the copy has already replaced the current jar, so it is kept.
            if (!Files.isSameFile(current.resolveSibling(backup.name), current)) Files.deleteIfExists(current)
            Files.delete(backup)
            // The last row is dropped only after the files were restored; a failure above leaves
            // the history as it was.
            history.removeAt(history.size - 1)
            DlcUpdateService.writeJson(stateDir().resolve("history.json"), history)
            true
        } catch (e: Exception) {
            LOGGER.warn("[dlc-manager] self update rollback failed", e)
            false
        }
    }

    @JvmStatic
    fun skipPromptForUpdate(result: SelfUpdateResult) {
        val latest = result.latestVersion ?: return
        try {
            Files.createDirectories(stateDir())
            Files.writeString(stateDir().resolve("skip.txt"), latest)
        } catch (e: Exception) {
            LOGGER.warn("[dlc-manager] cannot store the skipped self update", e)
        }
    }

    @JvmStatic
    fun isPromptSkippedForUpdate(result: SelfUpdateResult): Boolean {
        val file = stateDir().resolve("skip.txt")
        // Compared trimmed and exactly, so a release newer than the skipped one prompts again.
        return result.latestVersion != null && Files.isRegularFile(file) &&
            Files.readString(file).trim() == result.latestVersion
    }

    private fun stateDir(): Path = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("selfupdate")

    /** The running jar: the class's own code source, or a dlc_manager jar in the mods folder. */
    private fun ownJar(): Path? {
        val source = try {
            Path.of(DlcSelfUpdateService::class.java.protectionDomain.codeSource.location.toURI())
        } catch (e: Exception) {
            null
        }
        if (source != null && source.isRegularFile() && source.name.endsWith(".jar")) return source
        val mods = DlcPaths.gameDir().resolve("mods")
        if (!Files.isDirectory(mods)) return null
        // Files.list has no set order, so with several dlc_manager jars any one may be returned.
        return Files.list(mods).use { stream ->
            stream.filter { it.isRegularFile() && it.name.startsWith("dlc_manager") && it.name.endsWith(".jar") }
                .findFirst().orElse(null)
        }
    }

    /** The running jar's manifest `Implementation-Version`, which the loader shows as the mod's version. */
    private fun currentVersion(): String? =
        DlcSelfUpdateService::class.java.`package`?.implementationVersion
            ?: runCatching { ownJar()?.let { jar -> JarFile(jar.toFile()).use { it.manifest?.mainAttributes?.getValue("Implementation-Version") } } }.getOrNull()

    /**
     * Non-text values and blank strings give null, which the check treats as a missing version or
     * url.
     */
    private fun text(json: JsonObject, key: String): String? =
        json.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
}
