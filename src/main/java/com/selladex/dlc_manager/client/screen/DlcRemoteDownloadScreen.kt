/*
 * Shows a checkbox list of remote DLC entries, expands them with their dependencies on a
 * background thread, and downloads the chosen ones, then passes the parent screen to m_91152_ on
 * success. A run goes startDownload → downloadAll → runDownloadBatch, which works one entry at a
 * time or uses a fixed thread pool when more than one concurrent download is configured, →
 * downloadEntry, which walks source candidates with retries, naming, moving and verifying each
 * file. Worker threads and the drawing and input code share state through volatile flags and
 * concurrent maps keyed by progressKey. Each attempt's id lets progress from an abandoned attempt
 * be ignored. A part marker under the first DLC root is written on skip or on a partial selection,
 * and it is cleared only after a full-list run succeeds.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadHeaderUtil
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.remote.DlcRemoteMarker
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcType
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * partMarkerKey names the marker written and cleared under the first DLC root; a null missing list
 * is treated as empty.
 */
class DlcRemoteDownloadScreen(
    private val parent: Screen?,
    missing: List<DlcRemoteEntry>?,
    private val partMarkerKey: String = "dlc",
    title: Component = Component.m_237115_("dlc_manager.remote.title")
) : DlcScreenCompat.MouseScroll(title) {
    /**
     * Entries passed in; these are drawn until previewQueue is built, and after that the expanded
     * queue is used for drawing, selection and downloads.
     */
    private val missing: List<DlcRemoteEntry> = missing ?: emptyList()
    /**
     * Breadth-first expansion of missing with remote dependencies, deduplicated by uniqueKey; it
     * stays empty until buildPreviewQueue assigns it from its worker thread.
     */
    private var previewQueue: List<DlcRemoteEntry> = emptyList()
    /**
     * Clamped to at least 1. Exactly 1 selects the sequential path everywhere: one shared bar at
     * the bottom, a per-entry status line and activeDownloadEntry tracking. Any higher value uses
     * a thread pool with a small bar on each row.
     */
    private val maxConcurrentDownloads: Int = Math.max(1, DlcConfig.getMaxConcurrentDownloads())
    /**
     * Attempts per source candidate, so a zero or negative config value still gives one attempt.
     */
    private val maxRetry: Int = Math.max(1, DlcConfig.getMaxRetryCount())
    /**
     * Used as the connect and read timeouts, in milliseconds, of each probe connection; clamped to
     * at least 1 so a zero or negative config value is not passed on as-is.
     */
    private val connectTimeoutMs: Int = Math.max(1, DlcConfig.getConnectTimeoutMs())
    private val taskTimeoutMs: Int = Math.max(1, DlcConfig.getTaskTimeoutMs())
    /**
     * Holds the ALL_MARKER sentinel, the NONE_MARKER sentinel, or the selectionKey of each picked
     * row. It starts as ALL, so every entry is checked by default.
     */
    private val selectedKeys: MutableSet<String?> = HashSet<String?>(mutableSetOf<String>(ALL_MARKER))
    /**
     * Progress from 0 to 1 per progressKey, written by download threads and read when drawing rows
     * and summing the total bar.
     */
    private val progressByKey: MutableMap<String, Float> = ConcurrentHashMap<String, Float>()
    /**
     * Latest attempt id per progressKey. setEntryProgress drops writes that carry a different id,
     * so a listener from an abandoned attempt cannot overwrite the current attempt's bar.
     */
    private val attemptByKey: MutableMap<String?, Int?> = ConcurrentHashMap<String?, Int?>()
    /**
     * Shared id source for all entries and threads. Ids start at 1, so an attemptId of 0 in
     * downloadEntry means that no attempt ran.
     */
    private val attemptCounter: AtomicInteger = AtomicInteger()
    /**
     * Start time in ms of the current attempt per key. It is set on every attempt and removed when
     * downloadEntry ends, and it times the SWITCH_DELAY_MS wait before the switch button appears.
     */
    private val downloadStartByKey: MutableMap<String?, Long?> = ConcurrentHashMap<String?, Long?>()
    /**
     * Keys whose current source the user asked to abandon. The cancel checker given to the
     * download service reads this set, and downloadEntry clears the key when it moves on.
     */
    private val switchRequested: MutableSet<String?> = ConcurrentHashMap.newKeySet<String?>()
    /**
     * Entry being downloaded in sequential mode, used to place and hit-test the switch button
     * beside the single bar.
     */
    private @Volatile var activeDownloadEntry: DlcRemoteEntry? = null
    private var downloadButton: Button? = null
    private var skipButton: Button? = null
    /**
     * These volatile flags and counters are written by worker threads and read by the drawing and
     * input code; downloading and cancelRequested decide which branch each of those takes.
     */
    private @Volatile var downloading = false
    private @Volatile var cancelRequested = false
    private @Volatile var detecting = true
    private @Volatile var statusText: String? = null
    private @Volatile var errorText: String? = null
    /**
     * Size of the current run; completedCount + 1 is the position shown in the sequential status
     * text, as in 3 of 5.
     */
    private @Volatile var totalCount = 0
    private @Volatile var completedCount = 0
    /**
     * Progress of the active entry, mirrored here by setEntryProgress in sequential mode only.
     */
    private @Volatile var currentProgress = 0.0f
    /**
     * First visible row. Each layout method recomputes its allowed range from the current list
     * size and window height.
     */
    private var scrollIndex = 0
    private var draggingScrollBar = false
    /**
     * Distance from the thumb top to the grab point, kept so that dragging does not snap the
     * thumb's top edge to the cursor.
     */
    private var scrollBarDragOffset = 0

    /**
     * An empty list passes parent to m_91152_ at once and builds nothing. Otherwise two 120 px
     * buttons sit 40 px above the bottom, 6 px either side of centre: with width 400, download
     * spans x 74..194 and skip spans 206..326.
     */
    override fun m_7856_() {
        if (missing.isEmpty()) {
            Minecraft.m_91087_().m_91152_(parent)
            return
        }
        val btnW = 120
        val btnH = 20
        val bottomY = f_96544_ - 40
        val oldDownload = downloadButton
        val oldSkip = skipButton
        val download = Button.m_253074_(Component.m_237115_("dlc_manager.remote.download")) { btn: Button? -> this.handleDownloadButton() }
            .m_252987_(f_96543_ / 2 - btnW - 6, bottomY, btnW, btnH)
            .m_253136_()
        // Download starts with f_93623_ and f_93624_ false; buildPreviewQueue sets both to true
        // only after the expanded queue exists.
        download.f_93623_ = false
        download.f_93624_ = false
        val skip = Button.m_253074_(Component.m_237115_("dlc_manager.remote.skip")) { btn: Button? -> this.handleSkip() }
            .m_252987_(f_96543_ / 2 + 6, bottomY, btnW, btnH)
            .m_253136_()
        downloadButton = download
        skipButton = skip
        this.m_142416_(download)
        this.m_142416_(skip)
        // init runs again on a resize: the new buttons take over the state of the old ones, and
        // the queue is built only once.
        if (oldDownload != null && oldSkip != null) {
            download.m_93666_(oldDownload.m_6035_())
            download.f_93623_ = oldDownload.f_93623_
            download.f_93624_ = oldDownload.f_93624_
            skip.f_93623_ = oldSkip.f_93623_
            return
        }
        // On the first pass the status text and detecting flag are set before the worker starts,
        // so the first frame already shows the detecting line.
        detecting = true
        statusText = Component.m_237115_("dlc_manager.remote.preparing").string
        // Expansion runs on its own thread, and its results reach the screen through previewQueue
        // and the detecting flag.
        Thread({ this.buildPreviewQueue() }, "dlc-remote-preview").start()
    }

    /**
     * Lays out top-down from y = 20 in LINE_HEIGHT steps. getListTop repeats the same arithmetic,
     * and the click, scroll and drag handlers rely on it. A change in spacing here must therefore
     * be mirrored there, or input lands on the wrong rows.
     */
    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = f_96543_ / 2
        var y = 20
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, centerX, y, 0xFFFFFF)
        y += LINE_HEIGHT + 8
        val desc: Component = Component.m_237115_("dlc_manager.remote.desc")
        guiGraphics.m_280653_(this.f_96547_, desc, centerX, y, 0xC8C8C8)
        y += LINE_HEIGHT + 6
        // Every input handler uses the same fallback, so row indices match between drawing and
        // hit-testing.
        val showList: List<DlcRemoteEntry> = if (previewQueue.isEmpty()) missing else previewQueue
        // The extra detecting line shifts the list down by LINE_HEIGHT + 2 while expansion runs,
        // unless a download has already started.
        if (detecting && !downloading) {
            guiGraphics.m_280653_(
                this.f_96547_,
                Component.m_237115_("dlc_manager.remote.detecting"),
                centerX,
                y,
                0xE6E6E6
            )
            y += LINE_HEIGHT + 2
        }
        val listTop = y
        drawCheckbox(guiGraphics, CHECKBOX_X, listTop + 1, CHECKBOX_SIZE, isAllSelected())
        guiGraphics.m_280614_(
            this.f_96547_,
            Component.m_237115_("dlc_manager.remote.select_all"),
            CHECKBOX_X + CHECKBOX_SIZE + 6,
            listTop,
            0xE6E6E6,
            false
        )

        val listStart = listTop + LINE_HEIGHT
        val listBottom = f_96544_ - 70
        // Example: height 240 while not detecting gives listStart 64, listBottom 170 and 10
        // visible rows, so 30 entries allow scrollIndex 0..20. A very short window still shows at
        // least one row.
        val maxVisible = max(1, (listBottom - listStart) / LINE_HEIGHT)
        val totalLines = showList.size
        val maxScroll = max(0, totalLines - maxVisible)
        // The list can grow when previewQueue replaces missing, and the window can resize, so the
        // index is clamped before use.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        val visibleEnd = min(totalLines, scrollIndex + maxVisible)
        for (i in scrollIndex..<visibleEnd) {
            val entry = showList.get(i)
            val name = entry.resolveDisplayName()
            // Under the ALL sentinel every row is drawn checked; otherwise the row's own
            // selectionKey decides.
            val checked = isAllSelected() || selectedKeys.contains(this.selectionKey(entry))
            val rowY = listStart + (i - scrollIndex) * LINE_HEIGHT
            drawCheckbox(guiGraphics, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, checked)
            guiGraphics.m_280614_(
                this.f_96547_,
                DlcTextFormatter.parse(name),
                CHECKBOX_X + CHECKBOX_SIZE + 6,
                rowY,
                0xE6E6E6,
                false
            )
            // Per-row bars are drawn only in pool mode. A row with no progress value gets nothing,
            // because initProgressMap seeds only the entries that this run targets.
            if (downloading && maxConcurrentDownloads > 1) {
                val key = progressKey(entry)
                val progress = progressByKey.get(key)
                if (progress != null) {
                    val percent =
                        (Math.max(0.0f, Math.min(1.0f, progress)) * 100.0f).roundToInt()
                    val percentText = percent.toString() + "%"
                    val percentWidth = this.f_96547_.m_92895_(percentText)
                    val barW = 36
                    val barH = 6
                    val percentRight = f_96543_ - 18
                    // The bar is placed against the width of "100%" rather than the current text,
                    // so it does not move as the number grows; only the percent text is
                    // right-aligned.
                    val percentX = percentRight - this.f_96547_.m_92895_("100%")
                    val barRight = percentX - 6
                    val barX = barRight - barW
                    val barY = rowY + 2
                    drawProgressBar(guiGraphics, barX, barY, barW, barH, progress)
                    // The switch box sits SWITCH_BUTTON_PAD px left of the row's bar and 1 px
                    // above it; handleSwitchClick rebuilds this same rectangle.
                    if (shouldShowSwitch(key, entry, progress)) {
                        val switchRight = barX - SWITCH_BUTTON_PAD
                        val switchLeft = switchRight - SWITCH_BUTTON_SIZE
                        val switchTop = barY - 1
                        drawSwitchButton(guiGraphics, switchLeft, switchTop)
                    }
                    guiGraphics.m_280056_(
                        this.f_96547_,
                        percentText,
                        percentRight - percentWidth,
                        rowY,
                        0xC8C8C8,
                        false
                    )
                }
            }
        }
        drawScrollBar(guiGraphics, listStart, listBottom, totalLines, maxVisible, maxScroll)
        // The bottom area starts 70 px above the bottom edge, which is also listBottom, so it
        // never overlaps the list.
        if (downloading) {
            y = f_96544_ - 70
            if (maxConcurrentDownloads <= 1) {
                val text: Component = DlcTextFormatter.parse(statusText ?: "")
                guiGraphics.m_280653_(this.f_96547_, text, centerX, y, 0xE6E6E6)
                y += LINE_HEIGHT + 2
                val activeEntry = activeDownloadEntry
                val activeKey = if (activeEntry == null) null else this.progressKey(activeEntry)
                // The switch sits left of the 240 px bar, which starts 120 px left of centre. With
                // width 400 the bar starts at x 80 and the box spans x 68..76.
                if (activeKey != null && shouldShowSwitch(activeKey, activeEntry, currentProgress)) {
                    val barX = centerX - 120
                    val switchRight = barX - SWITCH_BUTTON_PAD
                    val switchLeft = switchRight - SWITCH_BUTTON_SIZE
                    val switchTop = y - 1
                    drawSwitchButton(guiGraphics, switchLeft, switchTop)
                }
                // Percent values are clamped to 0..100 before rounding, so the text never shows
                // more than 100%.
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, currentProgress)
                val percent = (Math.max(0.0f, Math.min(1.0f, currentProgress)) * 100.0f).roundToInt()
                guiGraphics.m_280137_(
                    this.f_96547_,
                    percent.toString() + "%",
                    centerX,
                    y + LINE_HEIGHT,
                    0xC8C8C8
                )
            } else {
                // Pool mode shows one combined bar: getTotalProgress averages every seeded row
                // over totalCount.
                val overall: String =
                    Component.m_237115_("dlc_manager.remote.downloading_multi").string
                guiGraphics.m_280137_(this.f_96547_, overall, centerX, y, 0xE6E6E6)
                y += LINE_HEIGHT + 2
                val totalProgress = getTotalProgress()
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, totalProgress)
                val percent = (Math.max(0.0f, Math.min(1.0f, totalProgress)) * 100.0f).roundToInt()
                guiGraphics.m_280137_(
                    this.f_96547_,
                    percent.toString() + "%",
                    centerX,
                    y + LINE_HEIGHT,
                    0xC8C8C8
                )
            }
        } else if (errorText != null && !errorText!!.isBlank()) {
            // Errors are shown only while no download runs. startDownload clears errorText, and a
            // run that ends with failures leaves the last failure's text here.
            y = f_96544_ - 70
            guiGraphics.m_280653_(
                this.f_96547_,
                DlcTextFormatter.parse(errorText),
                centerX,
                y,
                0xFF6B6B
            )
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Only the vertical delta is used; the mouse position is ignored.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * Moves exactly one row per event, whatever the size of the delta; a positive delta moves
     * toward the top. It returns false when all rows fit.
     */
    private fun handleMouseScrolled(deltaY: Double): Boolean {
        val showList: List<DlcRemoteEntry> = if (previewQueue.isEmpty()) missing else previewQueue
        val listTop = getListTop() + LINE_HEIGHT
        val listBottom = f_96544_ - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = showList.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll > 0) {
            // Example: at scrollIndex 0 with maxScroll 20, scrolling up stays at 0 and scrolling
            // down gives 1.
            val step = if (deltaY > 0) -1 else 1
            scrollIndex = max(0, min(maxScroll, scrollIndex + step))
            return true
        }
        return false
    }

    /**
     * Handles clicks in priority order: the scrollbar for button 0, then switch buttons during a
     * download, then checkboxes only when idle. The selection therefore cannot change after
     * startDownload has resolved its targets.
     */
    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && beginScrollDrag(mouseX, mouseY)) {
            return true
        }
        if (this.downloading && handleSwitchClick(mouseX, mouseY)) {
            return true
        }

        if (!downloading) {
            val showList: List<DlcRemoteEntry> = if (previewQueue.isEmpty()) missing else previewQueue
            val listTop = getListTop()
            val listBottom = f_96544_ - 70
            // The select-all box sits on the header row. Hit tests include both edges, so the box
            // answers for x 12 through 20.
            if (mouseY >= listTop && mouseY < listTop + LINE_HEIGHT) {
                val boxX = CHECKBOX_X
                val boxY = listTop + 1
                if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                    toggleSelectAll()
                    return true
                }
            }

            val listStart = listTop + LINE_HEIGHT
            if (mouseY >= listStart && mouseY < listBottom) {
                // Example: with listStart 64 and mouseY 87.5, row = 2; with scrollIndex 5 that is
                // entry 7, and its box spans y 85..93. A click in the row but outside the box
                // falls through to the superclass.
                val row = ((mouseY - listStart) / LINE_HEIGHT).toInt()
                val index = scrollIndex + row
                if (index >= 0 && index < showList.size) {
                    val boxX = CHECKBOX_X
                    val boxY = listStart + row * LINE_HEIGHT + 1
                    if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                        // The whole list is passed along because leaving the ALL state requires
                        // writing the key of every other row.
                        toggleSelection(showList.get(index), showList)
                        return true
                    }
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button)
    }

    /**
     * Left-button movement goes to the scrollbar only while a thumb drag started by
     * beginScrollDrag is active; any other movement passes to the superclass.
     */
    override fun m_7979_(
        mouseX: Double,
        mouseY: Double,
        button: Int,
        deltaX: Double,
        deltaY: Double
    ): Boolean {
        if (button == 0 && draggingScrollBar) {
            updateScrollFromDrag(mouseY)
            return true
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY)
    }

    /**
     * Releasing button 0 ends a thumb drag and consumes the event; any other release passes
     * through.
     */
    override fun m_6348_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && draggingScrollBar) {
            draggingScrollBar = false
            return true
        }
        return super.m_6348_(mouseX, mouseY, button)
    }

    /**
     * Draws nothing when every row fits. Otherwise a 4 px track sits 12 px in from the right edge,
     * with a thumb that is proportional in size but at least 12 px tall.
     */
    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val barX = f_96543_ - 12
        val barWidth = 4
        val trackHeight = bottom - top
        // Example: a track of 120 px, 12 visible rows and 30 entries give a thumb of 48 px and a
        // slide range of 72 px.
        val thumbHeight = max(12, trackHeight * maxVisible / totalLines)
        val maxThumbSlide = max(1, trackHeight - thumbHeight)
        // scrollIndex maps linearly onto the slide range: index 9 of maxScroll 18 with a slide of
        // 72 gives thumbTop = top + 36.
        val thumbTop = top + (scrollIndex.toFloat() / maxScroll * maxThumbSlide).toInt()
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.m_280509_(barX, thumbTop, barX + barWidth, thumbTop + thumbHeight, 0xFF6B6B6B.toInt())
    }

    /**
     * Repeats drawScrollBar's geometry in order to hit-test it. A press on the thumb starts a drag
     * that keeps the grab offset; a press elsewhere on the track jumps so the thumb centres on the
     * cursor. It returns false outside the track or when all rows fit.
     */
    private fun beginScrollDrag(mouseX: Double, mouseY: Double): Boolean {
        val showList: List<DlcRemoteEntry> = if (previewQueue.isEmpty()) missing else previewQueue
        val listTop = this.getListTop() + LINE_HEIGHT
        val listBottom = f_96544_ - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = showList.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return false
        }
        val barX = f_96543_ - 12
        val barWidth = 4
        val trackHeight = listBottom - listTop
        val thumbHeight = max(12, trackHeight * maxVisible / totalLines)
        val maxThumbSlide = max(1, trackHeight - thumbHeight)
        val thumbTop = listTop + (scrollIndex.toFloat() / maxScroll * maxThumbSlide).toInt()
        if (mouseX < barX || mouseX > barX + barWidth || mouseY < listTop || mouseY > listBottom) {
            return false
        }
        if (mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight) {
            draggingScrollBar = true
            scrollBarDragOffset = mouseY.toInt() - thumbTop
            return true
        }
        // Example: listTop 64, track 106, thumb 35 and slide 71 with 30 entries; a click at y 150
        // gives thumb top 133, ratio 69/71 ≈ 0.97, and scrollIndex round(19.4) = 19.
        val newThumbTop = (mouseY.toInt() - thumbHeight / 2).coerceIn(listTop, listTop + maxThumbSlide)
        val ratio = (newThumbTop - listTop).toFloat() / maxThumbSlide
        scrollIndex = max(0, min(maxScroll, (ratio * maxScroll).roundToInt()))
        return true
    }

    /**
     * Called for each drag event. It recomputes the layout each time, so a list that changes
     * mid-drag is still clamped to its own range.
     */
    private fun updateScrollFromDrag(mouseY: Double) {
        val showList: List<DlcRemoteEntry> = if (previewQueue.isEmpty()) missing else previewQueue
        val listTop: Int = this.getListTop() + LINE_HEIGHT
        val listBottom = f_96544_ - 70
        val maxVisible: Int = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = showList.size
        val maxScroll: Int = max(0, totalLines - maxVisible)
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val trackHeight = listBottom - listTop
        val thumbHeight: Int = max(12, trackHeight * maxVisible / totalLines)
        val maxThumbSlide: Int = max(1, trackHeight - thumbHeight)
        // Subtracting the grab offset keeps the cursor on the same point of the thumb; coerceIn
        // stops the thumb at both ends of the track.
        val newThumbTop = (mouseY.toInt() - scrollBarDragOffset).coerceIn(listTop, listTop + maxThumbSlide)
        val ratio = (newThumbTop - listTop).toFloat() / maxThumbSlide
        scrollIndex = max(0, min(maxScroll, (ratio * maxScroll).roundToInt()))
    }

    /**
     * Fill width is truncated toward zero after clamping progress to 0..1: 0.5 on 36 px fills 18
     * px, and 0.99 fills 35 px.
     */
    private fun drawProgressBar(
        guiGraphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        progress: Float
    ) {
        val bg = 0xFF2B2B2B.toInt()
        val fg = 0xFF4CAF50.toInt()
        guiGraphics.m_280509_(x, y, x + width, y + height, bg)
        val fill = (width * max(0.0f, min(1.0f, progress))).toInt()
        guiGraphics.m_280509_(x, y, x + fill, y + height, fg)
    }

    /**
     * Breadth-first walk over missing and its remoteDependencies. Example: missing [A, B] with
     * both depending on C gives [A, B, C]; the second C is dropped. The result keeps the order of
     * first discovery.
     */
    private fun buildPreviewQueue() {
        val queue: MutableList<DlcRemoteEntry> = ArrayList<DlcRemoteEntry>()
        val work = ArrayDeque<DlcRemoteEntry?>(missing)
        val seen: MutableSet<String?> = HashSet<String?>()
        while (!work.isEmpty()) {
            val entry: DlcRemoteEntry? = work.poll()
            if (entry == null) {
                continue
            }
            val key = entry.uniqueKey
            // The first entry seen for a key wins. A later duplicate is skipped together with its
            // own dependency list, which is never walked.
            if (!seen.add(key)) {
                continue
            }
            queue.add(entry)
            for (dep in entry.remoteDependencies) {
                work.add(dep)
            }
        }
        this.previewQueue = queue
        detecting = false
        statusText = Component.m_237115_("dlc_manager.remote.ready").string
        // The index resets because the expanded list can be longer and ordered differently from
        // missing.
        scrollIndex = 0
        // The button changes are handed to the Minecraft executor instead of being made from this
        // worker thread.
        Minecraft.m_91087_().execute(Runnable {
            if (downloadButton != null) {
                downloadButton!!.f_93624_ = true
            }
            if (downloadButton != null) {
                downloadButton!!.f_93623_ = true
            }
        })
    }

    /**
     * The download button is also the cancel button while a run is active.
     */
    private fun handleDownloadButton() {
        if (downloading) {
            requestCancel()
        } else {
            startDownload()
        }
    }

    /**
     * Skipping writes the part marker first, then passes parent to m_91152_.
     */
    private fun handleSkip() {
        writeSkipMarker()
        Minecraft.m_91087_().m_91152_(parent)
    }

    /**
     * Only the flag is set here. Workers notice it through checkCanceled and the service's cancel
     * checker, and downloadAll restores the buttons once the batch really stops. Repeat clicks
     * while cancelling are ignored.
     */
    private fun requestCancel() {
        if (!downloading || cancelRequested) {
            return
        }
        cancelRequested = true
        statusText = Component.m_237115_("dlc_manager.remote.canceling").string
        if (downloadButton != null) {
            downloadButton!!.f_93623_ = false
        }
        if (skipButton != null) {
            skipButton!!.f_93623_ = false
        }
    }

    private fun updateDownloadButtonLabel(isDownloading: Boolean) {
        if (downloadButton != null) {
            downloadButton!!.m_93666_(
                Component.m_237115_(
                    if (isDownloading) "dlc_manager.remote.cancel" else "dlc_manager.remote.download"
                )
            )
        }
    }

    /**
     * Re-entry is ignored while a run is active. The download button stays usable as a cancel
     * button, and skip is disabled until the run ends.
     */
    private fun startDownload() {
        if (downloading) {
            return
        }
        downloading = true
        cancelRequested = false
        errorText = null
        updateDownloadButtonLabel(true)
        if (downloadButton != null) {
            downloadButton!!.f_93623_ = true
        }
        if (skipButton != null) {
            skipButton!!.f_93623_ = false
        }
        val showList = if (previewQueue.isEmpty()) missing else previewQueue
        // hadSelection is true only under the ALL sentinel. A partial or empty selection writes
        // the part marker up front, and only a full-list run clears it on success. With nothing
        // selected the target list is empty, and downloadAll ends at once as a success.
        val hadSelection = isAllSelected()
        val targets = resolveSelectionTargets(showList)
        if (!hadSelection) {
            writeSkipMarker()
        }
        // Progress is seeded before the worker starts, so every target shows 0% from the first
        // frame.
        initProgressMap(targets)
        Thread(
            { downloadAll(targets, hadSelection) }, "dlc-remote-download"
        ).start()
    }

    /**
     * Runs on the download thread. The first batch is followed by a cancel check, one retry batch
     * for failures only, and a second cancel check; the UI changes at each exit go through the
     * Minecraft executor.
     */
    private fun downloadAll(targets: List<DlcRemoteEntry>, markInstalledOnSuccess: Boolean) {
        this.totalCount = targets.size
        completedCount = 0
        var failed = runDownloadBatch(targets)
        if (cancelRequested) {
            downloading = false
            statusText = Component.m_237115_("dlc_manager.remote.canceled").string
            Minecraft.m_91087_().execute(Runnable {
                updateDownloadButtonLabel(false)
                if (downloadButton != null) {
                    downloadButton!!.f_93623_ = true
                }
                if (skipButton != null) {
                    skipButton!!.f_93623_ = true
                }
            })
            return
        }
        // Failed entries get exactly one more batch. completedCount and the progress map carry
        // over, so the total bar keeps the entries that already finished.
        if (failed.isNotEmpty()) {
            failed = runDownloadBatch(failed)
        }
        if (cancelRequested) {
            downloading = false
            statusText = Component.m_237115_("dlc_manager.remote.canceled").string
            Minecraft.m_91087_().execute(Runnable {
                updateDownloadButtonLabel(false)
                if (downloadButton != null) {
                    downloadButton!!.f_93623_ = true
                }
                if (skipButton != null) {
                    skipButton!!.f_93623_ = true
                }
            })
            return
        }
        // Some entries still failed: the screen stays open with the last error text and both
        // buttons usable again.
        if (!failed.isEmpty()) {
            downloading = false
            Minecraft.m_91087_().execute(Runnable {
                updateDownloadButtonLabel(false)
                if (downloadButton != null) {
                    downloadButton!!.f_93623_ = true
                }
                if (skipButton != null) {
                    skipButton!!.f_93623_ = true
                }
            })
            return
        }
        // On success with a full selection the marker is cleared before parent is passed to
        // m_91152_.
        errorText = null
        downloading = false
        if (markInstalledOnSuccess) {
            clearSkipMarker()
        }
        Minecraft.m_91087_().execute(Runnable {
            updateDownloadButtonLabel(false)
            Minecraft.m_91087_().m_91152_(parent)
        })
    }

    /**
     * Tries each source candidate the resolver yields, up to maxRetry attempts each, until one
     * file is placed and verified. It throws DownloadCanceledException on cancel, or the last
     * error when every source is used up. The finally block removes this entry's start time and
     * switch request in every case.
     */
    @kotlin.Throws(IOException::class, InterruptedException::class)
    private fun downloadEntry(entry: DlcRemoteEntry?) {
        if (entry == null) {
            return
        }
        // A cancel that arrived while this entry waited in the pool stops it before any network
        // work.
        checkCanceled()
        this.currentProgress = 0.0f
        val progressKey = progressKey(entry)
        if (maxConcurrentDownloads <= 1) {
            activeDownloadEntry = entry
        }
        try {
            var attemptId = 0
            val resolver = DlcDownloadCandidate.resolver(entry)
            var lastError: IOException? = null
            while (true) {
                // The resolver hands out candidates in groups. Each group is tried in full before
                // the next is requested, and an empty group ends the search.
                val candidates = resolver.next()
                if (!candidates.isEmpty()) {
                    for (candidate in candidates) {
                        var attempt: Int = 1
                        while (attempt <= maxRetry) {
                            try {
                                checkCanceled()
                                // Every attempt takes a fresh id, retries of the same candidate
                                // included, which makes the previous attempt's listener stale.
                                attemptId = attemptCounter.incrementAndGet()
                                attemptByKey.put(progressKey, attemptId)
                                markDownloadStart(progressKey)
                                var info: DownloadInfo? = null
                                var resolvedName: String? = null
                                // A probe is needed for direct links, or when the override does
                                // not look like a file name. It opens the URL at offset 0 to learn
                                // the server's name and headers, then disconnects before the real
                                // download.
                                val needProbe = candidate.direct
                                        || !DlcDownloadUtil.isLikelyFileName(candidate.fileNameOverride)
                                if (needProbe) {
                                    info = openDownload(candidate.url, 0)
                                    resolvedName = DlcDownloadUtil.sanitizeFileName(info.fileName)
                                    closeQuietly(info.connection)
                                }
                                // An explicit name counts only when the entry marks it as explicit
                                // and this candidate carries a non-blank override; in that case
                                // the override is kept as given.
                                val explicitFileName = entry.isFileNameExplicit
                                        && candidate.fileNameOverride != null && !candidate.fileNameOverride.isBlank()
                                var fileName: String? = candidate.fileNameOverride
                                if (fileName.isNullOrBlank()) {
                                    fileName = entry.fileNameHint
                                }
                                // Otherwise: for a direct candidate the probed name replaces any
                                // hint. For other candidates a hint that looks like a file name is
                                // kept, with the probed name and then a name suggested from the
                                // URL as fallbacks.
                                if (!explicitFileName) {
                                    if (candidate.direct && resolvedName != null) {
                                        fileName = resolvedName
                                    }
                                    if (!DlcDownloadUtil.isLikelyFileName(fileName) && resolvedName != null) {
                                        fileName = resolvedName
                                    }
                                    if (!DlcDownloadUtil.isLikelyFileName(fileName)) {
                                        fileName = DlcDownloadService.suggestFileName(candidate.url)
                                    }
                                }
                                fileName = finalizeFileName(fileName, entry, candidate.url)
                                val targetPath = entry.resolveTargetPath(fileName)
                                // A missing target path fails this attempt like any other
                                // IOException, so it is retried up to maxRetry times.
                                if (targetPath == null) {
                                    throw IOException("invalid target path")
                                }
                                Files.createDirectories(targetPath.getParent())
                                // An existing file at the target counts as done, without
                                // downloading or verifying it.
                                if (Files.exists(targetPath)) {
                                    setEntryProgress(progressKey, attemptId, 1.0f)
                                    return
                                }
                                // Probed candidates go through download() without a size; others
                                // go through downloadKnown() with the candidate's expectedSize.
                                // Both cancel checkers stop on a global cancel or on a switch
                                // request for this key.
                                val downloadedPath = if (needProbe) DlcDownloadService.download(
                                    candidate.url,
                                    targetPath.getParent(),
                                    fileName,
                                    progressListener(progressKey, attemptId, entry),
                                    DlcDownloadService.CancelChecker { this.cancelRequested || this.isSwitchRequested(progressKey) })
                                else
                                    DlcDownloadService.downloadKnown(
                                        candidate.url,
                                        targetPath.getParent(),
                                        fileName,
                                        candidate.expectedSize,
                                        progressListener(progressKey, attemptId, entry),
                                        DlcDownloadService.CancelChecker { this.cancelRequested || this.isSwitchRequested(progressKey) })
                                // The service may save under another path; the file is then moved
                                // onto the target, replacing anything there.
                                val finalPath =
                                    if (downloadedPath == targetPath) downloadedPath else Files.move(
                                        downloadedPath,
                                        targetPath,
                                        StandardCopyOption.REPLACE_EXISTING
                                    )
                                // info is null unless the candidate was probed, so Content-MD5 and
                                // the probed length are used only after a probe.
                                this.verifyDownloadedFile(finalPath, candidate, info)
                                setEntryProgress(progressKey, attemptId, 1.0f)
                                // The final name is written back to the entry and to
                                // DlcRemoteManager, so later lookups use the name that is on disk.
                                entry.fileNameHint = fileName
                                DlcRemoteManager.updateFileNameKey(entry, fileName)
                                return
                            } catch (e: DlcDownloadService.DownloadCanceledException) {
                                // The service's cancellation means a user switch if this key was
                                // flagged; the attempt loop is then left so the next candidate is
                                // tried. Otherwise it becomes this class's cancel exception.
                                if (this.isSwitchRequested(progressKey)) {
                                    lastError = DownloadSwitchException("switch")
                                    clearSwitchRequest(progressKey)
                                    setEntryProgress(progressKey, attemptId, 0.0f)
                                    break
                                }
                                throw DownloadCanceledException("canceled")
                            } catch (e: DownloadCanceledException) {
                                throw e
                            } catch (e: IOException) {
                                // A switch that arrives wrapped in another IOException also moves
                                // on to the next candidate and resets the bar.
                                if (this.isSwitchException(e)) {
                                    lastError = e
                                    clearSwitchRequest(progressKey)
                                    setEntryProgress(progressKey, attemptId, 0.0f)
                                    break
                                }
                                if (e.cause is DownloadCanceledException) {
                                    throw e.cause as DownloadCanceledException
                                }
                                lastError = e
                                // A segment failure skips the remaining retries of this candidate
                                // and moves on to the next one.
                                if (e is DlcDownloadService.SegmentDownloadException) {
                                    setEntryProgress(progressKey, attemptId, 0.0f)
                                    break
                                }
                                // Only the last failed attempt resets the bar; earlier failures
                                // leave it until the next attempt writes to it.
                                if (attempt >= maxRetry) {
                                    setEntryProgress(progressKey, attemptId, 0.0f)
                                }
                            }
                            attempt++
                        }
                    }
                    // After every candidate in the group has failed or been switched away from,
                    // the next group is requested.
                    continue
                }
                // Past the last group, a pending cancel takes precedence over any error, and the
                // bar resets if any attempt ran.
                if (cancelRequested) {
                    throw DownloadCanceledException("canceled")
                }
                if (attemptId > 0) {
                    setEntryProgress(progressKey, attemptId, 0.0f)
                }
                // The most recent attempt error takes precedence over the resolver's own error. If
                // the user switched on the last source, the switch exception is the error this
                // entry fails with.
                if (lastError == null) {
                    lastError = resolver.lastError()
                }
                if (lastError != null) {
                    throw lastError
                }
                throw IOException("missing download url")
            }
        } finally {
            // Removing the start time hides the switch button at once. activeDownloadEntry is
            // cleared only if no other entry has replaced it.
            downloadStartByKey.remove(progressKey)
            switchRequested.remove(progressKey)
            if (activeDownloadEntry === entry) {
                activeDownloadEntry = null
            }
        }
    }

    /**
     * The listener captures attemptId, so its writes go through the stale-attempt check in
     * setEntryProgress.
     */
    private fun progressListener(
        progressKey: String?,
        attemptId: Int,
        entry: DlcRemoteEntry?
    ): DlcDownloadService.ProgressListener {
        return object : DlcDownloadService.StatusProgressListener {
            override fun onProgress(downloaded: Long, total: Long) {
                // An unknown total (0 or less) leaves progress unchanged. Example: 512 of 2048
                // bytes gives 0.25, and overshoot is capped at 1.
                if (total > 0) {
                    setEntryProgress(
                        progressKey, attemptId, Math.min(
                            1.0f, downloaded
                                .toFloat() / total
                        )
                    )
                }
            }

            override fun onStatusKey(key: String) {
                // Any key other than selecting_source shows the downloading text: the entry name
                // with its position in sequential mode, or the shared multi text otherwise.
                statusText = if (key == "selecting_source") {
                    Component.m_237115_("dlc_manager.remote.selecting_source").string
                } else {
                    if (maxConcurrentDownloads <= 1 && entry != null) {
                        Component.m_237110_(
                            "dlc_manager.remote.downloading",
                            entry.resolveDisplayName(),
                            completedCount + 1,
                            totalCount
                        ).string
                    } else {
                        Component.m_237115_("dlc_manager.remote.downloading_multi")
                            .string
                    }
                }
            }
        }
    }

    /**
     * Both exceptions extend IOException, so they pass through the IOException-typed paths; catch
     * clauses must list them before IOException.
     */
    private class DownloadCanceledException : IOException {
        constructor(message: String?) : super(message)
    }

    private class DownloadSwitchException : IOException {
        constructor(message: String?) : super(message)
    }

    /**
     * Called before every attempt and before verification, so a cancel stops work between network
     * steps.
     */
    private fun checkCanceled() {
        if (cancelRequested) {
            throw DownloadCanceledException("canceled")
        }
    }

    /**
     * Resets the switch delay: each attempt waits its own SWITCH_DELAY_MS before the button shows.
     */
    private fun markDownloadStart(progressKey: String?) {
        if (progressKey == null) {
            return
        }
        downloadStartByKey.put(progressKey, System.currentTimeMillis())
    }

    private fun isSwitchRequested(progressKey: String?): Boolean {
        return progressKey != null && switchRequested.contains(progressKey)
    }

    private fun clearSwitchRequest(progressKey: String?) {
        if (progressKey != null) {
            switchRequested.remove(progressKey)
        }
    }

    /**
     * A switch may arrive directly or as the cause of another IOException.
     */
    private fun isSwitchException(e: IOException): Boolean {
        if (e is DownloadSwitchException) {
            return true
        }
        return e.cause is DownloadSwitchException
    }

    /**
     * CurseForge and Modrinth count as one source each if either of their ids is set, and each
     * direct URL counts separately. Example: a CurseForge project plus one direct URL gives 2 and
     * returns true; only a Modrinth version id gives 1.
     */
    private fun hasMultipleSources(entry: DlcRemoteEntry?): Boolean {
        if (entry == null) {
            return false
        }
        var count = 0
        if (entry.curseforgeProjectId.isBlank()) {
            if (!entry.curseforgeFileId.isBlank()) {
                count++
            }
        } else {
            count++
        }
        if (entry.modrinthProjectId.isBlank()) {
            if (!entry.modrinthVersionId.isBlank()) {
                count++
            }
        } else {
            count++
        }
        val directCount = entry.directUrls.size
        if (directCount > 0) {
            count += directCount
        }
        return count > 1
    }

    /**
     * The switch is offered only during a run, while the entry is below 100%, at least
     * SWITCH_DELAY_MS after its attempt started, and when the entry has more than one source.
     */
    private fun shouldShowSwitch(progressKey: String?, entry: DlcRemoteEntry?, progress: Float): Boolean {
        if (!downloading || progressKey == null || entry == null) {
            return false
        }
        if (progress >= 1.0f) {
            return false
        }
        val start = downloadStartByKey.get(progressKey)
        if (start == null) {
            return false
        }
        // Because markDownloadStart runs on every attempt, the 20 s wait starts over after each
        // retry or switch.
        if (System.currentTimeMillis() - start < SWITCH_DELAY_MS) {
            return false
        }
        return this.hasMultipleSources(entry)
    }

    /**
     * An 8 px square with a ">" glyph; the caller chooses the position.
     */
    private fun drawSwitchButton(guiGraphics: GuiGraphics, left: Int, top: Int) {
        val right = left + SWITCH_BUTTON_SIZE
        val bottom = top + SWITCH_BUTTON_SIZE
        guiGraphics.m_280509_(left, top, right, bottom, 0xFF4B4B4B.toInt())
        guiGraphics.m_280056_(this.f_96547_, ">", left + 2, top + 1, 0xE6E6E6, false)
    }

    /**
     * Rebuilds the switch rectangles used when drawing and records a switch request if one is hit.
     * Sequential mode checks only the active entry, and pool mode checks each visible row that has
     * a bar.
     */
    private fun handleSwitchClick(mouseX: Double, mouseY: Double): Boolean {
        if (!downloading) {
            return false
        }
        if (maxConcurrentDownloads <= 1) {
            val activeEntry = activeDownloadEntry
            val progressKey = if (activeEntry == null) null else progressKey(activeEntry)
            if (progressKey == null || !shouldShowSwitch(progressKey, activeEntry, currentProgress)) {
                return false
            }
            val centerX: Int = f_96543_ / 2
            val barX = centerX - 120
            val switchRight = barX - SWITCH_BUTTON_PAD
            val switchLeft = switchRight - SWITCH_BUTTON_SIZE
            val statusY = f_96544_ - 70
            // The status line is at height - 70, and the bar is LINE_HEIGHT + 2 below it; the box
            // top is 1 px above the bar, as in the drawing code.
            val switchTop = statusY + LINE_HEIGHT + 2 - 1
            if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE
                && mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE
            ) {
                switchRequested.add(progressKey)
                return true
            }
            return false
        }
        // listTop here equals listStart in the drawing code, so row positions line up with the
        // drawn bars.
        val showList: List<DlcRemoteEntry> = if (previewQueue.isEmpty()) missing else previewQueue
        val listTop: Int = this.getListTop() + LINE_HEIGHT
        val listBottom = f_96544_ - 70
        val maxVisible: Int = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = showList.size
        val visibleEnd: Int = min(totalLines, scrollIndex + maxVisible)
        var i: Int = scrollIndex
        while (i < visibleEnd) {
            val entry = showList.get(i)
            val progressKey = progressKey(entry)
            val progress = progressByKey.get(progressKey)
            if (progress == null || !shouldShowSwitch(progressKey, entry, progress)) {
                i++
                continue
            }
            val row = i - scrollIndex
            val rowY: Int = listTop + row * LINE_HEIGHT
            val barW = 36
            val percentRight = f_96543_ - 18
            val percentX = percentRight - this.f_96547_.m_92895_("100%")
            val barRight = percentX - 6
            val barX = barRight - barW
            val barY = rowY + 2
            val switchRight = barX - SWITCH_BUTTON_PAD
            val switchLeft = switchRight - SWITCH_BUTTON_SIZE
            val switchTop = barY - 1
            if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE
                && mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE
            ) {
                // Only the flag is set. The running download sees it through its cancel checker,
                // and downloadEntry turns the cancellation into a move to the next candidate.
                switchRequested.add(progressKey)
                return true
            }
            i++
        }
        return false
    }

    /**
     * Result of a probe. totalBytes is -1 when the length is unknown, and the connection stays
     * open until the caller closes it.
     */
    private class DownloadInfo(
        val connection: HttpURLConnection, val fileName: String?,
        val responseCode: Int,
        val totalBytes: Long,
        val contentMd5: String?
    )

    /**
     * Opens an HTTP connection with the configured timeouts and reads the file name, response
     * code, length and Content-MD5. The name comes from the headers, with the connection's URL as
     * a fallback.
     */
    @kotlin.Throws(IOException::class)
    private fun openDownload(url: String, resumeOffset: Long): DownloadInfo {
        val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
        connection.setInstanceFollowRedirects(true)
        connection.setConnectTimeout(connectTimeoutMs)
        connection.setReadTimeout(taskTimeoutMs)
        connection.setRequestProperty("User-Agent", "DLC-Manager")
        if (resumeOffset > 0) {
            // A positive offset asks for the rest of the file. downloadEntry always passes 0, so
            // no Range header is sent from there.
            connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-")
        }
        connection.connect()
        var fileName: String? = DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection)
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(connection.getURL().toString())
        }
        // A probe that fails after connecting is closed here; callers close only a returned one.
        val responseCode = try {
            connection.getResponseCode()
        } catch (e: IOException) {
            closeQuietly(connection)
            throw e
        }
        val length = connection.getContentLengthLong()
        /**
         * The total is the full file size when resuming: offset 1000 plus a remaining length of
         * 4000 gives 5000; an unknown length gives -1.
         */
        val total = if (length > 0) (length + java.lang.Math.max(
            0L,
            resumeOffset
        )) else -1L
        /**
         * Content-MD5 is kept for verifyDownloadedFile, which accepts it in hex or in base64.
         */
        val md5 = connection.getHeaderField("Content-MD5")
        return DownloadInfo(connection, fileName, responseCode, total, md5)
    }

    /**
     * A blank name falls back to the entry hint, then the identifier, then dlc-download. A name
     * without a dot gets an extension from the type: identifier foo with type MOD gives foo.jar.
     */
    private fun finalizeFileName(fileName: String?, entry: DlcRemoteEntry, url: String?): String? {
        var fileName = fileName
        if (fileName == null || fileName.isBlank()) {
            fileName =
                entry.fileNameHint.orEmpty().ifBlank { entry.dlcIdentifier.orEmpty().ifBlank { "dlc-download" } }
        }
        // Any dot counts, so a name such as v1.2 gets no extension.
        if (!fileName.contains(".")) {
            val suffix = guessExtension(entry)
            if (suffix != null) {
                fileName = fileName + suffix
            }
        }
        return fileName
    }

    /**
     * MOD maps to .jar, every other known type to .zip, and a null type to no extension.
     */
    private fun guessExtension(entry: DlcRemoteEntry?): String? {
        if (entry == null || entry.type == null) {
            return null
        }
        return when (entry.type) {
            DlcType.MOD -> ".jar"
            DlcType.RESOURCE_PACK, DlcType.DATA_PACK, DlcType.TACZ_PACK, DlcType.DLC_PACK, DlcType.UNKNOWN -> ".zip"
            null -> null
        }
    }

    /**
     * Disconnect errors are swallowed, so closing never hides the exception that led to it.
     */
    private fun closeQuietly(connection: HttpURLConnection?) {
        if (connection == null) {
            return
        }
        try {
            connection.disconnect()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Resets all per-entry state of a previous run, then seeds 0 for each target. getTotalProgress
     * then averages over every target, not only the started ones.
     */
    private fun initProgressMap(pending: List<DlcRemoteEntry>?) {
        progressByKey.clear()
        attemptByKey.clear()
        downloadStartByKey.clear()
        switchRequested.clear()
        activeDownloadEntry = null
        if (pending == null) {
            return
        }
        for (entry in pending) {
            progressByKey.put(this.progressKey(entry), 0.0f)
        }
    }

    /**
     * Ignores null keys. In sequential mode each accepted write also drives the single bottom bar.
     */
    private fun setEntryProgress(progressKey: String?, attemptId: Int, progress: Float) {
        if (progressKey == null) {
            return
        }
        val active = attemptByKey.get(progressKey)
        // With no recorded attempt any write is accepted; otherwise only the recorded attempt may
        // write.
        if (active != null && active != attemptId) {
            return
        }
        progressByKey.put(progressKey, progress)
        if (maxConcurrentDownloads <= 1) {
            currentProgress = progress
        }
    }

    /**
     * Averages the seeded values over totalCount. Example: 1, 1, 0.5 and 0 over 4 give 0.625,
     * drawn as 63%.
     */
    private fun getTotalProgress(): Float {
        if (totalCount <= 0) {
            return 0.0f
        }
        var sum = 0.0f
        for (value in progressByKey.values) {
            sum += value
        }
        return sum / java.lang.Math.max(1, totalCount)
    }

    /**
     * uniqueKey plus the object's identity hash. Two distinct entry objects with the same
     * uniqueKey get separate progress slots, and the same object always maps to the same key.
     */
    private fun progressKey(entry: DlcRemoteEntry?): String {
        if (entry == null) {
            return ""
        }
        val base = entry.uniqueKey
        val suffix = "#" + System.identityHashCode(entry)
        if (base.isBlank()) {
            return suffix
        }
        return base + suffix
    }

    /**
     * An empty list or the NONE sentinel gives no targets, and ALL gives a copy of the whole list.
     * Otherwise the rows whose selectionKey is picked are returned in list order.
     */
    private fun resolveSelectionTargets(showList: List<DlcRemoteEntry>?): List<DlcRemoteEntry> {
        if (showList == null || showList.isEmpty()) {
            return ArrayList<DlcRemoteEntry>()
        }
        if (isNoneSelected()) {
            return ArrayList<DlcRemoteEntry>()
        }
        if (isAllSelected()) {
            return ArrayList<DlcRemoteEntry>(showList)
        }
        val result: MutableList<DlcRemoteEntry> = ArrayList<DlcRemoteEntry>()
        for (entry in showList) {
            if (selectedKeys.contains(selectionKey(entry))) {
                result.add(entry)
            }
        }
        return result
    }

    /**
     * Writes only under the first DLC root and does nothing when no root is configured.
     */
    private fun writeSkipMarker() {
        val root = firstDlcRoot()
        if (root == null) {
            return
        }
        DlcRemoteMarker.writePartMarker(root, partMarkerKey)
    }

    private fun clearSkipMarker() {
        val root = firstDlcRoot()
        if (root == null) {
            return
        }
        DlcRemoteMarker.clearPartMarker(root, partMarkerKey)
    }

    /**
     * Only the first configured root is used for markers.
     */
    private fun firstDlcRoot(): Path? {
        val roots = DlcConfig.getDlcRoots()
        return if (roots.isEmpty()) null else roots[0]
    }

    /**
     * Leaving the ALL state checks every row except the clicked one. Example: with rows a, b, c,
     * clicking b gives {a, c}; clicking b again fills the set to the list size, which collapses
     * back to ALL. A one-row list goes straight to NONE.
     */
    private fun toggleSelection(entry: DlcRemoteEntry?, showList: List<DlcRemoteEntry>) {
        val key = selectionKey(entry)
        if (key.isBlank()) {
            return
        }
        if (isAllSelected()) {
            if (!showList.isEmpty()) {
                selectedKeys.clear()
                for (item in showList) {
                    val k = selectionKey(item)
                    if (!k.isBlank() && k != key) {
                        selectedKeys.add(k)
                    }
                }
                if (selectedKeys.isEmpty()) {
                    selectedKeys.add(NONE_MARKER)
                }
                return
            }
        }
        // NONE is dropped before the first explicit key is added, so the sentinel never sits
        // beside real keys.
        if (isNoneSelected()) {
            selectedKeys.clear()
        }
        if (selectedKeys.contains(key)) {
            selectedKeys.remove(key)
        } else {
            selectedKeys.add(key)
        }
        if (!showList.isEmpty() && selectedKeys.size == showList.size) {
            selectedKeys.clear()
            selectedKeys.add(ALL_MARKER)
            return
        }
        // Unchecking the last key stores NONE rather than an empty set, which would not match
        // either sentinel.
        if (selectedKeys.isEmpty()) {
            selectedKeys.add(NONE_MARKER)
        }
    }

    /**
     * Prefers the config path, then the identifier, then uniqueKey. Rows that share a config path
     * or identifier toggle together.
     */
    private fun selectionKey(entry: DlcRemoteEntry?): String {
        if (entry == null) {
            return ""
        }
        val config = entry.configPath
        if (config != null) {
            return config.toString()
        }
        val identifier = entry.dlcIdentifier
        if (!identifier.isNullOrBlank()) {
            return identifier
        }
        return entry.uniqueKey
    }

    /**
     * Three nested rectangles: a border, a background inset by 1 px and, when checked, a fill
     * inset by 2 px. An 8 px box gets a 4 px fill.
     */
    private fun drawCheckbox(guiGraphics: GuiGraphics, x: Int, y: Int, size: Int, checked: Boolean) {
        val border = 0xFF6B6B6B.toInt()
        val bg = 0xFF2B2B2B.toInt()
        val fg = 0xFF4CAF50.toInt()
        guiGraphics.m_280509_(x, y, x + size, y + size, border)
        guiGraphics.m_280509_(x + 1, y + 1, x + size - 1, y + size - 1, bg)
        if (checked) {
            guiGraphics.m_280509_(x + 2, y + 2, x + size - 2, y + size - 2, fg)
        }
    }

    /**
     * Mirrors the y steps in the drawing code: 20 + (LINE_HEIGHT + 8) + (LINE_HEIGHT + 6) = 54,
     * plus 12 while detecting and no download has started.
     */
    private fun getListTop(): Int {
        var y = 20 + LINE_HEIGHT + 8 + LINE_HEIGHT + 6
        if (detecting && !downloading) {
            y += LINE_HEIGHT + 2
        }
        return y
    }

    /**
     * A partial selection counts as not all, so clicking the header box from one selects
     * everything.
     */
    private fun toggleSelectAll() {
        if (isAllSelected()) {
            selectedKeys.clear()
            selectedKeys.add(NONE_MARKER)
        } else {
            selectedKeys.clear()
            selectedKeys.add(ALL_MARKER)
        }
    }

    private fun isAllSelected(): Boolean {
        return selectedKeys.contains(ALL_MARKER)
    }

    private fun isNoneSelected(): Boolean {
        return selectedKeys.contains(NONE_MARKER)
    }

    /**
     * Returns the entries that failed; canceled entries are not included, and cancelRequested is
     * set instead. Sequential mode downloads in list order and updates the status text. Pool mode
     * collects results in completion order, and only the last error's text is kept.
     */
    private fun runDownloadBatch(pending: List<DlcRemoteEntry>?): MutableList<DlcRemoteEntry> {
        val failed: MutableList<DlcRemoteEntry> = ArrayList<DlcRemoteEntry>()
        if (pending == null || pending.isEmpty()) {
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
                    "dlc_manager.remote.downloading",
                    entry.resolveDisplayName(), completedCount + 1, totalCount
                ).string
                try {
                    this.downloadEntry(entry)
                    completedCount++
                    if (cancelRequested) {
                        break
                    }
                } catch (e: Exception) {
                    // A cancel stops the loop at once; the entries after it are neither tried nor
                    // counted as failed.
                    if (e is DownloadCanceledException) {
                        cancelRequested = true
                        break
                    }
                    failed.add(entry)
                    errorText = Component.m_237110_("dlc_manager.remote.error", e.message).string
                }
            }
            return failed
        }
        // Each batch gets its own pool with maxConcurrentDownloads threads, and every entry is
        // submitted up front.
        val executor: ExecutorService = Executors.newFixedThreadPool(maxConcurrentDownloads)
        val completion = ExecutorCompletionService<DownloadResult>(executor)
        for (entry in pending) {
            completion.submit(Callable { this.downloadEntryWithResult(entry) })
        }
        for (i in pending.indices) {
            try {
                // take() returns tasks in the order they finish, so completedCount grows as
                // downloads end, not in list order.
                val future: Future<DownloadResult> = completion.take()
                val result = future.get()
                if (result.canceled) {
                    cancelRequested = true
                } else if (result.success) {
                    completedCount++
                } else {
                    failed.add(result.entry)
                    if (result.error != null) {
                        errorText = Component.m_237110_(
                            "dlc_manager.remote.error", result.error.message
                        ).string
                    }
                }
            } catch (e: Exception) {
                if (e is DownloadCanceledException) {
                    cancelRequested = true
                } else {
                    errorText = Component.m_237110_("dlc_manager.remote.error", e.message).string
                    failed.add(pending.get(i))
                }
            }
            // On cancel, collection stops early, and shutdownNow interrupts the tasks that are
            // still running and drops the queued ones.
            if (cancelRequested) {
                break
            }
        }
        executor.shutdownNow()
        return failed
    }

    /**
     * Turns every outcome into a DownloadResult, so a pool task does not throw for an ordinary
     * failure, and a cancel stays distinct from a failure.
     */
    private fun downloadEntryWithResult(entry: DlcRemoteEntry): DownloadResult {
        try {
            this.downloadEntry(entry)
            return DownloadResult(entry, true, false, null)
        } catch (e: DownloadCanceledException) {
            return DownloadResult(entry, false, true, null)
        } catch (e: Exception) {
            return DownloadResult(entry, false, false, e)
        }
    }

    /**
     * success and canceled are never both true; error is set only for failures that are not
     * cancels.
     */
    private class DownloadResult(
        val entry: DlcRemoteEntry,
        val success: Boolean,
        val canceled: Boolean,
        val error: Exception?
    )

    /**
     * Checks the file in order of preference: the candidate's hash, then Content-MD5 from a probe,
     * then the expected size. With none of these, the file is accepted. A mismatch deletes the
     * file and throws an IOException, which the retry loop counts as a failed attempt.
     */
    @kotlin.Throws(IOException::class)
    private fun verifyDownloadedFile(tempFile: Path, candidate: DlcDownloadCandidate?, info: DownloadInfo?) {
        // A cancel before the check leaves no unverified file behind, which would count as installed.
        if (cancelRequested) {
            Files.deleteIfExists(tempFile)
        }
        checkCanceled()
        val hashAlgo = if (candidate == null) null else candidate.hashType
        val hashValue = if (candidate == null) null else candidate.hashValue
        /**
         * A candidate hash takes precedence, and the later checks are skipped even when
         * Content-MD5 or a size is also known.
         */
        if (hashAlgo != null && hashValue != null && !hashValue.isBlank()) {
            val algo = mapHashAlgorithm(hashAlgo)
            val actual = DlcDownloadUtil.computeHashHex(tempFile, algo)
            if (actual == null || !actual.equals(DlcDownloadUtil.normalizeHash(hashValue), true)) {
                Files.deleteIfExists(tempFile)
                throw IOException("hash mismatch")
            }
            return
        }
        /**
         * Content-MD5 is compared against both the hex and the base64 form of the file's MD5, and
         * either match passes.
         */
        if (info != null && info.contentMd5 != null && !info.contentMd5.isBlank()) {
            val expected = DlcDownloadUtil.normalizeHash(info.contentMd5)
            val actualHex = DlcDownloadUtil.computeHashHex(tempFile, "MD5")
            val actualBase64 = DlcDownloadUtil.computeMd5Base64(tempFile)
            if (actualHex == null || actualBase64 == null || (expected.equals(
                    actualHex,
                    true
                ) == false && expected.equals(actualBase64, true) == false)
            ) {
                Files.deleteIfExists(tempFile)
                throw IOException("hash mismatch")
            }
            return
        }
        /**
         * The candidate's size takes precedence; the probed total is used only when the candidate
         * gives none.
         */
        var expectedSize = if (candidate == null) -1L else candidate.expectedSize
        if (expectedSize <= 0 && info != null && info.totalBytes > 0) {
            expectedSize = info.totalBytes
        }
        if (expectedSize > 0) {
            val actualSize = Files.size(tempFile)
            if (actualSize != expectedSize) {
                Files.deleteIfExists(tempFile)
                throw IOException("size mismatch")
            }
        }
    }

    /**
     * Maps common spellings to standard digest names, so sha-256 becomes SHA-256; other values
     * pass through unchanged.
     */
    private fun mapHashAlgorithm(hashType: String?): String? {
        if (hashType == null) {
            return null
        }
        return when (hashType.lowercase(Locale.ROOT)) {
            "sha1", "sha-1" -> "SHA-1"
            "sha256", "sha-256" -> "SHA-256"
            "sha512", "sha-512" -> "SHA-512"
            "md5" -> "MD5"
            else -> hashType
        }
    }

    companion object {
        private const val LINE_HEIGHT = 10
        private const val CHECKBOX_SIZE = 8
        private const val CHECKBOX_X = 12
        /**
         * Sentinels stored in selectedKeys in place of real keys; isAllSelected and isNoneSelected
         * test only for these.
         */
        private const val ALL_MARKER = "__ALL__"
        private const val NONE_MARKER = "__NONE__"
        /**
         * Time in ms that an attempt must run before a switch to another source is offered.
         */
        private const val SWITCH_DELAY_MS = 20000L
        private const val SWITCH_BUTTON_SIZE = 8
        private const val SWITCH_BUTTON_PAD = 4
    }
}
