/*
 * Downloads a URL into a directory through a name.part file, which is moved onto the final name
 * only after the transfer ends without cancellation. The transfer uses either one resumable stream
 * or parallel HTTP range segments. download() learns the size from a HEAD request and a one-byte
 * range request, while downloadKnown() takes a size from the caller and can route CurseForge and
 * Modrinth CDN URLs through MIRROR_HOST according to a configured mode. Source choice flows from a
 * MirrorPlan to a SourceSwitchPlan and, during the transfer, to a SourceProbe that measures the
 * other source in the background and can abort the stream to restart on it. Win, failure and
 * fast-sample counters kept under mirrorLock are shared by every call in the process, so once
 * selectedMirror is set or the mirror is disabled, later downloads reuse that decision.
 */
package com.selladex.dlc_manager.client.download

import com.selladex.dlc_manager.core.DlcConfig
import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

object DlcDownloadService {

    /**
     * Hosts counted as the CurseForge CDN, compared case-insensitively; a URL on either one can be
     * mirrored.
     */
    private const val MEDIAFILEZ_HOST = "mediafilez.forgecdn.net"
    private const val EDGE_FORGECDN_HOST = "edge.forgecdn.net"
    /**
     * A URL on this host is mirrored only if its path also matches isModrinthDownloadPath.
     */
    private const val MODRINTH_CDN_HOST = "cdn.modrinth.com"
    /**
     * mirrorDownloadUrl puts this host into an official URL and keeps everything else; isMirrorUrl
     * also uses it to accept a URL that already points at the mirror in MIRROR_ONLY mode.
     */
    private const val MIRROR_HOST = "mod.mcimirror.top"
    /**
     * Guards every read and write of the counters and flags below. They are process-wide, so
     * concurrent downloads see and update the same selection.
     */
    private val mirrorLock = Any()
    /**
     * Held for the whole of precheckDownloadSource so that only one paired speed test runs at a
     * time; waiting callers then usually find selectedMirror already decided.
     */
    private val precheckProbeLock = Any()
    /**
     * Counts the speed probes started so far, both background and paired; startSourceProbe and
     * precheckDownloadSource start no new probe once it reaches maxMirrorProbeCount().
     */
    private var mirrorComparisons = 0
    /**
     * officialWins and mirrorWins are tallies from recordSourceProbeResult; the first one to reach
     * requiredMirrorProbeWins() decides selectedMirror.
     */
    private var officialWins = 0
    /**
     * These count downloads whose own measured speed reached the bucket speed of a large file. Two
     * of one kind decide selectedMirror in recordPrimaryFastIfStable.
     */
    private var officialFastWins = 0
    private var mirrorFastWins = 0
    private var mirrorWins = 0
    /**
     * Counts mirror probes that returned no speed; at MIRROR_DISABLE_FAILURES the mirror is
     * disabled.
     */
    private var mirrorFailures = 0
    /**
     * Null until a decision is made, then true for the mirror and false for official. Nothing in
     * this object sets it back to null, so the choice lasts for the process.
     */
    private var selectedMirror: Boolean? = null
    /**
     * Once true, the smart modes stay on the official URL and SMART_PRECHECK plans no mirror
     * fallback. Like selectedMirror, it is never cleared here.
     */
    private var mirrorDisabled = false

    /**
     * How long the primary stream runs before a comparison starts. It is also the read window and
     * read timeout of each speed probe.
     */
    private const val MIRROR_COMPARE_WINDOW_MS = 3000L
    private const val MIRROR_DISABLE_FAILURES = 2
    /**
     * Length of one speed sample: once at least this much time has passed, the bytes received are
     * divided by the elapsed time, and the peak sample is kept.
     */
    private const val SPEED_WINDOW_MS = 1000L
    private const val BYTES_PER_MIB = 1024L * 1024L
    /**
     * Files of at most 1 MiB get canSpeedCompare false, so they get no speed comparison and no
     * precheck.
     */
    private const val MIN_MIRROR_SPEED_CHECK_BYTES = BYTES_PER_MIB
    /**
     * Constant identifiers of one known file, used only by dedicatedProbePair, so that each
     * precheck measures the same download rather than the target file.
     */
    private const val CURSEFORGE_PROBE_PROJECT_ID = "678295"
    private const val CURSEFORGE_PROBE_FILE_ID = "8110246"
    private const val MODRINTH_PROBE_PROJECT_ID = "X661i40C"
    private const val MODRINTH_PROBE_VERSION_ID = "lAV6EKSR"

    /**
     * Sends the same HEAD and one-byte range requests as download() and returns the server's name
     * hint, or else the name taken from the URL, after sanitizing. Unlike download(), no default
     * name is applied here.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun suggestFileName(url: String?): String? {
        if (url.isNullOrBlank()) {
            throw IOException("empty url")
        }
        val info = probeDownload(url)
        var name = info.fileNameHint
        if (name.isNullOrBlank()) {
            name = DlcDownloadUtil.extractFileNameFromUrl(url)
        }
        return DlcDownloadUtil.sanitizeFileName(name)
    }

    @Throws(IOException::class)
    @JvmStatic
    fun download(
        url: String?,
        outputDir: Path?,
        desiredFileName: String?,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ): Path {
        if (url.isNullOrBlank()) {
            throw IOException("empty url")
        }
        if (outputDir == null) {
            throw IOException("missing output dir")
        }
        Files.createDirectories(outputDir)

        // probeDownload swallows its own errors. A host that rejects HEAD and ranges therefore
        // still goes on, with an unknown size of -1 and the single-stream path.
        val info = probeDownload(url)
        // Name priority is the caller's name, then the server hint, then the name from the URL.
        // Sanitizing can leave the name empty, and then download.bin is used.
        var name = desiredFileName
        if (name.isNullOrBlank()) {
            name = info.fileNameHint
        }
        if (name.isNullOrBlank()) {
            name = DlcDownloadUtil.extractFileNameFromUrl(url)
        }
        name = DlcDownloadUtil.sanitizeFileName(name)
        if (name.isNullOrBlank()) {
            name = "download.bin"
        }
        val target = outputDir.resolve(name)
        // All writes go to name.part beside the target. The real file appears only through the
        // move at the end, so a failed download never leaves partial data under the final name.
        val temp = outputDir.resolve("$name.part")

        // Reports zero before any data request; the total is -1 here when the size could not be
        // learned.
        listener?.onProgress(0, info.totalBytes)

        // Segmenting needs range support, a known size at least the configured minimum segment
        // size, and more than one allowed segment. Example: with a 4 MiB minimum, a 3 MiB file
        // always takes the single path.
        if (info.supportsRanges && info.totalBytes > 0 && info.totalBytes >= DlcConfig.getMinSegmentBytes()
            && DlcConfig.getMaxSegmentsPerFile() > 1) {
            // An old .part file is not reused for segmented writes, because the segments start
            // from zero.
            Files.deleteIfExists(temp)
            try {
                downloadSegmented(url, temp, info.totalBytes, listener, cancelChecker)
            } catch (e: SegmentDownloadException) {
                Files.deleteIfExists(temp)
                downloadSingleWithRetry(url, temp, info.totalBytes, 0, listener, cancelChecker)
            } catch (e: IOException) {
                Files.deleteIfExists(temp)
                throw e
            }
        } else {
            // The single path resumes: the size of an existing .part file becomes the Range
            // offset, and downloadSingleWithRetry restarts from zero if the server ignores it.
            val existing = if (Files.exists(temp)) Files.size(temp) else 0L
            downloadSingleWithRetry(url, temp, info.totalBytes, existing, listener, cancelChecker)
        }

        // Checked again so that a cancel arriving after the last read does not still publish the
        // file.
        if (cancelChecker != null && cancelChecker.isCanceled()) {
            Files.deleteIfExists(temp)
            throw DownloadCanceledException("canceled")
        }
        // REPLACE_EXISTING overwrites an earlier download of the same name.
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
        return target
    }

    /**
     * Gives the same result as download() but skips the HEAD probe. The size comes from
     * expectedSize, and the source may switch between the official URL and the mirror.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun downloadKnown(
        url: String?,
        outputDir: Path?,
        desiredFileName: String?,
        expectedSize: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ): Path {
        if (url.isNullOrBlank()) {
            throw IOException("empty url")
        }
        if (outputDir == null) {
            throw IOException("missing output dir")
        }
        Files.createDirectories(outputDir)

        var name = desiredFileName
        if (name.isNullOrBlank()) {
            name = DlcDownloadUtil.extractFileNameFromUrl(url)
        }
        name = DlcDownloadUtil.sanitizeFileName(name)
        if (name.isNullOrBlank()) {
            name = "download.bin"
        }
        val target = outputDir.resolve(name)
        val temp = outputDir.resolve("$name.part")

        // A non-positive expected size becomes -1. That turns off segmenting, speed comparison and
        // the final incomplete-download check.
        val total = if (expectedSize > 0) expectedSize else -1L
        val mode = DownloadMirrorMode.fromConfig(DlcConfig.getDownloadMirrorMode())
        // Null when the name does not look like a file name or the URL is not on a CDN that can be
        // mirrored. Every mode then downloads the given URL, except MIRROR_ONLY, which then needs
        // the URL itself to be on the mirror.
        val mirrorPlan = mirrorPlan(url, name, total)
        // selecting_source is sent before primaryDownloadUrl, which can block on a paired
        // precheck, and downloading is sent after it.
        notifyStatus(listener, "selecting_source", mode, mirrorPlan)
        val downloadUrl = primaryDownloadUrl(url, mirrorPlan, mode)
        notifyStatus(listener, "downloading", mode, mirrorPlan)
        // Null means no switching: the chosen URL is downloaded on its own.
        val switchPlan = sourceSwitchPlan(url, mirrorPlan, mode, downloadUrl)
        listener?.onProgress(0, total)

        // Range support is probed on the chosen URL after following redirects, so segments and the
        // initial range use range.url directly; the alternate URL in switchPlan is not resolved
        // here.
        val range = if (total > 0 && total >= DlcConfig.getMinSegmentBytes()
            && DlcConfig.getMaxSegmentsPerFile() > 1) probeRangeSupport(downloadUrl) else RangeProbe.unsupported(downloadUrl)
        // Four cases follow: segmented with switching, plain segmented, single stream with
        // switching, and plain resumable single stream.
        if (switchPlan != null && range.supportsRanges) {
            Files.deleteIfExists(temp)
            try {
                downloadSegmentedSwitchAware(range.url, switchPlan, temp, total, listener, cancelChecker)
            } catch (e: SegmentDownloadException) {
                Files.deleteIfExists(temp)
                downloadSingleSwitchAware(range.url, switchPlan, temp, total, listener, cancelChecker)
            } catch (e: IOException) {
                Files.deleteIfExists(temp)
                throw e
            }
        } else if (range.supportsRanges) {
            Files.deleteIfExists(temp)
            try {
                downloadSegmented(range.url, temp, total, listener, cancelChecker)
            } catch (e: SegmentDownloadException) {
                Files.deleteIfExists(temp)
                downloadSingleWithRetry(range.url, temp, total, 0, listener, cancelChecker)
            } catch (e: IOException) {
                Files.deleteIfExists(temp)
                throw e
            }
        } else if (switchPlan != null && (!Files.exists(temp) || switchPlan.mode == SourceSwitchMode.RETRY_FALLBACK)) {
            downloadSingleSwitchAware(downloadUrl, switchPlan, temp, total, listener, cancelChecker)
        } else {
            val existing = if (Files.exists(temp)) Files.size(temp) else 0L
            downloadSingleWithRetry(downloadUrl, temp, total, existing, listener, cancelChecker)
        }

        if (cancelChecker != null && cancelChecker.isCanceled()) {
            Files.deleteIfExists(temp)
            throw DownloadCanceledException("canceled")
        }
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
        return target
    }

    /**
     * Builds the per-download thresholds used for switching. Example with a 60 000 ms task timeout
     * and a 50 MiB file: timeoutSpeed 873 813 B/s, bucketSpeed 2 MiB/s, requiredSpeed 2 MiB/s,
     * canSpeedCompare true.
     */
    private fun mirrorPlan(url: String, fileName: String, totalBytes: Long): MirrorPlan? {
        if (!DlcDownloadUtil.isLikelyFileName(fileName)) {
            return null
        }
        val mirrorUrl = mirrorDownloadUrl(url) ?: return null
        val speedRule = mirrorSpeedRule(totalBytes)
        return MirrorPlan(
            mirrorUrl = mirrorUrl,
            totalBytes = totalBytes,
            timeoutSpeed = speedRule.timeoutSpeed,
            bucketSpeed = speedRule.bucketSpeed,
            requiredSpeed = speedRule.requiredSpeed,
            canSpeedCompare = totalBytes > MIN_MIRROR_SPEED_CHECK_BYTES
        )
    }

