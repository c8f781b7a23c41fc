/*
 * checkForUpdates fetches the index and builds a CheckResult that holds both the newest target and
 * how far downloads reach. The skip-marker, downloaded-check and download methods all work from
 * that result. Both download entry points share one private loop, which reports progress through
 * ProgressListener, polls CancelChecker and passes each finished file to a side-specific delivery
 * step.
 */
package com.selladex.dlc_manager.client.update

import com.google.gson.Gson
import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.client.download.DlcDownloadHeaderUtil
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.pack.DlcPackArchive
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.core.DlcPaths
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.network.chat.Component

/**
 * Modpack release updates. The callers name no hosting API, so the release source at the
 * configured repository URL is a plain JSON index:
 * `{"modpackUrl": "optional page", "releases": [{"oldBase": "1.0.0", "oldDlc": "1.0",
 *   "newBase": "1.0.0", "newDlc": "1.1", "changelog": {"en_us": "markdown"},
 *   "client": "client-1.1.zip", "server": "server-1.1.zip"}]}`,
 * asset addresses relative to the index allowed. Each release is one step; the client asset is a
 * DLC update package for the game, the server asset one for a DLC server. From the current version
 * the chain follows, at each step, the release reaching the highest version (fullSteps); the part
 * of it whose assets exist for the side can be downloaded (steps). Client packages land in the
 * update folder as `release-<old>-<new>.zip`, so a finished download is recognised there. The
 * "skip this update" marker holds the skipped target per side in `<dlcRoot>/tmp/update`.
 */
object DlcPackReleaseUpdateService {
    private val LOGGER = LogUtils.getLogger()
    private val GSON = Gson()

    enum class Side { CLIENT, SERVER }

    /**
     * The fields are vars because checkForUpdates rewrites client and server to absolute addresses
     * after parsing.
     */
    class ReleaseStep {
        var oldBase: String? = null
        var oldDlc: String? = null
        var newBase: String? = null
        var newDlc: String? = null
        var changelog: Map<String, String>? = null
        var client: String? = null
        var server: String? = null

        fun resolveChangelog(lang: String): String? = DlcUpdateMeta.resolveLocalized(changelog, lang)

        internal fun source(): String = DlcUpdateService.marker(oldBase, oldDlc)

        /**
         * A blank new part falls back to the old one, so a step from 1.0.0 with DLC 1.0 to a blank
         * base and DLC 1.1 targets base 1.0.0 with DLC 1.1.
         */
        internal fun target(): String =
            DlcUpdateService.marker(newBase?.ifBlank { null } ?: oldBase, newDlc?.ifBlank { null } ?: oldDlc)

        /**
         * A blank asset counts as absent, which ends the downloadable part of the chain at this
         * step.
         */
        internal fun asset(side: Side): String? = (if (side == Side.CLIENT) client else server)?.ifBlank { null }

        /**
         * The name depends only on source and target, so the same step always maps to the same
         * file and an earlier download is found again.
         */
        internal fun fileName(): String = "release-${source()}-${target()}.zip"
    }

    private class ReleaseIndex {
        var modpackUrl: String? = null
        var releases: List<ReleaseStep?>? = null
    }

    /**
     * target is the newest release in the index and download is where steps reach; error is set
     * only when the check failed.
     */
    class CheckResult @JvmOverloads constructor(
        val currentBase: String? = null,
        val currentDlc: String? = null,
        val targetBase: String? = null,
        val targetDlc: String? = null,
        val downloadBase: String? = null,
        val downloadDlc: String? = null,
        val modpackUrl: String? = null,
        val steps: List<ReleaseStep>? = null,
        val fullSteps: List<ReleaseStep>? = null,
        val error: String? = null
    ) {
        /**
         * Returns false when targetBase is null, as in the no_repo and failed-fetch results.
         */
        fun hasUpdate(): Boolean =
            targetBase != null && DlcUpdateService.compareVersions(targetBase, targetDlc, currentBase, currentDlc) > 0

        fun canDownload(): Boolean = !steps.isNullOrEmpty()

        /** The newest release cannot be reached by download from here. */
        fun hasLatestGap(): Boolean =
            hasUpdate() && DlcUpdateService.marker(downloadBase, downloadDlc) != DlcUpdateService.marker(targetBase, targetDlc)
    }

