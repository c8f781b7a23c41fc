/*
 * Shows the items a server reports as missing on this client, lets the user tick some or all of
 * them, starts a remote download of that selection through DlcServerConnection, and shows per-item
 * and overall progress until it finishes. Setting up the screen creates the buttons and fetches
 * the missing list on a worker thread. The result is handed to the client thread, which fills
 * items, returns to the parent when nothing is missing, or shows an error. Pressing Download sends
 * the selection keys, and a background thread then polls status every 200 ms, feeding status and
 * progressByKey, which rendering reads. Selection lives in selectedKeys, where ALL_MARKER on its
 * own stands for every item.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerRemoteItem
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus
import com.selladex.dlc_manager.core.DlcDcConfigIO
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Supplier
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * parent is where the Back button, an empty missing list and a finished download return to;
 * serverEntry is passed unchanged to every DlcServerConnection call.
 */
class DlcServerRemoteDownloadScreen(private val parent: Screen?, private val serverEntry: DlcServerEntry?) :
    DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.remote.title")) {
    private var downloadButton: Button? = null
    private var backButton: Button? = null

    /**
     * These volatile fields are read while rendering and written from client-thread callbacks or
     * from the polling thread, so writes must be visible across threads.
     */
    @Volatile
    private var loading = true
    /**
     * Blocks a second handleDownload, keeps the polling loop running, turns off checkbox clicks
     * and turns on progress drawing; the polling thread clears it when a status is finished, and
     * the client thread clears it when the start request fails.
     */
    @Volatile
    private var downloading = false
    @Volatile
    private var errorText: String? = null
    /**
     * Replaced as a whole by the fetched list; entries are dereferenced with !! when drawing and
     * selecting, so every entry is expected to be non-null.
     */
    @Volatile
    private var items: MutableList<DlcServerRemoteItem?> = mutableListOf<DlcServerRemoteItem?>()
    @Volatile
    private var status: DlcServerRemoteStatus? = null
    /**
     * Index of the first visible row; rendering clamps it to maxScroll, and the wheel and drag
     * handlers keep it within 0..maxScroll.
     */
    private var scrollIndex = 0
    /**
     * Per-item fraction keyed by item key, written by updateStatus on the polling thread, which is
     * why a ConcurrentHashMap is used; values are stored unclamped and rendering clamps them.
     */
    private val progressByKey: MutableMap<String?, Float> = ConcurrentHashMap()
    /**
     * Set only when a press lands on the scroll thumb; while it is set, drag events move the list,
     * and a left-button release clears it.
     */
    private var draggingScrollBar = false
    /**
     * Distance from the thumb's top to the cursor at the moment of the press, so dragging keeps
     * the thumb under the same point instead of jumping.
     */
    private var scrollBarDragOffset = 0
    /**
     * High-water mark that keeps the overall bar from moving backwards between polls.
     */
    private var lastTotalProgress = 0.0f

    /**
     * Builds both buttons and starts a fresh fetch of the missing list every time it runs;
     * Download stays disabled until a non-empty list arrives.
     */
    override fun m_7856_() {
        val buttonWidth = 120
        val buttonHeight = 20
        val y = this.f_96544_ - 40
        // Download sits left of centre and Back right of centre, with a 6 px gap on each side of
        // the middle.
        this.downloadButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.remote.download"),
            Button.OnPress { button: Button? -> this.handleDownload() })
            .m_252987_(this.f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight).m_253136_()
        // Returns to parent without downloading anything.
        this.backButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.required.skip"),
            Button.OnPress { button: Button? ->
                Minecraft.m_91087_().m_91152_(this.parent)
            })
            .m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, buttonHeight).m_253136_()

        this.downloadButton!!.f_93623_ = false
        this.m_142416_(this.downloadButton)
        this.m_142416_(this.backButton)

        this.loadMissingList()
    }

    /**
     * Fetches on a common-pool worker, then posts the result to the client thread so that items,
     * errorText and the button are changed there. The throwable is not read because fetchMissing
     * already turns every exception into null.
     */
    private fun loadMissingList() {
        this.loading = true
        val future: CompletableFuture<MutableList<DlcServerRemoteItem?>?> =
            CompletableFuture.supplyAsync<MutableList<DlcServerRemoteItem?>?>(Supplier { this.fetchMissing() })
        future.whenComplete { list: MutableList<DlcServerRemoteItem?>?, throwable: Throwable? ->
            Minecraft.m_91087_().execute(Runnable {
                this.loading = false
                // A null list leaves Download disabled and shows the failure text in place of the
                // list.
                if (list == null) {
                    errorText = Component.m_237115_("dlc_manager.server.remote_missing_failed").string
                    return@Runnable
                }
                items = list
                // Nothing is missing, so the screen closes itself and goes straight back to
                // parent.
                if (items.isEmpty()) {
                    Minecraft.m_91087_().m_91152_(this.parent)
                    return@Runnable
                }
                downloadButton?.f_93623_ = true
            })
        }
    }

    /**
     * Runs on the worker thread; catching every exception gives the caller a single failure
     * signal, null.
     */
    private fun fetchMissing(): MutableList<DlcServerRemoteItem?>? {
        try {
            return DlcServerConnection.fetchRemoteMissingList(this.serverEntry, 8000)
        } catch (ignored: Exception) {
            return null
        }
    }

    /**
     * Returns at once while a download is running; otherwise it marks one as started and disables
     * the button before the start request leaves, so repeated presses cannot send a second
     * request.
     */
    private fun handleDownload() {
        if (this.downloading) {
            return
        }
        this.downloading = true
        if (this.downloadButton != null) {
            this.downloadButton!!.f_93623_ = false
        }
        val future: CompletableFuture<DlcServerRemoteStatus?> =
            CompletableFuture.supplyAsync<DlcServerRemoteStatus?>(Supplier { this.startDownload() })
        // Polling starts only when the server accepted the start request with a non-null status;
        // otherwise the failure is shown and Download can be pressed again.
        future.whenComplete { started: DlcServerRemoteStatus?, throwable: Throwable? ->
            if (started != null) {
                // Runs on whichever thread completed the future, not the client thread;
                // downloading stays true, which is what keeps the polling loop alive.
                this.startPolling()
            } else {
                Minecraft.m_91087_().execute(Runnable {
                    this.downloading = false
                    downloadButton?.f_93623_ = true
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(),
                        Component.m_237115_("dlc_manager.server.remote_missing_failed"),
                        Component.m_237119_()
                    )
                })
            }
        }
    }

    /**
     * Reads the selection on the worker thread; with everything selected the key list is empty.
     * Any exception becomes null, which handleDownload reports as a failure.
     */
    private fun startDownload(): DlcServerRemoteStatus? {
        try {
            val keys = resolveSelectionKeys()
            return DlcServerConnection.startRemoteDownload(this.serverEntry, 8000, keys)
        } catch (ignored: Exception) {
            return null
        }
    }

    /**
     * The loop polls every 200 ms until a status reports finished, downloading is cleared or the
     * user has left this screen. A failed fetch (null) is skipped and retried on the next round.
     * An interrupt also ends the loop.
     */
    private fun startPolling() {
        val thread = Thread(Runnable {
            while (this.downloading && Minecraft.m_91087_().f_91080_ === this) {
                // Each successful fetch is stored before the finished check, so the final progress
                // values are in place when drawing stops.
                val next = this.fetchStatus()
                if (next != null) {
                    this.updateStatus(next)
                    if (next.finished) {
                        // Cleared on this thread before posting, so rendering stops drawing
                        // progress and the loop condition also fails.
                        this.downloading = false
                        // Computed here so the posted Runnable only captures the boolean.
                        val ok = isStatusOk(next)
                        Minecraft.m_91087_().execute(Runnable {
                            if (ok) {
                                DlcScreenCompat.addOrUpdatePeriodicNotification(
                                    Minecraft.m_91087_().m_91300_(),
                                    Component.m_237115_("dlc_manager.server.remote_missing_success"),
                                    Component.m_237119_()
                                )
                            } else {
                                DlcScreenCompat.addOrUpdatePeriodicNotification(
                                    Minecraft.m_91087_().m_91300_(),
                                    Component.m_237115_("dlc_manager.server.remote_missing_failed"),
                                    Component.m_237119_()
                                )
                            }
                            // Only these two parent types get their server info refreshed before
                            // control returns to them, if the user is still on this screen.
                            if (parent is DlcServerManagerScreen) {
                                parent.refreshServerInfo()
                            } else if (parent is DlcServerMaLiLibScreen) {
                                parent.refreshServerInfo()
                            }
                            // Returns to parent only if this screen is still shown, so a user who
                            // has already moved elsewhere is not pulled back.
                            if (Minecraft.m_91087_().f_91080_ === this) Minecraft.m_91087_().m_91152_(this.parent)
                        })
                        break
                    }
                }
                try {
                    Thread.sleep(200)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }, "dlc-server-remote-poll")
        thread.start()
    }

    /**
     * Any item that is done but not successful fails the whole run even when the status says
     * success; items still in progress do not count against it. For example, two items where one
     * is done with success=false give false even if next.success is true.
     */
    private fun isStatusOk(next: DlcServerRemoteStatus?): Boolean {
        if (next == null) {
            return false
        }
        for (item in next.items) {
            if (item!!.done && !item.success) {
                return false
            }
        }
        return next.success
    }

    /**
     * Exceptions become null, which the polling loop skips before retrying on its next round.
     */
    private fun fetchStatus(): DlcServerRemoteStatus? {
        try {
            return DlcServerConnection.fetchRemoteDownloadStatus(this.serverEntry, 3000)
        } catch (ignored: Exception) {
            return null
        }
    }

    /**
     * Runs on the polling thread. Each item's fraction is downloadedBytes/totalBytes; with no
     * positive total, a done item counts as 1 and any other as 0. For example, 512 of 2048 bytes
     * stores 0.25. Items without a key are skipped.
     */
    private fun updateStatus(next: DlcServerRemoteStatus?) {
        this.status = next
        if (next == null) {
            return
        }
        for (item in next.items) {
            val key = item!!.key ?: continue
            var progress = 0f
            if (item.totalBytes > 0) {
                progress = item.downloadedBytes.toFloat() / item.totalBytes.toFloat()
            } else if (item.done) {
                progress = 1f
            }
            this.progressByKey.put(key, progress)
        }
    }

    /**
     * Lays out from y=20 downward: the title, then the description (+18), then the loading and
     * error lines (+12 each, when shown), the select-all row and the item rows. The list ends at
     * f_96544_ - 70, where the overall progress is drawn.
     */
    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = this.f_96543_ / 2
        var y = 20

        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, centerX, y, 0xFFFFFF)
        y += 18

        guiGraphics.m_280653_(
            this.f_96547_,
            Component.m_237115_("dlc_manager.remote.desc"),
            centerX,
            y,
            0xC8C8C8
        )
        y += 16

        if (this.loading) {
            guiGraphics.m_280653_(
                this.f_96547_,
                Component.m_237115_("dlc_manager.remote.detecting"),
                centerX,
                y,
                0xE6E6E6
            )
            y += 12
        }

        val error = this.errorText
        if (!error.isNullOrBlank()) {
            guiGraphics.m_280653_(this.f_96547_, DlcTextFormatter.parse(error), centerX, y, 0xE6E6E6)
            y += 12
        }

        // Depends on whether the loading and error lines are drawn, so the list moves down 12 px
        // for each one shown.
        val listTop = y
        drawCheckbox(guiGraphics, CHECKBOX_X, listTop + 1, CHECKBOX_SIZE, this.isAllSelected())
        guiGraphics.m_280614_(
            this.f_96547_,
            Component.m_237115_("dlc_manager.remote.select_all"),
            26,
            listTop,
            0xE6E6E6,
            false
        )
        val listStart = listTop + LINE_HEIGHT
        val listBottom = this.f_96544_ - 70
        // At least one row. For example, listStart 64 and listBottom 250 give 186 / 10 = 18 rows.
        val maxVisible = max(1, (listBottom - listStart) / LINE_HEIGHT)

        val totalLines = this.items.size
        val maxScroll = max(0, totalLines - maxVisible)
        // Pulls the scroll position back when the list shrinks or the visible area grows.
        if (this.scrollIndex > maxScroll) {
            this.scrollIndex = maxScroll
        }
        val end = min(totalLines, this.scrollIndex + maxVisible)

        for (i in this.scrollIndex..<end) {
            val item = this.items[i]
            val rowY = listStart + (i - this.scrollIndex) * LINE_HEIGHT
            // With the all-marker present every row draws checked, whatever keys the set holds.
            val checked = this.isAllSelected() || selectedKeys.contains(item!!.key)
            drawCheckbox(guiGraphics, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, checked)
            val name = resolveDisplayName(item)
            guiGraphics.m_280614_(this.f_96547_, DlcTextFormatter.parse(name), 26, rowY, 0xE6E6E6, false)
            // Per-item progress appears only while downloading and only for keys that have an
            // entry. The percent text is right-aligned in a box as wide as "100%", 18 px from the
            // right edge, with a 36 px bar 6 px to its left. For example, 0.456 shows as 46%.
            if (this.downloading) {
                val progress = progressByKey.get(item!!.key)
                if (progress != null) {
                    val clamped = max(0f, min(1f, progress))
                    val percent = (clamped * 100.0f).roundToInt()
                    val pctText = "$percent%"
                    val pctWidth = this.f_96547_.m_92895_(pctText)
                    val pctBoxWidth = this.f_96547_.m_92895_("100%")
                    val barWidth = 36
                    val barHeight = 6
                    val pctRight = this.f_96543_ - 18
                    val pctLeft = pctRight - pctBoxWidth
                    val barRight = pctLeft - 6
                    val barLeft = barRight - barWidth
                    val barY = rowY + 2
                    drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, clamped)
                    guiGraphics.m_280056_(this.f_96547_, pctText, pctRight - pctWidth, rowY, 0xC8C8C8, false)
                }
            }
        }

        drawScrollBar(guiGraphics, listStart, listBottom, totalLines, maxVisible, maxScroll)

        val currentStatus = this.status
        // The overall bar appears only after the first status has arrived.
        if (this.downloading && currentStatus != null) {
            y = this.f_96544_ - 70
            val totalProgress = resolveTotalProgress(currentStatus)
            guiGraphics.m_280653_(
                this.f_96547_,
                Component.m_237115_("dlc_manager.remote.downloading_multi"),
                centerX,
                y,
                0xE6E6E6
            )
            y += 12
            drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, totalProgress)
            val percent = (totalProgress * 100.0f).roundToInt()
            guiGraphics.m_280137_(this.f_96547_, "$percent%", centerX, y + 10, 0xC8C8C8)
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Tries, in order: the display name for the normalized key from f_91066_.f_92075_, then
     * "en_us", then the map's first value, then item.name, then the key, and finally an empty
     * string. Blank names count as missing at every step.
     */
    private fun resolveDisplayName(item: DlcServerRemoteItem?): String {
        if (item == null) {
            return ""
        }
        if (!item.displayNames.isEmpty()) {
            val lang = DlcDcConfigIO.normalizeLangKey(Minecraft.m_91087_().f_91066_.f_92075_)
            // A null normalized key skips straight to the "en_us" lookup.
            var name: String? = if (lang == null) null else item.displayNames.get(lang)
            if (name.isNullOrBlank()) {
                name = item.displayNames.get("en_us")
            }
            if (name.isNullOrBlank()) {
                name = item.displayNames.values.firstOrNull()
            }
            if (!name.isNullOrBlank()) {
                return name
            }
        }
        if (!item.name.isNullOrBlank()) {
            return item.name
        }
        return item.key ?: ""
    }

    /**
     * Uses the first available source: the mean of clamped per-item fractions, else byte totals,
     * else completed/total counts. Each of these raises lastTotalProgress and returns it, while
     * the final fallback of 0 leaves it untouched. For example, items at 0.5, 1.0 and 0 average
     * 0.5, but if 0.6 was reached earlier, 0.6 is returned.
     */
    private fun resolveTotalProgress(status: DlcServerRemoteStatus?): Float {
        if (status == null) {
            return 0f
        }
        if (!status.items.isEmpty()) {
            var sum = 0.0f
            var count = 0
            for (item in status.items) {
                var progress = 0f
                if (item!!.totalBytes > 0) {
                    progress = item.downloadedBytes.toFloat() / item.totalBytes.toFloat()
                } else if (item.done) {
                    progress = 1f
                }
                sum += max(0f, min(1f, progress))
                count++
            }
            if (count > 0) {
                val computed = max(0f, min(1f, sum / count))
                this.lastTotalProgress = max(this.lastTotalProgress, computed)
                return this.lastTotalProgress
            }
        }
        if (status.totalBytes > 0) {
            val computed = max(0f, min(1f, status.downloadedBytes.toFloat() / status.totalBytes.toFloat()))
            this.lastTotalProgress = max(this.lastTotalProgress, computed)
            return this.lastTotalProgress
        }
        if (status.totalCount > 0) {
            val computed = max(0f, min(1f, status.completedCount.toFloat() / status.totalCount.toFloat()))
            this.lastTotalProgress = max(this.lastTotalProgress, computed)
            return this.lastTotalProgress
        }
        return 0f
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return this.handleMouseScrolled(deltaY)
    }

    /**
     * Moves exactly one row per event whatever the size of deltaY; a positive delta scrolls up.
     * Returns false when every row already fits.
     */
    private fun handleMouseScrolled(deltaY: Double): Boolean {
        val listTop = this.getListTop() + LINE_HEIGHT
        val listBottom = this.f_96544_ - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)

        val totalLines = this.items.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll > 0) {
            val dir = if (deltaY > 0) -1 else 1
            this.scrollIndex = max(0, min(maxScroll, this.scrollIndex + dir))
            return true
        }
        return false
    }

    /**
     * A left press is tested against the scroll bar first. Checkbox squares respond only while no
     * download is running, and a click on a label toggles nothing. Everything else goes to the
     * superclass, which covers the buttons.
     */
    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && beginScrollDrag(mouseX, mouseY)) {
            return true
        }
        if (!this.downloading) {
            val listTop = this.getListTop()
            val listBottom = this.f_96544_ - 70
            // The select-all row is the first LINE_HEIGHT band below getListTop.
            if (mouseY >= listTop && mouseY < listTop + LINE_HEIGHT) {
                val boxX = CHECKBOX_X
                val boxY = listTop + 1
                if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                    this.toggleSelectAll()
                    return true
                }
            }
            val listStart = listTop + LINE_HEIGHT
            if (mouseY >= listStart && mouseY < listBottom) {
                // Row under the cursor relative to the first visible row. A click 25 pixels below
                // listStart is row 2; the strip below the last drawn row toggles nothing.
                val row = ((mouseY - listStart) / LINE_HEIGHT).toInt()
                val index = this.scrollIndex + row
                // The row must exist in items and also fall within the number of rows that fit.
                if (index >= 0 && index < this.items.size && row < max(1, (listBottom - listStart) / LINE_HEIGHT)) {
                    val boxX = CHECKBOX_X
                    val boxY = listStart + row * LINE_HEIGHT + 1
                    if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                        this.toggleSelection(this.items.get(index))
                        return true
                    }
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button)
    }

    /**
     * While a thumb drag is active, left-button drags move the list and are consumed here.
     */
    override fun m_7979_(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (button == 0 && draggingScrollBar) {
            updateScrollFromDrag(mouseY)
            return true
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY)
    }

    /**
     * Ends a thumb drag on left release; other releases go to the superclass.
     */
    override fun m_6348_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && draggingScrollBar) {
            draggingScrollBar = false
            return true
        }
        return super.m_6348_(mouseX, mouseY, button)
    }

    /**
     * The thumb height is proportional to the visible share of rows, with a minimum of 12, and its
     * offset is proportional to scrollIndex/maxScroll. For example, a 180 px track showing 18 of
     * 36 rows gets a 90 px thumb, and scrollIndex 9 of 18 places it 45 px down.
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
        val barX = this.f_96543_ - 12
        val barWidth = 4
        val barHeight = max(12, (bottom - top) * maxVisible / totalLines)
        val trackHeight = bottom - top
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = top + ((scrollIndex.toFloat() / maxScroll) * maxTrack).toInt()

        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B.toInt())
    }

    /**
     * Recomputes the drawScrollBar geometry from getListTop. A press on the thumb starts a drag; a
     * press elsewhere on the track centres the thumb on the cursor and jumps there without
     * starting a drag. Presses outside the track return false.
     */
    private fun beginScrollDrag(mouseX: Double, mouseY: Double): Boolean {
        val listTop = this.getListTop() + LINE_HEIGHT
        val listBottom = this.f_96544_ - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = this.items.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return false
        }

        val barX = this.f_96543_ - 12
        val barWidth = 4
        val barHeight = max(12, (listBottom - listTop) * maxVisible / totalLines)
        val trackHeight = listBottom - listTop
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = listTop + ((scrollIndex.toFloat() / maxScroll) * maxTrack).toInt()

        if (mouseX < barX || mouseX > barX + barWidth || mouseY < listTop || mouseY > listBottom) {
            return false
        }

        if (mouseY >= barY && mouseY <= barY + barHeight) {
            this.draggingScrollBar = true
            this.scrollBarDragOffset = mouseY.toInt() - barY
            return true
        }

        var targetBarY = mouseY.toInt() - barHeight / 2
        targetBarY = max(listTop, min(listTop + maxTrack, targetBarY))
        // Maps the thumb position back to an index. For example, with maxTrack 90 and maxScroll
        // 18, a thumb 45 px down rounds to index 9.
        val newIndex = ((targetBarY - listTop).toFloat() / maxTrack * maxScroll).roundToInt()
        this.scrollIndex = max(0, min(maxScroll, newIndex))
        return true
    }

    /**
     * Uses the same geometry as beginScrollDrag; subtracting the stored offset keeps the grab
     * point fixed under the cursor.
     */
    private fun updateScrollFromDrag(mouseY: Double) {
        val listTop = this.getListTop() + LINE_HEIGHT
        val listBottom = this.f_96544_ - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = this.items.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }

        val barHeight = max(12, (listBottom - listTop) * maxVisible / totalLines)
        val trackHeight = listBottom - listTop
        val maxTrack = max(1, trackHeight - barHeight)
        var targetBarY = mouseY.toInt() - this.scrollBarDragOffset
        targetBarY = max(listTop, min(listTop + maxTrack, targetBarY))
        val newIndex = ((targetBarY - listTop).toFloat() / maxTrack * maxScroll).roundToInt()
        this.scrollIndex = max(0, min(maxScroll, newIndex))
    }

    /**
     * Draws the full background first, then a fill truncated to whole pixels; a 36 px bar at 0.5
     * fills 18 px.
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
        val filled = (width * max(0f, min(1f, progress))).toInt()
        guiGraphics.m_280509_(x, y, x + filled, y + height, fg)
    }

    /**
     * Drawn as three nested rectangles: the outline, a background inset by 1 px, and when checked
     * a fill inset by 2 px, which for size 8 is a 4x4 square.
     */
    private fun drawCheckbox(guiGraphics: GuiGraphics, x: Int, y: Int, size: Int, checked: Boolean) {
        val bg = 0xFF2B2B2B.toInt()
        val outline = 0xFF6B6B6B.toInt()
        val fill = 0xFF4CAF50.toInt()
        guiGraphics.m_280509_(x, y, x + size, y + size, outline)
        guiGraphics.m_280509_(x + 1, y + 1, x + size - 1, y + size - 1, bg)
        if (checked) {
            guiGraphics.m_280509_(x + 2, y + 2, x + size - 2, y + size - 2, fill)
        }
    }

    /**
     * 54 matches the listTop used when rendering only when neither the loading line nor the error
     * line is drawn; the mouse handlers use this fixed value.
     */
    private fun getListTop(): Int {
        return 20 + 18 + 16
    }

    private fun isAllSelected(): Boolean {
        return this.selectedKeys.contains(ALL_MARKER)
    }

    /**
     * From all-selected it clears the set, leaving nothing ticked; otherwise it replaces any
     * individual picks with the marker alone.
     */
    private fun toggleSelectAll() {
        if (this.isAllSelected()) {
            this.selectedKeys.clear()
        } else {
            this.selectedKeys.clear()
            this.selectedKeys.add(ALL_MARKER)
        }
    }

    /**
     * Keys that are null or blank are ignored. From all-selected, clicking one item expands the
     * marker into every other item's key, which unticks just that item. Otherwise the key is
     * toggled, and once the set holds as many keys as there are items it collapses back to the
     * marker. For example, with three items, ticking the third of three collapses to all.
     */
    private fun toggleSelection(item: DlcServerRemoteItem?) {
        val key = item?.key
        if (key.isNullOrBlank()) {
            return
        }
        if (this.isAllSelected()) {
            this.selectedKeys.clear()
            for (entry in this.items) {
                if (entry!!.key != null && entry.key != key) {
                    this.selectedKeys.add(entry.key)
                }
            }
            return
        }
        if (this.selectedKeys.contains(key)) {
            this.selectedKeys.remove(key)
        } else {
            this.selectedKeys.add(key)
        }
        if (!this.items.isEmpty() && this.selectedKeys.size == this.items.size) {
            this.selectedKeys.clear()
            this.selectedKeys.add(ALL_MARKER)
        }
    }

    // An empty key list asks the server to download everything that is missing.
    private fun resolveSelectionKeys(): MutableList<String?> {
        if (this.isAllSelected()) {
            return mutableListOf<String?>()
        }
        // A copy of the individual keys, in HashSet iteration order.
        return ArrayList<String?>(this.selectedKeys)
    }

    companion object {
        /**
         * Row pitch shared by drawing, wheel scrolling, the scroll bar and click hit-testing.
         */
        private const val LINE_HEIGHT = 10
        private const val CHECKBOX_SIZE = 8
        private const val CHECKBOX_X = 12
        // Marker key standing for "every item selected".
        private const val ALL_MARKER = "__ALL__"
    }

    /**
     * Starts with only the marker, so every item is selected by default.
     */
    private val selectedKeys: MutableSet<String?> = HashSet(mutableSetOf<String?>(ALL_MARKER))
}