    /**
     * Picks the URL the transfer starts on. The non-smart modes ignore cached state.
     * SMART_OFFICIAL and SMART_MIRROR return the cached choice when there is one and otherwise
     * their default source. SMART_PRECHECK may block on a paired probe to decide.
     */
    private fun primaryDownloadUrl(url: String, mirrorPlan: MirrorPlan?, mode: DownloadMirrorMode): String {
        return when (mode) {
            DownloadMirrorMode.OFFICIAL_ONLY, DownloadMirrorMode.OFFICIAL_FIRST -> return url
            // MIRROR_ONLY throws when there is no mirror URL, unless the given URL already points
            // at MIRROR_HOST.
            DownloadMirrorMode.MIRROR_ONLY -> return mirrorPlan?.mirrorUrl
                ?: if (isMirrorUrl(url)) url else throw IOException("mirror download source unavailable")
            DownloadMirrorMode.MIRROR_FIRST -> return mirrorPlan?.mirrorUrl ?: url
            DownloadMirrorMode.SMART_OFFICIAL -> {
                if (mirrorPlan == null) {
                    return url
                }
                synchronized(mirrorLock) {
                    // A disabled mirror overrides any cached choice.
                    if (mirrorDisabled) {
                        return url
                    }
                    val selected = selectedMirror
                    if (selected != null) {
                        return if (selected) mirrorPlan.mirrorUrl else url
                    }
                }
                return url
            }
            DownloadMirrorMode.SMART_MIRROR -> {
                if (mirrorPlan == null) {
                    return url
                }
                synchronized(mirrorLock) {
                    if (mirrorDisabled) {
                        return url
                    }
                    val selected = selectedMirror
                    if (selected != null) {
                        return if (selected) mirrorPlan.mirrorUrl else url
                    }
                }
                // Unlike SMART_OFFICIAL, this mode starts on the mirror while no decision has been
                // made.
                return mirrorPlan.mirrorUrl
            }
            DownloadMirrorMode.SMART_PRECHECK -> {
                if (mirrorPlan == null) {
                    return url
                }
                // The cache is checked first, and a disabled mirror reads as false. Only files
                // over 1 MiB run the precheck, which measures the dedicated probe file on the same
                // CDN rather than the target.
                var selected = selectedSourceFromCache()
                if (selected == null && mirrorPlan.canSpeedCompare) {
                    val probePair = dedicatedProbePair(url)
                    if (probePair != null) {
                        selected = precheckDownloadSource(probePair.officialUrl, probePair.mirrorUrl)
                    }
                }
                // A null result, still undecided, counts as official.
                return if (selected == true) mirrorPlan.mirrorUrl else url
            }
        }
    }