    /**
     * stepIndex is zero-based, and overallProgress runs from 0 to 1 across all steps.
     */
    fun interface ProgressListener {
        fun onProgress(stepIndex: Int, stepCount: Int, fileName: String?, downloaded: Long, total: Long, overallProgress: Float)
    }

    fun interface CancelChecker {
        fun isCanceled(): Boolean
    }

    /**
     * canceled is true only after a cancel, and message is null on success and on cancel.
     */
    class DownloadResult(val canceled: Boolean, val success: Boolean, val message: String?)

    /** Never throws: a failed fetch comes back as `error`. */
    @JvmStatic
    fun checkForUpdates(modpackUrl: String?, repoUrl: String?, base: String?, dlc: String?, side: Side): CheckResult {
        val currentBase = DlcUpdateService.safeVersion(base)
        val currentDlc = DlcUpdateService.safeVersion(dlc)
        /**
         * A blank repository returns no_repo without any fetch.
         */
        if (repoUrl.isNullOrBlank()) {
            return CheckResult(currentBase, currentDlc, modpackUrl = modpackUrl, error = "no_repo")
        }
        val source = repoUrl.trim()
        val index = try {
            // A null answer from getJson counts as not found, and an empty body as an empty index;
            // any exception here becomes the result's error.
            DlcDownloadHeaderUtil.getJson(source) { GSON.fromJson(it, ReleaseIndex::class.java) ?: ReleaseIndex() }
                ?: throw IOException("not found: $source")
        } catch (e: Exception) {
            LOGGER.info("[dlc-manager] pack release check failed: {}", e.toString())
            return CheckResult(currentBase, currentDlc, modpackUrl = modpackUrl, error = e.message ?: e.toString())
        }
        val releases = index.releases.orEmpty().filterNotNull()
        /**
         * Asset names are resolved against the index address, so client-1.1.zip sits next to the
         * index while an absolute address stays as given.
         */
        for (release in releases) {
            release.client = release.client?.let { URI.create(source).resolve(it).toString() }
            release.server = release.server?.let { URI.create(source).resolve(it).toString() }
        }
        val page = modpackUrl?.ifBlank { null } ?: index.modpackUrl
        /**
         * This is the newest target across all releases, reachable or not. With no releases,
         * current is both target and download, so hasUpdate is false.
         */
        val latest = releases.maxWithOrNull { a, b -> compareMarkers(a.target(), b.target()) }
            ?: return CheckResult(currentBase, currentDlc, currentBase, currentDlc, currentBase, currentDlc, page)

        val fullSteps = ArrayList<ReleaseStep>()
        /**
         * visited stops the walk if a marker comes round again.
         */
        val visited = HashSet<String>()
        var cursor = DlcUpdateService.marker(currentBase, currentDlc)
        while (visited.add(cursor)) {
            val node = cursor
            // Only releases starting exactly at the cursor and moving forward qualify, and the
            // highest target wins, so from DLC 1.0 a release to 1.2 beats one to 1.1.
            val next = releases.filter { it.source() == node && compareMarkers(it.target(), node) > 0 }
                .maxWithOrNull { a, b -> compareMarkers(a.target(), b.target()) } ?: break
            fullSteps.add(next)
            cursor = next.target()
        }
        /**
         * The downloadable part stops at the first step without an asset for this side, even if
         * later steps have one.
         */
        val steps = fullSteps.takeWhile { it.asset(side) != null }
        val reached = steps.lastOrNull()?.target() ?: DlcUpdateService.marker(currentBase, currentDlc)
        val latestTarget = latest.target()
        /**
         * For example, if the newest release is DLC 1.3 but client assets only reach 1.2, the
         * target is 1.3 and the download is 1.2, so hasLatestGap is true.
         */
        return CheckResult(
            currentBase,
            currentDlc,
            latestTarget.substringBefore('+'),
            latestTarget.substringAfter('+'),
            reached.substringBefore('+'),
            reached.substringAfter('+'),
            page,
            steps,
            fullSteps
        )
    }

    /**
     * The prompt counts as skipped only while the stored marker equals this result's newest
     * target, so a newer release prompts again.
     */
    @JvmStatic
    fun isPromptSkippedForUpdate(result: CheckResult, side: Side): Boolean {
        val file = skipFile(side)
        return Files.isRegularFile(file) && Files.readString(file).trim() == targetKey(result)
    }

