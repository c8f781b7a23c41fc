/*
 * Shows and drives the update history of one server entry. refreshData fetches the server's update
 * state on a worker thread, then inside execute fills the version fields and the index-aligned row
 * lists through buildRows and rebuilds the buttons. Rendering draws the version headers and a
 * scrolled row list, and drawHistoryList repositions each row's action button every frame. Apply,
 * reapply, rollback, import, push and pack release checks share one pattern: setApplying or a
 * guard locks input, a named thread does the I/O, and execute hands the result back to show a
 * result screen, toast or refresh.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcFilePicker
import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.screen.DlcScreenCompat.MouseScroll
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerConnection.UpdateResponse
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerUpdateState
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService.CheckResult
import com.selladex.dlc_manager.client.update.DlcUpdateMeta
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner.Action
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence

/**
 * parent is passed to m_91152_ by the back button, and entry is forwarded to every
 * DlcServerConnection call and to the screens opened from here.
 */
class DlcServerUpdateManagerScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?
) : MouseScroll(Component.m_237115_("dlc_manager.update.manager_title")) {

    private var importButton: Button? = null
    private var pushUpdateButton: Button? = null
    private var urlButton: Button? = null
    private var packUpdateCheckButton: Button? = null
    private var backButton: Button? = null
    /**
     * Index of the first row drawn. drawHistoryList and handleMouseScrolled clamp it to
     * 0..maxStart, so it survives rows shrinking after a refresh.
     */
    private var scrollIndex = 0
    /**
     * rows, rowActions, rollbackTargets, actionOld, actionNew, displayOld and displayNew are
     * parallel lists. buildRows gives them all the same length, so index i in each describes the
     * same history row and the same actionButtons entry.
     */
    private var rows: List<DlcUpdateMeta?> = emptyList()
    private var rowActions: List<Action?> = emptyList()
    private var rollbackTargets: List<String?> = emptyList()
    private var actionOld: List<String?> = emptyList()
    private var actionNew: List<String?> = emptyList()
    private var displayOld: List<String?> = emptyList()
    private var displayNew: List<String?> = emptyList()
    private val actionButtons: MutableList<Button> = ArrayList()
    private var currentVersion: String = ""
    private var baseVersion: String = ""
    /**
     * Raw rollback source version from the server state. It is shown in the rollback info line
     * only while rolledBackMode is true.
     */
    private var rollbackFrom: String? = null
    private var rolledBackMode = false
    private var hasVisibleUpdates = false
    /**
     * loading is true from refreshData until the fetch result arrives. It blocks importUpdate and
     * pushUpdates, and drawHistoryList shows the checking message instead of rows.
     */
    private var loading = false
    private var loadFailed = false
    /**
     * Set through setApplying while a server call runs. drawHistoryList reads it every frame to
     * keep row buttons disabled.
     */
    private var applying = false
    /**
     * packUpdateRepoUrl and packModpackUrl are trimmed copies from the last successful fetch, or
     * empty. A blank repo URL disables the pack check button and makes checkPackUpdate return
     * early.
     */
    private var packUpdateRepoUrl: String = ""
    private var packModpackUrl: String = ""
    override fun m_7856_() {
        refreshData()
    }

    /**
     * Resets every list before buildWidgets, so no stale action buttons exist while the fetch
     * runs. The pack check button keeps the enabled state of the previous packUpdateRepoUrl until
     * the result arrives.
     */
    fun refreshData() {
        loading = true
        loadFailed = false
        applying = false
        rows = emptyList()
        rowActions = emptyList()
        rollbackTargets = emptyList()
        actionOld = emptyList()
        actionNew = emptyList()
        displayOld = emptyList()
        displayNew = emptyList()
        buildWidgets()
        // Any exception from fetchUpdateState is swallowed and leaves state null, which later
        // becomes loadFailed. The worker only reads shared fields through locals copied into the
        // execute block.
        Thread({
            var state: DlcServerUpdateState? = null
            var shouldCheckPackUpdate = false
            var packUpdateResult: CheckResult? = null
            try {
                state = DlcServerConnection.fetchUpdateState(entry, 8000)
            } catch (ignored: Exception) {
            }
            if (state != null) {
                // compareAndSet flips the flag on the first successful fetch even when
                // updateGitRepo is blank. In that case the automatic check is used up without
                // running.
                shouldCheckPackUpdate = PACK_RELEASE_CHECKED_ONCE.compareAndSet(false, true)
            }
            if (state != null && shouldCheckPackUpdate && !state.updateGitRepo.isNullOrBlank()) {
                packUpdateResult = DlcPackReleaseUpdateService.checkForUpdates(
                    state.modpackUrl,
                    state.updateGitRepo,
                    state.baseVersion,
                    state.dlcVersion,
                    DlcPackReleaseUpdateService.Side.SERVER
                )
            }
            // Copied into vals so the lambda passed to execute captures fixed values rather than
            // the worker's reassignable vars.
            val finalState = state
            val finalShouldCheckPackUpdate = shouldCheckPackUpdate
            val finalPackUpdateResult = packUpdateResult
            // Everything below runs inside execute on Minecraft.m_91087_(), so the screen's fields
            // are written from there and not from the worker thread.
            Minecraft.m_91087_().execute {
                loading = false
                if (finalState == null) {
                    loadFailed = true
                    buildWidgets()
                    return@execute
                }
                loadFailed = false
                baseVersion = if (finalState.baseVersion != null) finalState.baseVersion else ""
                currentVersion = if (finalState.dlcVersion != null) finalState.dlcVersion else ""
                packUpdateRepoUrl = if (finalState.updateGitRepo != null) finalState.updateGitRepo.trim() else ""
                packModpackUrl = if (finalState.modpackUrl != null) finalState.modpackUrl.trim() else ""
                rollbackFrom = finalState.rollbackFrom
                // Computed before buildRows because the planner takes rolledBackMode as input, and
                // it decides whether the rollback info line is drawn.
                rolledBackMode = DlcUpdateService.isRollbackMarkerActive(rollbackFrom, baseVersion, currentVersion)
                buildRows(finalState)
                buildWidgets()
                // The modpack update screen is opened only for the automatic once-per-session
                // check and only when it reports an update. Otherwise this screen stays as
                // rebuilt.
                if (finalShouldCheckPackUpdate && finalPackUpdateResult != null && finalPackUpdateResult.hasUpdate()) {
                    Minecraft.m_91087_().m_91152_(
                        DlcModpackUpdateScreen(this, finalPackUpdateResult, entry)
                    )
                }
            }
        }, "dlc-server-update-refresh").start()
    }

    /**
     * Null history entries are dropped before planning. The planner's rows are then unzipped into
     * seven parallel lists, which replace the fields together at the end so the lists never differ
     * in length.
     */
    private fun buildRows(state: DlcServerUpdateState) {
        val filteredHistory = state.history?.filterNotNull()

        val plan = DlcUpdateRowPlanner.planServerRows(
            filteredHistory,
            state.updates,
            rolledBackMode,
            baseVersion,
            currentVersion
        )
        val newRows: MutableList<DlcUpdateMeta?> = ArrayList<DlcUpdateMeta?>(plan.rows.size)
        val newActions: MutableList<Action?> = ArrayList<Action?>(plan.rows.size)
        val newRollbackTargets: MutableList<String?> = ArrayList<String?>(plan.rows.size)
        val newOld: MutableList<String?> = ArrayList<String?>(plan.rows.size)
        val newNew: MutableList<String?> = ArrayList<String?>(plan.rows.size)
        val newDisplayOld: MutableList<String?> = ArrayList<String?>(plan.rows.size)
        val newDisplayNew: MutableList<String?> = ArrayList<String?>(plan.rows.size)
        for (row in plan.rows) {
            newRows.add(row.meta)
            newActions.add(row.action)
            newRollbackTargets.add(row.rollbackTarget)
            newOld.add(row.oldVersion)
            newNew.add(row.newVersion)
            newDisplayOld.add(row.displayOldVersion)
            newDisplayNew.add(row.displayNewVersion)
        }
        hasVisibleUpdates = plan.hasVisibleUpdates
        rows = newRows
        rowActions = newActions
        rollbackTargets = newRollbackTargets
        actionOld = newOld
        actionNew = newNew
        displayOld = newDisplayOld
        displayNew = newDisplayNew
    }

    /**
     * Lays out five bottom buttons of equal width w, centred. For f_96543_ = 400: wAvail = 376, w
     * = min(110, max(40, (376 - 32) / 5 = 68)) = 68, totalW = 372, startX = max(12, 14) = 14.
     * Every call recreates all of them, plus one action button per row.
     */
    private fun buildWidgets() {
        m_169413_()
        val wButtons = 5
        val margin = 12
        val spacing = 8
        val wAvail = max(200, f_96543_ - margin * 2)
        val w = min(110, max(40, (wAvail - spacing * (wButtons - 1)) / wButtons))
        val h = 20
        val y = f_96544_ - 40
        val totalW = w * wButtons + spacing * (wButtons - 1)
        val startX = max(margin, (f_96543_ - totalW) / 2)

        importButton = m_142416_(
            Button.m_253074_(
                Component.m_237115_("dlc_manager.update.import")
            ) { importUpdate() }
                .m_252987_(startX, y, w, h)
                .m_253136_()
        )
        pushUpdateButton = m_142416_(
            Button.m_253074_(
                Component.m_237115_("dlc_manager.server.update_push")
            ) { pushUpdates() }
                .m_252987_(startX + w + spacing, y, w, h)
                .m_253136_()
        )
        urlButton = m_142416_(
            Button.m_253074_(
                Component.m_237115_("dlc_manager.update.import_url")
            ) {
                Minecraft.m_91087_().m_91152_(
                    DlcServerUpdateUrlScreen(this, entry)
                )
            }
                .m_252987_(startX + (w + spacing) * 2, y, w, h)
                .m_253136_()
        )
        packUpdateCheckButton = m_142416_(
            Button.m_253074_(
                Component.m_237115_("dlc_manager.pack_update.check_button")
            ) { checkPackUpdate() }
                .m_252987_(startX + (w + spacing) * 3, y, w, h)
                .m_253136_()
        )
        // The pack check button is enabled only when the last fetch supplied a repo URL.
        // setApplying does not touch it.
        packUpdateCheckButton!!.f_93623_ = !packUpdateRepoUrl.isBlank()
        backButton = m_142416_(
            Button.m_253074_(Component.m_237115_("gui.back")) {
                Minecraft.m_91087_().m_91152_(parent)
            }
                .m_252987_(startX + (w + spacing) * 4, y, w, h)
                .m_253136_()
        )

        // Action buttons are created in row order, so a button's position in actionButtons is its
        // row index. The click handler relies on this through indexOf.
        actionButtons.clear()
        val maxLines = rows.size
        for (i in 0..<maxLines) {
            // Any action other than REUPDATE or UPDATE, including NONE, gets the rollback label
            // and width 50. drawHistoryList repeats the same 80/50 width rule when placing the
            // button.
            val action = if (i < rowActions.size) rowActions.get(i) else Action.NONE
            val label = when (action) {
                Action.REUPDATE -> Component.m_237115_("dlc_manager.update.reapply")
                Action.UPDATE -> Component.m_237115_("dlc_manager.update.apply")
                else -> Component.m_237115_("dlc_manager.update.rollback")
            }
            val actionW = if (action == Action.REUPDATE || action == Action.UPDATE) 80 else 50
            val actionButton = m_142416_(
                Button.m_253074_(label) { btn: Button? ->
                    val idx = actionButtons.indexOf(btn)
                    if (idx < 0 || idx >= rowActions.size) {
                        return@m_253074_
                    }
                    val chosenAction = rowActions.get(idx)
                    val oldVersion = if (idx < actionOld.size) actionOld.get(idx) else null
                    val newVersion = if (idx < actionNew.size) actionNew.get(idx) else null
                    val rollbackTarget = if (idx < rollbackTargets.size) rollbackTargets.get(idx) else null
                    val meta = if (idx < rows.size) rows.get(idx) else null
                    val metaBaseOld = meta?.baseOld
                    val metaBaseNew = meta?.baseNew

                    if (chosenAction == Action.ROLLBACK) {
                        confirmRollback(rollbackTarget)
                    } else if (chosenAction == Action.REUPDATE) {
                        confirmReupdate(metaBaseOld, oldVersion, metaBaseNew, newVersion)
                    } else if (chosenAction == Action.UPDATE) {
                        confirmApply(metaBaseOld, oldVersion, metaBaseNew, newVersion)
                    }
                }
                    .m_252987_(-10000, -10000, actionW, 16)
                    .m_253136_()
            )
            actionButton.f_93624_ = false
            actionButtons.add(actionButton)
        }
    }

    /**
     * Header lines start at y = 20 and advance by 16, 14 and 14 to reach 64, plus 12 for each
     * optional line. handleMouseScrolled mirrors these offsets.
     */
    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = f_96543_ / 2
        var y = 20
        guiGraphics.m_280653_(this.f_96547_, f_96539_, centerX, y, 16777215)
        y += 16
        guiGraphics.m_280653_(
            this.f_96547_,
            Component.m_237110_("dlc_manager.update.base", baseVersion),
            centerX,
            y,
            13158600
        )
        y += 14
        guiGraphics.m_280653_(
            this.f_96547_,
            Component.m_237110_("dlc_manager.update.current", currentVersion),
            centerX,
            y,
            13158600
        )
        y += 14
        if (rolledBackMode) {
            // normalizeVersion turns blank versions into 1.0.0. With base 1.20 and an empty DLC
            // version, the pair reads 1.20+1.0.0.
            val currentPair =
                normalizeVersion(baseVersion) + "+" + normalizeVersion(currentVersion)
            guiGraphics.m_280653_(
                this.f_96547_,
                Component.m_237110_("dlc_manager.update.rollback_info", rollbackFrom, currentPair),
                centerX,
                y,
                15132390
            )
            y += 12
        }
        if (hasVisibleUpdates) {
            guiGraphics.m_280653_(
                this.f_96547_, Component.m_237115_("dlc_manager.update.desc"), centerX, y, 15132390
            )
            y += 12
        }
        drawHistoryList(guiGraphics, y, mouseX, mouseY)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * The list runs from startY to f_96544_ - 60 in 20-pixel rows. With f_96544_ = 240 and startY
     * = 64: bottom = 180, visibleCount = 116 / 20 = 5, and with 12 rows maxStart = 7.
     */
    private fun drawHistoryList(guiGraphics: GuiGraphics, startY: Int, mouseX: Int, mouseY: Int) {
        val top = startY
        val bottom = f_96544_ - 60
        val lineHeight = 20
        val maxLines = rows.size
        val visibleCount = max(1, (bottom - top) / lineHeight)
        val maxStart = max(0, maxLines - visibleCount)
        // The clamp happens before the early returns. Because of that, a refresh that shortens the
        // list pulls scrollIndex back before it is used.
        if (scrollIndex > maxStart) {
            scrollIndex = maxStart
        }
        // The loading, failure and empty states return before any button is positioned. Buttons
        // built by buildWidgets stay hidden, and the tooltip and scrollbar are skipped.
        if (loading) {
            guiGraphics.m_280653_(
                f_96547_, Component.m_237115_("dlc_manager.server.update_checking"), f_96543_
                        / 2, (top + bottom) / 2, 13158600
            )
            return
        }
        if (loadFailed) {
            guiGraphics.m_280653_(
                f_96547_, Component.m_237115_("dlc_manager.server.update_failed"), f_96543_
                        / 2, (top + bottom) / 2, 16742263
            )
            return
        }
        if (rows.isEmpty()) {
            guiGraphics.m_280653_(
                f_96547_, Component.m_237115_("dlc_manager.server.update_empty"), f_96543_
                        / 2, (top + bottom) / 2, 13158600
            )
            return
        }
        var y = top
        val end = min(maxLines, scrollIndex + visibleCount)
        for (i in scrollIndex..<end) {
            val meta = rows.get(i)
            val baseOld = if (meta == null) null else meta.baseOld
            val dlcOld = if (meta == null) null else meta.dlcOld
            var baseNew = if (meta == null) null else meta.baseNew
            var dlcNew = if (meta == null) null else meta.dlcNew
            // A blank new version means that part did not change, so it falls back to the old
            // value. formatUpdateRowLabel then sees no change for that part.
            if (baseNew == null || baseNew.isBlank()) {
                baseNew = baseOld
            }
            if (dlcNew == null || dlcNew.isBlank()) {
                dlcNew = dlcOld
            }
            // The planner's display strings are preferred. The normalized base+dlc pair is only a
            // fallback when the display lists are shorter than rows.
            val oldVersion = if (i < displayOld.size) displayOld.get(i) else normalizeVersion(baseOld) + "+" + normalizeVersion(dlcOld)
            val newVersion = if (i < displayNew.size) displayNew.get(i) else normalizeVersion(baseNew) + "+" + normalizeVersion(dlcNew)
            var line = formatUpdateRowLabel(baseOld, dlcOld, baseNew, dlcNew, oldVersion, newVersion)
            // REUPDATE rows get the translated rolled-back suffix after the transition text.
            if (i < rowActions.size && rowActions.get(i) == Action.REUPDATE) {
                line += " " + Component.m_237115_("dlc_manager.update.rolled_back").getString()
            }
            guiGraphics.m_280056_(f_96547_, line, 24, y + 6, 15132390, false)
            val actionW =
                if (i < rowActions.size && (rowActions.get(i) == Action.REUPDATE || rowActions.get(i) == Action.UPDATE)) 80 else 50
            val actionH = 16
            val actionX = f_96543_ - 24 - actionW
            val actionY = y + 2
            if (i >= 0 && i < actionButtons.size) {
                val btn = actionButtons.get(i)
                val act = if (i < rowActions.size) rowActions.get(i) else Action.NONE
                // A button is usable only for a row with an action and while no server call runs.
                // When disabled, both f_93624_ and f_93623_ are set false and it is parked at
                // -10000.
                val enabled = act != Action.NONE && !applying
                btn.f_93624_ = enabled
                btn.f_93623_ = enabled
                if (enabled) {
                    btn.m_252865_(actionX)
                    btn.m_253211_(actionY)
                } else {
                    btn.m_252865_(-10000)
                    btn.m_253211_(-10000)
                }
            }
            y += lineHeight
        }

        // Buttons of rows scrolled out of the window are parked and get f_93624_ false. Without
        // this, a button would stay where it was last drawn after scrolling.
        for (i in actionButtons.indices) {
            if (i < scrollIndex || i >= end) {
                val btn = actionButtons.get(i)
                btn.f_93624_ = false
                btn.m_252865_(-10000)
                btn.m_253211_(-10000)
            }
        }
        renderChangelogTooltip(
            guiGraphics,
            top,
            bottom,
            lineHeight,
            maxLines,
            visibleCount,
            mouseX,
            mouseY,
            rows
        )

        drawScrollBar(guiGraphics, top, bottom, maxLines, visibleCount, maxStart)
    }

    /**
     * Names only the changed part when exactly one part changed. Example: base 1.20 to 1.20 and
     * DLC 2.0 to 2.1 gives the dlc prefix plus 2.0 -> 2.1. When both or neither changed, it uses
     * the given oldVersion -> newVersion strings.
     */
    private fun formatUpdateRowLabel(
        sourceBaseOld: String?,
        sourceDlcOld: String?,
        baseNew: String?,
        dlcNew: String?,
        oldVersion: String?,
        newVersion: String?
    ): String {
        val baseChanged = normalizeVersion(sourceBaseOld) != normalizeVersion(baseNew)
        val dlcChanged = normalizeVersion(sourceDlcOld) != normalizeVersion(dlcNew)
        if (baseChanged && !dlcChanged) {
            return (Component.m_237115_("dlc_manager.update.base_prefix").getString()
                    + normalizeVersion(sourceBaseOld) + " -> " + normalizeVersion(baseNew))
        }
        if (!baseChanged && dlcChanged) {
            return (Component.m_237115_("dlc_manager.update.dlc_prefix").getString()
                    + normalizeVersion(sourceDlcOld) + " -> " + normalizeVersion(dlcNew))
        }
        return "$oldVersion -> $newVersion"
    }

    private fun renderChangelogTooltip(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        lineHeight: Int,
        maxLines: Int,
        visibleCount: Int,
        mouseX: Int,
        mouseY: Int,
        rows: List<DlcUpdateMeta?>
    ) {
        if (rows.isEmpty()) {
            return
        }
        if (mouseY < top || mouseY > bottom) {
            return
        }
        // Maps the mouse to a row by integer division. mouseY = top + 45 gives row scrollIndex +
        // 2. mouseY == bottom can give visibleCount, which the bounds check below rejects.
        val index = scrollIndex + max(0, (mouseY - top) / lineHeight)
        if (index < scrollIndex || index >= rows.size || index >= scrollIndex + visibleCount) {
            return
        }
        val meta = rows.get(index)
        // The changelog is resolved for the current language code from CrossPlatformRuntime. Rows
        // with no text for it show no tooltip.
        val lang = CrossPlatformRuntime.languageCode()
        val changelog = meta?.resolveChangelog(lang)
        if (changelog.isNullOrBlank()) {
            return
        }

        // The wrap width is at least 120 even on narrow screens. The title line and the
        // markdown-wrapped changelog share that width.
        val maxWidth = max(120, f_96543_ - 60)
        val tooltip: MutableList<FormattedCharSequence> =
            ArrayList<FormattedCharSequence>(this.f_96547_.m_92923_(Component.m_237115_("dlc_manager.update.changelog_tooltip_title"), maxWidth))
        tooltip.addAll(
            DlcMarkdownRenderer.wrapMarkdown(this.f_96547_, changelog, maxWidth)
        )
        guiGraphics.m_280245_(this.f_96547_, tooltip, mouseX, mouseY)
    }

    /**
     * Mouse position is ignored; any scroll over the screen moves the list.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        return handleMouseScrolled(scrollY)
    }

    private fun handleMouseScrolled(scrollY: Double): Boolean {
        // Hard-coded mirror of the layout in m_88315_. Title, base and current lines end at y=64,
        // plus 12 for each optional line. Change this whenever the render offsets change, or wheel
        // scrolling will use a different visible count than the list draws.
        val top = 64 + (if (rolledBackMode) 12 else 0) + (if (hasVisibleUpdates) 12 else 0)
        val bottom = f_96544_ - 60
        val lineHeight = 20
        val maxLines = rows.size
        val visibleCount = max(1, (bottom - top) / lineHeight)
        val maxStart = max(0, maxLines - visibleCount)
        if (maxStart > 0) {
            // Each event moves exactly one row whatever the magnitude. Positive scrollY moves
            // toward the top. It returns false when everything fits, so the event is not consumed.
            val delta = if (scrollY > 0) -1 else 1
            scrollIndex = max(0, min(maxStart, scrollIndex + delta))
            return true
        }
        return false
    }

    private fun confirmRollback(targetVersion: String?) {
        // A row without a rollback target does nothing on click, and no confirm dialog is opened.
        if (targetVersion == null || targetVersion.isBlank()) {
            return
        }
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmRollbackMessage(targetVersion)
        Minecraft.m_91087_().m_91152_(
            ConfirmScreen(
                { confirmed: Boolean ->
                    if (confirmed) {
                        startRollback(targetVersion)
                    } else {
                        Minecraft.m_91087_().m_91152_(this)
                    }
                },
                title,
                message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    /**
     * confirmReupdate and confirmApply both end in startApply with the same four versions. The
     * reapply dialog shows those versions, and the apply dialog uses a fixed message.
     */
    private fun confirmReupdate(
        baseOldVersion: String?,
        oldVersion: String?,
        baseNewVersion: String?,
        newVersion: String?
    ) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message =
            DlcConfirmUtil.buildUpdateConfirmReapplyMessage(baseOldVersion, oldVersion, baseNewVersion, newVersion)
        Minecraft.m_91087_().m_91152_(
            ConfirmScreen(
                { confirmed: Boolean ->
                    if (confirmed) {
                        startApply(baseOldVersion, oldVersion, baseNewVersion, newVersion)
                    } else {
                        Minecraft.m_91087_().m_91152_(this)
                    }
                },
                title,
                message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    private fun confirmApply(
        baseOldVersion: String?,
        oldVersion: String?,
        baseNewVersion: String?,
        newVersion: String?
    ) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmApplyMessage()
        Minecraft.m_91087_().m_91152_(
            ConfirmScreen(
                { confirmed: Boolean ->
                    if (confirmed) {
                        startApply(baseOldVersion, oldVersion, baseNewVersion, newVersion)
                    } else {
                        Minecraft.m_91087_().m_91152_(this)
                    }
                },
                title,
                message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    /**
     * setApplying(true) runs before the thread starts, so buttons lock at once. handleUpdateResult
     * clears the flag on every outcome because each path ends there.
     */
    private fun startRollback(targetVersion: String) {
        setApplying(true)
        Thread({
            var result: UpdateResponse? = null
            try {
                // Any exception leaves result null, which handleUpdateResult treats like a
                // response without ok.
                result = DlcServerConnection.rollbackUpdate(entry, 8000, targetVersion)
            } catch (ignored: Exception) {
            }
            Minecraft.m_91087_().execute { handleUpdateResult(result) }
        }, "dlc-server-update-rollback").start()
    }

    private fun startApply(
        baseOldVersion: String?,
        oldVersion: String?,
        baseNewVersion: String?,
        newVersion: String?
    ) {
        setApplying(true)
        Thread({
            var result: UpdateResponse? = null
            try {
                // Both old and new pairs are sent as given, including nulls taken from missing
                // metadata.
                result = DlcServerConnection.applyUpdate(
                    entry,
                    8000,
                    baseOldVersion,
                    oldVersion,
                    baseNewVersion,
                    newVersion
                )
            } catch (ignored: Exception) {
            }
            Minecraft.m_91087_().execute { handleUpdateResult(result) }
        }, "dlc-server-update-apply").start()
    }

    /**
     * Success offers a restart prompt. Declining refreshes the list and returns here. Any failure,
     * including a null result, opens the failure result screen without refreshing.
     */
    private fun handleUpdateResult(result: UpdateResponse?) {
        setApplying(false)
        if (result != null && result.ok) {
            val title = Component.m_237115_("dlc_manager.update.manager_title")
            val message = Component.m_237115_("dlc_manager.server.update.restart")
            Minecraft.m_91087_().m_91152_(
                ConfirmScreen(
                    { confirmed: Boolean ->
                        if (confirmed) {
                            restartServer()
                        } else {
                            refreshData()
                            Minecraft.m_91087_().m_91152_(this)
                        }
                    },
                    title,
                    message,
                    Component.m_237115_("dlc_manager.restart_now"),
                    Component.m_237115_("dlc_manager.restart_later")
                )
            )
            return
        }
        Minecraft.m_91087_().m_91152_(
            DlcUpdateResultScreen(
                this,
                false,
                Component.m_237115_("dlc_manager.server.update_push_failed")
            )
        )
    }

    private fun restartServer() {
        Thread({
            // The restart call's boolean result is used directly, and an exception counts as
            // false.
            val restarted = try {
                DlcServerConnection.restartServer(entry, 8000)
            } catch (ignored: Exception) {
                false
            }
            // The list is refreshed whether or not the restart call succeeded; a failure is shown
            // as a toast.
            Minecraft.m_91087_().execute {
                if (!restarted) {
                    showToast(Component.m_237115_("dlc_manager.server.restart_failed"), Component.m_237119_())
                }
                refreshData()
                Minecraft.m_91087_().m_91152_(this)
            }
        }, "dlc-server-restart").start()
    }

    /**
     * Locks or unlocks the import, URL, push and back buttons and every row button together. The
     * pack check button is managed separately by checkPackUpdate.
     */
    private fun setApplying(value: Boolean) {
        applying = value
        if (importButton != null) {
            importButton!!.f_93623_ = !value
        }
        if (urlButton != null) {
            urlButton!!.f_93623_ = !value
        }
        if (pushUpdateButton != null) {
            pushUpdateButton!!.f_93623_ = !value
        }
        if (backButton != null) {
            backButton!!.f_93623_ = !value
        }
        for (button in actionButtons) {
            button.f_93623_ = !value
        }
    }

    private fun importUpdate() {
        // Ignored while a refresh or server call is running, so two operations never overlap
        // through this path.
        if (applying || loading) {
            return
        }
        // The picker runs before setApplying and before any thread starts. Cancelling it, which
        // yields null, leaves the screen unchanged.
        val selected = DlcFilePicker.pickAnyFile(Component.m_237115_("dlc_manager.update.import").getString())
        if (selected == null) {
            return
        }
        setApplying(true)
        Thread({
            var ok = false
            try {
                // Success refreshes the list so the imported package appears. A false result or
                // any exception opens the failure screen.
                ok = DlcServerConnection.importUpdatePackage(entry, 8000, selected)
            } catch (ignored: Exception) {
            }
            val success = ok
            Minecraft.m_91087_().execute {
                setApplying(false)
                if (!success) {
                    Minecraft.m_91087_().m_91152_(
                        DlcUpdateResultScreen(
                            this,
                            false,
                            Component.m_237115_("dlc_manager.update.failed")
                        )
                    )
                } else {
                    refreshData()
                    Minecraft.m_91087_().m_91152_(this)
                }
            }
        }, "dlc-server-update-import").start()
    }

    private fun checkPackUpdate() {
        // The button is disabled during the check and re-enabled afterwards from
        // packUpdateRepoUrl, so a refresh that arrives in between still decides its final state.
        if (packUpdateRepoUrl.isBlank()) {
            return
        }
        if (packUpdateCheckButton != null) {
            packUpdateCheckButton!!.f_93623_ = false
        }
        // Blank versions fall back to 1.0.0, the same default normalizeVersion uses for display.
        val base = if (baseVersion.isBlank()) "1.0.0" else baseVersion
        val dlc = if (currentVersion.isBlank()) "1.0.0" else currentVersion
        Thread({
            var result: CheckResult? = null
            try {
                result = DlcPackReleaseUpdateService.checkForUpdates(
                    packModpackUrl,
                    packUpdateRepoUrl,
                    base,
                    dlc,
                    DlcPackReleaseUpdateService.Side.SERVER
                )
            } catch (ignored: Exception) {
            }
            val checkResult = result
            Minecraft.m_91087_().execute {
                if (packUpdateCheckButton != null) {
                    packUpdateCheckButton!!.f_93623_ = !packUpdateRepoUrl.isBlank()
                }
                // The order of checks is: an available update opens the modpack screen, an error
                // shows a failure toast, and anything else, including a null result from an
                // exception, shows the no-updates toast.
                if (checkResult != null && checkResult.hasUpdate()) {
                    Minecraft.m_91087_().m_91152_(
                        DlcModpackUpdateScreen(this, checkResult, entry)
                    )
                    return@execute
                }
                if (checkResult != null && !checkResult.error.isNullOrBlank()) {
                    showToast(
                        Component.m_237115_("dlc_manager.update.manager_title"),
                        DlcPackReleaseUpdateService.toCheckFailureComponent(checkResult.error)
                    )
                    return@execute
                }
                showToast(
                    Component.m_237115_("dlc_manager.update.manager_title"),
                    Component.m_237115_("dlc_manager.pack_update.no_updates")
                )
            }
        }, "dlc-server-pack-update-check-manual").start()
    }

    /**
     * Toasts go through DlcScreenCompat on m_91300_ of the client instance, which adds a
     * notification or updates an existing one.
     */
    private fun showToast(title: Component, desc: Component) {
        val minecraft = Minecraft.m_91087_()
        DlcScreenCompat.addOrUpdatePeriodicNotification(
            minecraft.m_91300_(),
            title,
            desc
        )
    }

    private fun pushUpdates() {
        if (applying || loading) {
            return
        }
        // The local update folder must exist and lie inside the game directory, because it is sent
        // as a path relative to it. Each failed precondition opens a result screen without
        // contacting the server.
        val updateDir = DlcConfig.getDlcRoot().resolve("update")
        if (!Files.isDirectory(updateDir)) {
            Minecraft.m_91087_().m_91152_(
                DlcUpdateResultScreen(
                    this,
                    false,
                    Component.m_237115_("dlc_manager.server.update_push_failed")
                )
            )
            return
        }
        val gameDir = DlcPaths.gameDir()
        if (!updateDir.startsWith(gameDir)) {
            Minecraft.m_91087_().m_91152_(
                DlcUpdateResultScreen(
                    this,
                    false,
                    Component.m_237115_("dlc_manager.server.update_push_failed")
                )
            )
            return
        }
        val relative = gameDir.relativize(updateDir).toString().replace('\\', '/')
        if (relative.isBlank()) {
            Minecraft.m_91087_().m_91152_(
                DlcUpdateResultScreen(
                    this,
                    false,
                    Component.m_237115_("dlc_manager.update.failed")
                )
            )
            return
        }
        setApplying(true)
        Thread({
            var ok = false
            try {
                // Sends the relative folder as the only entry of the second list, with an empty
                // first list, mode overwrite and 20000 instead of the 8000 used elsewhere.
                ok =
                    DlcServerConnection.push(
                        entry,
                        20000,
                        emptyList<String>(),
                        listOf(relative),
                        "overwrite"
                    )
            } catch (ignored: IOException) {
            }
            val success = ok
            Minecraft.m_91087_().execute {
                setApplying(false)
                if (!success) {
                    Minecraft.m_91087_().m_91152_(
                        DlcUpdateResultScreen(
                            this,
                            false,
                            Component.m_237115_("dlc_manager.server.update_push_failed")
                        )
                    )
                } else {
                    refreshData()
                    Minecraft.m_91087_().m_91152_(this)
                }
            }
        }, "dlc-server-update-push").start()
    }

    /**
     * The thumb height is proportional to the visible share, at least 20. With 116 pixels of
     * track, 5 visible of 12 and maxStart 7: thumbH = 48, travel = 68, and scrollIndex 7 puts the
     * thumb's bottom at the track's bottom.
     */
    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        totalLines: Int,
        visibleCount: Int,
        maxStart: Int
    ) {
        if (totalLines <= visibleCount) {
            return
        }
        val trackX = f_96543_ - 18
        val trackW = 6
        val thumbH = max(20, (bottom - top) * visibleCount / max(1, totalLines))
        val trackTravel = (bottom - top) - thumbH
        val thumbY = top + (trackTravel * scrollIndex / max(1, maxStart))
        guiGraphics.m_280509_(trackX, top, trackX + trackW, bottom, -0xc4c4c5)
        guiGraphics.m_280509_(trackX, thumbY, trackX + trackW, thumbY + thumbH, -0x646465)
    }

    companion object {
        // The automatic pack release check on load runs only once per session.
        private val PACK_RELEASE_CHECKED_ONCE: AtomicBoolean = AtomicBoolean(false)

        /**
         * Null or blank becomes 1.0.0 and anything else is trimmed, so 1.2 with surrounding spaces
         * compares equal to 1.2.
         */
        private fun normalizeVersion(value: String?): String {
            return if (!value.isNullOrBlank()) value.trim() else "1.0.0"
        }

        private fun compactTransition(
            oldBase: String?,
            oldDlc: String?,
            newBase: String?,
            newDlc: String?
        ): Array<String> {
            val sourceBase = normalizeVersion(oldBase)
            val sourceDlc = normalizeVersion(oldDlc)
            val targetBase = normalizeVersion(if (!newBase.isNullOrBlank()) newBase else sourceBase)
            val targetDlc = normalizeVersion(if (!newDlc.isNullOrBlank()) newDlc else sourceDlc)
            val baseChanged = sourceBase != targetBase
            val dlcChanged = sourceDlc != targetDlc
            if (baseChanged && dlcChanged) {
                return arrayOf<String>("$sourceBase+$sourceDlc", "$targetBase+$targetDlc")
            }
            if (baseChanged) {
                return arrayOf<String>(sourceBase, targetBase)
            }
            if (dlcChanged) {
                return arrayOf<String>(sourceDlc, targetDlc)
            }
            return arrayOf<String>("$sourceBase+$sourceDlc", "$targetBase+$targetDlc")
        }
    }
}