    /**
     * Pairs the primary URL with the other source and a switching mode. EARLY_TIMEOUT switches
     * when the primary is too slow to finish within the task timeout, or when it times out.
     * SPEED_COMPARE measures the alternate in the background. RETRY_FALLBACK switches only after
     * the primary fails. A plan is made only when primaryUrl equals the URL the mode expects.
     */
    private fun sourceSwitchPlan(
        officialUrl: String,
        mirrorPlan: MirrorPlan?,
        mode: DownloadMirrorMode,
        primaryUrl: String
    ): SourceSwitchPlan? {
        if (mirrorPlan == null) {
            return null
        }
        return when (mode) {
            DownloadMirrorMode.OFFICIAL_ONLY, DownloadMirrorMode.MIRROR_ONLY -> null
            DownloadMirrorMode.OFFICIAL_FIRST -> {
                // Made only when the official URL was really chosen. The flags mark the primary as
                // official and the alternate as the mirror.
                if (primaryUrl == officialUrl) SourceSwitchPlan(mirrorPlan.mirrorUrl, false, true, SourceSwitchMode.EARLY_TIMEOUT, mirrorPlan) else null
            }
            DownloadMirrorMode.MIRROR_FIRST -> {
                if (primaryUrl == mirrorPlan.mirrorUrl) SourceSwitchPlan(officialUrl, true, false, SourceSwitchMode.EARLY_TIMEOUT, mirrorPlan) else null
            }
            DownloadMirrorMode.SMART_OFFICIAL -> {
                // The smart modes compare speeds only for files over 1 MiB; smaller files get no
                // plan and stay on the primary.
                if (primaryUrl == officialUrl && mirrorPlan.canSpeedCompare) SourceSwitchPlan(mirrorPlan.mirrorUrl, false, true, SourceSwitchMode.SPEED_COMPARE, mirrorPlan) else null
            }
            DownloadMirrorMode.SMART_MIRROR -> {
                if (primaryUrl == mirrorPlan.mirrorUrl && mirrorPlan.canSpeedCompare) SourceSwitchPlan(officialUrl, true, false, SourceSwitchMode.SPEED_COMPARE, mirrorPlan) else null
            }
            DownloadMirrorMode.SMART_PRECHECK -> {
                // After a precheck, a mirror primary can always fall back to official. An official
                // primary falls back to the mirror only while the mirror is enabled.
                if (primaryUrl == mirrorPlan.mirrorUrl) {
                    SourceSwitchPlan(officialUrl, true, false, SourceSwitchMode.RETRY_FALLBACK, mirrorPlan)
                } else if (primaryUrl == officialUrl) {
                    if (isMirrorFallbackAllowed()) {
                        SourceSwitchPlan(mirrorPlan.mirrorUrl, false, true, SourceSwitchMode.RETRY_FALLBACK, mirrorPlan)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        }
    }

    private fun notifyStatus(
        listener: ProgressListener?,
        statusKey: String,
        mode: DownloadMirrorMode,
        mirrorPlan: MirrorPlan?
    ) {
        // Does nothing for a plain ProgressListener, and nothing for modes or files that never run
        // a precheck.
        if (listener !is StatusProgressListener || mode != DownloadMirrorMode.SMART_PRECHECK || mirrorPlan == null || !mirrorPlan.canSpeedCompare) {
            return
        }
        listener.onStatusKey(statusKey)
    }

    /**
     * Decides what to do at the comparison point. Null keeps the primary, a preselected probe asks
     * for an immediate switch, and a running probe measures the alternate on a new single-thread
     * executor. Example for EARLY_TIMEOUT: with timeoutSpeed 873 813 B/s, a measured 600 000 B/s
     * returns a preselected probe.
     */
    private fun startSourceProbe(
        primarySpeed: Double,
        switchPlan: SourceSwitchPlan,
        cancelChecker: CancelChecker?
    ): SourceProbe? {
        if (switchPlan.mode == SourceSwitchMode.EARLY_TIMEOUT) {
            return if (primarySpeed >= switchPlan.mirrorPlan.timeoutSpeed) null else SourceProbe.selected(switchPlan)
        }
        // A primary that already reaches the required speed is kept without probing, and it may
        // count as a fast win.
        if (primarySpeed >= switchPlan.mirrorPlan.requiredSpeed) {
            recordPrimaryFastIfStable(primarySpeed, switchPlan)
            return null
        }
        synchronized(mirrorLock) {
            if (mirrorDisabled && switchPlan.alternateIsMirror) {
                return null
            }
            val selected = selectedMirror
            if (selected != null) {
                // With a cached choice, the primary is kept when it is the chosen kind; otherwise
                // the switch happens without measuring.
                return if (selected == switchPlan.primaryIsMirror) null else SourceProbe.selected(switchPlan)
            }
            // The probe budget is process-wide. Once it is spent, downloads that are still
            // undecided stay on the primary.
            if (mirrorComparisons >= maxMirrorProbeCount()) {
                return null
            }
            mirrorComparisons++
        }
        val executor = Executors.newSingleThreadExecutor()
        // The speed the probe must beat to stop early; it holds the primary's speed at the moment
        // the probe starts.
        val primarySpeedRef = java.util.concurrent.atomic.AtomicReference(primarySpeed)
        val future = executor.submit<Double> {
            probeDownloadSpeed(switchPlan.alternateUrl, MIRROR_COMPARE_WINDOW_MS, cancelChecker, primarySpeedRef)
        }
        return SourceProbe(
            alternateUrl = switchPlan.alternateUrl,
            primaryIsMirror = switchPlan.primaryIsMirror,
            alternateIsMirror = switchPlan.alternateIsMirror,
            future = future,
            executor = executor,
            primarySpeedRef = primarySpeedRef
        )
    }

    /**
     * Returns true to switch to the alternate. It blocks on the probe's future. An exception or a
     * missing future counts as speed 0, which records a mirror failure when the alternate is the
     * mirror. The executor is shut down in every case.
     */
    private fun finishSourceProbe(primarySpeed: Double, probe: SourceProbe): Boolean {
        if (probe.preselected) {
            return true
        }
        val primaryBaseline = probe.primarySpeedRef?.get() ?: primarySpeed
        val alternateSpeed = try {
            probe.future?.get() ?: 0.0
        } catch (e: Exception) {
            0.0
        } finally {
            probe.executor?.shutdownNow()
        }
        synchronized(mirrorLock) {
            recordSourceProbeResult(alternateSpeed, primaryBaseline, probe.alternateIsMirror, probe.primaryIsMirror)
            val selected = selectedMirror
            // A decision reached by this result or an earlier one takes priority; otherwise the
            // switch happens only if the alternate measured faster. Example: primary 1.5 MiB/s,
            // alternate 2 MiB/s, nothing decided yet, so the result is true.
            return if (selected != null) selected == probe.alternateIsMirror else alternateSpeed > 0.0 && alternateSpeed > primaryBaseline
        }
    }

    /**
     * Returns true for the mirror, false for official or a disabled mirror, and null while
     * undecided.
     */
    private fun selectedSourceFromCache(): Boolean? {
        synchronized(mirrorLock) {
            return if (mirrorDisabled) false else selectedMirror
        }
    }

    /**
     * Runs paired official and mirror probes until the tallies decide or the shared budget is
     * spent. It returns true for the mirror, false for official or a disabled mirror, and null
     * when still undecided. Example with a probe count of 3 and the majority strategy: two wins
     * are needed, so at most three pairs run.
     */
    private fun precheckDownloadSource(officialUrl: String, mirrorUrl: String): Boolean? {
        synchronized(precheckProbeLock) {
            val maxProbeCount = maxMirrorProbeCount()
            for (i in 0 until maxProbeCount) {
                synchronized(mirrorLock) {
                    if (mirrorDisabled) {
                        return false
                    }
                    val selected = selectedMirror
                    if (selected != null) {
                        return selected
                    }
                    // Shares the mirrorComparisons budget with the background probes, so probes
                    // spent during earlier downloads reduce the number of pairs run here.
                    if (mirrorComparisons >= maxProbeCount) {
                        return null
                    }
                    mirrorComparisons++
                }
                val result = probeDownloadSpeedPair(officialUrl, mirrorUrl, MIRROR_COMPARE_WINDOW_MS, null)
                synchronized(mirrorLock) {
                    // The mirror is treated as the alternate: a zero mirror speed counts as a
                    // mirror failure, and a tie credits official.
                    recordSourceProbeResult(result.mirrorSpeed, result.officialSpeed, true, false)
                    val selected = selectedMirror
                    if (selected != null) {
                        return selected
                    }
                }
            }
            return synchronized(mirrorLock) { selectedMirror }
        }
    }

    /**
     * Maps the target's CDN to a probe file on the same CDN and to that file's mirror URL. It
     * returns null for other hosts, or when the probe file cannot be resolved, and then no
     * precheck runs.
     */
    private fun dedicatedProbePair(targetUrl: String): ProbeUrlPair? {
        val officialProbeUrl = when {
            isCurseForgeCdnUrl(targetUrl) -> resolveCurseForgeProbeUrl()
            isModrinthCdnUrl(targetUrl) -> resolveModrinthProbeUrl()
            else -> return null
        } ?: return null
        val mirrorProbeUrl = mirrorDownloadUrl(officialProbeUrl) ?: return null
        return ProbeUrlPair(officialProbeUrl, mirrorProbeUrl)
    }

    /**
     * Looks up the probe file's download URL through DlcCurseForgeClient on every call. Any
     * exception, or a URL off the CurseForge CDN hosts, gives null.
     */
    private fun resolveCurseForgeProbeUrl(): String? {
        if (CURSEFORGE_PROBE_PROJECT_ID.isBlank() || CURSEFORGE_PROBE_FILE_ID.isBlank()) {
            return null
        }
        return try {
            val probeFile = DlcCurseForgeClient.fetchFile(CURSEFORGE_PROBE_PROJECT_ID, CURSEFORGE_PROBE_FILE_ID)
            if (probeFile?.url != null && isCurseForgeCdnUrl(probeFile.url)) {
                probeFile.url
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The lookup goes through DlcModrinthClient. The result must be on the Modrinth CDN with a
     * version download path; otherwise the method returns null.
     */
    private fun resolveModrinthProbeUrl(): String? {
        if (MODRINTH_PROBE_PROJECT_ID.isBlank() || MODRINTH_PROBE_VERSION_ID.isBlank()) {
            return null
        }
        return try {
            val probeFile = DlcModrinthClient.fetchVersionByIdOrVersion(
                MODRINTH_PROBE_PROJECT_ID,
                MODRINTH_PROBE_VERSION_ID,
                null,
                null
            )
            if (probeFile?.url != null && isModrinthCdnUrl(probeFile.url)) {
                probeFile.url
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun isMirrorFallbackAllowed(): Boolean {
        synchronized(mirrorLock) {
            return !mirrorDisabled
        }
    }

    /**
     * Called only with mirrorLock held. A zero or negative alternate speed is a failure and counts
     * only against the mirror. A faster alternate credits the alternate, and anything else, ties
     * included, credits the primary. After each result, selectedMirror is set by the first tally
     * to reach requiredMirrorProbeWins(), with mirror wins checked first.
     */
    private fun recordSourceProbeResult(
        alternateSpeed: Double,
        primarySpeed: Double,
        alternateIsMirror: Boolean,
        primaryIsMirror: Boolean
    ) {
        if (alternateSpeed <= 0.0) {
            if (alternateIsMirror) {
                mirrorFailures++
                if (mirrorFailures >= MIRROR_DISABLE_FAILURES) {
                    mirrorDisabled = true
                }
            }
        } else if (alternateSpeed > primarySpeed) {
            if (alternateIsMirror) {
                mirrorWins++
            } else {
                officialWins++
            }
        } else if (primaryIsMirror) {
            mirrorWins++
        } else {
            officialWins++
        }
        val requiredWins = requiredMirrorProbeWins()
        if (mirrorWins >= requiredWins) {
            selectedMirror = true
        } else if (officialWins >= requiredWins) {
            selectedMirror = false
        }
    }

    private fun maxMirrorProbeCount(): Int {
        // The configured probe count, raised to at least 1.
        return Math.max(1, DlcConfig.getDownloadMirrorProbeCount())
    }

    private fun requiredMirrorProbeWins(): Int {
        // The "single" strategy needs one win; any other strategy needs a majority of the probe
        // count. Example: 4 probes need 4 / 2 + 1 = 3 wins.
        return if ("single" == DlcConfig.getDownloadMirrorProbeStrategy()) {
            1
        } else {
            maxMirrorProbeCount() / 2 + 1
        }
    }

    /**
     * Counts a fast primary as a vote only when the file is over 10 MiB, its bucket speed exceeds
     * its timeout speed, and the primary reached the bucket speed. Two such votes for one kind
     * decide the choice. Example with a 60 s timeout and 50 MiB: the bucket of 2 MiB/s exceeds 873
     * 813 B/s, so a primary at 2.5 MiB/s counts.
     */
    private fun recordPrimaryFastIfStable(primarySpeed: Double, switchPlan: SourceSwitchPlan) {
        val plan = switchPlan.mirrorPlan
        if (plan.totalBytes <= 10L * BYTES_PER_MIB
            || plan.bucketSpeed <= plan.timeoutSpeed
            || primarySpeed < plan.bucketSpeed) {
            return
        }
        synchronized(mirrorLock) {
            if (selectedMirror != null || mirrorDisabled) {
                return
            }
            if (switchPlan.primaryIsMirror) {
                mirrorFastWins++
                if (mirrorFastWins >= 2) {
                    selectedMirror = true
                }
            } else {
                officialFastWins++
                if (officialFastWins >= 2) {
                    selectedMirror = false
                }
            }
        }
    }

    /**
     * timeoutSpeed is the rate needed to finish within the task timeout. bucketSpeed is a floor
     * set by size: one tenth of the size per second under 10 MiB, 1 MiB/s up to 20 MiB, 2 MiB/s
     * above. requiredSpeed is the larger of the two. Example: 5 MiB with a 60 s timeout gives 87
     * 381 and 524 288 B/s, so 524 288 is required.
     */
    private fun mirrorSpeedRule(totalBytes: Long): SpeedRule {
        // A task timeout under one second is treated as one second, which keeps the divisor
        // non-zero.
        val taskTimeoutSeconds = max(1.0, DlcConfig.getTaskTimeoutMs() / 1000.0)
        val timeoutSpeed = totalBytes / taskTimeoutSeconds
        val bucketSpeed = when {
            totalBytes < 10L * BYTES_PER_MIB -> totalBytes / 10.0
            totalBytes <= 20L * BYTES_PER_MIB -> 1.0 * BYTES_PER_MIB
            else -> 2.0 * BYTES_PER_MIB
        }
        return SpeedRule(timeoutSpeed, bucketSpeed, max(timeoutSpeed, bucketSpeed))
    }

    /**
     * Measures one source by streaming from its start for up to windowMs and returns bytes per
     * second, taking the peak one-second sample or the overall average if that is higher. HTTP
     * errors and any failure other than cancellation return 0.0, which callers treat as a failed
     * source. Because the read timeout equals the window, a stalled server also ends the probe
     * with 0.0.
     */
    private fun probeDownloadSpeed(
        url: String,
        windowMs: Long,
        cancelChecker: CancelChecker?,
        primarySpeedRef: java.util.concurrent.atomic.AtomicReference<Double>
    ): Double {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = DlcConfig.getConnectTimeoutMs()
                readTimeout = windowMs.toInt()
                setRequestProperty("User-Agent", "DLC-Manager")
                // bytes=0- asks for the whole file; the probe disconnects after the window instead
                // of reading all of it.
                setRequestProperty("Range", "bytes=0-")
                connect()
            }
            val code = conn.responseCode
            if (code >= 400) {
                return 0.0
            }
            val start = System.nanoTime()
            val deadline = start + TimeUnit.MILLISECONDS.toNanos(windowMs)
            val buffer = ByteArray(8 * 1024)
            var total = 0L
            var windowStart = start
            var windowTotal = 0L
            var maxSpeed = 0.0
            BufferedInputStream(conn.inputStream).use { input ->
                while (System.nanoTime() < deadline) {
                    if (cancelChecker != null && cancelChecker.isCanceled()) {
                        throw DownloadCanceledException("canceled")
                    }
                    val read = input.read(buffer)
                    if (read < 0) {
                        break
                    }
                    total += read.toLong()
                    windowTotal += read.toLong()
                    val now = System.nanoTime()
                    if (now - windowStart >= TimeUnit.MILLISECONDS.toNanos(SPEED_WINDOW_MS)) {
                        // Example: 1 310 720 bytes over 1.25 s gives 1 048 576 B/s.
                        val windowSpeed = windowTotal * 1_000_000_000.0 / max(1L, now - windowStart)
                        maxSpeed = max(maxSpeed, windowSpeed)
                        // Stop early once this source is already faster than the reference speed
                        if (maxSpeed > primarySpeedRef.get()) {
                            return maxSpeed
                        }
                        windowStart = now
                        windowTotal = 0L
                    }
                }
            }
            val duration = max(1L, System.nanoTime() - start)
            // Covers streams shorter than one sample window, where maxSpeed is still 0.
            max(maxSpeed, total * 1_000_000_000.0 / duration)
        } catch (e: DownloadCanceledException) {
            throw e
        } catch (e: Exception) {
            0.0
        } finally {
            closeQuietly(conn)
        }
    }

    /**
     * Measures both sources at the same time on two threads. Each probe's early-stop reference is
     * a new AtomicReference at Double.MAX_VALUE that nothing here updates, so neither probe stops
     * early and both read for the full window.
     */
    private fun probeDownloadSpeedPair(
        officialUrl: String,
        mirrorUrl: String,
        windowMs: Long,
        cancelChecker: CancelChecker?
    ): ProbePairResult {
        val executor = Executors.newFixedThreadPool(2)
        try {
            val officialPrimarySpeed = java.util.concurrent.atomic.AtomicReference(Double.MAX_VALUE)
            val mirrorPrimarySpeed = java.util.concurrent.atomic.AtomicReference(Double.MAX_VALUE)
            val officialFuture = executor.submit<Double> {
                probeDownloadSpeed(officialUrl, windowMs, cancelChecker, mirrorPrimarySpeed)
            }
            val mirrorFuture = executor.submit<Double> {
                probeDownloadSpeed(mirrorUrl, windowMs, cancelChecker, officialPrimarySpeed)
            }
            return ProbePairResult(
                officialSpeed = getProbeSpeed(officialFuture),
                mirrorSpeed = getProbeSpeed(mirrorFuture)
            )
        } finally {
            executor.shutdownNow()
        }
    }

    /**
     * Any failure of the task, interruption included, reads as speed 0.
     */
    private fun getProbeSpeed(future: Future<Double>): Double {
        return try {
            future.get()
        } catch (e: Exception) {
            0.0
        }
    }

    /**
     * A URL with no host compares as false, and a malformed URL is caught and also gives false.
     */
    private fun isCurseForgeCdnUrl(url: String): Boolean {
        return try {
            val host = URI.create(url).host
            host.equals(MEDIAFILEZ_HOST, ignoreCase = true) || host.equals(EDGE_FORGECDN_HOST, ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    private fun isModrinthCdnUrl(url: String): Boolean {
        return try {
            val uri = URI.create(url)
            uri.host.equals(MODRINTH_CDN_HOST, ignoreCase = true) && isModrinthDownloadPath(uri)
        } catch (e: Exception) {
            false
        }
    }

    private fun isMirrorUrl(url: String): Boolean {
        return try {
            URI.create(url).host.equals(MIRROR_HOST, ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Replaces only the host. Scheme (https when missing), user info, port, path, query and
     * fragment are kept; for example, a path /files/1/2/a.jar on an edge CDN URL keeps that path
     * on MIRROR_HOST. Non-CDN URLs and parse errors return null.
     */
    private fun mirrorDownloadUrl(url: String): String? {
        return try {
            val uri = URI.create(url)
            val isCurseForge = uri.host.equals(MEDIAFILEZ_HOST, ignoreCase = true)
                || uri.host.equals(EDGE_FORGECDN_HOST, ignoreCase = true)
            val isModrinth = uri.host.equals(MODRINTH_CDN_HOST, ignoreCase = true) && isModrinthDownloadPath(uri)
            if (!isCurseForge && !isModrinth) {
                null
            } else URI(
                if (uri.scheme != null) uri.scheme else "https",
                uri.userInfo,
                MIRROR_HOST,
                uri.port,
                uri.path,
                uri.query,
                uri.fragment
            ).toString()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The whole path must match. Example: /data/abc/versions/def/mod.jar passes, while
     * /data/abc/mod.jar does not.
     */
    private fun isModrinthDownloadPath(uri: URI?): Boolean {
        val path = uri?.path ?: return false
        return Regex("/data/[^/]+/versions/[^/]+/[^/]+").matches(path)
    }

    /**
     * A single-stream download that may change source during the transfer. RETRY_FALLBACK is
     * handed off. Otherwise the stream starts from zero. A SwitchDownloadSourceException discards
     * the file and restarts on the requested URL, an early-timeout plan restarts on the alternate
     * after a socket timeout, and any other IOException resumes the same URL from the bytes
     * already written.
     */
    @Throws(IOException::class)
    private fun downloadSingleSwitchAware(
        url: String,
        switchPlan: SourceSwitchPlan,
        temp: Path,
        knownTotal: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ) {
        if (switchPlan.mode == SourceSwitchMode.RETRY_FALLBACK) {
            downloadSingleWithRetryFallback(url, switchPlan.alternateUrl, temp, knownTotal, listener, cancelChecker)
            return
        }
        var info: DownloadInfo? = null
        try {
            info = openDownload(url, 0)
            if (info.responseCode >= 400) {
                throw IOException("http ${info.responseCode}")
            }
            downloadToFileSwitchAware(info.connection, temp, knownTotal, listener, cancelChecker, switchPlan)
        } catch (e: SwitchDownloadSourceException) {
            closeQuietly(info?.connection)
            Files.deleteIfExists(temp)
            downloadSingleWithRetry(e.targetUrl, temp, knownTotal, 0, listener, cancelChecker)
        } catch (e: DownloadCanceledException) {
            throw e
        } catch (e: IOException) {
            if (shouldFallbackAfterTimeout(e, switchPlan)) {
                closeQuietly(info?.connection)
                Files.deleteIfExists(temp)
                downloadSingleWithRetry(
                    switchPlan.alternateUrl, temp, knownTotal, 0,
                    listener, cancelChecker
                )
                return
            }
            // Resuming here drops switching, since downloadSingleWithRetry runs no source probe.
            val existing = if (Files.exists(temp)) Files.size(temp) else 0L
            downloadSingleWithRetry(url, temp, knownTotal, existing, listener, cancelChecker)
        } finally {
            closeQuietly(info?.connection)
        }
    }

    /**
     * Resumes the primary with its full retry budget. Only after that fails does it delete the
     * partial file and fetch the fallback from zero, again with full retries. Cancellation is
     * rethrown and never triggers the fallback.
     */
    @Throws(IOException::class)
    private fun downloadSingleWithRetryFallback(
        primaryUrl: String,
        fallbackUrl: String,
        temp: Path,
        knownTotal: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ) {
        try {
            val existing = if (Files.exists(temp)) Files.size(temp) else 0L
            downloadSingleWithRetry(primaryUrl, temp, knownTotal, existing, listener, cancelChecker)
        } catch (e: DownloadCanceledException) {
            throw e
        } catch (primaryError: IOException) {
            Files.deleteIfExists(temp)
            downloadSingleWithRetry(fallbackUrl, temp, knownTotal, 0, listener, cancelChecker)
        }
    }

    /**
     * Always truncates the target, because the stream starts at byte zero. The connection is
     * disconnected even on a switch or an error, and the incomplete check runs only when the total
     * is known.
     */
    @Throws(IOException::class)
    private fun downloadToFileSwitchAware(
        connection: HttpURLConnection?,
        target: Path,
        totalBytes: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?,
        switchPlan: SourceSwitchPlan
    ) {
        if (connection == null) {
            throw IOException("missing connection")
        }
        val total = if (totalBytes > 0) totalBytes else connection.contentLengthLong
        var read = 0L
        listener?.onProgress(read, total)
        try {
            BufferedInputStream(connection.inputStream).use { input ->
                Files.newOutputStream(
                    target,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING
                ).use { output ->
                    read = copyToFileWithSourceSwitch(
                        input, output, total, read,
                        listener, cancelChecker, switchPlan
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
        if (total > 0 && read < total) {
            throw IOException("download incomplete")
        }
    }

    /**
     * Only early-timeout plans treat a socket connect or read timeout as a reason to switch.
     */
    private fun shouldFallbackAfterTimeout(ex: IOException, switchPlan: SourceSwitchPlan): Boolean {
        return switchPlan.mode == SourceSwitchMode.EARLY_TIMEOUT && ex is SocketTimeoutException
    }

    /**
     * Copies like copyToFile while sampling speed once per second. At the compare deadline it asks
     * startSourceProbe for a decision: a preselected switch throws at once, and a running probe is
     * polled after each chunk until it is done, when finishSourceProbe decides. The switch is
     * signalled by SwitchDownloadSourceException, and the caller handles it by restarting from
     * zero.
     */
    @Throws(IOException::class)
    private fun copyToFileWithSourceSwitch(
        input: BufferedInputStream,
        output: OutputStream,
        total: Long,
        initialRead: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?,
        switchPlan: SourceSwitchPlan
    ): Long {
        val buffer = ByteArray(8 * 1024)
        var read = initialRead
        val start = System.nanoTime()
        var windowStart = start
        var windowTotal = 0L
        var maxSpeed = 0.0
        // The comparison happens at most once per stream. If a probe finishes without a switch,
        // the rest of the copy goes on with no further checks.
        var compared = false
        var sourceProbe: SourceProbe? = null
        val compareDeadline = start + TimeUnit.MILLISECONDS.toNanos(MIRROR_COMPARE_WINDOW_MS)
        try {
            while (true) {
                val len = input.read(buffer)
                if (len < 0) {
                    break
                }
                // Cancellation is checked only after a read returns, so a stalled read delays it
                // until the read timeout.
                if (cancelChecker != null && cancelChecker.isCanceled()) {
                    throw DownloadCanceledException("canceled")
                }
                output.write(buffer, 0, len)
                read += len
                windowTotal += len.toLong()
                listener?.onProgress(read, total)
                val now = System.nanoTime()
                if (now - windowStart >= TimeUnit.MILLISECONDS.toNanos(SPEED_WINDOW_MS)) {
                    maxSpeed = max(maxSpeed, windowTotal * 1_000_000_000.0 / max(1L, now - windowStart))
                    windowStart = now
                    windowTotal = 0L
                }
                if (!compared && now >= compareDeadline) {
                    compared = true
                    // Adds the unfinished sample so that a primary measured only partway through a
                    // second is not read as zero speed.
                    if (windowTotal > 0) {
                        maxSpeed = max(maxSpeed, windowTotal * 1_000_000_000.0 / max(1L, now - windowStart))
                    }
                    sourceProbe = startSourceProbe(maxSpeed, switchPlan, cancelChecker)
                    if (sourceProbe != null && sourceProbe.preselected) {
                        throw SwitchDownloadSourceException(switchPlan.alternateUrl)
                    }
                }
                if (sourceProbe != null && sourceProbe.future?.isDone == true) {
                    if (windowTotal > 0) {
                        maxSpeed = max(maxSpeed, windowTotal * 1_000_000_000.0 / max(1L, now - windowStart))
                    }
                    if (finishSourceProbe(maxSpeed, sourceProbe)) {
                        throw SwitchDownloadSourceException(sourceProbe.alternateUrl)
                    }
                    sourceProbe = null
                }
            }
            return read
        } finally {
            // Stops a probe that is still running when the copy ends, fails or switches.
            sourceProbe?.executor?.shutdownNow()
        }
    }

    /**
     * A segmented download that begins with one measuring stream.
     * downloadInitialRangeForSourceSwitch writes the start of the file while comparing. Its result
     * says whether the file is done, whether to restart segmented on the alternate, or how many
     * leading bytes the segments can skip.
     */
    @Throws(IOException::class)
    private fun downloadSegmentedSwitchAware(
        url: String,
        switchPlan: SourceSwitchPlan,
        tempFile: Path,
        totalBytes: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ) {
        if (switchPlan.mode == SourceSwitchMode.RETRY_FALLBACK) {
            downloadSegmentedWithRetryFallback(url, switchPlan.alternateUrl, tempFile, totalBytes, listener, cancelChecker)
            return
        }
        val initial = try {
            downloadInitialRangeForSourceSwitch(url, switchPlan, tempFile, totalBytes, listener, cancelChecker)
        } catch (e: IOException) {
            // A timeout during the measuring phase of an EARLY_TIMEOUT plan restarts segmented on
            // the alternate from zero; other errors propagate.
            if (shouldFallbackAfterTimeout(e, switchPlan)) {
                Files.deleteIfExists(tempFile)
                downloadSegmented(switchPlan.alternateUrl, tempFile, totalBytes, listener, cancelChecker)
                return
            }
            throw e
        }
        if (initial.completed) {
            return
        }
        if (initial.switchSource) {
            Files.deleteIfExists(tempFile)
            downloadSegmented(switchPlan.alternateUrl, tempFile, totalBytes, listener, cancelChecker)
        } else {
            // Segments skip the bytes below downloadedBytes, relying on the initial phase having
            // written bytes 0 through downloadedBytes - 1 without gaps.
            downloadSegmented(url, tempFile, totalBytes, listener, cancelChecker, initial.downloadedBytes)
        }
    }

    /**
     * Tries the primary segmented. On failure it deletes the file and tries the fallback
     * segmented, then a fallback single stream from zero. A primary failure never leads to a
     * single stream on the primary, and cancellation passes straight through every level.
     */
    @Throws(IOException::class)
    private fun downloadSegmentedWithRetryFallback(
        primaryUrl: String,
        fallbackUrl: String,
        tempFile: Path,
        totalBytes: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ) {
        try {
            downloadSegmented(primaryUrl, tempFile, totalBytes, listener, cancelChecker)
        } catch (e: DownloadCanceledException) {
            throw e
        } catch (primaryError: IOException) {
            Files.deleteIfExists(tempFile)
            try {
                downloadSegmented(fallbackUrl, tempFile, totalBytes, listener, cancelChecker)
            } catch (e: DownloadCanceledException) {
                throw e
            } catch (segmentError: SegmentDownloadException) {
                Files.deleteIfExists(tempFile)
                downloadSingleWithRetry(fallbackUrl, tempFile, totalBytes, 0, listener, cancelChecker)
            } catch (segmentError: IOException) {
                Files.deleteIfExists(tempFile)
                downloadSingleWithRetry(fallbackUrl, tempFile, totalBytes, 0, listener, cancelChecker)
            }
        }
    }

    /**
     * Preallocates the file to totalBytes, then streams bytes=0- from the primary into its start
     * while sampling speed. It returns completed when the whole file arrives, switchSource from
     * the probe's decision, or stops at the decision point with the count read so far. The open
     * stream is then closed, not drained.
     */
    @Throws(IOException::class)
    private fun downloadInitialRangeForSourceSwitch(
        url: String,
        switchPlan: SourceSwitchPlan,
        tempFile: Path,
        totalBytes: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ): InitialRangeResult {
        RandomAccessFile(tempFile.toFile(), "rw").use { raf -> raf.setLength(totalBytes) }

        var conn: HttpURLConnection? = null
        var read = 0L
        var maxSpeed = 0.0
        try {
            conn = (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = DlcConfig.getConnectTimeoutMs()
                // Uses the task timeout as the read timeout, unlike the speed probe, whose timeout
                // equals its window.
                readTimeout = DlcConfig.getTaskTimeoutMs()
                setRequestProperty("User-Agent", "DLC-Manager")
                setRequestProperty("Range", "bytes=0-")
                connect()
            }
            // A reply other than 206 would mean the server ignored the range; this plain
            // IOException propagates out of downloadSegmentedSwitchAware.
            if (conn.responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw IOException("range not supported")
            }

            val start = System.nanoTime()
            val compareDeadline = start + TimeUnit.MILLISECONDS.toNanos(MIRROR_COMPARE_WINDOW_MS)
            val buffer = ByteArray(8 * 1024)
            var windowStart = start
            var windowTotal = 0L
            var compared = false
            var sourceProbe: SourceProbe? = null
            try {
                BufferedInputStream(conn.inputStream).use { input ->
                    RandomAccessFile(tempFile.toFile(), "rw").use { raf ->
                        raf.seek(0)
                        while (true) {
                            val now = System.nanoTime()
                            if (compared && sourceProbe == null && now >= compareDeadline) {
                                return InitialRangeResult(read, completed = false, switchSource = false)
                            }
                            if (cancelChecker != null && cancelChecker.isCanceled()) {
                                throw DownloadCanceledException("canceled")
                            }
                            val len = input.read(buffer)
                            if (len < 0) {
                                break
                            }
                            raf.write(buffer, 0, len)
                            read += len
                            windowTotal += len.toLong()
                            listener?.onProgress(read, totalBytes)
                            // Stops at exactly the expected size even if the server would send
                            // more.
                            if (read >= totalBytes) {
                                return InitialRangeResult(read, completed = true, switchSource = false)
                            }
                            val sampleTime = System.nanoTime()
                            if (sampleTime - windowStart >= TimeUnit.MILLISECONDS.toNanos(SPEED_WINDOW_MS)) {
                                maxSpeed = max(maxSpeed, windowTotal * 1_000_000_000.0 / max(1L, sampleTime - windowStart))
                                windowStart = sampleTime
                                windowTotal = 0L
                            }
                            if (!compared && sampleTime >= compareDeadline) {
                                compared = true
                                if (windowTotal > 0) {
                                    maxSpeed = max(maxSpeed, windowTotal * 1_000_000_000.0 / max(1L, sampleTime - windowStart))
                                }
                                sourceProbe = startSourceProbe(maxSpeed, switchPlan, cancelChecker)
                                when {
                                    sourceProbe?.preselected == true -> return InitialRangeResult(read, completed = false, switchSource = true)
                                    // No probe is needed: the primary is kept and the segments
                                    // continue from the current offset.
                                    sourceProbe == null -> return InitialRangeResult(read, completed = false, switchSource = false)
                                }
                            }
                            val probe = sourceProbe
                            if (probe != null && probe.future?.isDone == true) {
                                if (windowTotal > 0) {
                                    maxSpeed = max(maxSpeed, windowTotal * 1_000_000_000.0 / max(1L, sampleTime - windowStart))
                                }
                                // The probe's answer ends the phase either way; the segments then
                                // fetch the remaining bytes on whichever URL was chosen.
                                return InitialRangeResult(read, completed = false, switchSource = finishSourceProbe(maxSpeed, probe))
                            }
                        }
                    }
                }
            } finally {
                sourceProbe?.executor?.shutdownNow()
            }
            // The stream ended before the total: the segmented download fetches the rest.
            return InitialRangeResult(read, completed = read >= totalBytes, switchSource = false)
        } finally {
            closeQuietly(conn)
        }
    }

    /**
     * Makes up to max(1, configured retries) attempts, each resuming from the current .part size.
     * Example: with 3 retries, if the first attempt dies after 40 000 bytes, the second sends
     * Range bytes=40000-. A server that answers 200 to a ranged request gets the file deleted and
     * fetched again from zero in the same attempt. The last IOException is rethrown.
     */
    @Throws(IOException::class)
    private fun downloadSingleWithRetry(
        url: String,
        temp: Path,
        knownTotal: Long,
        existing: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ) {
        val maxRetry = max(1, DlcConfig.getMaxRetryCount())
        var lastError: IOException? = null
        var offset = max(0, existing)
        var attempt = 1
        while (attempt <= maxRetry) {
            if (cancelChecker != null && cancelChecker.isCanceled()) {
                throw DownloadCanceledException("canceled")
            }
            var info: DownloadInfo? = null
            try {
                info = openDownload(url, offset)
                if (info.responseCode >= 400) {
                    throw IOException("http ${info.responseCode}")
                }
                // A known total takes priority over the server's, which openDownload reports as
                // offset plus Content-Length.
                var total = if (knownTotal > 0) knownTotal else info.totalBytes
                if (offset > 0 && info.responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    offset = 0L
                    Files.deleteIfExists(temp)
                    closeQuietly(info.connection)
                    info = openDownload(url, 0)
                    if (info.responseCode >= 400) {
                        throw IOException("http ${info.responseCode}")
                    }
                    total = if (knownTotal > 0) knownTotal else info.totalBytes
                }
                downloadToFile(info.connection, temp, offset, total, listener, cancelChecker)
                return
            } catch (e: DownloadCanceledException) {
                throw e
            } catch (e: IOException) {
                lastError = e
                // The next attempt resumes from whatever reached disk, even when this attempt
                // started at zero.
                offset = if (Files.exists(temp)) Files.size(temp) else 0L
            } finally {
                info?.let { closeQuietly(it.connection) }
            }
            if (attempt == maxRetry) {
                break
            }
            attempt++
        }
        throw lastError ?: IOException("download failed")
    }

    /**
     * Opens a GET, adds a Range header only for a positive offset, and reads the status at once.
     * totalBytes adds the offset back, so a 600-byte reply to bytes=400- gives 1000, and an
     * unknown length gives -1. The caller owns the returned connection and must disconnect it.
     */
    @Throws(IOException::class)
    private fun openDownload(url: String, offset: Long): DownloadInfo {
        val conn = URI.create(url).toURL().openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = true
        conn.connectTimeout = DlcConfig.getConnectTimeoutMs()
        conn.readTimeout = DlcConfig.getTaskTimeoutMs()
        conn.setRequestProperty("User-Agent", "DLC-Manager")
        if (offset > 0) {
            conn.setRequestProperty("Range", "bytes=$offset-")
        }
        conn.connect()
        val code = conn.responseCode
        val contentLength = conn.contentLengthLong
        val total = if (contentLength > 0) contentLength + max(0L, offset) else -1L
        // The name comes from the response headers, or else from the final URL after redirects.
        var name = DlcDownloadHeaderUtil.extractFileNameFromHeaders(conn)
        if (name.isNullOrBlank()) {
            name = DlcDownloadUtil.extractFileNameFromUrl(conn.url.toString())
        }
        return DownloadInfo(conn, name, code, total)
    }

    /**
     * Appends when resuming from a positive offset and truncates otherwise. The offset also starts
     * the progress count, so the listener sees the position in the whole file.
     */
    @Throws(IOException::class)
    private fun downloadToFile(
        connection: HttpURLConnection?,
        target: Path,
        offset: Long,
        totalBytes: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ) {
        if (connection == null) {
            throw IOException("missing connection")
        }
        val total = if (totalBytes > 0) totalBytes else connection.contentLengthLong
        var read = offset
        listener?.onProgress(read, total)
        try {
            BufferedInputStream(connection.inputStream).use { input ->
                val options = if (offset > 0) arrayOf(
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND
                ) else arrayOf(
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING
                )
                Files.newOutputStream(target, *options).use { output ->
                    read = copyToFile(input, output, total, read, listener, cancelChecker)
                }
            }
        } finally {
            connection.disconnect()
        }
        // Only a known total can reveal a short stream; with -1, any length is accepted.
        if (total > 0 && read < total) {
            throw IOException("download incomplete")
        }
    }

    /**
     * Returns initialRead plus the bytes copied, and reports progress after each chunk of up to 8
     * KiB.
     */
    @Throws(IOException::class)
    private fun copyToFile(
        input: BufferedInputStream,
        output: OutputStream,
        total: Long,
        initialRead: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ): Long {
        val buffer = ByteArray(8 * 1024)
        var read = initialRead
        while (true) {
            val len: Int = input.read(buffer)
            if (len < 0) {
                break
            }
            if (cancelChecker != null && cancelChecker.isCanceled()) {
                throw DownloadCanceledException("canceled")
            }
            output.write(buffer, 0, len)
            read += len
            listener?.onProgress(read, total)
        }
        return read
    }

    /**
     * Learns the size, range support and a name hint in two steps, each swallowing all errors. A
     * HEAD reply whose Accept-Ranges contains bytes, with a positive length, is enough. Otherwise
     * a GET for bytes=0-0 is tried: a 206 marks range support, and the number after the slash in
     * Content-Range gives the size.
     */
    private fun probeDownload(url: String): DownloadProbe {
        var total = -1L
        var supportsRange = false
        var fileName: String? = null
        var head: HttpURLConnection? = null
        try {
            head = (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                requestMethod = "HEAD"
                connectTimeout = DlcConfig.getConnectTimeoutMs()
                readTimeout = DlcConfig.getTaskTimeoutMs()
                setRequestProperty("User-Agent", "DLC-Manager")
                connect()
            }
            fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(head)
            if (fileName.isNullOrBlank()) {
                fileName = DlcDownloadUtil.extractFileNameFromUrl(head.url.toString())
            }
            val length: Long = head.contentLengthLong
            if (length > 0) {
                total = length
            }
            val acceptRanges = head.getHeaderField("Accept-Ranges")
            // Lowercased with the root locale so that the match does not depend on the default
            // locale.
            supportsRange = acceptRanges != null && acceptRanges.lowercase(Locale.ROOT).contains("bytes")
        } catch (ignored: Exception) {
        } finally {
            closeQuietly(head)
        }
        if (supportsRange && total > 0) {
            return DownloadProbe(total, true, fileName)
        }
        var range: HttpURLConnection? = null
        try {
            range = (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = DlcConfig.getConnectTimeoutMs()
                readTimeout = DlcConfig.getTaskTimeoutMs()
                setRequestProperty("User-Agent", "DLC-Manager")
                setRequestProperty("Range", "bytes=0-0")
                connect()
            }
            val code = range.responseCode
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                supportsRange = true
                val contentRange = range.getHeaderField("Content-Range")
                if (contentRange != null && contentRange.contains("/")) {
                    val parts = contentRange.split("/")
                    // Example: Content-Range bytes 0-0/12345 gives 12345, while a length of *
                    // fails to parse and leaves the total unchanged.
                    val last = parts[parts.size - 1]
                    try {
                        val parsed = last.toLong()
                        if (parsed > 0) {
                            total = parsed
                        }
                    } catch (ignored: NumberFormatException) {
                    }
                }
            }
        } catch (ignored: Exception) {
        } finally {
            closeQuietly(range)
        }
        // The name hint comes only from the HEAD step; if that step failed, the hint stays null.
        return DownloadProbe(total, supportsRange, fileName)
    }

    /**
     * Follows redirects by hand first, so range.url is the final address and later range requests
     * skip the redirect chain.
     */
    private fun probeRangeSupport(url: String): RangeProbe {
        val finalUrl = resolveRedirectTarget(url, 0)
        return probeFinalRangeSupport(finalUrl)
    }

    /**
     * Follows redirects one request at a time with automatic redirects off, making at most nine
     * requests. At that limit, on a status that is not a redirect, or on any error, it returns the
     * URL reached so far.
     */
    private fun resolveRedirectTarget(url: String, redirects: Int): String {
        if (redirects > 8 || url.isBlank()) {
            return url
        }
        var conn: HttpURLConnection? = null
        return try {
            conn = (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = DlcConfig.getConnectTimeoutMs()
                readTimeout = DlcConfig.getTaskTimeoutMs()
                setRequestProperty("User-Agent", "DLC-Manager")
                connect()
            }
            val code = conn.responseCode
            if (!isRedirect(code)) {
                return url
            }
            val location = conn.getHeaderField("Location")
            val nextUrl = resolveRedirectUrl(url, location)
            // The connection is closed before the recursive call, so the chain never holds more
            // than one open connection.
            closeQuietly(conn)
            conn = null
            resolveRedirectTarget(nextUrl, redirects + 1)
        } catch (e: Exception) {
            url
        } finally {
            closeQuietly(conn)
        }
    }

    /**
     * Asks for one byte without following redirects; only a 206 counts, so a redirect here reads
     * as unsupported.
     */
    private fun probeFinalRangeSupport(url: String): RangeProbe {
        if (url.isBlank()) {
            return RangeProbe.unsupported(url)
        }
        var conn: HttpURLConnection? = null
        return try {
            conn = (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = DlcConfig.getConnectTimeoutMs()
                readTimeout = DlcConfig.getTaskTimeoutMs()
                setRequestProperty("User-Agent", "DLC-Manager")
                setRequestProperty("Range", "bytes=0-0")
                connect()
            }
            if (conn.responseCode == HttpURLConnection.HTTP_PARTIAL) RangeProbe.supported(url) else RangeProbe.unsupported(url)
        } catch (e: Exception) {
            RangeProbe.unsupported(url)
        } finally {
            closeQuietly(conn)
        }
    }

    private fun isRedirect(code: Int): Boolean {
        return code == HttpURLConnection.HTTP_MOVED_PERM
                || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER
                || code == 307
                || code == 308
    }

    /**
     * A relative Location is resolved against the current URL; if the base cannot be parsed, the
     * raw Location is used.
     */
    private fun resolveRedirectUrl(baseUrl: String, location: String?): String {
        if (location.isNullOrBlank()) {
            return baseUrl
        }
        return try {
            URI.create(baseUrl).resolve(location).toString()
        } catch (e: IllegalArgumentException) {
            location
        }
    }

    /**
     * Splits the preallocated file into equal ranges fetched in parallel, one thread per segment,
     * each writing at its own offset through its own RandomAccessFile. The segment count is
     * min(max segments, size / min segment bytes), at least 1, and the last segment takes the
     * remainder. Example: 10 000 003 bytes, 4 segments, 1 000 000 minimum gives segments of 2 500
     * 000, with the last at 2 500 003.
     */
    @Throws(IOException::class)
    private fun downloadSegmented(
        url: String,
        tempFile: Path,
        totalBytes: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?,
        initialDownloadedBytes: Long = 0L
    ) {
        val maxSegments = max(1, DlcConfig.getMaxSegmentsPerFile())
        val desired = max(
            1L,
            min(
                maxSegments.toLong(),
                max(1L, totalBytes / max(1L, DlcConfig.getMinSegmentBytes()))
            )
        ).toInt()
        val segmentSize = max(1L, totalBytes / desired)
        RandomAccessFile(tempFile.toFile(), "rw").use { raf -> raf.setLength(totalBytes) }

        val executor = Executors.newFixedThreadPool(desired)
        val futures = ArrayList<Future<*>>()
        // Bytes below initialRead are taken as already written. Example: with 3 000 000 and
        // segments of 2 500 000, segment 0 is already done and segment 1 starts at byte 3 000 000.
        val initialRead = initialDownloadedBytes.coerceIn(0L, totalBytes)
        val totalRead = java.util.concurrent.atomic.AtomicLong(initialRead)
        val maxRetry = max(1, DlcConfig.getMaxRetryCount())
        for (i in 0 until desired) {
            val start = i * segmentSize
            val end = if (i == desired - 1) totalBytes - 1 else start + segmentSize - 1
            val segmentTotal = end - start + 1
            val task = executor.submit<Void?> {
                var segmentRead = max(0L, min(segmentTotal, initialRead - start))
                var attempts = 0
                var lastError: IOException? = null
                // A stream that ends early without an error simply loops again. Every connection,
                // successful or not, uses one attempt, so maxRetry limits the connections per
                // segment.
                while (segmentRead < segmentTotal) {
                    attempts++
                    if (attempts > maxRetry) {
                        throw SegmentDownloadException("segment retry exceeded", lastError)
                    }
                    if (cancelChecker != null && cancelChecker.isCanceled()) {
                        throw DownloadCanceledException("canceled")
                    }
                    var conn: HttpURLConnection? = null
                    try {
                        conn = (URI.create(url).toURL()
                            .openConnection() as HttpURLConnection).apply {
                            instanceFollowRedirects = true
                            connectTimeout = DlcConfig.getConnectTimeoutMs()
                            readTimeout = DlcConfig.getTaskTimeoutMs()
                            setRequestProperty("User-Agent", "DLC-Manager")
                            val rangeStart = start + segmentRead
                            setRequestProperty("Range", "bytes=$rangeStart-$end")
                            connect()
                        }
                        val code = conn.responseCode
                        // A 200 would pour the whole file into this segment's offset, so any
                        // status but 206 counts as a failed attempt.
                        if (code != HttpURLConnection.HTTP_PARTIAL) {
                            throw IOException("range not supported")
                        }
                        BufferedInputStream(conn.inputStream).use { input ->
                            RandomAccessFile(tempFile.toFile(), "rw").use { raf ->
                                raf.seek(start + segmentRead)
                                val buffer = ByteArray(8 * 1024)
                                while (true) {
                                    val len: Int = input.read(buffer)
                                    if (len < 0) {
                                        break
                                    }
                                    if (cancelChecker != null && cancelChecker.isCanceled()) {
                                        throw DownloadCanceledException("canceled")
                                    }
                                    raf.write(buffer, 0, len)
                                    segmentRead += len.toLong()
                                    listener?.onProgress(
                                        totalRead.addAndGet(len.toLong()),
                                        totalBytes
                                    )
                                }
                            }
                        }
                    } catch (e: IOException) {
                        lastError = e
                    } finally {
                        closeQuietly(conn)
                    }
                }
                null
            }
            futures.add(task)
        }

        // shutdown lets the submitted segments finish, and the pool threads end when they do.
        executor.shutdown()
        for (future in futures) {
            try {
                future.get()
            } catch (e: Exception) {
                // The first failure cancels every segment with interruption. The cause is
                // unwrapped so that cancellation stays a DownloadCanceledException and segment
                // errors keep their own type for the caller's fallback.
                for (task in futures) {
                    task.cancel(true)
                }
                val cause: Throwable? = e.cause
                if (cause is DownloadCanceledException) {
                    throw cause
                }
                if (cause is SegmentDownloadException) {
                    throw cause
                }
                throw SegmentDownloadException("segment failed", e)
            }
        }
    }

    private fun closeQuietly(connection: HttpURLConnection?) {
        connection?.disconnect()
    }

    /**
     * totalBytes may be -1 when the size is unknown. In segmented downloads this is called from
     * several threads at once.
     */
    fun interface ProgressListener {
        fun onProgress(downloadedBytes: Long, totalBytes: Long)
    }

    /**
     * Receives the selecting_source and downloading keys, and only in SMART_PRECHECK mode.
     */
    interface StatusProgressListener : ProgressListener {
        fun onStatusKey(statusKey: String)
    }

    /**
     * Polled between reads and before each attempt; returning true makes the download throw
     * DownloadCanceledException.
     */
    fun interface CancelChecker {
        fun isCanceled(): Boolean
    }

    private enum class SourceSwitchMode {
        SPEED_COMPARE,
        EARLY_TIMEOUT,
        RETRY_FALLBACK
    }

    private enum class DownloadMirrorMode {
        SMART_OFFICIAL,
        SMART_MIRROR,
        SMART_PRECHECK,
        OFFICIAL_ONLY,
        MIRROR_ONLY,
        OFFICIAL_FIRST,
        MIRROR_FIRST;

        companion object {
            /**
             * Maps the normalized config string to a mode; any unrecognized value selects
             * SMART_OFFICIAL.
             */
            fun fromConfig(value: String?): DownloadMirrorMode {
                return when (DlcConfig.normalizeDownloadMirrorMode(value)) {
                    "mirror_only" -> MIRROR_ONLY
                    "smart_precheck" -> SMART_PRECHECK
                    "official_first" -> OFFICIAL_FIRST
                    "official_only" -> OFFICIAL_ONLY
                    "smart_mirror" -> SMART_MIRROR
                    "mirror_first" -> MIRROR_FIRST
                    else -> SMART_OFFICIAL
                }
            }
        }
    }

    /**
     * This is an IOException, so code that retries catches it first, which keeps a cancel from
     * being retried.
     */
    class DownloadCanceledException(message: String?) : IOException(message)

    /**
     * Marks a failure of the segmented path as a whole; callers react by falling back to a single
     * stream.
     */
    class SegmentDownloadException(message: String?, cause: Throwable?) : IOException(message, cause)

    /**
     * A control-flow signal carrying the URL to restart on. copyToFileWithSourceSwitch throws it
     * and downloadSingleSwitchAware catches it.
     */
    private class SwitchDownloadSourceException(val targetUrl: String) : IOException("switch download source")

    private data class SpeedRule(
        val timeoutSpeed: Double,
        val bucketSpeed: Double,
        val requiredSpeed: Double
    )

    private data class ProbePairResult(
        val officialSpeed: Double,
        val mirrorSpeed: Double
    )

    private data class ProbeUrlPair(
        val officialUrl: String,
        val mirrorUrl: String
    )

    /**
     * Either a running background measurement, with a future, an executor and a reference speed,
     * or, when preselected, a bare instruction to switch without measuring.
     */
    private data class SourceProbe(
        val alternateUrl: String,
        val primaryIsMirror: Boolean,
        val alternateIsMirror: Boolean,
        val future: Future<Double>?,
        val executor: ExecutorService?,
        val primarySpeedRef: java.util.concurrent.atomic.AtomicReference<Double>? = null,
        val preselected: Boolean = false
    ) {
        companion object {
            fun selected(switchPlan: SourceSwitchPlan): SourceProbe {
                return SourceProbe(
                    switchPlan.alternateUrl,
                    switchPlan.primaryIsMirror,
                    switchPlan.alternateIsMirror,
                    null,
                    null,
                    null,
                    true
                )
            }
        }
    }

    /**
     * Speeds are in bytes per second and come from mirrorSpeedRule.
     */
    private data class MirrorPlan(
        val mirrorUrl: String,
        val totalBytes: Long,
        val timeoutSpeed: Double,
        val bucketSpeed: Double,
        val requiredSpeed: Double,
        val canSpeedCompare: Boolean
    )

    /**
     * sourceSwitchPlan always sets primaryIsMirror and alternateIsMirror to opposite values.
     */
    private data class SourceSwitchPlan(
        val alternateUrl: String,
        val primaryIsMirror: Boolean,
        val alternateIsMirror: Boolean,
        val mode: SourceSwitchMode,
        val mirrorPlan: MirrorPlan
    )

    private data class DownloadProbe(
        val totalBytes: Long,
        val supportsRanges: Boolean,
        val fileNameHint: String?
    )

    /**
     * downloadedBytes counts the leading bytes written without gaps from offset 0.
     */
    private data class InitialRangeResult(
        val downloadedBytes: Long,
        val completed: Boolean,
        val switchSource: Boolean
    )

    private data class RangeProbe(
        val supportsRanges: Boolean,
        val url: String
    ) {
        companion object {
            fun supported(url: String): RangeProbe {
                return RangeProbe(true, url)
            }

            fun unsupported(url: String): RangeProbe {
                return RangeProbe(false, url)
            }
        }
    }

    /**
     * totalBytes includes the request offset, or is -1 when the length is unknown.
     */
    private data class DownloadInfo(
        val connection: HttpURLConnection,
        val fileNameHint: String?,
        val responseCode: Int,
        val totalBytes: Long
    )
}
