/*
 * Builds a screen that lists update history rows, where each row can roll back, reapply or apply
 * an update. The same screen also imports update zips, opens a URL import screen and checks for
 * modpack releases. refreshData loads a snapshot, asks DlcUpdateRowPlanner for rows and splits
 * them into parallel per-row lists, then buildWidgets adds one hidden button per row. Each render
 * lays out the header, positions only the buttons of visible rows and clamps scrollIndex. Row
 * actions go through a ConfirmScreen, run on a background thread and come back through execute to
 * open a result, missing-files or download screen, with applyingUpdates locking buttons meanwhile.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcFilePicker
import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateMeta
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner.Action
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner.Type
import com.selladex.dlc_manager.client.update.DlcUpdateRuntime
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence

/**
 * parent is reopened only by the back button; confirm, result and download screens opened from
 * here are given this screen instead.
 */
class DlcUpdateManagerScreen(private val parent: net.minecraft.client.gui.screens.Screen?) :
    DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.update.manager_title")) {

    /**
     * Kept as fields so setApplyingUpdates, startRollback and checkPackUpdate can change f_93623_
     * after buildWidgets has run. They are replaced each time buildWidgets runs. packUpdateButton
     * is changed only by buildWidgets and checkPackUpdate, never by setApplyingUpdates.
     */
    private var importButton: Button? = null
    private var urlButton: Button? = null
    private var packUpdateButton: Button? = null
    private var backButton: Button? = null

    /**
     * Filled from the client snapshot in refreshData and may be null or blank. The header shows
     * the value as it is, while the rollback line and checkPackUpdate put 1.0.0 in its place.
     */
    private var baseVersion: String? = null
    private var currentVersion: String? = null
    private var updateCheck: DlcUpdateService.UpdateCheckResult? = null

    /**
     * Index of the first visible row. drawHistoryList lowers it to maxScroll every frame, and
     * handleMouseScrolled keeps it within 0..maxScroll; refreshData never resets it.
     */
    private var scrollIndex: Int = 0
    /**
     * history, rollbackTargets, rowActions, rowTypes, rowDisplayOld and rowDisplayNew are
     * parallel: entry i of each describes plan row i, and rowButtons[i] is that row's button.
     * Readers still check i against each list's size and fall back to NONE, UPDATE or a computed
     * label.
     */
    private var history: List<DlcUpdateMeta> = emptyList()
    /**
     * Kept in the same order as history, because a click finds its row through
     * rowButtons.indexOf(b). Reordering this list would make buttons act on the wrong row.
     */
    private val rowButtons: MutableList<Button> = mutableListOf()
    /**
     * Entries may be null; a ROLLBACK or MANAGER_ROLLBACK click with a null or blank target opens
     * no dialog.
     */
    private var rollbackTargets: List<String?> = emptyList()
    private var rowActions: List<Action> = emptyList()
    private var rowTypes: List<Type> = emptyList()
    private var rowDisplayOld: List<String> = emptyList()
    private var rowDisplayNew: List<String> = emptyList()
    /**
     * rolledBackMode adds a 12-pixel rollback_info line and hasVisibleUpdates adds a 12-pixel desc
     * line. Both push the list top down, and handleMouseScrolled repeats the same offsets.
     */
    private var rollbackFrom: String? = null
    private var rolledBackMode: Boolean = false
    private var hasVisibleUpdates: Boolean = false
    /**
     * Set by setApplyingUpdates around apply, reapply and manager rollback. drawHistoryList reads
     * it every frame, and m_6913_ and m_7379_ read it as well.
     */
    private var applyingUpdates: Boolean = false

    /**
     * Every call reloads the snapshot and rebuilds every widget through refreshData.
     */
    override fun m_7856_() {
        refreshData()
    }

    /**
     * Reads the snapshot and self-update history, lets DlcUpdateRowPlanner decide rows, actions
     * and display text, then stores each row field in its own list. It is called from m_7856_ and
     * after an import that finds no updates. The lists must all be assigned before buildWidgets,
     * which sizes its row buttons from history.
     */
    fun refreshData() {
        val snapshot = DlcUpdateRuntime.loadClientSnapshot(DlcPaths.dlcRoot())
        val histList = snapshot.history
        val selfHistList = DlcSelfUpdateService.loadHistory()

        baseVersion = snapshot.baseVersion
        currentVersion = snapshot.currentVersion
        rollbackFrom = snapshot.rollbackFrom
        rolledBackMode = snapshot.rolledBackMode
        updateCheck = snapshot.updateCheck

        // The planner receives the rolled-back flag and both versions, so whether a row offers
        // ROLLBACK, REUPDATE, UPDATE or NONE is decided there, not in this screen.
        val plan = DlcUpdateRowPlanner.planClientRows(
            histList,
            selfHistList,
            updateCheck,
            rolledBackMode,
            baseVersion,
            currentVersion,
        )

        // Each list is presized to the row count and filled in a single pass, so index i in every
        // list comes from the same plan row.
        val rows = ArrayList<DlcUpdateMeta>(plan.rows.size)
        val targets = ArrayList<String?>(plan.rows.size)
        val actions = ArrayList<Action>(plan.rows.size)
        val types = ArrayList<Type>(plan.rows.size)
        val displayOld = ArrayList<String>(plan.rows.size)
        val displayNew = ArrayList<String>(plan.rows.size)

        plan.rows.forEach { row ->
            rows.add(row.meta)
            targets.add(row.rollbackTarget)
            actions.add(row.action)
            types.add(row.type)
            displayOld.add(row.displayOldVersion)
            displayNew.add(row.displayNewVersion)
        }

        hasVisibleUpdates = plan.hasVisibleUpdates
        history = rows
        rollbackTargets = targets
        rowActions = actions
        rowTypes = types
        rowDisplayOld = displayOld
        rowDisplayNew = displayNew
        buildWidgets()
    }

    /**
     * Clears the widgets with m_169413_, then adds the four bottom buttons followed by one row
     * button per history entry. refreshData is the only caller and history changes only there, so
     * the count of row buttons equals history.size after each build.
     */
    private fun buildWidgets() {
        m_169413_()

        val buttonWidth = 120
        val buttonHeight = 20
        // The bottom buttons sit 40 above f_96544_, while the list ends at f_96544_ - 60, leaving
        // a 20-pixel gap between them.
        val buttonY = f_96544_ - 40
        val spacing = 10

        val maxWidth = f_96543_ - 40
        val calculatedWidth = (maxWidth - 3 * spacing) / 4
        // The shared width shrinks only to values between 81 and 119; otherwise it stays 120.
        // Screen width 400: (360 - 30) / 4 = 82, so 82 is used. Width 600: 530 / 4 = 132, so 120
        // is used. Width 300: 57 is too narrow, so 120 is used and startX goes negative, which is
        // why importX is clamped to 20.
        val effectiveWidth = if (calculatedWidth < buttonWidth && calculatedWidth > 80) calculatedWidth else buttonWidth

        // With effectiveWidth 82 this is 4 * 82 + 30 = 358, and on a width of 400 startX = (400 -
        // 358) / 2 = 21.
        val totalWidth = 4 * effectiveWidth + 3 * spacing
        val startX = (f_96543_ - totalWidth) / 2

        // The other three buttons are placed from importX, not startX, so the clamp shifts the
        // whole row right together.
        val importX = maxOf(20, startX)
        importButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.import")) { importUpdate() }
            .m_252987_(importX, buttonY, effectiveWidth, buttonHeight)
            .m_253136_()

        val urlX = importX + effectiveWidth + spacing
        urlButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.import_url")) {
            Minecraft.m_91087_().m_91152_(DlcUpdateUrlScreen(this))
        }
            .m_252987_(urlX, buttonY, effectiveWidth, buttonHeight)
            .m_253136_()

        val packUpdateX = urlX + effectiveWidth + spacing
        packUpdateButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.check_button")) {
            checkPackUpdate()
        }
            .m_252987_(packUpdateX, buttonY, effectiveWidth, buttonHeight)
            .m_253136_()
        // Disabled when no update repo URL is configured; checkPackUpdate also returns early in
        // that case.
        packUpdateButton?.f_93623_ = hasPackUpdateRepoConfigured()

        val closeX = packUpdateX + effectiveWidth + spacing
        backButton = Button.m_253074_(Component.m_237115_("gui.back")) {
            Minecraft.m_91087_().m_91152_(parent)
        }
            .m_252987_(closeX, buttonY, effectiveWidth, buttonHeight)
            .m_253136_()

        m_142416_(importButton!!)
        m_142416_(urlButton!!)
        m_142416_(packUpdateButton!!)
        m_142416_(backButton!!)

        // Cleared so that indexes restart at 0 and stay in step with history for this build.
        rowButtons.clear()
        history.indices.forEach { idx ->
            val action = if (idx < rowActions.size) rowActions[idx] else Action.NONE
            val label = when (action) {
                Action.MANAGER_ROLLBACK -> Component.m_237115_("dlc_manager.update.rollback")
                Action.ROLLBACK -> Component.m_237115_("dlc_manager.update.rollback")
                Action.REUPDATE -> Component.m_237115_("dlc_manager.update.reapply")
                Action.UPDATE -> Component.m_237115_("dlc_manager.update.apply")
                else -> Component.m_237115_("dlc_manager.update.rollback")
            }
            // Must match btnWidth in drawHistoryList, which places the button from the right edge
            // using the same 80 or 50 rule.
            val width = when (action) {
                Action.REUPDATE, Action.UPDATE -> 80
                else -> 50
            }
            val btn = Button.m_253074_(label) { b ->
                val targetIdx = rowButtons.indexOf(b)
                if (targetIdx >= 0 && targetIdx < rowActions.size) {
                    when (rowActions[targetIdx]) {
                        Action.ROLLBACK -> {
                            val target = rollbackTargets[targetIdx]
                            if (!target.isNullOrBlank()) {
                                confirmRollback(target)
                            }
                        }
                        Action.MANAGER_ROLLBACK -> {
                            val target = rollbackTargets[targetIdx]
                            if (!target.isNullOrBlank()) {
                                confirmManagerRollback(target)
                            }
                        }
                        Action.REUPDATE -> {
                            // getOrNull guards against history being shorter than rowActions; a
                            // missing row does nothing.
                            val row = history.getOrNull(targetIdx)
                            if (row != null) {
                                confirmReupdate(row.baseOld, row.dlcOld, row.baseNew, row.dlcNew)
                            }
                        }
                        Action.UPDATE -> {
                            val row = history.getOrNull(targetIdx)
                            if (row != null) {
                                confirmApply(row.baseOld, row.dlcOld, row.baseNew, row.dlcNew)
                            }
                        }
                        else -> {}
                    }
                }
            }
                // Row buttons start off-screen; drawHistoryList positions the visible ones.
                .m_252987_(-10000, -10000, width, 16)
                .m_253136_()
            // Starts hidden; drawHistoryList shows it only while its row is visible and has an
            // action other than NONE.
            btn.f_93624_ = false
            m_142416_(btn)
            rowButtons.add(btn)
        }
    }

    /**
     * The header is drawn top-down from y = 20 with steps of 16, 14 and 14, so the optional lines
     * start at 64. handleMouseScrolled assumes that same value as its list top.
     */
    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTicks)

        val centerX = f_96543_ / 2
        var y = 20
        guiGraphics.m_280653_(f_96547_, f_96539_, centerX, y, 0xFFFFFF)
        y += 16
        guiGraphics.m_280653_(
            f_96547_,
            Component.m_237110_("dlc_manager.update.base", baseVersion),
            centerX,
            y,
            0xC8C8C8
        )
        y += 14
        guiGraphics.m_280653_(
            f_96547_,
            Component.m_237110_("dlc_manager.update.current", currentVersion),
            centerX,
            y,
            0xC8C8C8
        )
        y += 14

        if (rolledBackMode) {
            // normalizeVersion turns a missing part into 1.0.0, so a null base with current 2.1
            // reads 1.0.0+2.1.
            val now = normalizeVersion(baseVersion) + "+" + normalizeVersion(currentVersion)
            guiGraphics.m_280653_(
                f_96547_,
                Component.m_237110_("dlc_manager.update.rollback_info", rollbackFrom, now),
                centerX,
                y,
                0xE6E6E6
            )
            y += 12
        }

        if (hasVisibleUpdates) {
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("dlc_manager.update.desc"), centerX, y, 0xE6E6E6)
            y += 12
        }

        // The list starts wherever the header ended, so adding or removing a header line here also
        // means changing handleMouseScrolled.
        drawHistoryList(guiGraphics, y, mouseX, mouseY)

        // Runs after drawHistoryList, so row buttons are drawn at the positions set during this
        // same frame.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTicks)
    }

    /**
     * Shows rows from scrollIndex up to scrollIndex + maxVisible at 20 pixels each, between
     * listTop and f_96544_ - 60. It then moves the buttons of visible rows into place and parks
     * every other button at -10000. Example: listTop 64 and f_96544_ 300 give a bottom of 240 and
     * maxVisible (240 - 64) / 20 = 8; with 12 rows, maxScroll is 4 and scrollIndex 4 shows rows 4
     * to 11.
     */
    private fun drawHistoryList(guiGraphics: GuiGraphics, listTop: Int, mouseX: Int, mouseY: Int) {
        val listBottom = f_96544_ - 60
        val lineHeight = 20
        val totalLines = history.size
        // maxOf(1) keeps at least one row even when the header leaves no room for any.
        val maxVisible = maxOf(1, (listBottom - listTop) / lineHeight)
        val maxScroll = maxOf(0, totalLines - maxVisible)
        // refreshData does not reset scrollIndex, so without this clamp a shorter history could
        // start past its last row.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        var y = listTop
        val start = scrollIndex
        val end = minOf(totalLines, start + maxVisible)
        for (i in start until end) {
            val row = history[i]
            val oldBase = row?.baseOld
            val oldDlc = row?.dlcOld
            // Blank new versions fall back to the old ones, so a row that changes only one part
            // compares as unchanged on the other part.
            val newBase = row?.baseNew?.takeIf { it.isNotBlank() } ?: oldBase
            val newDlc = row?.dlcNew?.takeIf { it.isNotBlank() } ?: oldDlc
            // Display strings from the planner are used first. The computed base+dlc string is a
            // fallback only when the display lists are shorter than history.
            val oldDisplay = if (i < rowDisplayOld.size) rowDisplayOld[i] else (normalizeVersion(oldBase) + "+" + normalizeVersion(oldDlc))
            val newDisplay = if (i < rowDisplayNew.size) rowDisplayNew[i] else (normalizeVersion(newBase) + "+" + normalizeVersion(newDlc))

            var label = formatUpdateRowLabel(oldBase, oldDlc, newBase, newDlc, oldDisplay, newDisplay)
            val type = if (i < rowTypes.size) rowTypes[i] else Type.UPDATE
            // Manager rows drop any DLC prefix that formatUpdateRowLabel added and put the manager
            // prefix in front. So a label of the dlc_prefix text plus "1.2 -> 1.3" becomes the
            // manager_prefix text plus "1.2 -> 1.3".
            if (type == Type.MANAGER) {
                val dlcPrefix = Component.m_237115_("dlc_manager.update.dlc_prefix").string
                if (label.startsWith(dlcPrefix)) {
                    label = label.substring(dlcPrefix.length)
                }
                label = Component.m_237115_("dlc_manager.update.manager_prefix").string + label
            }
            // REUPDATE rows get the rolled_back text added after the label.
            if (i < rowActions.size && rowActions[i] == Action.REUPDATE) {
                label = "$label ${Component.m_237115_("dlc_manager.update.rolled_back").string}"
            }
            guiGraphics.m_280056_(f_96547_, label, 24, y + 6, 0xE6E6E6, false)

            // Uses the same 80 or 50 rule as buildWidgets, with the button's right edge 24 pixels
            // in from f_96543_. For example, f_96543_ 400 and width 80 give btnX 296, and btnY
            // sits 2 below the row's top.
            val btnWidth = if (i < rowActions.size && (rowActions[i] == Action.REUPDATE || rowActions[i] == Action.UPDATE)) 80 else 50
            val btnX = f_96543_ - 24 - btnWidth
            val btnY = y + 2
            // A row whose action is NONE keeps its button hidden, inactive and at -10000, even
            // while the row itself is on screen; while an update runs, every button stays inactive.
            if (i >= 0 && i < rowButtons.size) {
                val btn = rowButtons[i]
                val btnAction = if (i < rowActions.size) rowActions[i] else Action.NONE
                val showButton = btnAction != Action.NONE
                btn.f_93624_ = showButton
                btn.f_93623_ = showButton && !applyingUpdates
                if (showButton) {
                    btn.m_252865_(btnX)
                    btn.m_253211_(btnY)
                } else {
                    btn.m_252865_(-10000)
                    btn.m_253211_(-10000)
                }
            }
            y += lineHeight
        }

        // Buttons of rows outside start..end are hidden and moved away, so a row scrolled out of
        // view does not leave its button at its old place.
        rowButtons.indices.forEach { idx ->
            if (idx < start || idx >= end) {
                val btn = rowButtons[idx]
                btn.f_93624_ = false
                btn.m_252865_(-10000)
                btn.m_253211_(-10000)
            }
        }

        // Both helpers receive the values computed here, so tooltip hit-testing and the scrollbar
        // use the same list geometry as the rows.
        renderChangelogTooltip(guiGraphics, listTop, listBottom, lineHeight, maxVisible, mouseX, mouseY, history)
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)
    }

    /**
     * Chooses between the base prefix, the DLC prefix or the full display pair by comparing
     * normalized versions. Example: 1.0+2.0 to 1.0+2.1 changes only the DLC part and gives the
     * dlc_prefix text plus "2.0 -> 2.1". When both parts or neither part change, the result is
     * oldDisplay -> newDisplay.
     */
    private fun formatUpdateRowLabel(
        oldBase: String?,
        oldDlc: String?,
        newBase: String?,
        newDlc: String?,
        oldDisplay: String,
        newDisplay: String
    ): String {
        val baseChanged = normalizeVersion(oldBase) != normalizeVersion(newBase)
        val dlcChanged = normalizeVersion(oldDlc) != normalizeVersion(newDlc)

        if (baseChanged && !dlcChanged) {
            val action = Component.m_237115_("dlc_manager.update.base_prefix").string
            return "$action${normalizeVersion(oldBase)} -> ${normalizeVersion(newBase)}"
        }
        if (!baseChanged && dlcChanged) {
            val action = Component.m_237115_("dlc_manager.update.dlc_prefix").string
            return "$action${normalizeVersion(oldDlc)} -> ${normalizeVersion(newDlc)}"
        }
        return "$oldDisplay -> $newDisplay"
    }

    /**
     * Maps mouseY to a row with the same 20-pixel layout as drawHistoryList, then shows that row's
     * changelog in the client language under a title line, wrapped as markdown. Example: listTop
     * 64 and mouseY 105 give rowPos (105 - 64) / 20 = 2, so with scrollIndex 3 the tooltip is for
     * row 5.
     */
    private fun renderChangelogTooltip(
        guiGraphics: GuiGraphics,
        listTop: Int,
        listBottom: Int,
        lineHeight: Int,
        maxVisible: Int,
        mouseX: Int,
        mouseY: Int,
        rows: List<DlcUpdateMeta>
    ) {
        if (rows.isEmpty()) return
        // A mouseY equal to listBottom is still accepted here; the index checks below reject it if
        // it lands past the last visible row.
        if (mouseY < listTop || mouseY > listBottom) return

        val rowPos = maxOf(0, (mouseY - listTop) / lineHeight)
        val idx = scrollIndex + rowPos
        // These checks stop the mouse over empty space below the last row, or past maxVisible,
        // from picking a row that is not drawn.
        if (idx < scrollIndex || idx >= rows.size || idx >= scrollIndex + maxVisible) return

        // A null row or a null changelog becomes an empty string, which the blank check then
        // drops.
        val changelog = rows[idx]?.resolveChangelog(CrossPlatformRuntime.languageCode()).orEmpty()
        if (changelog.isBlank()) return

        // Wraps to f_96543_ - 60, but never to fewer than 120 pixels.
        val maxWidth = maxOf(120, f_96543_ - 60)
        val lines = mutableListOf<FormattedCharSequence>()
        lines.addAll(f_96547_.m_92923_(Component.m_237115_("dlc_manager.update.changelog_tooltip_title"), maxWidth))
        lines.addAll(DlcMarkdownRenderer.wrapMarkdown(f_96547_, changelog, maxWidth))
        guiGraphics.m_280245_(f_96547_, lines, mouseX, mouseY)
    }

    /**
     * The mouse position is ignored, so scrolling anywhere on the screen moves the list.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, delta: Double): Boolean {
        return handleMouseScrolled(delta)
    }

    /**
     * Recomputes the list geometry rather than reading it from drawHistoryList, so its 64 and
     * 12-pixel offsets must match the header in m_88315_. Each event moves exactly one row
     * whatever delta's size: a positive delta moves up, and zero or negative moves down, clamped
     * to 0..maxScroll. Returns false when every row already fits.
     */
    private fun handleMouseScrolled(delta: Double): Boolean {
        val listTop = 64 + (if (rolledBackMode) 12 else 0) + (if (hasVisibleUpdates) 12 else 0)
        val listBottom = f_96544_ - 60
        val lineHeight = 20
        val totalLines = history.size
        val maxVisible = maxOf(1, (listBottom - listTop) / lineHeight)
        val maxScroll = maxOf(0, totalLines - maxVisible)
        if (maxScroll > 0) {
            val step = if (delta > 0) -1 else 1
            scrollIndex = maxOf(0, minOf(maxScroll, scrollIndex + step))
            return true
        }
        return false
    }

    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        return super.m_6375_(mouseX, mouseY, button)
    }

    /**
     * Locks only the import and back buttons, then runs DlcUpdateService.rollbackTo on a thread
     * named dlc-update-rollback.
     */
    private fun startRollback(targetVersion: String?) {
        if (targetVersion.isNullOrBlank()) return
        importButton?.f_93623_ = false
        backButton?.f_93623_ = false
        val thread = Thread({
            val result = DlcUpdateService.rollbackTo(targetVersion)
            // The result screen is opened inside execute, not on the worker thread.
            Minecraft.m_91087_().execute {
                if (!result.isSuccess()) {
                    Minecraft.m_91087_().m_91152_(
                        DlcUpdateResultScreen(this, false, Component.m_237115_("dlc_manager.update.rollback_failed"))
                    )
                    return@execute
                }
                Minecraft.m_91087_().m_91152_(
                    DlcUpdateResultScreen(this, true, Component.m_237115_("dlc_manager.update.rollback_success"))
                )
            }
        }, "dlc-update-rollback")
        thread.start()
    }

    /**
     * targetVersion only decides whether anything runs at all;
     * DlcSelfUpdateService.rollbackToPrevious takes no argument. applyingUpdates is cleared on the
     * client before either result screen opens.
     */
    private fun startManagerRollback(targetVersion: String?) {
        if (targetVersion.isNullOrBlank()) return
        setApplyingUpdates(true)
        val thread = Thread({
            val success = DlcSelfUpdateService.rollbackToPrevious()
            Minecraft.m_91087_().execute {
                setApplyingUpdates(false)
                if (!success) {
                    Minecraft.m_91087_().m_91152_(
                        DlcUpdateResultScreen(this, false, Component.m_237115_("dlc_manager.update.rollback_failed"))
                    )
                    return@execute
                }
                Minecraft.m_91087_().m_91152_(
                    DlcUpdateResultScreen(this, true, Component.m_237115_("dlc_manager.update.rollback_success"))
                )
            }
        }, "dlc-selfupdate-rollback")
        thread.start()
    }

    /**
     * On accept, startRollback is called without first reopening this screen; on cancel, this
     * screen comes back.
     */
    private fun confirmRollback(targetVersion: String?) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmRollbackMessage(targetVersion)
        Minecraft.m_91087_().m_91152_(
            ConfirmScreen(
                { accepted ->
                    if (accepted) {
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
     * Uses the same title and message builders as confirmRollback; only the accepted branch
     * differs.
     */
    private fun confirmManagerRollback(targetVersion: String?) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmRollbackMessage(targetVersion)
        Minecraft.m_91087_().m_91152_(
            ConfirmScreen(
                { accepted ->
                    if (accepted) {
                        // The dialog gives way to this screen, whose buttons the rollback locks.
                        Minecraft.m_91087_().m_91152_(this)
                        startManagerRollback(targetVersion)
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

    private fun startReupdate(baseOld: String, dlcOld: String, baseNew: String, dlcNew: String) {
        val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
        startReupdate(baseOld, dlcOld, baseNew, dlcNew, chain, null, false)
    }

    private fun startApply(baseOld: String, dlcOld: String, baseNew: String, dlcNew: String) {
        val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
        startApply(baseOld, dlcOld, baseNew, dlcNew, chain, null, false)
    }

    /**
     * Resolves the chain here only to build changelog text for the dialog; confirmReupdateNow
     * resolves the chain again once the dialog is accepted.
     */
    private fun confirmReupdate(baseOld: String, dlcOld: String, baseNew: String, dlcNew: String) {
        val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
        val changelog = DlcUpdateService.buildChangelogText(chain, CrossPlatformRuntime.languageCode())
        confirmReupdateNow(baseOld, dlcOld, baseNew, dlcNew, changelog)
    }

    /**
     * Unlike the reapply path, this dialog carries no changelog. On accept,
     * DlcUpdatePackGuard.confirmBeforeUpdate gets the resolved chain, and its callback passes
     * packCheck and uninstallIncompatible on to startApply.
     */
    private fun confirmApply(baseOld: String, dlcOld: String, baseNew: String, dlcNew: String) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmApplyMessage()
        Minecraft.m_91087_().m_91152_(
            ConfirmScreen(
                { accepted ->
                    if (accepted) {
                        // The dialog gives way to this screen, whose buttons the update locks.
                        Minecraft.m_91087_().m_91152_(this)
                        val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
                        DlcUpdatePackGuard.confirmBeforeUpdate(
                            this,
                            chain
                        ) { packCheck, uninstallIncompatible ->
                            startApply(baseOld, dlcOld, baseNew, dlcNew, chain, packCheck, uninstallIncompatible)
                        }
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
     * The dialog message includes both version pairs and the changelog, which may be null. After
     * accepting, it follows the same pack guard step as confirmApply but ends in startReupdate.
     */
    private fun confirmReupdateNow(
        baseOld: String,
        dlcOld: String,
        baseNew: String,
        dlcNew: String,
        changelog: String?
    ) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmReapplyMessage(baseOld, dlcOld, baseNew, dlcNew, changelog)
        Minecraft.m_91087_().m_91152_(
            ConfirmScreen(
                { accepted ->
                    if (accepted) {
                        Minecraft.m_91087_().m_91152_(this)
                        val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
                        DlcUpdatePackGuard.confirmBeforeUpdate(
                            this,
                            chain
                        ) { packCheck, uninstallIncompatible ->
                            startReupdate(baseOld, dlcOld, baseNew, dlcNew, chain, packCheck, uninstallIncompatible)
                        }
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
     * Chooses the follow-up screen in this order: missing files, failure, required or remote
     * downloads, then success. It runs on the client for both startApply and startReupdate and
     * always clears applyingUpdates first.
     */
    private fun handleReupdateResult(result: DlcUpdateService.UpdateApplyResult?, check: DlcUpdateService.UpdateCheckResult?) {
        setApplyingUpdates(false)
        if (result != null && result.isMissing) {
            // Both callers pass a null check, so a missing-files result calls
            // checkForUpdates(true) before DlcUpdateMissingScreen opens.
            val updateCheck = check ?: DlcUpdateService.checkForUpdates(true)
            Minecraft.m_91087_().m_91152_(DlcUpdateMissingScreen(this, updateCheck, result.missingPaths))
            return
        }
        // A null result counts as a failure and is passed to toFailureComponent as it is.
        if (result == null || !result.isSuccess) {
            Minecraft.m_91087_().m_91152_(
                DlcUpdateResultScreen(this, false, DlcUpdateService.toFailureComponent(result))
            )
            return
        }
        if (tryShowPostUpdateDownloads(result)) {
            return
        }
        // isHelperScheduled selects the deferred_restart message; createSuccessResultScreen makes
        // the same choice.
        val message = if (result.isHelperScheduled) {
            Component.m_237115_("dlc_manager.update.deferred_restart")
        } else {
            Component.m_237115_("dlc_manager.update.success")
        }
        Minecraft.m_91087_().m_91152_(
            DlcUpdateResultScreen(this, true, message)
        )
    }

    /**
     * An empty chain fails at once, before anything is locked. Otherwise the pack coordinator
     * prepares packs before applyUpdates runs. The session is then finished after a successful
     * result or restored after a null or failed one.
     */
    private fun startReupdate(
        baseOld: String,
        dlcOld: String,
        baseNew: String,
        dlcNew: String,
        chain: List<DlcUpdatePackage>,
        packCheck: DlcPackUpdateGuard.CheckResult?,
        uninstallIncompatible: Boolean
    ) {
        if (chain.isEmpty()) {
            Minecraft.m_91087_().m_91152_(DlcUpdateResultScreen(this, false, Component.m_237115_("dlc_manager.update.failed")))
            return
        }
        setApplyingUpdates(true)

        val thread = Thread({
            var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
            try {
                val coordinator = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                // packSession stays null if the coordinator or prepareForUpdate throws, so the
                // catch then has nothing to restore.
                packSession = coordinator.prepareForUpdate(packCheck, uninstallIncompatible)
                val result = DlcUpdateService.applyUpdates(chain, false)
                if (result != null && result.isSuccess) {
                    packSession.finishAfterSuccessfulUpdate()
                } else {
                    packSession.restoreAfterFailedUpdate()
                }
                // handleReupdateResult runs on the client through execute and clears
                // applyingUpdates there.
                Minecraft.m_91087_().execute { handleReupdateResult(result, null) }
            } catch (e: Exception) {
                packSession?.let {
                    try {
                        it.restoreAfterFailedUpdate()
                    } catch (restoreError: Exception) {
                        e.addSuppressed(restoreError)
                    }
                }
                // Used as the text when the exception has no message.
                val message = e.message ?: "Failed to apply update"
                Minecraft.m_91087_().execute {
                    setApplyingUpdates(false)
                    Minecraft.m_91087_().m_91152_(
                        DlcUpdateResultScreen(this, false, net.minecraft.network.chat.Component.m_237113_(message))
                    )
                }
            }
        }, "dlc-update-reapply")
        thread.start()
    }

    /**
     * Follows the same steps as startReupdate, differing only in its thread name, and passes its
     * result to the same handleReupdateResult.
     */
    private fun startApply(
        baseOld: String,
        dlcOld: String,
        baseNew: String,
        dlcNew: String,
        chain: List<DlcUpdatePackage>,
        packCheck: DlcPackUpdateGuard.CheckResult?,
        uninstallIncompatible: Boolean
    ) {
        if (chain.isEmpty()) {
            Minecraft.m_91087_().m_91152_(DlcUpdateResultScreen(this, false, Component.m_237115_("dlc_manager.update.failed")))
            return
        }
        setApplyingUpdates(true)

        val thread = Thread({
            var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
            try {
                val coordinator = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                packSession = coordinator.prepareForUpdate(packCheck, uninstallIncompatible)
                val result = DlcUpdateService.applyUpdates(chain, false)
                if (result != null && result.isSuccess) {
                    packSession.finishAfterSuccessfulUpdate()
                } else {
                    packSession.restoreAfterFailedUpdate()
                }
                Minecraft.m_91087_().execute { handleReupdateResult(result, null) }
            } catch (e: Exception) {
                packSession?.let {
                    try {
                        it.restoreAfterFailedUpdate()
                    } catch (restoreError: Exception) {
                        e.addSuppressed(restoreError)
                    }
                }
                val message = e.message ?: "Failed to apply update"
                Minecraft.m_91087_().execute {
                    setApplyingUpdates(false)
                    Minecraft.m_91087_().m_91152_(
                        DlcUpdateResultScreen(this, false, net.minecraft.network.chat.Component.m_237113_(message))
                    )
                }
            }
        }, "dlc-update-apply")
        thread.start()
    }

    /**
     * Returns true when it opened a download screen, so the caller stops there. Required downloads
     * are checked before remote ones, so if both apply only the required screen opens. The
     * required screen gets this screen and the result, while the remote screen gets the screen
     * from createSuccessResultScreen.
     */
    private fun tryShowPostUpdateDownloads(result: DlcUpdateService.UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess) {
            return false
        }
        // Needs both a reported required addition and at least one collected missing download;
        // otherwise it falls through to the remote check.
        if (result.hasRequiredAdd()) {
            val missingRequired = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (missingRequired.isNotEmpty()) {
                Minecraft.m_91087_().m_91152_(
                    DlcRequiredDownloadScreen(this, missingRequired, result)
                )
                return true
            }
        }
        if (result.hasRemoteAdd()) {
            val missingRemote = DlcRemoteManager.collectMissing()
            if (missingRemote.isNotEmpty()) {
                Minecraft.m_91087_().m_91152_(
                    DlcRemoteDownloadScreen(createSuccessResultScreen(result), missingRemote)
                )
                return true
            }
        }
        return false
    }

    private fun createSuccessResultScreen(result: DlcUpdateService.UpdateApplyResult?): net.minecraft.client.gui.screens.Screen {
        val message = if (result?.isHelperScheduled == true) {
            Component.m_237115_("dlc_manager.update.deferred_restart")
        } else {
            Component.m_237115_("dlc_manager.update.success")
        }
        return DlcUpdateResultScreen(this, true, message)
    }

    /**
     * Flips the import, url and back buttons and every row button, but leaves packUpdateButton
     * alone. drawHistoryList also reads applyingUpdates each frame and re-applies it to the
     * buttons of visible rows.
     */
    private fun setApplyingUpdates(applying: Boolean) {
        applyingUpdates = applying
        importButton?.f_93623_ = !applying
        urlButton?.f_93623_ = !applying
        backButton?.f_93623_ = !applying
        for (button in rowButtons) {
            button.f_93623_ = !applying
        }
    }

    /**
     * Returns false while an update, reapply or manager rollback is running.
     */
    override fun m_6913_(): Boolean {
        return !applyingUpdates
    }

    /**
     * Does nothing while applyingUpdates is set; otherwise runs the default.
     */
    override fun m_7379_() {
        if (applyingUpdates) {
            return
        }
        super.m_7379_()
    }

    /**
     * Runs on the calling thread: it picks a zip, validates it, imports it and then checks for
     * updates. A cancelled picker returns null and ends here. Each failure shows a toast and keeps
     * this screen, and importUpdatePackage returning false is shown as the dlc_root_missing
     * message.
     */
    private fun importUpdate() {
        val selected = DlcFilePicker.pickUpdateZip("Import Update") ?: return
        val validation = DlcUpdateService.validateImportPackage(selected)
        if (!validation.isValid) {
            showToast(
                Component.m_237115_("dlc_manager.update.manager_title"),
                DlcUpdateService.toImportValidationComponent(validation)
            )
            return
        }

        val ok = DlcUpdateService.importUpdatePackage(selected)
        if (!ok) {
            showToast(
                Component.m_237115_("dlc_manager.update.manager_title"),
                Component.m_237115_("dlc_manager.update.dlc_root_missing")
            )
            return
        }

        promptImportedUpdate()
    }

    /**
     * When updates exist it opens DlcUpdatePromptScreen. Otherwise it shows a toast and calls
     * refreshData, which rebuilds every widget so the list reflects the import.
     */
    private fun promptImportedUpdate() {
        val check = DlcUpdateService.checkForUpdates(true)
        if (check.hasUpdates()) {
            Minecraft.m_91087_().m_91152_(DlcUpdatePromptScreen(this, check))
            return
        }
        showToast(
            Component.m_237115_("dlc_manager.update.manager_title"),
            Component.m_237115_("dlc_manager.update.no_updates")
        )
        refreshData()
    }

    /**
     * Disables its own button, then checks on a thread named dlc-pack-update-check-manual. Back on
     * the client it re-enables the button and ends in one of three ways: the update screen, a
     * failure toast with the error, or a no-updates toast.
     */
    private fun checkPackUpdate() {
        val repoUrl = DlcConfig.getUpdateGitRepoUrl()
        if (repoUrl.isNullOrBlank()) {
            return
        }
        packUpdateButton?.f_93623_ = false
        // Uses the same 1.0.0 default as normalizeVersion, but unlike it does not trim the value.
        val base = baseVersion?.takeIf { it.isNotBlank() } ?: "1.0.0"
        val dlc = currentVersion?.takeIf { it.isNotBlank() } ?: "1.0.0"
        val thread = Thread({
            val result = try {
                DlcPackReleaseUpdateService.checkForUpdates(
                    DlcConfig.getModpackUrl(),
                    repoUrl,
                    base,
                    dlc,
                    DlcPackReleaseUpdateService.Side.CLIENT
                )
            } catch (e: Exception) {
                // A thrown check becomes a result with its error, so the failure toast shows it.
                DlcPackReleaseUpdateService.CheckResult(error = e.message ?: e.toString())
            }
            Minecraft.m_91087_().execute {
                packUpdateButton?.f_93623_ = true
                if (result != null && result.hasUpdate()) {
                    Minecraft.m_91087_().m_91152_(DlcModpackUpdateScreen(this, result))
                    return@execute
                }
                // A found update takes priority over an error, and the error toast appears only
                // when no update was found.
                if (result?.error.isNullOrBlank().not()) {
                    showToast(
                        Component.m_237115_("dlc_manager.update.manager_title"),
                        DlcPackReleaseUpdateService.toCheckFailureComponent(result?.error)
                    )
                    return@execute
                }
                showToast(
                    Component.m_237115_("dlc_manager.update.manager_title"),
                    Component.m_237115_("dlc_manager.pack_update.no_updates")
                )
            }
        }, "dlc-pack-update-check-manual")
        thread.start()
    }

    private fun hasPackUpdateRepoConfigured(): Boolean {
        val repoUrl = DlcConfig.getUpdateGitRepoUrl()
        return !repoUrl.isNullOrBlank()
    }

    /**
     * Every toast from this screen goes through DlcScreenCompat.addOrUpdatePeriodicNotification on
     * the client from m_91087_.
     */
    private fun showToast(title: Component, desc: Component) {
        val minecraft = Minecraft.m_91087_()
        DlcScreenCompat.addOrUpdatePeriodicNotification(minecraft.m_91300_(), title, desc)
    }

    /**
     * Draws a 4-pixel track 12 pixels in from the right edge and a thumb sized by the share of
     * visible rows, with a minimum of 12. Example: a 176-pixel track with 8 of 12 rows visible
     * gives a thumb of 117 and a travel of 59. At scrollIndex 2 of maxScroll 4, the thumb sits (2
     * / 4) * 59 = 29 below trackTop.
     */
    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        trackTop: Int,
        trackBottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }

        val barX = f_96543_ - 12
        val barWidth = 4
        val trackHeight = trackBottom - trackTop
        val thumbHeight = maxOf(12, trackHeight * maxVisible / totalLines)
        // Becomes 1 when the thumb's 12-pixel minimum is taller than the track.
        val thumbTravel = maxOf(1, trackHeight - thumbHeight)
        val thumbY = trackTop + ((scrollIndex.toFloat() / maxScroll) * thumbTravel).toInt()

        guiGraphics.m_280509_(barX, trackTop, barX + barWidth, trackBottom, 0xFF2B2B2B.toInt())
        guiGraphics.m_280509_(barX, thumbY, barX + barWidth, thumbY + thumbHeight, 0xFF6B6B6B.toInt())
    }

    companion object {
        /**
         * Null or blank becomes 1.0.0 and any other value is trimmed, so " 2.0 " and "2.0" compare
         * equal in formatUpdateRowLabel.
         */
        private fun normalizeVersion(value: String?): String {
            return if (value.isNullOrBlank()) "1.0.0" else value.trim()
        }

        private fun compactTransition(
            oldBase: String?,
            oldDlc: String?,
            newBase: String?,
            newDlc: String?
        ): Array<String> {
            val ob = normalizeVersion(oldBase)
            val od = normalizeVersion(oldDlc)
            val nb = normalizeVersion(if (newBase.isNullOrBlank()) ob else newBase)
            val nd = normalizeVersion(if (newDlc.isNullOrBlank()) od else newDlc)
            val baseChanged = ob != nb
            val dlcChanged = od != nd

            if (baseChanged && dlcChanged) {
                return arrayOf("$ob+$od", "$nb+$nd")
            }
            if (baseChanged) {
                return arrayOf(ob, nb)
            }
            if (dlcChanged) {
                return arrayOf(od, nd)
            }
            return arrayOf("$ob+$od", "$nb+$nd")
        }
    }

}
