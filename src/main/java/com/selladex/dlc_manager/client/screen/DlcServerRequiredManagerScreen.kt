/*
 * Shows the list of required items a server reports, and lets the player download, apply or
 * uninstall them through DlcServerConnection. Network calls run on worker threads, and their
 * results come back to the game thread through Minecraft.execute, where the item lists, index and
 * buttons are rebuilt. A download starts with one request, then a daemon thread polls its status
 * every 200 ms until it is finished. finishDownload then resets the buttons and refetches the
 * list. The render pass sets each row button's visibility and position every frame from
 * scrollIndex, so the buttons made in buildEntryButtons start at y 0 until the first frame.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.required.DlcRequiredNotice
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import java.util.ArrayDeque
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.function.BiConsumer
import java.util.function.Supplier
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class DlcServerRequiredManagerScreen(
    private val parent: Screen?,
    private val serverEntry: DlcServerEntry?
) : DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.required.manage_title")) {
    /**
     * Every item from the last successful fetch, including hidden ones and ones with no id, in
     * server order.
     */
    private val allItems: MutableList<DlcServerRequiredItem> = ArrayList()
    /**
     * Only items with a non-blank id that are inList and not hidden, in server order; this is what
     * rows, scrolling and Apply All use.
     */
    private val visibleItems: MutableList<DlcServerRequiredItem> = ArrayList()
    /**
     * Lookup by id over all items with a non-blank id, hidden ones included, so dependency walks
     * can see entries that are not shown.
     */
    private val index: MutableMap<String, DlcServerRequiredItem> = HashMap()
    /**
     * Reverse dependency map: a dependency id maps to the ids of the items that list it. It is
     * rebuilt by setItems.
     */
    private var dependents: Map<String, Set<String>> = HashMap()
    /**
     * Row buttons keyed by item id. The map is emptied and refilled on every widget rebuild, so it
     * only holds buttons from the current pass.
     */
    private val entryButtons: MutableMap<String, Button> = HashMap()
    /**
     * Per-item download fraction in 0..1 (not clamped here), written by updateStatus on the poll
     * thread and read by render, hence the concurrent map. Entries are never removed, so a
     * finished item keeps showing its last percent.
     */
    private val progressById: MutableMap<String, Float> = ConcurrentHashMap()

    private var applyAllButton: Button? = null
    private var backButton: Button? = null
    private val batchState = InstallState()
    /**
     * Description lines, loaded once per m_7856_ call and split on newlines by splitLines.
     */
    private var noticeLines: List<String> = emptyList<String>()
    @Volatile
    private var loading = false
    @Volatile
    private var downloading = false
    @Volatile
    private var errorText: String? = null
    @Volatile
    private var lastError: String? = null
    /**
     * First visible row of visibleItems. It is clamped to 0..maxScroll by the scroll handler and
     * again in render when the list shrinks.
     */
    private var scrollIndex = 0
    /**
     * Ids in the current download request. While downloading, their row buttons are blanked so the
     * progress beside them stands alone.
     */
    private var activeIds: MutableSet<String> = HashSet<String>()

    /**
     * Runs both on first show and after every resize (see m_6574_), so each call refetches the
     * list from the server, not just the layout.
     */
    override fun m_7856_() {
        noticeLines = splitLines(DlcRequiredNotice.load().resolveManageDesc())
        rebuildAllWidgets()
        loadRequiredList()
    }

    /**
     * Calls m_7856_ after the superclass so that widgets are laid out against the new width and
     * height.
     */
    override fun m_6574_(minecraft: Minecraft, width: Int, height: Int) {
        super.m_6574_(minecraft, width, height)
        m_7856_()
    }

    /**
     * Positions depend on f_96543_ and f_96544_: the two bottom buttons sit 40 px above the bottom
     * edge, 6 px on either side of the centre.
     */
    private fun rebuildAllWidgets() {
        this.m_169413_()
        entryButtons.clear()

        val buttonWidth: Int = 140
        val buttonHeight: Int = 20
        val y: Int = this.f_96544_ - 40

        val applyAll = Button.m_253074_(
            Component.m_237115_("dlc_manager.required.apply_all"),
            Button.OnPress { b: Button? -> this.applyAll() }).m_252987_(this.f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight).m_253136_()
        val back = Button.m_253074_(Component.m_237115_("dlc_manager.back"), Button.OnPress { b: Button? -> this.handleBack() }).m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, buttonHeight).m_253136_()
        applyAllButton = applyAll
        backButton = back
        this.m_142416_(applyAll)
        this.m_142416_(back)

        // Row buttons are created after the bottom buttons, so a rebuild after setItems picks up
        // the new visibleItems.
        buildEntryButtons()
    }

    private fun buildEntryButtons() {
        val buttonWidth: Int = 72
        val buttonHeight: Int = 16
        // Every row button shares this x, 20 px in from the right edge. The y is only known during
        // render, which moves each button to its row.
        val x: Int = this.f_96543_ - 20 - buttonWidth

        for (item in visibleItems) {
            val id: String? = item.id
            // Items without an id get no button and cannot be acted on.
            if (id.isNullOrBlank()) {
                continue
            }
            val label = getEntryButtonLabel(item)
            val button = Button
                .m_253074_(
                    Component.m_237113_(label),
                    Button.OnPress { b: Button? -> this.onEntryAction(item) })
                .m_252987_(x, 0, buttonWidth, buttonHeight)
                .m_253136_()
            entryButtons.put(id, button)
            this.m_142416_(button)
        }
        // Labels and active flags are set from the current state right away, so a rebuild during a
        // download keeps the buttons disabled.
        updateEntryButtons()
    }

    /**
     * The fetch runs on the common pool. Its outcome is applied on the game thread, so the lists
     * and widgets are only rebuilt there.
     */
    private fun loadRequiredList() {
        loading = true
        CompletableFuture.supplyAsync(Supplier { this.fetchRequiredList() })
            .whenComplete(BiConsumer { list: List<DlcServerRequiredItem>?, e: Throwable? ->
                Minecraft.m_91087_().execute(Runnable {
                    loading = false
                    if (list == null) {
                        // A null list means fetchRequiredList caught an exception. Its message is
                        // shown if present, otherwise the generic error text with an empty
                        // argument.
                        errorText = if (!lastError.isNullOrBlank()) lastError else Component.m_237110_("dlc_manager.required.error", "").getString()
                        return@Runnable
                    }
                    // A successful fetch clears any earlier error, including one left over from a
                    // finished download.
                    errorText = null
                    setItems(list)
                })
            })
    }

    /**
     * Replaces all derived state from one server list. index, visibleItems and dependents must be
     * rebuilt before rebuildAllWidgets, since button creation reads visibleItems.
     */
    private fun setItems(list: List<DlcServerRequiredItem>) {
        allItems.clear()
        allItems.addAll(list)
        index.clear()
        visibleItems.clear()
        for (item in allItems) {
            val id: String? = item.id
            if (id.isNullOrBlank()) {
                continue
            }
            index[id] = item
            if (item.inList && !item.hidden) {
                visibleItems.add(item)
            }
        }
        dependents = buildDependents(allItems)
        rebuildAllWidgets()
    }

    /**
     * Runs on a worker thread. Failures come back as null with the message kept in lastError, so
     * whenComplete never has to look at its exception argument.
     */
    private fun fetchRequiredList(): List<DlcServerRequiredItem>? {
        try {
            lastError = null
            // 8000 is passed as the timeout argument, as in the other one-shot requests; polling
            // uses 3000.
            return DlcServerConnection.fetchRequiredList(serverEntry, 8000)
        } catch (ex: Exception) {
            lastError = ex.message
            return null
        }
    }

    /**
     * The row button toggles: for an applied item it uninstalls, otherwise it downloads just that
     * item. While a download runs, every click is dropped.
     */
    private fun onEntryAction(item: DlcServerRequiredItem?) {
        if (item == null || downloading) {
            return
        }
        if (isApplied(item)) {
            uninstallEntry(item)
            return
        }
        val id: String = item.id ?: return
        startDownload(listOf(id), false)
    }

    /**
     * Sends every visible id, applied or not, in one batch request.
     */
    private fun applyAll() {
        if (downloading) {
            return
        }
        val ids: MutableList<String> = ArrayList<String>()
        for (item in visibleItems) {
            val id: String? = item.id
            if (!id.isNullOrBlank()) {
                ids.add(id)
            }
        }
        startDownload(ids, true)
    }

    /**
     * The guard and the flag are both read and set on the game thread, which is where button
     * presses arrive, so a second start is refused until finishDownload or the failure path clears
     * downloading.
     */
    private fun startDownload(ids: List<String>, batch: Boolean) {
        if (downloading) {
            return
        }
        downloading = true
        activeIds = HashSet<String>(ids)
        batchState.running = batch
        batchState.progress = 0.0f
        updateEntryButtons()
        updateApplyAllButton(batch, true)

        CompletableFuture.supplyAsync<DlcServerRequiredStatus?>(Supplier {
            this.startDownloadRequest(
                ids
            )
        })
            .whenComplete(BiConsumer { started: DlcServerRequiredStatus?, e: Throwable? ->
                if (started != null) {
                    Minecraft.m_91087_().execute(Runnable {
                        updateStatus(started)
                        if (started.finished) {
                            finishDownload(started)
                        } else {
                            startPolling()
                        }
                    })
                } else {
                    Minecraft.m_91087_().execute(Runnable {
                        // The failure path undoes the state set above. activeIds stays as it was,
                        // but it is only read while downloading is true.
                        downloading = false
                        errorText = if (!lastError.isNullOrBlank()) lastError else Component.m_237110_("dlc_manager.required.error", "").getString()
                        updateEntryButtons()
                        updateApplyAllButton(false, false)
                    })
                }
            })
    }

    private fun startDownloadRequest(ids: List<String>): DlcServerRequiredStatus? {
        try {
            lastError = null
            return DlcServerConnection.startRequiredDownload(serverEntry, 8000, ids)
        } catch (ex: Exception) {
            lastError = ex.message
            return null
        }
    }

    /**
     * Fire and forget: exceptions from the uninstall request are dropped. The list is refetched
     * whatever the outcome, which also redraws the buttons.
     */
    private fun uninstallEntry(root: DlcServerRequiredItem?) {
        // Example: A depends on B, C depends on A, and B is also needed by an applied D.
        // Uninstalling A gives {A, C}.
        val ids = collectUninstallTargets(root)
        CompletableFuture.runAsync(Runnable {
            try {
                DlcServerConnection.uninstallRequired(serverEntry, 8000, ArrayList<String>(ids))
            } catch (_: Exception) {
            }
        }).whenComplete(BiConsumer { v: Void?, e: Throwable? ->
            Minecraft.m_91087_().execute(Runnable {
                loadRequiredList()
            })
        })
    }

    private fun startPolling() {
        Thread(Runnable {
            // Runs off the render thread and stops as soon as downloading turns false, whether
            // here, in finishDownload or in the failure path, or the user leaves this screen; a
            // daemon, it never keeps the game running. A null status, meaning a failed request,
            // just waits and retries.
            while (downloading && Minecraft.m_91087_().f_91080_ === this) {
                val next = fetchStatus()
                if (next != null) {
                    // updateStatus runs on the poll thread. This is why errorText and progressById
                    // are volatile or concurrent.
                    updateStatus(next)
                    if (next.finished) {
                        downloading = false
                        Minecraft.m_91087_().execute(Runnable { finishDownload(next) })
                        return@Runnable
                    }
                }
                try {
                    Thread.sleep(200)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }, "dlc-server-required-poll").apply { isDaemon = true }.start()
    }

    /**
     * A shorter 3000 timeout, since a failed poll is simply retried 200 ms later.
     */
    private fun fetchStatus(): DlcServerRequiredStatus? {
        try {
            return DlcServerConnection.fetchRequiredDownloadStatus(serverEntry, 3000)
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * Takes the first non-blank error from the job, or failing that from its items, but only shows
     * it once the job is finished.
     */
    private fun updateStatus(next: DlcServerRequiredStatus?) {
        if (next == null) {
            return
        }

        var statusError = next.error
        for (item in next.items) {
            val id: String = item.id ?: continue
            if (statusError.isNullOrBlank()) {
                if (!item.error.isNullOrBlank()) {
                    statusError = item.error
                }
            }
            // Example: 50 of 200 bytes gives 0.25. With no byte total, done counts as 1 and
            // anything else as 0.
            val progress = if (item.totalBytes > 0) item.downloadedBytes.toFloat() / item.totalBytes else (if (item.done) 1f else 0f)
            progressById.put(id, progress)
        }

        // The byte ratio is used when the server gives one; otherwise the count ratio, so 1 of 4
        // completed gives 0.25; with neither it is 0.
        batchState.progress = if (next.totalBytes > 0) next.downloadedBytes.toFloat() / next.totalBytes else (if (next.totalCount > 0) next.completedCount.toFloat() / next.totalCount else 0f)

        if (next.finished) {
            if (!statusError.isNullOrBlank()) {
                errorText = statusError
            }
        }
    }

    /**
     * Runs on the game thread. downloading is cleared before updateEntryButtons, so the buttons
     * turn active again.
     */
    private fun finishDownload(next: DlcServerRequiredStatus?) {
        downloading = false
        // Both the success check and the reason are worked out from the final status.
        val ok = isStatusOk(next)
        val reason = getStatusError(next)
        if (ok) {
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                Minecraft.m_91087_().m_91300_(),
                Component.m_237115_("dlc_manager.required.ready"),
                Component.m_237119_()
            )
        } else {
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                Minecraft.m_91087_().m_91300_(),
                Component.m_237110_("dlc_manager.required.error", ""),
                if (reason.isBlank()) Component.m_237119_() else Component.m_237113_(reason)
            )
        }
        updateEntryButtons()
        // This also resets batchState, so renderInstallOverlays stops drawing the batch bar over
        // Apply All.
        updateApplyAllButton(false, false)
        activeIds = HashSet<String>()
        // A reload is needed to pick up the new applied and needsApply flags from the server.
        loadRequiredList()
    }

    /**
     * Success needs the job's own success flag and no item that is done but failed; a null status
     * counts as failure.
     */
    private fun isStatusOk(next: DlcServerRequiredStatus?): Boolean {
        if (next == null) {
            return false
        }
        for (item in next.items) {
            if (item.done && !item.success) {
                return false
            }
        }
        return next.success
    }

    /**
     * Same order as in updateStatus: the job error first, then the first item error, else an empty
     * string.
     */
    private fun getStatusError(next: DlcServerRequiredStatus?): String {
        if (next == null) {
            return ""
        }
        if (!next.error.isNullOrBlank()) {
            return next.error ?: ""
        }
        for (item in next.items) {
            if (!item.error.isNullOrBlank()) {
                return item.error ?: ""
            }
        }
        return ""
    }

    /**
     * Layout from the top: title at 20, description from 38, then an optional error line, then the
     * list. listTop below must add up the same offsets, or scrolling would use a different row
     * count than is drawn.
     */
    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = this.f_96543_ / 2
        var y = 20
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, centerX, y, 0xFFFFFF)

        y += 18
        for (line in manageDescLines) {
            guiGraphics.m_280137_(this.f_96547_, line, centerX, y, 0xC8C8C8)
            y += this.f_96547_.f_92710_ + 2
        }

        val error = errorText
        if (!error.isNullOrBlank()) {
            y += 4
            guiGraphics.m_280137_(this.f_96547_, error, centerX, y, 0xE6E6E6)
            y += this.f_96547_.f_92710_ + 2
        }

        y += 8
        val listTop = y
        val listBottom: Int = this.f_96544_ - 70
        val lineHeight = 18
        // Example: listTop 60 and height 240 give listBottom 170 and (170 - 60) / 18 = 6 rows.
        // With 10 items, maxScroll is 4.
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val totalLines = visibleItems.size
        val maxScroll = max(0, totalLines - maxVisible)
        // Clamped here as well as in the scroll handler, because a reload can shrink the list
        // after the scroll position was set.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        var rowY = listTop
        for (i in visibleItems.indices) {
            val item = visibleItems.get(i)
            val id: String? = item.id
            val button: Button? = if (id != null) entryButtons.get(id) else null
            val visible = i >= scrollIndex && i < scrollIndex + maxVisible
            // Buttons for rows outside the window are hidden every frame, so they cannot be
            // clicked or drawn.
            if (!visible) {
                if (button != null) {
                    button.f_93624_ = false
                }
                continue
            }
            if (button != null) {
                button.f_93624_ = true
                // The button sits 2 px above the text baseline of its row.
                button.m_253211_(rowY - 2)
            }

            val label: Component = buildEntryLabel(item)
            guiGraphics.m_280614_(this.f_96547_, label, 20, rowY, 0xE6E6E6, false)

            val progress = if (id != null) progressById.get(id) else null
            if (progress != null) {
                drawRightProgress(guiGraphics, rowY, button, progress)
            }

            // The tooltip is suppressed while the pointer is on the row button, so it does not
            // cover the button.
            if (isMouseOverRow(mouseX, mouseY, rowY, lineHeight) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, item, mouseX, mouseY)
            }

            rowY += lineHeight
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)
        // Widgets are drawn after the rows, and the batch progress is drawn after the widgets, so
        // it covers the disabled Apply All button.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
        renderInstallOverlays(guiGraphics)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    /**
     * Moves one row per scroll event whatever the size of delta; a positive delta moves toward the
     * top. It returns false when the list fits, so the event counts as unhandled.
     */
    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, delta: Double): Boolean {
        val listTop = this.listTop
        val listBottom: Int = this.f_96544_ - 70
        val lineHeight = 18
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val totalLines = visibleItems.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0) {
            return false
        }
        val step = if (delta > 0) -1 else 1
        scrollIndex = max(0, min(maxScroll, scrollIndex + step))
        return true
    }

    /**
     * Mirrors the vertical offsets in render: 38, one font height plus 2 per description line,
     * font height plus 6 for an error (4 before it and 2 after), then 8.
     */
    private val listTop: Int
        get() {
            var y = 38
            y += manageDescLines.size * (this.f_96547_.f_92710_ + 2)
            if (!errorText.isNullOrBlank()) {
                y += this.f_96547_.f_92710_ + 6
            }
            y += 8
            return y
        }

    private val manageDescLines: List<String>
        get() = noticeLines

    /**
     * Splits on newline characters and drops empty parts, so "a\n\nb" gives [a, b]. Text with no
     * newline, or with nothing left after splitting, comes back as a single line.
     */
    private fun splitLines(text: String?): MutableList<String> {
        if (text.isNullOrBlank()) {
            return ArrayList<String>()
        }
        if (text.contains("\n")) {
            val parts: Array<String> = text.split("\\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val lines: MutableList<String> = ArrayList<String>()
            for (part in parts) {
                if (part.isNotEmpty()) {
                    lines.add(part)
                }
            }
            if (!lines.isEmpty()) {
                return lines
            }
        }
        return ArrayList<String>(listOf(text))
    }

    private fun handleBack() {
        Minecraft.m_91087_().m_91152_(parent)
    }

    /**
     * Applied items are drawn green. Items with a file that still needs applying get the
     * pending-restart suffix in green italic. Applied wins when both hold.
     */
    private fun buildEntryLabel(item: DlcServerRequiredItem?): Component {
        val name: String = resolveDisplayName(item)
        var label: Component = DlcTextFormatter.parse(name)
        val applied = isApplied(item)
        val pending = item != null && item.hasFile && item.needsApply

        if (applied) {
            label = label.m_6881_().m_130940_(ChatFormatting.GREEN)
        } else if (pending) {
            label = DlcTextFormatter.parse(name).m_6881_()
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(Component.m_237115_("dlc_manager.required.pending_restart"))
                .m_130944_(ChatFormatting.GREEN, ChatFormatting.ITALIC)
        }
        return label
    }

    private fun getEntryButtonLabel(item: DlcServerRequiredItem?): String {
        return if (isApplied(item)) {
            Component.m_237115_("dlc_manager.required.uninstall").getString()
        } else {
            Component.m_237115_("dlc_manager.required.download").getString()
        }
    }

    /**
     * While downloading, every row button is inactive. Rows in the request, or with any progress
     * so far, are blanked, and the others keep their label.
     */
    private fun updateEntryButtons() {
        for (item in visibleItems) {
            val id: String? = item.id
            if (id == null) {
                continue
            }
            val button = entryButtons.get(id) ?: continue
            if (downloading) {
                button.f_93623_ = false
                if (activeIds.contains(id) || progressById.containsKey(id)) {
                    button.m_93666_(Component.m_237113_(""))
                    continue
                }
                button.m_93666_(Component.m_237113_(getEntryButtonLabel(item)))
            } else {
                button.f_93623_ = true
                button.m_93666_(Component.m_237113_(getEntryButtonLabel(item)))
            }
        }
        updateApplyAllAvailability()
    }

    /**
     * With active false, the button is restored and the batch state reset. With active true, it is
     * disabled, and it is blanked only for a batch, because the batch bar is drawn in its place.
     */
    private fun updateApplyAllButton(batch: Boolean, active: Boolean) {
        val applyAll = applyAllButton ?: return
        if (!active) {
            applyAll.f_93623_ = true
            applyAll.m_93666_(Component.m_237115_("dlc_manager.required.apply_all"))
            batchState.running = false
            batchState.progress = 0f
            return
        }
        applyAll.f_93623_ = false
        if (batch) {
            applyAll.m_93666_(Component.m_237113_(""))
        }
    }

    /**
     * Outside a download, Apply All is enabled only if some visible item is not applied. An empty
     * list counts as all applied, so the button is disabled.
     */
    private fun updateApplyAllAvailability() {
        val applyAll = applyAllButton ?: return
        if (downloading || batchState.running) {
            return
        }
        var allApplied = true
        for (item in visibleItems) {
            if (!isApplied(item)) {
                allApplied = false
                break
            }
        }
        applyAll.f_93623_ = !allApplied
        applyAll.m_93666_(Component.m_237115_("dlc_manager.required.apply_all"))
    }

    private fun renderInstallOverlays(guiGraphics: GuiGraphics) {
        val applyAll = applyAllButton
        if (batchState.running && applyAll != null) {
            drawProgressButton(guiGraphics, applyAll.m_252754_(), applyAll.m_252907_(), applyAll.m_5711_(), applyAll.m_93694_(), batchState.progress)
        }
    }

    /**
     * Fills the full rect, then the clamped fraction of its width, and centres the rounded
     * percent. Example: progress 0.456 on a 140 px button fills 63 px and shows 46%.
     */
    private fun drawProgressButton(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val bg = -0xd4d4d5
        val fg = -0xb350b0
        guiGraphics.m_280509_(x, y, x + width, y + height, bg)
        val clamped = max(0.0f, min(1.0f, progress))
        val filled = (width * clamped).toInt()
        guiGraphics.m_280509_(x, y, x + filled, y + height, fg)
        val percent = (clamped * 100.0f).roundToInt()
        val label = "$percent%"
        val textX = x + (width - this.f_96547_.m_92895_(label)) / 2
        val textY = y + (height - this.f_96547_.f_92710_) / 2 + 1
        guiGraphics.m_280056_(this.f_96547_, label, textX, textY, 0xFFFFFF, false)
    }

    /**
     * Laid out from right to left: the percent ends 6 px left of the row button, or 18 px from the
     * edge with no button, then a 6 px gap, then the 36 px bar. The percent box is as wide as
     * "100%", so the bar does not shift as the digits change.
     */
    private fun drawRightProgress(guiGraphics: GuiGraphics, rowY: Int, button: Button?, progress: Float) {
        val percent = (max(0.0f, min(1.0f, progress)) * 100.0f).roundToInt()
        val progressText = "$percent%"
        val textWidth = this.f_96547_.m_92895_(progressText)
        val percentBoxWidth = this.f_96547_.m_92895_("100%")
        val barWidth = 36
        val barHeight = 6

        val percentRight = if (button != null) (button.m_252754_() - 6) else (this.f_96543_ - 18)
        val percentLeft = percentRight - percentBoxWidth
        val barRight = percentLeft - 6
        val barLeft = barRight - barWidth
        val barY = rowY + 2
        drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, progress)
        guiGraphics.m_280056_(this.f_96547_, progressText, percentRight - textWidth, rowY, 0xC8C8C8, false)
    }

    /**
     * Same fill approach as drawProgressButton, without text; the fraction is clamped to 0..1
     * before scaling.
     */
    private fun drawProgressBar(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val bg = -0xd4d4d5
        val fg = -0xb350b0
        guiGraphics.m_280509_(x, y, x + width, y + height, bg)
        val filled = (width * max(0.0f, min(1.0f, progress))).toInt()
        guiGraphics.m_280509_(x, y, x + filled, y + height, fg)
    }

    private fun renderTooltip(guiGraphics: GuiGraphics, item: DlcServerRequiredItem?, mouseX: Int, mouseY: Int) {
        if (item == null || item.tips.isEmpty()) {
            return
        }
        val tip = resolveTip(item)
        if (tip.isBlank()) {
            return
        }
        // Wraps to at most 260 px, or to the screen width minus 40 when that is narrower.
        val maxWidth = min(260, this.f_96543_ - 40)
        val lines = DlcTextFormatter.splitMultiline(this.f_96547_, tip, maxWidth)
        guiGraphics.m_280245_(this.f_96547_, lines, mouseX, mouseY)
    }

    /**
     * Tries the current language key, then "en_us", then the first value in the map. That last one
     * depends on the map's iteration order.
     */
    private fun resolveTip(item: DlcServerRequiredItem?): String {
        if (item == null || item.tips.isEmpty()) {
            return ""
        }
        val lang = Minecraft.m_91087_().f_91066_.f_92075_
        var value = item.tips.get(lang)
        if (!value.isNullOrBlank()) {
            return value
        }
        value = item.tips.get("en_us")
        if (!value.isNullOrBlank()) {
            return value
        }
        return item.tips.values.firstOrNull() ?: ""
    }

    private fun isApplied(item: DlcServerRequiredItem?): Boolean {
        return item != null && item.applied
    }

    /**
     * Fallback order: the current language, then "en_us", then name, then id, and finally an empty
     * string.
     */
    private fun resolveDisplayName(item: DlcServerRequiredItem?): String {
        if (item == null) {
            return ""
        }
        val lang = Minecraft.m_91087_().m_91102_().m_264236_()
        var value = item.displayNames.get(lang)
        if (!value.isNullOrBlank()) {
            return value
        }
        value = item.displayNames.get("en_us")
        if (!value.isNullOrBlank()) {
            return value
        }
        if (!item.name.isNullOrBlank()) {
            return item.name ?: ""
        }
        return item.id ?: ""
    }

    /**
     * The hit area spans the list width, 16 px in from each side, and includes both the top and
     * bottom edge rows.
     */
    private fun isMouseOverRow(mouseX: Int, mouseY: Int, y: Int, height: Int): Boolean {
        return mouseX >= 16 && mouseX <= this.f_96543_ - 16 && mouseY >= y && mouseY <= y + height
    }

    private fun isMouseOverButton(button: Button?, mouseX: Int, mouseY: Int): Boolean {
        return button?.f_93624_ == true && button.m_5953_(mouseX.toDouble(), mouseY.toDouble())
    }

    /**
     * Example: a 110 px track, 6 visible rows and 10 items give a 66 px thumb (at least 12) and 44
     * px of travel. scrollIndex 2 of maxScroll 4 puts the thumb 22 px down.
     */
    private fun drawScrollBar(guiGraphics: GuiGraphics, top: Int, bottom: Int, totalLines: Int, maxVisible: Int, maxScroll: Int) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val barX = this.f_96543_ - 12
        val barWidth = 4
        val barHeight = max(12, ((bottom - top) * maxVisible) / totalLines)
        val trackHeight = bottom - top
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = top + ((scrollIndex.toFloat() / maxScroll.toFloat()) * maxTrack).toInt()
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, -0xd4d4d5)
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, -0x949495)
    }

    /**
     * Inverts dependencies, so each dependency id maps to the ids of the items that need it. Blank
     * dependency ids are skipped, and the keys need not be ids in the list.
     */
    private fun buildDependents(entries: List<DlcServerRequiredItem>): MutableMap<String, MutableSet<String>> {
        val map: MutableMap<String, MutableSet<String>> = HashMap<String, MutableSet<String>>()
        for (entry in entries) {
            val id: String = entry.id ?: continue
            for (dep in entry.dependencies) {
                if (dep.isBlank()) {
                    continue
                }
                map.computeIfAbsent(dep, java.util.function.Function { k: String -> HashSet<String>() }).add(id)
            }
        }
        return map
    }

    /**
     * Breadth-first walk from the root. Each id is handled once, because remove.add returns false
     * for repeats.
     */
    private fun collectUninstallTargets(root: DlcServerRequiredItem?): MutableSet<String> {
        val remove: MutableSet<String> = HashSet<String>()
        val rootId: String = root?.id ?: return remove
        val queue = ArrayDeque<String>()
        queue.add(rootId)
        while (!queue.isEmpty()) {
            val id = queue.poll()!!
            if (!remove.add(id)) {
                continue
            }
            // Ids not in the index stay in the result but are not expanded.
            val entry = index[id] ?: continue
            for (depId in entry.dependencies) {
                if (depId.isBlank()) {
                    continue
                }
                val depEntry: DlcServerRequiredItem? = index[depId]
                // A dependency that is neither applied nor has a file is left alone. A dependency
                // missing from the index passes this check and may be added.
                if (depEntry != null && !isEnabled(depEntry)) {
                    continue
                }
                // A dependency is kept when some enabled item outside the current removal set
                // still needs it. The check uses the set as it stands when the dependency is
                // reached.
                if (hasOtherDependents(depId, remove)) {
                    continue
                }
                queue.add(depId)
            }
            val ups = dependents.get(id)
            if (ups == null) {
                continue
            }
            // Enabled items that depend on a removed id are removed too, since they would lose a
            // requirement.
            for (up in ups) {
                if (remove.contains(up)) {
                    continue
                }
                val upEntry: DlcServerRequiredItem? = index[up]
                if (upEntry != null && !isEnabled(upEntry)) {
                    continue
                }
                queue.add(up)
            }
        }
        return remove
    }

    private fun hasOtherDependents(id: String, removing: Set<String>): Boolean {
        val deps = dependents.get(id)
        if (deps == null || deps.isEmpty()) {
            return false
        }
        for (dep in deps) {
            if (removing.contains(dep)) {
                continue
            }
            val entry: DlcServerRequiredItem? = index[dep]
            if (entry != null && isEnabled(entry)) {
                return true
            }
        }
        return false
    }

    /**
     * An item counts as enabled if it is applied or already has its file on disk, which includes
     * one pending restart.
     */
    private fun isEnabled(item: DlcServerRequiredItem?): Boolean {
        return item != null && (item.applied || item.hasFile)
    }

    /**
     * Written on the game thread and by updateStatus on the poll thread, and read by render, hence
     * the volatile fields.
     */
    private class InstallState {
        @Volatile
        var running: Boolean = false
        @Volatile
        var progress: Float = 0f
    }
}