    /**
     * There is one marker per side, overwritten each time; a failed write is only logged.
     */
    @JvmStatic
    fun skipPromptForUpdate(result: CheckResult, side: Side) {
        try {
            Files.createDirectories(skipFile(side).parent)
            Files.writeString(skipFile(side), targetKey(result))
        } catch (e: Exception) {
            LOGGER.warn("[dlc-manager] cannot store the skipped pack update", e)
        }
    }

    /**
     * Returns false with no downloadable steps; otherwise every step's file must already be in the
     * update folder.
     */
    @JvmStatic
    fun hasDownloadedClientPackages(result: CheckResult): Boolean {
        val dir = DlcUpdateService.getUpdateDir() ?: return false
        val steps = result.steps.orEmpty()
        return steps.isNotEmpty() && steps.all { Files.isRegularFile(dir.resolve(it.fileName())) }
    }

    @JvmStatic
    fun downloadClientPackages(result: CheckResult, listener: ProgressListener, cancel: CancelChecker): DownloadResult? {
        val dir = DlcUpdateService.getUpdateDir() ?: return DownloadResult(false, false, "missing dlc root")
        return download(result, Side.CLIENT, dir, listener, cancel) { }
    }

    /** The server packages are fetched here and handed to the DLC server's update import. */
    @JvmStatic
    fun downloadServerPackages(
        result: CheckResult,
        entry: DlcServerEntry?,
        timeoutMs: Int,
        listener: ProgressListener,
        cancel: CancelChecker
    ): DownloadResult? {
        // Server files go into a fresh temporary folder, so each is downloaded anew, imported
        // before the next step, and then deleted with the folder.
        val dir = Files.createTempDirectory("dlc-release-server")
        try {
            return download(result, Side.SERVER, dir, listener, cancel) { file ->
                if (!DlcServerConnection.importUpdatePackage(entry, timeoutMs, file)) {
                    // A refused import throws, which the download loop turns into a failed result
                    // naming the file.
                    throw IOException("server refused ${file.fileName}")
                }
            }
        } finally {
            DlcPackArchive.deleteRecursive(dir)
        }
    }

    /**
     * Downloads each downloadable step's asset for the side into `dir` and hands the file to
     * `deliver`; a file already there is taken as downloaded.
     */
    private fun download(
        result: CheckResult,
        side: Side,
        dir: Path,
        listener: ProgressListener,
        cancel: CancelChecker,
        deliver: (Path) -> Unit
    ): DownloadResult {
        val steps = result.steps.orEmpty()
        if (steps.isEmpty()) return DownloadResult(false, false, "asset_missing")
        try {
            for ((index, step) in steps.withIndex()) {
                val name = step.fileName()
                var file = dir.resolve(name)
                // An existing file is reused without checking its contents.
                if (!Files.isRegularFile(file)) {
                    file = DlcDownloadService.download(step.asset(side), dir, name, { done, total ->
                        val part = if (total > 0) done.toFloat() / total else 0f
                        listener.onProgress(index, steps.size, name, done, total, (index + part) / steps.size)
                    }, { cancel.isCanceled() })
                }
                deliver(file)
                // This is sent after delivery, so full progress for a step means the step was also
                // delivered.
                listener.onProgress(index, steps.size, name, 1, 1, (index + 1f) / steps.size)
            }
            return DownloadResult(false, true, null)
        } catch (e: DlcDownloadService.DownloadCanceledException) {
            return DownloadResult(true, false, null)
        } catch (e: Exception) {
            LOGGER.warn("[dlc-manager] pack release download failed", e)
            return DownloadResult(false, false, e.message ?: e.toString())
        }
    }

    @JvmStatic
    fun toCheckFailureComponent(error: String?): Component =
        Component.translatable("dlc_manager.pack_update.check_failed", error ?: "unknown")

    @JvmStatic
    fun toDownloadFailureComponent(reason: String?): Component =
        Component.translatable("dlc_manager.pack_update.download_failed", reason ?: "unknown")

    private fun targetKey(result: CheckResult): String = DlcUpdateService.marker(result.targetBase, result.targetDlc)

    private fun skipFile(side: Side): Path =
        DlcPaths.dlcRoot().resolve("tmp").resolve("update").resolve("release-skip-${side.name.lowercase()}.txt")

    /**
     * Each marker is split at its first '+' into base and DLC before comparing.
     */
    private fun compareMarkers(a: String, b: String): Int =
        DlcUpdateService.compareVersions(a.substringBefore('+'), a.substringAfter('+'), b.substringBefore('+'), b.substringAfter('+'))
}
