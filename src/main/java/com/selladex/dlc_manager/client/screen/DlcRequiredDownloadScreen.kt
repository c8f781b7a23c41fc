/*
 * Runs a modal screen that finds which listed required entries lack a local file, downloads the
 * missing ones and copies each ready file into its applied targets. Setup starts a detection
 * thread that fills displayList, downloadQueue and applyQueue. The download button then starts
 * downloadAll, which runs one or two passes through downloadEntry, either in order or on a fixed
 * thread pool, before applyAll copies files, may run the update service and picks the next screen.
 * Worker threads and the render thread share the volatile flags and the concurrent progress maps,
 * all keyed by progressKey, and screen changes are posted back through execute. A per-entry switch
 * button appears after a delay for entries with several sources and makes the running transfer
 * give up its candidate for the next one.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.DlcClientRuntime
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadHeaderUtil
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.required.DlcRequiredNotice
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcPaths

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * A null entry list is treated as empty. When postUpdateResult is set, this screen is part of the
 * flow after an update, so leaving it leads to the update result or to further downloads rather
 * than straight to the parent.
 */
class DlcRequiredDownloadScreen @JvmOverloads constructor(
    private val parent: Screen?,
    entries: List<DlcRequiredEntry>?,
    private val postUpdateResult: DlcUpdateService.UpdateApplyResult? = null
) : DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.required.title")) {
    private val entries: List<DlcRequiredEntry> = entries ?: emptyList()
    /**
     * Rows shown in the list: entries with no local file plus entries whose file exists but that
     * DlcRequiredManager says still need applying. Filled by detectEntries and read by render and
     * by the scroll and click handlers.
     */
    private val displayList: MutableList<DlcRequiredEntry> = ArrayList()
    /**
     * Only entries with no local file are ever downloaded.
     */
    private val downloadQueue: MutableList<DlcRequiredEntry> = ArrayList()
    /**
     * Every entry in the list, whether or not its file exists. applyAll copies and marks all of
     * them, and ensureAllRequiredReady requires a file for each one.
     */
    private val applyQueue: MutableList<DlcRequiredEntry> = ArrayList()
    /**
     * Read once at construction. When set, the skip button stays hidden and disabled, the download
     * button is centred alone, and m_6913_ returns false.
     */
    private val forceRequired = DlcRequiredManager.hasForceMarker()
    private val forceRestartRequired = DlcRequiredManager.hasForceRestartMarker()
    /**
     * Set by detectEntries when an applied target lies in or under the dlc root's update folder;
     * applyAll then runs the update service after copying.
     */
    private var updatePackageRequired = false

    /**
     * Each config value is floored at 1, so a zero or negative setting still gives one worker, one
     * attempt and positive timeouts.
     */
    private val maxConcurrentDownloads = max(1, DlcConfig.getMaxConcurrentDownloads())
    private val maxRetry = max(1, DlcConfig.getMaxRetryCount())
    private val connectTimeoutMs = max(1, DlcConfig.getConnectTimeoutMs())
    private val taskTimeoutMs = max(1, DlcConfig.getTaskTimeoutMs())
    /**
     * Progress from 0 to 1 for each entry, keyed by progressKey. Worker threads write it while the
     * render thread reads it. In parallel mode its values are averaged for the overall bar.
     */
    private val progressByKey: MutableMap<String, Float> = ConcurrentHashMap()
    /**
     * Latest attempt id for each key. setEntryProgress drops any update that carries another id,
     * so a listener left over from an abandoned attempt cannot move the bar.
     */
    private val attemptByKey: MutableMap<String, Int> = ConcurrentHashMap()
    /**
     * One counter for all entries, so attempt ids never repeat within this screen.
     */
    private val attemptCounter = AtomicInteger()
    /**
     * Start time of the current attempt for each key. shouldShowSwitch measures the switch delay
     * from it, and downloadEntry removes it when the entry finishes.
     */
    private val downloadStartByKey: MutableMap<String, Long> = ConcurrentHashMap()
    /**
     * Keys whose switch button was clicked. The download's cancel callback reads this set, and the
     * attempt loop clears the key when it moves to the next candidate.
     */
    private val switchRequested: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Set only in sequential mode, so the single bottom status area knows which entry its switch
     * button belongs to.
     */
    @Volatile
    private var activeDownloadEntry: DlcRequiredEntry? = null
    private var downloadButton: Button? = null
    private var skipButton: Button? = null
    /**
     * Stays true until detectEntries has filled the lists. Until then a detecting line is drawn,
     * and getListTop reserves 12 pixels for it.
     */
    @Volatile
    private var detecting = true
    @Volatile
    private var downloading = false
    /**
     * Set by the cancel button or when a download reports a cancel. checkCanceled, the transfer
     * cancel callbacks and the batch loops all stop on it.
     */
    @Volatile
    private var cancelRequested = false
    @Volatile
    private var statusText: String? = null
    @Volatile
    private var errorText: String? = null
    /**
     * totalCount and completedCount feed the "n of total" status text, and totalCount divides the
     * sum in getTotalProgress.
     */
    @Volatile
    private var totalCount = 0
    @Volatile
    private var completedCount = 0
    @Volatile
    private var currentProgress = 0f
    /**
     * Set once a file has really been transferred and verified. applyAll seeds its didApply flag
     * from it, so a fresh download leads to a restart prompt even when no copy was made.
     */
    @Volatile
    private var downloadedAny = false
    /**
     * Index of the first visible row. It is clamped against the current maximum on every render
     * and every scroll.
     */
    private var scrollIndex = 0
    /**
     * Extra description lines from DlcRequiredNotice, loaded during setup and appended after the
     * localized description.
     */
    private var noticeLines: List<String> = emptyList()

    /**
     * With no entries nothing is laid out and the flow moves on at once. After an update it goes
     * to follow-up downloads or the update result screen; otherwise it tries the first-run
     * continuation and falls back to the parent.
     */
    override fun m_7856_() {
        if (entries.isEmpty()) {
            if (postUpdateResult != null) {
                if (!tryShowPostUpdateDownloads(postUpdateResult)) {
                    Minecraft.m_91087_().m_91152_(createPostUpdateResultScreen(postUpdateResult))
                }
            } else {
                if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                    Minecraft.m_91087_().m_91152_(parent)
                }
            }
            return
        }
        // Buttons sit 40 px above the bottom edge. With forceRequired the download button is
        // centred alone; otherwise it sits left of centre and skip sits right of centre, 12 px
        // apart.
        val buttonWidth = 140
        val buttonHeight = 20
        val y = f_96544_ - 40
        val oldDownloadButton = downloadButton
        val oldSkipButton = skipButton
        val downloadX = if (forceRequired) (f_96543_ / 2 - buttonWidth / 2) else (f_96543_ / 2 - buttonWidth - 6)
        downloadButton = Button.m_253074_(Component.m_237115_("dlc_manager.required.download")) { handleDownloadButton() }
            .m_252987_(downloadX, y, buttonWidth, buttonHeight)
            .m_253136_()
        // The download button starts with both flags off. detectEntries turns them on after
        // detection, unless there is nothing left to do.
        downloadButton!!.f_93623_ = false
        downloadButton!!.f_93624_ = false
        // Skipping records in DlcRequiredManager that the prompt was shown and skipped, then
        // leaves the same way setup does when it is given no entries.
        skipButton = Button.m_253074_(Component.m_237115_("dlc_manager.required.skip")) {
            DlcRequiredManager.markPrompted()
            DlcRequiredManager.markSkipped()
            if (postUpdateResult != null) {
                if (!tryShowPostUpdateDownloads(postUpdateResult)) {
                    Minecraft.m_91087_().m_91152_(createPostUpdateResultScreen(postUpdateResult))
                }
            } else {
                if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                    Minecraft.m_91087_().m_91152_(parent)
                }
            }
        }
            .m_252987_(f_96543_ / 2 + 6, y, buttonWidth, buttonHeight)
            .m_253136_()
        skipButton!!.f_93624_ = !forceRequired
        skipButton!!.f_93623_ = !forceRequired
        m_142416_(downloadButton!!)
        m_142416_(skipButton!!)
        noticeLines = splitLines(DlcRequiredNotice.load().resolveDownloadDesc())
        // init runs again on a resize: the new buttons take over the state of the old ones, and
        // the entries are detected only once.
        if (oldDownloadButton != null && oldSkipButton != null) {
            // Carrying the label over keeps the cancel label when the window is resized during a
            // download.
            downloadButton!!.m_93666_(oldDownloadButton.m_6035_())
            downloadButton!!.f_93623_ = oldDownloadButton.f_93623_
            downloadButton!!.f_93624_ = oldDownloadButton.f_93624_
            skipButton!!.f_93623_ = oldSkipButton.f_93623_
            return
        }
        // Detection reads the disk and may walk the download candidates, so it runs on its own
        // thread rather than the render thread.
        detecting = true
        statusText = Component.m_237115_("dlc_manager.required.preparing").string
        Thread({ detectEntries() }, "dlc-required-detect").start()
    }

    /**
     * Draws from the top down: title, description and notice lines, the forced notice, the
     * detecting line, then the scrollable list. getListTop repeats these same steps, so scrolling
     * and switch clicks line up with what is drawn here.
     */
    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = f_96543_ / 2
        var y = 20
        guiGraphics.m_280653_(f_96547_, f_96539_, centerX, y, 0xFFFFFF)
        y += 18
        for (line in getDescLines()) {
            guiGraphics.m_280137_(f_96547_, line, centerX, y, 0xC8C8C8)
            y += f_96547_.f_92710_ + 2
        }
        if (forceRequired) {
            guiGraphics.m_280653_(
                f_96547_,
                Component.m_237115_("dlc_manager.required.force_notice"),
                centerX,
                y,
                0xFFAA55
            )
            y += f_96547_.f_92710_ + 2
        }
        y += 6
        if (detecting && !downloading) {
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("dlc_manager.required.detecting"), centerX, y, 0xE6E6E6)
            y += 12
        }
        val listTop = y
        val listBottom = f_96544_ - 70
        // At least one row is always visible. With 95 px of space and LINE_HEIGHT 10 there are 9
        // rows, so 20 entries give a maximum scroll of 11.
        val visibleLines = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = displayList.size
        val maxScroll = max(0, totalLines - visibleLines)
        // The list or the window may have shrunk since the last scroll, so the index is clamped
        // here as well.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        val startIndex = scrollIndex
        val endIndex = min(totalLines, startIndex + visibleLines)
        for (i in startIndex until endIndex) {
            val entry = displayList[i]
            val name = entry.resolveDisplayName()
            guiGraphics.m_280614_(f_96547_, DlcTextFormatter.parse("- $name"), 24, y, 0xE6E6E6, false)
            // Per-row bars appear while idle, showing files already on disk at 100%, and in
            // parallel mode. Sequential downloads use the single bar at the bottom instead.
            if (!downloading || maxConcurrentDownloads > 1) {
                val key = progressKey(entry)
                // While downloading, a live value wins. Otherwise, or when an entry has no live
                // value, a file already on disk counts as complete.
                val progress = if (downloading) progressByKey[key] else null
                val resolved = progress ?: getCompletedProgress(entry)
                if (resolved != null) {
                    // The value is clamped before rounding, so 0.456 gives 46% and 1.2 gives 100%.
                    val percent = (max(0f, min(1f, resolved)) * 100f).roundToInt()
                    val progressText = "$percent%"
                    val textWidth = f_96547_.m_92895_(progressText)
                    // The percent column is as wide as "100%", so the bars stay aligned however
                    // many digits a row shows.
                    val percentBoxWidth = f_96547_.m_92895_("100%")
                    val barWidth = 36
                    val barHeight = 6
                    val percentRight = f_96543_ - 18
                    val percentLeft = percentRight - percentBoxWidth
                    val barRight = percentLeft - 6
                    val barLeft = barRight - barWidth
                    val barY = y + 2
                    drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, resolved)
                    // The switch button sits to the left of the bar. handleSwitchClick recomputes
                    // exactly this geometry, so the two must change together.
                    if (shouldShowSwitch(key, entry, resolved)) {
                        val switchRight = barLeft - SWITCH_BUTTON_PAD
                        val switchLeft = switchRight - SWITCH_BUTTON_SIZE
                        val switchTop = barY - 1
                        drawSwitchButton(guiGraphics, switchLeft, switchTop)
                    }
                    guiGraphics.m_280056_(f_96547_, progressText, percentRight - textWidth, y, 0xC8C8C8, false)
                }
            }
            y += LINE_HEIGHT
        }
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, visibleLines, maxScroll)
        // The status area starts 70 px above the bottom, where the list ends.
        if (downloading) {
            y = f_96544_ - 70
            if (maxConcurrentDownloads <= 1) {
                val status = statusText ?: ""
                guiGraphics.m_280653_(f_96547_, DlcTextFormatter.parse(status), centerX, y, 0xE6E6E6)
                y += 12
                val activeEntry = activeDownloadEntry
                val activeKey = if (activeEntry != null) progressKey(activeEntry) else null
                // This geometry (bar at centre minus 120, button 1 px above the bar's top) is
                // repeated in handleSwitchClick.
                if (activeKey != null && shouldShowSwitch(activeKey, activeEntry, currentProgress)) {
                    val barLeft = centerX - 120
                    val switchLeft = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE
                    val switchTop = y - 1
                    drawSwitchButton(guiGraphics, switchLeft, switchTop)
                }
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, currentProgress)
                val percent = (max(0f, min(1f, currentProgress)) * 100f).roundToInt()
                guiGraphics.m_280137_(f_96547_, "$percent%", centerX, y + 10, 0xC8C8C8)
            } else {
                val status = Component.m_237115_("dlc_manager.required.downloading_multi").string
                guiGraphics.m_280137_(f_96547_, status, centerX, y, 0xE6E6E6)
                y += 12
                // Overall progress is the mean over the queued entries, so three entries at 1, 0.5
                // and 0 show 50%.
                val totalProgress = getTotalProgress()
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, totalProgress)
                val percent = (max(0f, min(1f, totalProgress)) * 100f).roundToInt()
                guiGraphics.m_280137_(f_96547_, "$percent%", centerX, y + 10, 0xC8C8C8)
            }
        } else if (!errorText.isNullOrBlank()) {
            y = f_96544_ - 70
            guiGraphics.m_280653_(f_96547_, DlcTextFormatter.parse(errorText!!), centerX, y, 0xFF6B6B)
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * Each wheel event moves exactly one row, whatever its size; a positive deltaY scrolls up. It
     * returns false when every row already fits.
     */
    private fun handleMouseScrolled(deltaY: Double): Boolean {
        val listTop = getListTop()
        val listBottom = f_96544_ - 70
        val visibleLines = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = displayList.size
        val maxScroll = max(0, totalLines - visibleLines)
        if (maxScroll <= 0) {
            return false
        }
        val step = if (deltaY > 0) -1 else 1
        scrollIndex = max(0, min(maxScroll, scrollIndex + step))
        return true
    }

    /**
     * Switch buttons are tested before the widgets, and only while downloading. A hit consumes the
     * click.
     */
    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (downloading && handleSwitchClick(mouseX, mouseY)) {
            return true
        }
        return super.m_6375_(mouseX, mouseY, button)
    }

    override fun m_6913_(): Boolean {
        return !forceRequired
    }

    /**
     * Runs on the detection thread. For each listed entry it settles a local file name and checks
     * whether that file exists, then sorts the entry into the download, display and apply lists.
     * The shared lists are replaced only at the end, and the button change is posted back through
     * execute.
     */
    private fun detectEntries() {
        val missingOrApply = ArrayList<DlcRequiredEntry>()
        val download = ArrayList<DlcRequiredEntry>()
        val applyCandidates = ArrayList<DlcRequiredEntry>()
        for (entry in entries) {
            // Entries that are not in the list are ignored completely: they are not downloaded,
            // shown or applied.
            if (!entry.isInList) {
                continue
            }
            applyCandidates.add(entry)
            // Names are tried in order: the entry's required file name, then a name derived from
            // the download candidates. Config names and .part temp names are rejected at every
            // step, which leaves null.
            var fileName = entry.requiredFileName
            if (isConfigFileName(fileName)) {
                fileName = null
            }
            if (fileName.isNullOrBlank()) {
                fileName = resolveFileName(entry)
            }
            if (isConfigFileName(fileName)) {
                fileName = null
            }
            if (isTempFileName(fileName)) {
                fileName = null
            }
            entry.setResolvedFileName(fileName)
            // resolveRequiredPath is called twice, and a null path counts as no file.
            var hasFile = fileName != null
                && entry.resolveRequiredPath(fileName) != null
                && Files.exists(entry.resolveRequiredPath(fileName)!!)
                && !isTempFileName(fileName)
            // Only when no name could be settled, the required directory is scanned for base.* and
            // the first match is taken that is not the config file, a config name or a .part file.
            // For base "foo", "foo.jar" is taken while "foo.jar.part" is skipped.
            if (!hasFile && fileName == null) {
                val base = entry.getBaseName()
                val requiredDir = entry.getRequiredDir()
                if (!base.isBlank() && requiredDir != null) {
                    // A failed directory listing is ignored, which leaves the entry to be
                    // downloaded.
                    try {
                        Files.newDirectoryStream(requiredDir, "$base.*").use { stream ->
                            for (path in stream) {
                                if (isConfigFile(entry, path)) {
                                    continue
                                }
                                fileName = path.fileName.toString()
                                if (isTempFileName(fileName)) {
                                    continue
                                }
                                entry.setResolvedFileName(fileName)
                                hasFile = true
                                break
                            }
                        }
                    } catch (_: IOException) {
                    }
                }
            }
            // A missing file both queues a download and puts the entry on screen.
            if (!hasFile) {
                download.add(entry)
                missingOrApply.add(entry)
                continue
            }
            // An entry whose file is present is still shown when DlcRequiredManager reports that
            // it needs applying.
            if (DlcRequiredManager.entryNeedsApply(entry)) {
                missingOrApply.add(entry)
            }
            if (!fileName.isNullOrBlank()) {
                DlcRequiredManager.ensureFileNameKey(entry, fileName)
            }
        }
        // The shared lists are replaced in one step after the whole scan, not entry by entry.
        displayList.clear()
        displayList.addAll(missingOrApply)
        downloadQueue.clear()
        downloadQueue.addAll(download)
        applyQueue.clear()
        applyQueue.addAll(applyCandidates)
        updatePackageRequired = hasUpdatePackageTargets(applyQueue)
        detecting = false
        statusText = Component.m_237115_("dlc_manager.required.ready").string
        scrollIndex = 0
        // Back on the client thread. With nothing to download and nothing to apply the screen
        // leaves at once. Otherwise the download button is enabled, and it also drives the
        // apply-only path.
        Minecraft.m_91087_().execute {
            if (downloadQueue.isEmpty() && applyQueue.isEmpty()) {
                if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                    Minecraft.m_91087_().m_91152_(parent)
                }
                return@execute
            }
            downloadButton?.f_93624_ = true
            downloadButton?.f_93623_ = true
        }
    }

    /**
     * This must match the vertical steps render takes before the list: 38 is the 20 px title
     * offset plus 18, each description line adds font height plus 2, and the forced notice adds
     * one more line.
     */
    private fun getListTop(): Int {
        var y = 38
        y += getDescLines().size * (f_96547_.f_92710_ + 2)
        if (forceRequired) {
            y += f_96547_.f_92710_ + 2
        }
        y += 6
        if (detecting && !downloading) {
            y += 12
        }
        return y
    }

    /**
     * Rebuilt on every call from the localized description plus the notice lines.
     */
    private fun getDescLines(): List<String> {
        val lines = ArrayList<String>()
        lines.addAll(splitLines(Component.m_237115_("dlc_manager.required.desc").string))
        if (noticeLines.isNotEmpty()) {
            lines.addAll(noticeLines)
        }
        return lines
    }

    /**
     * Splits on newlines and drops empty lines, falling back to the whole text as one line.
     * "a\n\nb" gives [a, b], and blank or null input gives an empty list.
     */
    private fun splitLines(text: String?): List<String> {
        if (text.isNullOrBlank()) {
            return ArrayList()
        }
        if (text.contains("\n")) {
            val lines = ArrayList<String>()
            for (line in text.split("\\n".toRegex()).dropLastWhile { it.isEmpty() }) {
                if (line.isNotEmpty()) {
                    lines.add(line)
                }
            }
            if (lines.isNotEmpty()) {
                return lines
            }
        }
        return ArrayList(listOf(text))
    }

    /**
     * The same button starts a download and, while one runs, requests a cancel;
     * updateDownloadButtonLabel swaps its label to match.
     */
    private fun handleDownloadButton() {
        if (downloading) {
            requestCancel()
            return
        }
        startDownload()
    }

    /**
     * This only raises the flag, and the workers notice it at their next cancel check. Both
     * buttons stay disabled until downloadAll reports the canceled state and enables them again.
     */
    private fun requestCancel() {
        if (!downloading || cancelRequested) {
            return
        }
        cancelRequested = true
        statusText = Component.m_237115_("dlc_manager.required.canceling").string
        downloadButton?.f_93623_ = false
        if (!forceRequired) {
            skipButton?.f_93623_ = false
        }
    }

    private fun updateDownloadButtonLabel(isDownloading: Boolean) {
        val labelKey = if (isDownloading) "dlc_manager.required.cancel" else "dlc_manager.required.download"
        downloadButton?.m_93666_(Component.m_237115_(labelKey))
    }

    /**
     * Resets the per-run state and reseeds the progress maps before any worker starts. With
     * nothing to download it goes straight to applyAll on a thread of its own.
     */
    private fun startDownload() {
        if (downloading) {
            return
        }
        downloading = true
        cancelRequested = false
        errorText = null
        downloadedAny = false
        updateDownloadButtonLabel(true)
        // The button stays enabled during a download because it now cancels.
        downloadButton?.f_93623_ = true
        if (!forceRequired) {
            skipButton?.f_93623_ = false
        }
        initProgressMap(downloadQueue)
        if (downloadQueue.isEmpty()) {
            // Apply-only path. The button is disabled because there is nothing to cancel. On
            // failure the error is shown and both buttons are enabled for another try, and
            // downloading is cleared either way.
            Thread({
                try {
                    Minecraft.m_91087_().execute {
                        updateDownloadButtonLabel(false)
                        downloadButton?.f_93623_ = false
                    }
                    applyAll()
                } catch (e: Exception) {
                    errorText = Component.m_237110_("dlc_manager.required.error", e.message).string
                    Minecraft.m_91087_().execute {
                        updateDownloadButtonLabel(false)
                        downloadButton?.f_93623_ = true
                        if (!forceRequired) {
                            skipButton?.f_93623_ = true
                        }
                    }
                    return@Thread
                } finally {
                    downloading = false
                }
            }, "dlc-required-apply").start()
            return
        }
        Thread({ downloadAll() }, "dlc-required-download").start()
    }

    /**
     * Runs on the download thread. Every pending entry gets one pass through runDownloadBatch, and
     * the entries that failed get exactly one more. A cancel after either pass stops with the
     * canceled status, and failures left after the second pass stop with the last errorText and
     * enabled buttons. Only a full success goes on to applyAll.
     */
    private fun downloadAll() {
        val pending = ArrayList(downloadQueue)
        totalCount = pending.size
        completedCount = 0
        // completedCount is not reset for the second pass, so its status numbers continue from the
        // first.
        var failed = runDownloadBatch(pending)
        if (cancelRequested) {
            downloading = false
            statusText = Component.m_237115_("dlc_manager.required.canceled").string
            Minecraft.m_91087_().execute {
                updateDownloadButtonLabel(false)
                downloadButton?.f_93623_ = true
                if (!forceRequired) {
                    skipButton?.f_93623_ = true
                }
            }
            return
        }
        if (failed.isNotEmpty()) {
            failed = runDownloadBatch(failed)
        }
        if (cancelRequested) {
            downloading = false
            statusText = Component.m_237115_("dlc_manager.required.canceled").string
            Minecraft.m_91087_().execute {
                updateDownloadButtonLabel(false)
                downloadButton?.f_93623_ = true
                if (!forceRequired) {
                    skipButton?.f_93623_ = true
                }
            }
            return
        }
        if (failed.isNotEmpty()) {
            downloading = false
            Minecraft.m_91087_().execute {
                updateDownloadButtonLabel(false)
                downloadButton?.f_93623_ = true
                if (!forceRequired) {
                    skipButton?.f_93623_ = true
                }
            }
            return
        }
        // Every queued entry is marked complete. An entry without an attempt id gets a fresh one,
        // so setEntryProgress accepts the value.
        for (entry in downloadQueue) {
            val key = progressKey(entry)
            val attemptId = attemptByKey[key] ?: attemptCounter.incrementAndGet().also { attemptByKey[key] = it }
            setEntryProgress(key, attemptId, 1f)
        }
        errorText = null
        // Apply errors, such as a failed copy or "download incomplete", land here and are shown
        // with the buttons enabled again.
        try {
            Minecraft.m_91087_().execute {
                updateDownloadButtonLabel(false)
                downloadButton?.f_93623_ = false
            }
            applyAll()
        } catch (e: Exception) {
            errorText = Component.m_237110_("dlc_manager.required.error", e.message).string
            downloading = false
            Minecraft.m_91087_().execute {
                updateDownloadButtonLabel(false)
                downloadButton?.f_93623_ = true
                if (!forceRequired) {
                    skipButton?.f_93623_ = true
                }
            }
            return
        }
        downloading = false
    }

    /**
     * Returns the entries that failed in this pass. A cancel ends the pass early, and the entries
     * it skips are counted neither as done nor as failed. With one worker, entries run in order on
     * the calling thread and statusText names each one; otherwise each entry becomes a pool task
     * and results are taken in completion order.
     */
    private fun runDownloadBatch(pending: List<DlcRequiredEntry>): List<DlcRequiredEntry> {
        val failed = ArrayList<DlcRequiredEntry>()
        if (pending.isEmpty()) {
            return failed
        }
        if (cancelRequested) {
            return failed
        }
        if (maxConcurrentDownloads <= 1) {
            for (entry in pending) {
                if (cancelRequested) {
                    break
                }
                statusText = Component.m_237110_(
                    "dlc_manager.required.downloading",
                    entry.resolveDisplayName(),
                    completedCount + 1,
                    totalCount
                ).string
                try {
                    downloadEntry(entry)
                    completedCount++
                } catch (e: Exception) {
                    // A non-cancel failure is recorded and the loop moves on; a cancel sets the
                    // flag and ends the pass.
                    if (e !is DownloadCanceledException) {
                        failed.add(entry)
                        errorText = Component.m_237110_("dlc_manager.required.error", e.message).string
                        continue
                    }
                    cancelRequested = true
                }
                if (cancelRequested) {
                    break
                }
            }
            return failed
        }
        // The pool lives only for this pass. shutdownNow at the end also interrupts tasks that are
        // still running after a cancel.
        val executor = Executors.newFixedThreadPool(maxConcurrentDownloads)
        val completion = ExecutorCompletionService<DownloadResult>(executor)
        for (entry in pending) {
            completion.submit(Callable { downloadEntryWithResult(entry) })
        }
        var index = 0
        // There is one take per submitted task. downloadEntryWithResult turns each outcome into a
        // DownloadResult, so tasks report through its flags.
        while (index < pending.size) {
            try {
                val future = completion.take()
                val result = future.get()
                if (result.canceled) {
                    cancelRequested = true
                } else if (result.success) {
                    completedCount++
                } else {
                    failed.add(result.entry)
                    if (result.error != null) {
                        errorText = Component.m_237110_("dlc_manager.required.error", result.error.message).string
                    }
                }
            } catch (e: Exception) {
                if (e is DownloadCanceledException) {
                    cancelRequested = true
                } else {
                    errorText = Component.m_237110_("dlc_manager.required.error", e.message).string
                    failed.add(pending[index])
                }
            }
            if (cancelRequested) {
                break
            }
            index++
        }
        executor.shutdownNow()
        return failed
    }

    /**
     * Wraps downloadEntry for pool tasks: success, this class's cancel exception and any other
     * exception each map to one DownloadResult.
     */
    private fun downloadEntryWithResult(entry: DlcRequiredEntry): DownloadResult {
        return try {
            downloadEntry(entry)
            DownloadResult(entry, success = true, canceled = false, error = null)
        } catch (e: DownloadCanceledException) {
            DownloadResult(entry, success = false, canceled = true, error = null)
        } catch (e: Exception) {
            DownloadResult(entry, success = false, canceled = false, error = e)
        }
    }

    /**
     * Walks the resolver's candidate groups and gives each candidate up to maxRetry attempts. It
     * returns at the first verified file or an existing target. A switch request, a segment error
     * or used-up retries move it on to the next candidate. When no candidate is left it throws the
     * last error, then the resolver's error, then a missing-url error; cancels are thrown as
     * DownloadCanceledException.
     */
    private fun downloadEntry(entry: DlcRequiredEntry?) {
        if (entry == null) {
            return
        }
        checkCanceled()
        currentProgress = 0f
        val progressKey = progressKey(entry)
        // Only sequential mode tracks one active entry for the bottom status area.
        if (maxConcurrentDownloads <= 1) {
            activeDownloadEntry = entry
        }
        try {
            val resolver = DlcDownloadCandidate.resolver(entry)
            var lastError: IOException? = null
            var activeAttemptId = 0
            var candidates = resolver.next()
            while (candidates.isNotEmpty()) {
                for (candidate in candidates) {
                    for (attempt in 1..maxRetry) {
                        var attemptId = 0
                        try {
                            checkCanceled()
                            // Each attempt gets a new id and becomes the entry's active attempt,
                            // so progress from an earlier listener is dropped from now on. Its
                            // start time also restarts the switch delay.
                            attemptId = attemptCounter.incrementAndGet()
                            activeAttemptId = attemptId
                            attemptByKey[progressKey] = attemptId
                            markDownloadStart(progressKey)
                            // File names are tried in order: the name found during detection, the
                            // candidate's override, the URL's last segment, the name from probing,
                            // the service's suggestion, and last the base name with its query
                            // stripped.
                            var fileName = DlcDownloadUtil.sanitizeFileName(entry.resolvedFileName)
                            if (fileName == null && candidate.fileNameOverride != null) {
                                fileName = DlcDownloadUtil.sanitizeFileName(candidate.fileNameOverride)
                            }
                            if (fileName == null) {
                                fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(candidate.url))
                            }
                            var downloadInfo: DownloadInfo? = null
                            // A direct candidate, or one without a plausible file name, is probed
                            // first; its headers may supply the name, and the probe's Content-MD5
                            // and length are later used for verification. The probe connection is
                            // closed at once, so the real transfer opens its own.
                            val shouldProbe = candidate.direct || !DlcDownloadUtil.isLikelyFileName(fileName)
                            if (shouldProbe) {
                                downloadInfo = openDownload(candidate.url, 0L)
                                if (fileName == null) {
                                    fileName = DlcDownloadUtil.sanitizeFileName(downloadInfo.fileName)
                                }
                                closeQuietly(downloadInfo.connection)
                            }
                            if (fileName == null) {
                                fileName = DlcDownloadService.suggestFileName(candidate.url)
                            }
                            if (fileName == null) {
                                fileName = DlcDownloadUtil.stripQuery(entry.getBaseName())
                            }
                            val targetPath = entry.resolveRequiredPath(fileName)
                                ?: throw IOException("invalid target path")
                            Files.createDirectories(targetPath.parent)
                            // A file already at the target is taken as complete, without
                            // downloading or verifying it.
                            if (Files.exists(targetPath)) {
                                entry.setResolvedFileName(fileName)
                                setEntryProgress(progressKey, attemptId, 1f)
                                return
                            }
                            // The cancel check also aborts the transfer when the user asked to switch source.
                            val downloaded = if (shouldProbe) {
                                // Probed candidates go through download, and the rest through
                                // downloadKnown, which also receives the candidate's expected
                                // size.
                                DlcDownloadService.download(
                                    candidate.url,
                                    targetPath.parent,
                                    fileName,
                                    progressListener(progressKey, attemptId, entry)
                                ) { cancelRequested || isSwitchRequested(progressKey) }
                            } else {
                                DlcDownloadService.downloadKnown(
                                    candidate.url,
                                    targetPath.parent,
                                    fileName,
                                    candidate.expectedSize,
                                    progressListener(progressKey, attemptId, entry)
                                ) { cancelRequested || isSwitchRequested(progressKey) }
                            }
                            // The service may return a path other than the target. The file is
                            // then moved onto the target, replacing anything already there.
                            val resolved = if (downloaded == targetPath) {
                                downloaded
                            } else {
                                Files.move(downloaded, targetPath, StandardCopyOption.REPLACE_EXISTING)
                            }
                            // Verification runs on the final path and deletes the file on a
                            // mismatch. The IOException it throws leads to another attempt at the
                            // same candidate.
                            verifyDownloadedFile(resolved, candidate, downloadInfo)
                            downloadedAny = true
                            setEntryProgress(progressKey, attemptId, 1f)
                            entry.setResolvedFileName(fileName)
                            DlcRequiredManager.updateFileNameKey(entry, fileName)
                            return
                        } catch (e: DlcDownloadService.DownloadCanceledException) {
                            if (isSwitchRequested(progressKey)) {
                                lastError = DownloadSwitchException("switch")
                                clearSwitchRequest(progressKey)
                                setEntryProgress(progressKey, attemptId, 0f)
                                break
                            }
                            throw DownloadCanceledException("canceled")
                        } catch (e: DownloadCanceledException) {
                            throw e
                        } catch (e: IOException) {
                            // A switch signalled by an exception, directly or as its cause, also
                            // moves to the next candidate.
                            if (isSwitchException(e)) {
                                lastError = e
                                clearSwitchRequest(progressKey)
                                setEntryProgress(progressKey, attemptId, 0f)
                                break
                            }
                            if (e.cause is DownloadCanceledException) {
                                throw e.cause as DownloadCanceledException
                            }
                            lastError = e
                            // A segment failure skips the remaining retries for this candidate.
                            if (e is DlcDownloadService.SegmentDownloadException) {
                                setEntryProgress(progressKey, attemptId, 0f)
                                break
                            }
                            // After the last retry the bar drops back to 0 before the next
                            // candidate starts.
                            if (attempt >= maxRetry) {
                                setEntryProgress(progressKey, attemptId, 0f)
                            }
                        }
                    }
                }
                candidates = resolver.next()
            }
            if (cancelRequested) {
                throw DownloadCanceledException("canceled")
            }
            // Reset the bar of the last attempt, so a failed entry does not keep showing stale
            // progress.
            if (activeAttemptId > 0) {
                setEntryProgress(progressKey, activeAttemptId, 0f)
            }
            val finalError = lastError ?: resolver.lastError()
            throw finalError ?: IOException("missing download url")
        } finally {
            downloadStartByKey.remove(progressKey)
            switchRequested.remove(progressKey)
            if (activeDownloadEntry === entry) {
                activeDownloadEntry = null
            }
        }
    }

    /**
     * Called on a worker thread once every download is done. It checks that each apply entry has
     * its file, records baselines, copies files to their targets, marks entries, runs the update
     * when one is needed, and picks the next screen through execute. I/O errors reach the caller,
     * which shows them.
     */
    private fun applyAll() {
        val minecraft = Minecraft.m_91087_()
        var didApply = downloadedAny
        var updateApplied = false
        // One entry without an existing file makes the whole apply fail with "download
        // incomplete".
        if (!ensureAllRequiredReady()) {
            throw IOException("download incomplete")
        }
        // Each entry's applied state is taken before any copy and handed to
        // DlcRequiredRuntimeState.getBaseline with its id.
        val baselines = HashMap<String, Boolean>()
        for (entry in applyQueue) {
            val id = entry.identifier
            if (id.isBlank()) {
                continue
            }
            baselines[id] = isApplied(entry)
            DlcRequiredRuntimeState.getBaseline(id, baselines[id] == true)
        }
        for (entry in applyQueue) {
            val fileName = entry.resolvedFileName
            if (fileName.isNullOrBlank()) {
                continue
            }
            val source = entry.resolveRequiredPath(fileName) ?: continue
            if (!Files.exists(source)) {
                continue
            }
            // An entry with no applied targets counts as applied by itself.
            if (entry.resolveAppliedTargets().isEmpty()) {
                didApply = true
            }
            for (targetDir in entry.resolveAppliedTargets()) {
                val target = resolveTargetPath(targetDir, fileName) ?: continue
                Files.createDirectories(target.parent)
                // Existing targets are left untouched, so an old copy already in place is never
                // replaced here; a copy error stops the apply, and the caller shows it.
                if (!Files.exists(target)) {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
                    didApply = true
                }
            }
        }
        // Every entry with an id is marked as not removed by the user and given an override of
        // true, even when nothing was copied for it.
        for (entry in applyQueue) {
            val id = entry.identifier
            if (id.isBlank()) {
                continue
            }
            DlcRequiredManager.updateUserRemoved(entry, false)
            DlcRequiredRuntimeState.setOverride(id, true)
        }
        // The update runs after the copies. A missing-files result or a failure ends on the
        // matching update screen; a success first checks for follow-up downloads that the update
        // brings.
        if (updatePackageRequired) {
            val updateCheck = DlcUpdateService.checkForUpdates(true)
            if (updateCheck.updates.isNotEmpty()) {
                val updateResult = DlcUpdateService.applyUpdates(updateCheck.updates, false)
                if (updateResult.isMissing) {
                    Minecraft.m_91087_().execute {
                        minecraft.m_91152_(DlcUpdateMissingScreen(parent, updateCheck, updateResult.missingPaths))
                    }
                    return
                }
                if (!updateResult.isSuccess) {
                    Minecraft.m_91087_().execute {
                        minecraft.m_91152_(
                            DlcUpdateResultScreen(parent, false, DlcUpdateService.toFailureComponent(updateResult))
                        )
                    }
                    return
                }
                updateApplied = true
                if (tryShowPostUpdateDownloads(updateResult)) {
                    return
                }
            }
        }
        // In the post-update flow this always ends on follow-up downloads or the update result
        // screen, never on a restart prompt.
        if (postUpdateResult != null) {
            if (tryShowPostUpdateDownloads(postUpdateResult)) {
                return
            }
            Minecraft.m_91087_().execute { minecraft.m_91152_(createPostUpdateResultScreen(postUpdateResult)) }
            return
        }
        // Nothing was downloaded, copied or updated, so no restart is asked for.
        if (!didApply && !updateApplied) {
            Minecraft.m_91087_().execute {
                if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                    minecraft.m_91152_(parent)
                }
            }
            return
        }
        // A forced restart shows a screen whose only button calls m_91395_. Otherwise a
        // confirmation either calls the same method or, when declined, continues the first-run
        // flow or returns to the parent.
        if (forceRestartRequired) {
            Minecraft.m_91087_().execute { minecraft.m_91152_(RestartRequiredScreen()) }
            return
        }
        Minecraft.m_91087_().execute {
            minecraft.m_91152_(
                ConfirmScreen(
                    { accepted ->
                        if (accepted) {
                            minecraft.m_91395_()
                        } else {
                            if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                                minecraft.m_91152_(parent)
                            }
                        }
                    },
                    Component.m_237115_("dlc_manager.title"),
                    Component.m_237115_("dlc_manager.required.restart_prompt"),
                    Component.m_237115_("dlc_manager.restart_now"),
                    Component.m_237115_("dlc_manager.restart_later")
                )
            )
        }
    }

    /**
     * Besides checking, it sets each entry's resolvedFileName to the file actually present, which
     * the copy loop in applyAll then uses.
     */
    private fun ensureAllRequiredReady(): Boolean {
        for (entry in applyQueue) {
            val fileName = resolveExistingFileName(entry)
            if (fileName.isNullOrBlank()) {
                return false
            }
            entry.setResolvedFileName(fileName)
            val required = entry.resolveRequiredPath(fileName)
            if (required == null || !Files.exists(required)) {
                return false
            }
        }
        return true
    }

    /**
     * Returns true when it has scheduled another screen. Required entries that now need
     * downloading are checked first, then missing remote content, whose screen leads on to the
     * update result. A null or failed result gives false.
     */
    private fun tryShowPostUpdateDownloads(result: DlcUpdateService.UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess) {
            return false
        }
        if (result.hasRequiredAdd()) {
            val missing = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (missing.isNotEmpty()) {
                Minecraft.m_91087_().execute {
                    Minecraft.m_91087_().m_91152_(DlcRequiredDownloadScreen(parent, missing, result))
                }
                return true
            }
        }
        if (result.hasRemoteAdd()) {
            val missing = DlcRemoteManager.collectMissing()
            if (missing.isNotEmpty()) {
                Minecraft.m_91087_().execute {
                    Minecraft.m_91087_().m_91152_(DlcRemoteDownloadScreen(createPostUpdateResultScreen(result), missing))
                }
                return true
            }
        }
        return false
    }

    /**
     * isHelperScheduled selects the deferred-restart message over the plain success message;
     * either way the result screen is built as a success.
     */
    private fun createPostUpdateResultScreen(result: DlcUpdateService.UpdateApplyResult?): Screen {
        val message = if (result != null && result.isHelperScheduled) {
            Component.m_237115_("dlc_manager.update.deferred_restart")
        } else {
            Component.m_237115_("dlc_manager.update.success")
        }
        return DlcUpdateResultScreen(parent, true, message)
    }

    /**
     * True when any applied target is the dlc root's update folder or lies below it. Both paths
     * are normalized, so "." and ".." parts cannot hide a match. No dlc root means false.
     */
    private fun hasUpdatePackageTargets(entries: List<DlcRequiredEntry>): Boolean {
        if (entries.isEmpty()) {
            return false
        }
        val dlcRoot = DlcPaths.dlcRoot() ?: return false
        val updateRoot = dlcRoot.resolve("update").normalize()
        for (entry in entries) {
            for (target in entry.resolveAppliedTargets()) {
                val normalized = target.normalize()
                if (normalized == updateRoot || normalized.startsWith(updateRoot)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * A target whose own name ends in .jar or .zip is the file itself; any other target is treated
     * as a directory and fileName is resolved inside it. So "mods/x.jar" stays as is, while "mods"
     * with "a.jar" gives "mods/a.jar".
     */
    private fun resolveTargetPath(targetDir: Path?, fileName: String?): Path? {
        if (targetDir == null) {
            return null
        }
        val name = targetDir.fileName?.toString() ?: ""
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return targetDir
        }
        return targetDir.resolve(fileName)
    }

    /**
     * Applied means every target holds the file; an entry with no targets counts as applied.
     */
    private fun isApplied(entry: DlcRequiredEntry?): Boolean {
        if (entry == null) {
            return false
        }
        val targets = entry.resolveAppliedTargets()
        if (targets.isEmpty()) {
            return true
        }
        val fileName = resolveAppliedFileName(entry, targets)
        for (target in targets) {
            val name = target.fileName?.toString() ?: ""
            val targetFile = if (name.endsWith(".jar") || name.endsWith(".zip")) {
                target
            } else {
                resolveTargetPath(target, fileName)
            }
            if (targetFile == null || !Files.exists(targetFile)) {
                return false
            }
        }
        return true
    }

    private fun isConfigFileName(fileName: String?): Boolean {
        return fileName != null && DlcDcFormatUtil.isDcName(fileName)
    }

    /**
     * The check ignores case, so "X.PART" counts as a temporary file.
     */
    private fun isTempFileName(fileName: String?): Boolean {
        return fileName != null && fileName.lowercase(Locale.ROOT).endsWith(".part")
    }

    /**
     * Gives 1 when the entry's file is already on disk and null otherwise, so idle rows without a
     * file show no bar.
     */
    private fun getCompletedProgress(entry: DlcRequiredEntry?): Float? {
        if (entry == null) {
            return null
        }
        val fileName = resolveExistingFileName(entry)
        if (fileName == null || isTempFileName(fileName)) {
            return null
        }
        val required = entry.resolveRequiredPath(fileName)
        return if (required != null && Files.exists(required)) 1f else null
    }

    /**
     * True for the entry's exact config path, or for any file whose name counts as a config name.
     */
    private fun isConfigFile(entry: DlcRequiredEntry?, path: Path?): Boolean {
        if (entry == null || path == null) {
            return false
        }
        val configPath = entry.getConfigPath()
        if (configPath != null && path == configPath) {
            return true
        }
        val name = path.fileName?.toString() ?: ""
        return isConfigFileName(name)
    }

    /**
     * Names are tried in order: the resolved name, then the name of the first .jar or .zip target,
     * then the first non-config base.* file in any target directory. A listing error skips that
     * directory.
     */
    private fun resolveAppliedFileName(entry: DlcRequiredEntry?, targets: List<Path>?): String? {
        if (entry == null) {
            return null
        }
        if (!entry.resolvedFileName.isNullOrBlank()) {
            return entry.resolvedFileName
        }
        if (targets != null) {
            for (target in targets) {
                val name = target.fileName?.toString() ?: ""
                if (name.endsWith(".jar") || name.endsWith(".zip")) {
                    return name
                }
            }
        }
        val base = entry.getBaseName()
        if (targets == null || base.isBlank()) {
            return null
        }
        for (target in targets) {
            if (!Files.isDirectory(target)) {
                continue
            }
            try {
                Files.newDirectoryStream(target, "$base.*").use { stream ->
                    for (path in stream) {
                        val name = path.fileName?.toString() ?: ""
                        if (!DlcDcFormatUtil.isDcName(name)) {
                            return name
                        }
                    }
                }
            } catch (_: IOException) {
            }
        }
        return null
    }

    /**
     * Prefers the resolved name when its file exists and is not the config file. Otherwise it
     * takes the first base.* file in the required directory that is neither a config nor a temp
     * file. When the scan finds nothing it still returns the valid name, even though its file is
     * missing, so callers check existence again.
     */
    private fun resolveExistingFileName(entry: DlcRequiredEntry): String? {
        val fileName = entry.resolvedFileName
        val validName = if (isConfigFileName(fileName) || isTempFileName(fileName)) null else fileName

        if (!validName.isNullOrBlank()) {
            val target = entry.resolveRequiredPath(validName)
            if (target != null && Files.exists(target) && !isConfigFile(entry, target)) {
                return validName
            }
        }

        val base = entry.getBaseName()
        val requiredDir = entry.getRequiredDir()
        if (requiredDir == null || base.isBlank()) {
            return validName
        }

        val foundName = try {
            Files.newDirectoryStream(requiredDir, "$base.*").use { stream ->
                for (path in stream) {
                    if (isConfigFile(entry, path)) continue
                    val name = path.fileName?.toString() ?: ""
                    if (!isTempFileName(name)) {
                        return@use name
                    }
                }
                null
            }
        } catch (_: IOException) {
            null
        }

        return foundName ?: validName
    }

    /**
     * Walks the candidates without downloading and returns the first sanitized name that
     * isLikelyFileName accepts. A direct candidate without a usable override falls back to its
     * URL. Resolver errors give null, and an interruption leaves the thread's interrupt flag set.
     */
    private fun resolveFileName(entry: DlcRequiredEntry?): String? {
        if (entry == null) {
            return null
        }
        val resolver = DlcDownloadCandidate.resolver(entry)
        return try {
            var candidates = resolver.next()
            while (candidates.isNotEmpty()) {
                for (candidate in candidates) {
                    var name = candidate.fileNameOverride
                    if (!DlcDownloadUtil.isLikelyFileName(name) && candidate.direct) {
                        name = DlcDownloadUtil.extractFileNameFromUrl(candidate.url)
                    }
                    name = DlcDownloadUtil.sanitizeFileName(name)
                    if (DlcDownloadUtil.isLikelyFileName(name)) {
                        return name
                    }
                }
                candidates = resolver.next()
            }
            null
        } catch (e: IOException) {
            if (Thread.currentThread().isInterrupted) {
                Thread.currentThread().interrupt()
            }
            null
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            null
        }
    }

    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        totalLines: Int,
        visibleLines: Int,
        maxScroll: Int
    ) {
        // No scroll bar is drawn when every row fits.
        if (maxScroll <= 0 || totalLines <= visibleLines) {
            return
        }
        val barX = f_96543_ - 12
        val barWidth = 4
        // The thumb's height follows the visible share of rows, with a minimum of 12 px: a 200 px
        // track showing 10 of 40 rows gives 50 px. Its top moves across the track minus the thumb
        // as scrollIndex goes from 0 to maxScroll.
        val barHeight = max(12, (bottom - top) * visibleLines / totalLines)
        val trackHeight = bottom - top
        val barY = top + (scrollIndex.toFloat() / maxScroll * max(1, trackHeight - barHeight)).toInt()
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B.toInt())
    }

    private fun drawProgressBar(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val bg = 0xFF2B2B2B.toInt()
        val fg = 0xFF4CAF50.toInt()
        guiGraphics.m_280509_(x, y, x + width, y + height, bg)
        // The fill width is truncated, so 0.5 on a 36 px bar fills 18 px.
        val filled = (width * max(0f, min(1f, progress))).toInt()
        guiGraphics.m_280509_(x, y, x + filled, y + height, fg)
    }

    /**
     * Each listener is bound to one attempt id, so only the current attempt moves the bar. Reports
     * without a positive total are ignored.
     */
    private fun progressListener(
        progressKey: String,
        attemptId: Int,
        entry: DlcRequiredEntry?
    ): DlcDownloadService.ProgressListener {
        return object : DlcDownloadService.StatusProgressListener {
            override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
                if (totalBytes > 0) {
                    setEntryProgress(progressKey, attemptId, min(1f, downloadedBytes.toFloat() / totalBytes.toFloat()))
                }
            }

            /**
             * The "selecting_source" key has its own text. Any other key restores the normal
             * downloading text, naming the entry in sequential mode.
             */
            override fun onStatusKey(statusKey: String) {
                statusText = if ("selecting_source" == statusKey) {
                    Component.m_237115_("dlc_manager.required.selecting_source").string
                } else if (maxConcurrentDownloads <= 1 && entry != null) {
                    Component.m_237110_(
                        "dlc_manager.required.downloading",
                        entry.resolveDisplayName(),
                        completedCount + 1,
                        totalCount
                    ).string
                } else {
                    Component.m_237115_("dlc_manager.required.downloading_multi").string
                }
            }
        }
    }

    /**
     * Throws this class's cancel type, which downloadEntry and the batch runner treat as a cancel
     * rather than a failure.
     */
    private fun checkCanceled() {
        if (cancelRequested) {
            throw DownloadCanceledException("canceled")
        }
    }

    private fun markDownloadStart(key: String?) {
        if (key == null) {
            return
        }
        downloadStartByKey[key] = System.currentTimeMillis()
    }

    private fun isSwitchRequested(key: String?): Boolean {
        return key != null && switchRequested.contains(key)
    }

    private fun clearSwitchRequest(key: String?) {
        if (key != null) {
            switchRequested.remove(key)
        }
    }

    private fun isSwitchException(ex: IOException): Boolean {
        if (ex is DownloadSwitchException) {
            return true
        }
        return ex.cause is DownloadSwitchException
    }

    /**
     * CurseForge counts as one source when it has a project or file id, and Modrinth likewise with
     * a project or version id; each direct URL adds one more. A Modrinth project plus one direct
     * URL counts 2, which is enough for a switch.
     */
    private fun hasMultipleSources(entry: DlcRequiredEntry?): Boolean {
        if (entry == null) {
            return false
        }
        var count = 0
        if (!entry.getCurseforgeProjectId().isNullOrBlank()) {
            count++
        } else if (!entry.getCurseforgeFileId().isNullOrBlank()) {
            count++
        }
        if (!entry.getModrinthProjectId().isNullOrBlank()) {
            count++
        } else if (!entry.getModrinthVersionId().isNullOrBlank()) {
            count++
        }
        val directCount = entry.getDirectUrls().size
        if (directCount > 0) {
            count += directCount
        }
        return count > 1
    }

    /**
     * Shown only during a download, for an unfinished entry whose current attempt has run for at
     * least SWITCH_DELAY_MS (20 s) and that has more than one source.
     */
    private fun shouldShowSwitch(key: String?, entry: DlcRequiredEntry?, progress: Float): Boolean {
        if (!downloading || key == null || entry == null) {
            return false
        }
        if (progress >= 1f) {
            return false
        }
        val start = downloadStartByKey[key] ?: return false
        if (System.currentTimeMillis() - start < SWITCH_DELAY_MS) {
            return false
        }
        return hasMultipleSources(entry)
    }

    private fun drawSwitchButton(guiGraphics: GuiGraphics, x: Int, y: Int) {
        val right = x + SWITCH_BUTTON_SIZE
        val bottom = y + SWITCH_BUTTON_SIZE
        guiGraphics.m_280509_(x, y, right, bottom, 0xFF4B4B4B.toInt())
        guiGraphics.m_280056_(f_96547_, ">", x + 2, y + 1, 0xE6E6E6, false)
    }

    /**
     * Hit testing mirrors the drawing code: in sequential mode the single button next to the
     * bottom bar, otherwise the buttons on visible rows. A hit only adds the key to
     * switchRequested; the running download reacts through its cancel callback.
     */
    private fun handleSwitchClick(mouseX: Double, mouseY: Double): Boolean {
        if (!downloading) {
            return false
        }
        if (maxConcurrentDownloads <= 1) {
            val activeEntry = activeDownloadEntry
            val key = if (activeEntry != null) progressKey(activeEntry) else null
            if (key != null && shouldShowSwitch(key, activeEntry, currentProgress)) {
                val centerX = f_96543_ / 2
                val barLeft = centerX - 120
                val switchLeft = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE
                // Same y as render: the status line at the list bottom, the bar 12 px below it,
                // and the button 1 px above the bar.
                val switchTop = f_96544_ - 70 + 12 - 1
                if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE && mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE) {
                    switchRequested.add(key)
                    return true
                }
            }
            return false
        }
        val listTop = getListTop()
        val listBottom = f_96544_ - 70
        val visibleLines = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = displayList.size
        val startIndex = scrollIndex
        val endIndex = min(totalLines, startIndex + visibleLines)
        var i = startIndex
        while (i < endIndex) {
            val entry = displayList[i]
            val key = progressKey(entry)
            val progress = progressByKey[key]
            // Rows with no live progress have no switch button.
            if (progress == null || !shouldShowSwitch(key, entry, progress)) {
                i++
                continue
            }
            val row = i - startIndex
            val rowY = listTop + row * LINE_HEIGHT
            val barWidth = 36
            val percentBoxWidth = f_96547_.m_92895_("100%")
            val percentRight = f_96543_ - 18
            val percentLeft = percentRight - percentBoxWidth
            val barRight = percentLeft - 6
            val barLeft = barRight - barWidth
            val barY = rowY + 2
            val switchRight = barLeft - SWITCH_BUTTON_PAD
            val switchLeft = switchRight - SWITCH_BUTTON_SIZE
            val switchTop = barY - 1
            if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE && mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE) {
                switchRequested.add(key)
                return true
            }
            i++
        }
        return false
    }

    /**
     * Opens a probe connection that follows redirects, uses the configured timeouts, and asks for
     * bytes from offset onward when offset is positive. The name comes from the headers or,
     * failing that, from the connection's URL. totalBytes adds the offset back, so a 500-byte
     * response at offset 1000 reports 1500, and an unknown length gives -1.
     */
    private fun openDownload(url: String, offset: Long): DownloadInfo {
        val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = taskTimeoutMs
        connection.setRequestProperty("User-Agent", "DLC-Manager")
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=$offset-")
        }
        connection.connect()
        var fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection)
        if (fileName.isNullOrBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(connection.url.toString())
        }
        // A probe that fails after connecting is closed here; callers close only a returned one.
        val responseCode = try {
            connection.responseCode
        } catch (e: IOException) {
            closeQuietly(connection)
            throw e
        }
        val contentLength = connection.contentLengthLong
        val totalBytes = if (contentLength > 0) contentLength + max(0L, offset) else -1L
        val contentMd5 = connection.getHeaderField("Content-MD5")
        return DownloadInfo(connection, fileName, responseCode, totalBytes, contentMd5)
    }

    /**
     * Errors from disconnecting are swallowed.
     */
    private fun closeQuietly(connection: HttpURLConnection?) {
        if (connection != null) {
            try {
                connection.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Clears every per-run map and seeds each pending entry at 0, so the overall average also
     * counts entries that have not started.
     */
    private fun initProgressMap(pending: List<DlcRequiredEntry>?) {
        progressByKey.clear()
        attemptByKey.clear()
        downloadStartByKey.clear()
        switchRequested.clear()
        activeDownloadEntry = null
        if (pending == null) {
            return
        }
        for (entry in pending) {
            progressByKey[progressKey(entry)] = 0f
        }
    }

    // Progress reports from superseded attempts are ignored.
    private fun setEntryProgress(key: String?, attemptId: Int, progress: Float) {
        if (key == null) {
            return
        }
        // An entry with no attempt yet accepts any id. In sequential mode the value also drives
        // the single bottom bar.
        val activeAttempt = attemptByKey[key]
        if (activeAttempt != null && activeAttempt != attemptId) {
            return
        }
        progressByKey[key] = progress
        if (maxConcurrentDownloads <= 1) {
            currentProgress = progress
        }
    }

    /**
     * Sums every map value and divides by totalCount; the map is seeded with exactly the queued
     * entries.
     */
    private fun getTotalProgress(): Float {
        if (totalCount <= 0) {
            return 0f
        }
        var sum = 0f
        for (value in progressByKey.values) {
            sum += value
        }
        return sum / max(1, totalCount).toFloat()
    }

    /**
     * The key joins the identifier with the entry object's identity hash, so it follows the object
     * and not only its id. An entry without an id uses just the hash part, and null gives an empty
     * key.
     */
    private fun progressKey(entry: DlcRequiredEntry?): String {
        if (entry == null) {
            return ""
        }
        val id = entry.identifier
        val suffix = "#" + System.identityHashCode(entry)
        return if (id.isNotBlank()) "$id$suffix" else suffix
    }

    /**
     * Checks in this order: the candidate's hash if it has one; otherwise a Content-MD5 header
     * from the probe, compared as hex or as Base64; otherwise the size from the candidate or the
     * probe. Only the first available check runs. A mismatch deletes the file and throws, and with
     * no check available the file is accepted.
     */
    private fun verifyDownloadedFile(tempFile: Path, candidate: DlcDownloadCandidate?, info: DownloadInfo?) {
        // A cancel before the check leaves no unverified file behind, which would count as done.
        if (cancelRequested) {
            Files.deleteIfExists(tempFile)
        }
        checkCanceled()
        val hashType = candidate?.hashType
        val hashValue = candidate?.hashValue
        if (hashType != null && !hashValue.isNullOrBlank()) {
            val algorithm = mapHashAlgorithm(hashType)
            val actual = DlcDownloadUtil.computeHashHex(tempFile, algorithm)
            if (actual != null && actual.equals(DlcDownloadUtil.normalizeHash(hashValue), ignoreCase = true)) {
                return
            }
            Files.deleteIfExists(tempFile)
            throw IOException("hash mismatch")
        }
        if (info != null && !info.contentMd5.isNullOrBlank()) {
            val expected = DlcDownloadUtil.normalizeHash(info.contentMd5)
            val actualHex = DlcDownloadUtil.computeHashHex(tempFile, "MD5")
            val actualBase64 = DlcDownloadUtil.computeMd5Base64(tempFile)
            if (actualHex != null && actualBase64 != null
                && (expected.equals(actualHex, ignoreCase = true) || expected.equals(actualBase64, ignoreCase = true))
            ) {
                return
            }
            Files.deleteIfExists(tempFile)
            throw IOException("hash mismatch")
        }
        var expectedSize = candidate?.expectedSize ?: -1L
        if (expectedSize <= 0 && info != null && info.totalBytes > 0) {
            expectedSize = info.totalBytes
        }
        if (expectedSize > 0) {
            val size = Files.size(tempFile)
            if (size != expectedSize) {
                Files.deleteIfExists(tempFile)
                throw IOException("size mismatch")
            }
        }
    }

    /**
     * Maps common spellings to Java algorithm names, so "sha256" becomes "SHA-256". Anything else
     * is passed on unchanged.
     */
    private fun mapHashAlgorithm(hashType: String?): String? {
        if (hashType == null) {
            return null
        }
        return when (hashType.lowercase(Locale.ROOT)) {
            "sha-1", "sha1" -> "SHA-1"
            "sha-256", "sha256" -> "SHA-256"
            "sha-512", "sha512" -> "SHA-512"
            "md5" -> "MD5"
            else -> hashType
        }
    }

    /**
     * Result of openDownload. The caller owns the connection and closes it.
     */
    private class DownloadInfo(
        val connection: HttpURLConnection,
        val fileName: String?,
        val responseCode: Int,
        val totalBytes: Long,
        val contentMd5: String?
    )

    /**
     * As an IOException it must be caught before the general IOException branch in downloadEntry,
     * or a cancel would be retried.
     */
    private class DownloadCanceledException(message: String?) : IOException(message)

    /**
     * Signals a move to the next candidate; isSwitchException also finds it when it is the cause.
     */
    private class DownloadSwitchException(message: String?) : IOException(message)

    /**
     * Outcome of one pool task; success and canceled are never both true.
     */
    private class DownloadResult(
        val entry: DlcRequiredEntry,
        val success: Boolean,
        val canceled: Boolean,
        val error: Exception?
    )

    companion object {
        /**
         * Milliseconds an attempt must run before its switch button appears.
         */
        private const val SWITCH_DELAY_MS = 20000L
        private const val SWITCH_BUTTON_SIZE = 8
        private const val SWITCH_BUTTON_PAD = 4
        /**
         * Row height in pixels, shared by drawing, scrolling and hit testing.
         */
        private const val LINE_HEIGHT = 10
    }

    /**
     * Shown when a restart is forced after applying. Its only button is restart-now, and m_6913_
     * returns false.
     */
    private inner class RestartRequiredScreen : Screen(Component.m_237115_("dlc_manager.title")) {
        override fun m_7856_() {
            val buttonWidth = 140
            val buttonHeight = 20
            val y = f_96544_ - 40
            m_142416_(
                Button.m_253074_(Component.m_237115_("dlc_manager.restart_now")) {
                    Minecraft.m_91087_().m_91395_()
                }.m_252987_(f_96543_ / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight).m_253136_()
            )
        }

        override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
            DlcScreenCompat.renderBackground(this, guiGraphics, mouseX, mouseY, partialTick)
            val centerX = f_96543_ / 2
            var y = 40
            // The title is centred from its measured width.
            val titleX = (f_96543_ - f_96547_.m_92852_(f_96539_)) / 2
            guiGraphics.m_280614_(f_96547_, f_96539_, titleX, y, 0xFFFFFF, false)
            y += 20
            guiGraphics.m_280653_(
                f_96547_,
                Component.m_237115_("dlc_manager.required.restart_prompt"),
                centerX,
                y,
                0xC8C8C8
            )
            DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
        }

        override fun m_6913_(): Boolean {
            return false
        }
    }
}
