/*
 * Lists DLC pack zip archives from the pack folder under the DLC root, grouped by pack identifier
 * with one shown version each, and lets the user stage installs, uninstalls, version choices,
 * deletions and reordering before applying them together. Staged work sits in pendingInstalls and
 * pendingUninstalls, while order is kept as an entry snapshot, a committed list and a live list
 * written to order.dc on each move. Apply, import and uninstall-on-delete run on worker threads
 * that publish progress through volatile fields and hand completion back through the client's
 * execute, which rescans and rebuilds the buttons. Drawing and hit-testing recompute row geometry
 * with matching formulas that must change together.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcFilePicker
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.pack.DlcPackArchive
import com.selladex.dlc_manager.client.pack.DlcPackCFResolver
import com.selladex.dlc_manager.client.pack.DlcPackInstallPlan
import com.selladex.dlc_manager.client.pack.DlcPackInstaller
import com.selladex.dlc_manager.client.pack.DlcPackMeta
import com.selladex.dlc_manager.client.pack.DlcPackMetadata
import com.selladex.dlc_manager.client.pack.DlcPackOrder
import com.selladex.dlc_manager.client.pack.DlcPackPackage
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.mojang.blaze3d.platform.NativeImage
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.Util
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.util.FormattedCharSequence

/**
 * parent is the screen shown again when leaving, and it may be null. The volatile fields are
 * shared with the worker threads this screen starts.
 */
class DlcPackManagerScreen(private val parent: Screen?) :
    DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.pack.manager_title")) {
    /**
     * Maps an identifier to the exact archive entry staged for install. Checks compare by identity
     * (===), so a staged entry only counts as pending while that same object is the one shown. A
     * rescan produces new objects, and refreshEntries re-stages them by key.
     */
    private val pendingInstalls = LinkedHashMap<String, PackArchiveEntry>()
    /**
     * Identifiers whose installed version is removed on apply. refreshEntries drops any that are
     * no longer installed.
     */
    private val pendingUninstalls = LinkedHashSet<String>()
    /**
     * One group per pack identifier, kept sorted by currentArchiveOrder. A row's on-screen index
     * is its index here, and selectedIndex and moveEntry rely on that.
     */
    private var archiveGroups: List<PackArchiveGroup> = emptyList()
    /**
     * Order as it stood when the screen opened or after the last commit. Cancelling restores it,
     * hasOrderChanges compares against it, and committedOrderIndex reads it as the baseline for
     * spotting swapped pairs.
     */
    private var entryArchiveOrder: List<String> = emptyList()
    /**
     * Order last treated as committed. Apply and order-only commits set it, and refreshEntries
     * rebuilds it from the saved file or from the live order.
     */
    private var committedArchiveOrder: List<String> = emptyList()
    /**
     * Live order of group order keys. moveEntry rebuilds it from archiveGroups and saves it at
     * once, so order.dc holds uncommitted moves until a commit or a cancel.
     */
    private var currentArchiveOrder: List<String> = emptyList()
    /**
     * Lets only the first refreshEntries capture entryArchiveOrder from the saved file. Later
     * refreshes replace it only when there are no unapplied order changes.
     */
    private var orderSnapshotInitialized = false
    /**
     * Installed pack metadata by identifier, read from meta.dc files under the DLC root's tmp/pack
     * folder and reloaded on each refresh.
     */
    private var installedByIdentifier: Map<String, DlcPackMeta> = emptyMap()
    /**
     * Remembered version choice per identifier, stored as an entry key. It survives rescans, so
     * the same version stays shown after a refresh.
     */
    private val selectedVersionByIdentifier = LinkedHashMap<String, String>()
    private var selectedIndex = -1
    /**
     * Identifier whose inline version dropdown is open, or null. Scrolling and most clicks clear
     * it.
     */
    private var versionDropdownIdentifier: String? = null
    private var scrollOffset = 0
    private var draggingScrollbar = false
    private var scrollbarDragOffset = 0.0
    /**
     * Key and time of the last row click, used to detect the double click that opens the homepage
     * link.
     */
    private var lastClickKey: String? = null
    private var lastClickAt = 0L
    private var status: Component? = null
    /**
     * Worker threads read cancelRequested and write progress while the client thread draws, which
     * is why these flags are volatile.
     */
    @Volatile private var busy = false
    /**
     * Read by checkCanceled and by the installer's cancel checker. For an apply, setting it alone
     * pauses; setting it together with cancelApplyRequested cancels.
     */
    @Volatile private var cancelRequested = false
    /**
     * Tells a real cancel apart from a pause when the apply worker catches the cancel exception.
     */
    @Volatile private var cancelApplyRequested = false
    /**
     * True while an apply is halted and waiting for resume or cancel. No worker runs in that
     * state, and busy stays true.
     */
    @Volatile private var paused = false
    @Volatile private var busyOperation = BusyOperation.NONE
    /**
     * Fraction from 0 to 1 for the progress bar, or any negative value for unknown progress, which
     * draws a moving pulse instead.
     */
    @Volatile private var operationProgress = -1f
    @Volatile private var operationStatus: Component? = null
    /**
     * Runtime-change consent given for the last apply, reused when a paused apply resumes.
     */
    private var pausedAllowRuntimeChanges = false
    /**
     * Reinstall set captured at pause time. The resumed run adds it to its own set, so packs the
     * first run already uninstalled are still reinstalled.
     */
    private val pausedReinstallIdentifiers = LinkedHashSet<String>()
    /**
     * Reinstall set of the running apply, published by the worker so pauseApplyOperation can copy
     * it on the client thread.
     */
    @Volatile private var activeReinstallIdentifiers: Set<String> = emptySet()
    /**
     * Incremented for each loaded icon, so every registered texture gets a distinct name under
     * dlc_pack_icon/.
     */
    private var iconTextureSerial = 0

    /**
     * Builds the bottom button row from the current state; rebuildPackWidgets leads here after
     * each change. The list is rescanned only when idle, because refreshEntries replaces
     * archiveGroups, which a running apply reads at its start and again at its end.
     */
    override fun m_7856_() {
        if (!busy) refreshEntries()
        m_169413_()
        val buttonWidth = 104
        val buttonHeight = 20
        val y = f_96544_ - 28
        // While busy, only two centred 104px buttons are shown. The first pauses, resumes or
        // cancels, and the second cancels an apply or goes back.
        if (busy) {
            val gap = 8
            val x = f_96543_ / 2 - buttonWidth - gap / 2
            // canResume implies installing, so the APPLY branches below also cover the paused
            // state.
            val canResume = paused && busyOperation == BusyOperation.APPLY
            val installing = busyOperation == BusyOperation.APPLY
            val cancel = Button.m_253074_(
                when {
                    // Label priority: resume when paused, "pausing" after a pause request
                    // (cancelRequested without cancelApplyRequested), pause while applying, then
                    // canceling or cancel for an import or a delete.
                    canResume -> Component.m_237115_("dlc_manager.pack.continue_install")
                    installing && cancelRequested && !cancelApplyRequested -> Component.m_237115_("dlc_manager.pack.pausing")
                    installing -> Component.m_237115_("dlc_manager.pack.pause_install")
                    cancelRequested -> Component.m_237115_("dlc_manager.pack.canceling")
                    else -> Component.m_237115_("dlc_manager.pack.cancel")
                },
            ) {
                when {
                    canResume -> resumePausedApply()
                    installing -> requestPauseApplyOperation()
                    else -> onBackOrCancel()
                }
            }.m_252987_(x, y, buttonWidth, buttonHeight).m_253136_()
            // f_93623_ is true when resuming is possible, or when no cancel is pending and the
            // operation is not a delete, since a delete cannot be interrupted.
            cancel.f_93623_ = canResume || (!cancelRequested && busyOperation != BusyOperation.DELETE)
            val back = Button.m_253074_(
                if (installing) Component.m_237115_("dlc_manager.pack.cancel_install") else Component.m_237115_("dlc_manager.pack.back"),
            ) {
                if (installing) requestCancelApplyOperation() else returnToParent()
            }.m_252987_(x + buttonWidth + gap, y, buttonWidth, buttonHeight).m_253136_()
            // The second button only does something during an apply, where it cancels instead of
            // pausing. For an import or a delete it stays off.
            back.f_93623_ = installing || canResume
            m_142416_(cancel)
            m_142416_(back)
            return
        }

        addCompleteButton()
        val gap = 8
        // Four 104px buttons with 8px gaps span 440px, centred on the screen width.
        val totalWidth = buttonWidth * 4 + gap * 3
        val startX = f_96543_ / 2 - totalWidth / 2
        val import = Button.m_253074_(Component.m_237115_("dlc_manager.pack.import")) { importPackArchive() }
            .m_252987_(startX, y, buttonWidth, buttonHeight)
            .m_253136_()
        import.f_93623_ = DlcConfig.isPackFuncOn() && !busy
        val importUrl = Button.m_253074_(Component.m_237115_("dlc_manager.pack.import_url")) {
            Minecraft.m_91087_().m_91152_(DlcPackUrlScreen(this))
        }.m_252987_(startX + buttonWidth + gap, y, buttonWidth, buttonHeight).m_253136_()
        importUrl.f_93623_ = DlcConfig.isPackFuncOn() && !busy
        val apply = Button.m_253074_(Component.m_237115_("dlc_manager.pack.apply")) { applyPendingChanges() }
            .m_252987_(startX + (buttonWidth + gap) * 2, y, buttonWidth, buttonHeight)
            .m_253136_()
        // Apply is usable only with staged installs, staged uninstalls or an unapplied order
        // change, and never while busy.
        apply.f_93623_ = DlcConfig.isPackFuncOn() && hasPendingChanges() && !busy
        val backLabel = if (busy) {
            Component.m_237115_("dlc_manager.pack.cancel")
        } else if (hasPendingChanges()) {
            Component.m_237115_("dlc_manager.pack.cancel_changes")
        } else {
            Component.m_237115_("dlc_manager.pack.back")
        }
        // With staged changes, this button discards them and restores the entry order before
        // leaving; see onBackOrCancel.
        val back = Button.m_253074_(backLabel) { onBackOrCancel() }
            .m_252987_(startX + (buttonWidth + gap) * 3, y, buttonWidth, buttonHeight)
            .m_253136_()
        back.f_93623_ = true
        m_142416_(import)
        m_142416_(importUrl)
        m_142416_(apply)
        m_142416_(back)
    }

    /**
     * Adds a small top-left button only when the pack feature is on and the remote manager reports
     * missing packs. Its width fits the label plus 8px, with a minimum of 76px.
     */
    private fun addCompleteButton() {
        if (!DlcConfig.isPackFuncOn() || !DlcRemoteManager.hasMissingDlcPacks()) {
            return
        }
        val label = Component.m_237115_("dlc_manager.pack.complete")
        val width = max(76, f_96547_.m_92852_(label) + 8)
        val button = Button.m_253074_(label) { openCompletePacks() }
            .m_252987_(12, 8, width, 16)
            .m_253136_()
        m_142416_(button)
    }

    /**
     * Collects the missing packs again at click time. If none remain, it only posts a status
     * message and does not open the download screen.
     */
    private fun openCompletePacks() {
        val missing = DlcRemoteManager.collectMissingDlcPacks()
        if (missing.isEmpty()) {
            status = Component.m_237115_("dlc_manager.pack.complete_none")
            rebuildPackWidgets()
            return
        }
        Minecraft.m_91087_().m_91152_(
            DlcRemoteDownloadScreen(
                this,
                missing,
                "dlcpack",
                Component.m_237115_("dlc_manager.pack.complete_title"),
            ),
        )
    }

    /**
     * While busy, only the progress view and the buttons are drawn. Otherwise the pack list is
     * drawn, or a notice when the pack feature is off.
     */
    override fun m_88315_(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, graphics, mouseX, mouseY, partialTick)
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 18, 0xFFFFFF)
        if (busy) {
            renderOperation(graphics)
            DlcScreenCompat.renderWidgets(this, graphics, mouseX, mouseY, partialTick)
            return
        }
        if (!DlcConfig.isPackFuncOn()) {
            graphics.m_280653_(
                f_96547_,
                Component.m_237115_("dlc_manager.pack.disabled"),
                f_96543_ / 2,
                f_96544_ / 2 - 8,
                0xFFCC66,
            )
        } else {
            renderPackList(graphics, mouseX, mouseY)
        }
        DlcScreenCompat.renderWidgets(this, graphics, mouseX, mouseY, partialTick)
    }

    /**
     * Title text comes from operationStatus, then status, then a generic applying text. For
     * example, progress 0.427 shows "43%" under the bar, and a negative progress shows "..."
     * instead.
     */
    private fun renderOperation(graphics: GuiGraphics) {
        val centerX = f_96543_ / 2
        var y = f_96544_ / 2 - 44
        val progressText = if (operationProgress >= 0.0f) {
            "${(operationProgress.coerceIn(0.0f, 1.0f) * 100.0f).roundToInt()}%"
        } else {
            "..."
        }
        graphics.m_280653_(
            f_96547_,
            formatOperationTitle(operationStatus ?: status ?: Component.m_237115_("dlc_manager.pack.applying"), operationProgress, progressText),
            centerX,
            y,
            0xE6E6E6,
        )
        y += 24
        drawProgressBar(graphics, centerX - 120, y, 240, 8, operationProgress)
        graphics.m_280137_(f_96547_, progressText, centerX, y + 14, 0xC8C8C8)
    }

    /**
     * Rows have different heights, so each row's y is the running sum of the earlier heights minus
     * scrollOffset. Rows lying entirely above the top are skipped, and the loop stops at the first
     * row starting at or below the bottom. The dropdown is drawn last so it overlaps later rows.
     */
    private fun renderPackList(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val left = getListLeft()
        val right = getListRight()
        val top = getListTop()
        graphics.m_280614_(
            f_96547_,
            Component.m_237110_("dlc_manager.pack.archive_count", archiveGroups.size),
            left,
            38,
            0xE6E6E6,
            false,
        )
        status?.let {
            graphics.m_280614_(f_96547_, it, left + 150, 38, 0xFFCC66, false)
        }
        if (archiveGroups.isEmpty()) {
            graphics.m_280653_(
                f_96547_,
                Component.m_237115_("dlc_manager.pack.none_archived"),
                f_96543_ / 2,
                top + 36,
                0x9A9A9A,
            )
            return
        }

        // Clamps first because the content height can shrink after a rescan or a window resize.
        clampScroll()
        var y = top - scrollOffset
        // The row area ends 4px before the scrollbar. The same rowRight formula appears in every
        // hit-test path.
        val rowRight = right - SCROLLBAR_WIDTH - 4
        graphics.m_280588_(left, top, rowRight, getListBottom())
        for (index in archiveGroups.indices) {
            if (y >= getListBottom()) break
            val group = archiveGroups[index]
            val rowHeight = rowHeight(group, rowRight)
            if (y + rowHeight > top) renderEntry(graphics, group, index, left, rowRight, y, rowHeight, mouseX, mouseY)
            y += rowHeight
        }
        graphics.m_280618_()
        drawScrollBar(graphics)
        renderVersionDropdown(graphics, mouseX, mouseY)
    }

    /**
     * Row layout from left to right: order buttons, a 32px icon, the text column, then the
     * action-button column. The background stops 4px short of rowHeight to leave a gap between
     * rows.
     */
    private fun renderEntry(
        graphics: GuiGraphics,
        group: PackArchiveGroup,
        index: Int,
        left: Int,
        right: Int,
        y: Int,
        rowHeight: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        val entry = group.displayEntry
        val selected = index == selectedIndex
        graphics.m_280509_(left, y, right, y + rowHeight - 4, if (selected) 0x66335566 else 0x55202020)
        drawOrderButtons(graphics, group, index, left + 4, y, rowHeight, mouseX, mouseY)

        val iconX = left + ORDER_BUTTON_WIDTH + 12
        val iconY = y + ROW_PADDING_TOP
        if (entry.iconTexture != null) {
            graphics.m_280411_(entry.iconTexture, iconX, iconY, ICON_SIZE, ICON_SIZE, 0f, 0f, entry.iconWidth, entry.iconHeight, entry.iconWidth, entry.iconHeight)
        } else {
            graphics.m_280509_(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, 0xFF3B3B3B.toInt())
            // Without an icon, the first letter of the name is drawn in upper case, or "P" when
            // the name is blank.
            val text = entry.displayNameText.ifBlank { "P" }
            graphics.m_280653_(f_96547_, Component.m_237113_(text.substring(0, 1).uppercase()), iconX + ICON_SIZE / 2, iconY + 12, 0xFFFFFF)
        }

        val textX = iconX + ICON_SIZE + 8
        // Reserves the 58px action column plus 18px of margin to the right of the text.
        val textRight = right - BUTTON_WIDTH - 18
        val homepagePrompt = homepagePrompt(entry)
        // The scaled homepage prompt may take at most half the text width, and the name wraps in
        // what remains minus a 12px gap. For example, with 300px of text width and a prompt
        // measuring 200px, scaling gives 170, capped to 150, so the name wraps at
        // 300-150-12=138px.
        val homepagePromptWidth = homepagePrompt?.let {
            val maxWidth = max(1, (textRight - textX) / 2)
            min((f_96547_.m_92852_(it) * HOMEPAGE_PROMPT_SCALE).roundToInt(), maxWidth)
        } ?: 0
        // The same width formulas appear in versionLineY and rowHeight. Changing one without the
        // others misplaces the version button's hit area or clips rows.
        val nameWidth = max(1, textRight - textX - if (homepagePrompt != null) homepagePromptWidth + HOMEPAGE_PROMPT_GAP else 0)
        var textY = y + ROW_PADDING_TOP
        textY = drawMultiline(graphics, entry.displayName, textX, textY, nameWidth, 0xFFFFFF) + 4
        if (homepagePrompt != null) {
            graphics.m_280168_().m_85836_()
            graphics.m_280168_().m_85841_(HOMEPAGE_PROMPT_SCALE, HOMEPAGE_PROMPT_SCALE, 1f)
            // Coordinates are divided by the scale so the prompt lands at the unscaled position.
            val scaledX = ((textRight - homepagePromptWidth) / HOMEPAGE_PROMPT_SCALE).roundToInt()
            val scaledY = ((y + ROW_PADDING_TOP + 1) / HOMEPAGE_PROMPT_SCALE).roundToInt()
            graphics.m_280614_(f_96547_, homepagePrompt, scaledX, scaledY, 0x8FA8C8, false)
            graphics.m_280168_().m_85849_()
        }
        // Author lines start 4px below the name block, and the version line follows them 4px
        // lower. versionLineY reproduces this running y.
        textY = drawAuthorLines(graphics, entry, textX, textY, textRight - textX, 0xC8C8C8) + 4
        drawVersionLine(graphics, group, textX, textY, textRight - textX, mouseX, mouseY)
        // The version line reserves a fixed 18px before the description starts.
        val descriptionY = textY + VERSION_LINE_HEIGHT
        drawMultiline(graphics, entry.description, textX, descriptionY, textRight - textX, 0xB0B0B0)

        val buttonX = right - BUTTON_WIDTH - 6
        drawActionButtons(graphics, group, buttonX, y, rowHeight, mouseX, mouseY)
    }

    private fun drawRowButton(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        label: Component,
        mouseX: Int,
        mouseY: Int,
    ) {
        drawSizedButton(graphics, x, y, BUTTON_WIDTH, label, mouseX, mouseY)
    }

    /**
     * Hover tests use half-open ranges, [x, x+width) and [y, y+16), matching the hit tests in
     * orderButtonAt and actionButtonAt.
     */
    private fun drawSizedButton(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        label: Component,
        mouseX: Int,
        mouseY: Int,
        textColor: Int = 0xFFFFFF,
    ) {
        val hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + BUTTON_HEIGHT
        graphics.m_280509_(x, y, x + width, y + BUTTON_HEIGHT, if (hovered) 0xFF5A5A5A.toInt() else 0xFF404040.toInt())
        graphics.m_280653_(f_96547_, label, x + width / 2, y + 4, textColor)
    }

    /**
     * The column is always centred as if both slots were present, so each arrow keeps its
     * position. The first row has no up arrow, and the last row has no down arrow.
     */
    private fun drawOrderButtons(
        graphics: GuiGraphics,
        group: PackArchiveGroup,
        index: Int,
        x: Int,
        rowY: Int,
        rowHeight: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        val y = centeredButtonColumnY(rowY, rowHeight, ORDER_BUTTON_SLOTS)
        if (canMoveUp(index)) {
            drawSizedButton(graphics, x, y, ORDER_BUTTON_WIDTH, Component.m_237113_("\u25B2"), mouseX, mouseY)
        }
        if (canMoveDown(index)) {
            drawSizedButton(graphics, x, y + BUTTON_HEIGHT + BUTTON_GAP, ORDER_BUTTON_WIDTH, Component.m_237113_("\u25BC"), mouseX, mouseY)
        }
    }

    /**
     * Buttons stack downward from the centred start, in the order actionButtons returns them, with
     * 4px gaps.
     */
    private fun drawActionButtons(
        graphics: GuiGraphics,
        group: PackArchiveGroup,
        x: Int,
        rowY: Int,
        rowHeight: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        val actions = actionButtons(group)
        val y = centeredButtonColumnY(rowY, rowHeight, actions.size)
        actions.forEachIndexed { actionIndex, action ->
            drawRowButton(graphics, x, y + actionIndex * (BUTTON_HEIGHT + BUTTON_GAP), actionLabel(group, action), mouseX, mouseY)
        }
    }

    /**
     * A pack with one version shows its version as plain text. With more versions, the value
     * becomes a button whose left edge sits 6px left of the text position, so the text itself
     * stays put.
     */
    private fun drawVersionLine(
        graphics: GuiGraphics,
        group: PackArchiveGroup,
        x: Int,
        y: Int,
        width: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        val entry = group.displayEntry
        val prefix = Component.m_237115_("dlc_manager.pack.version_prefix")
        val prefixWidth = f_96547_.m_92852_(prefix)
        val version = Component.m_237113_(entry.metadata.version)
        val valueX = x + prefixWidth + VERSION_VALUE_GAP
        graphics.m_280614_(f_96547_, prefix, x, y + 4, VERSION_BUTTON_TEXT_COLOR, false)
        if (group.versions.size <= 1) {
            graphics.m_280614_(f_96547_, version, valueX, y + 4, VERSION_BUTTON_TEXT_COLOR, false)
            return
        }
        drawSizedButton(
            graphics,
            valueX - VERSION_BUTTON_HORIZONTAL_PADDING,
            y,
            versionButtonWidth(group),
            versionButtonLabel(group),
            mouseX,
            mouseY,
            VERSION_BUTTON_TEXT_COLOR,
        )
    }

    /**
     * Returns the top of a vertically centred button column inside the row minus its 4px gap. For
     * example, with rowHeight 80 and two buttons: 2*16+4=36, and (76-36)/2=20 below the row top. A
     * column taller than the row starts at the row top.
     */
    private fun centeredButtonColumnY(rowY: Int, rowHeight: Int, buttonCount: Int): Int {
        if (buttonCount <= 0) return rowY + (rowHeight - 4) / 2
        val totalHeight = buttonCount * BUTTON_HEIGHT + (buttonCount - 1) * BUTTON_GAP
        return rowY + max(0, (rowHeight - 4 - totalHeight) / 2)
    }

    /**
     * Wraps text to the width (at least 1px), draws 10px per line, and returns the y just below
     * the last line.
     */
    private fun drawMultiline(
        graphics: GuiGraphics,
        text: Component,
        x: Int,
        y: Int,
        width: Int,
        color: Int,
    ): Int {
        val lines = f_96547_.m_92923_(text, max(1, width))
        lines.forEachIndexed { index, line ->
            graphics.m_280649_(f_96547_, line, x, y + index * 10, color, false)
        }
        return y + lines.size * 10
    }

    /**
     * Each line is a list of parts drawn side by side, advancing x by each part's measured width.
     * Returns the y just below the last line.
     */
    private fun drawAuthorLines(
        graphics: GuiGraphics,
        entry: PackArchiveEntry,
        x: Int,
        y: Int,
        width: Int,
        color: Int,
    ): Int {
        val lines = authorLines(entry, width)
        lines.forEachIndexed { lineIndex, line ->
            var lineX = x
            line.forEach { part ->
                graphics.m_280614_(f_96547_, part, lineX, y + lineIndex * 10, color, false)
                lineX += f_96547_.m_92852_(part)
            }
        }
        return y + lines.size * 10
    }

    /**
     * Staged states are checked first, then the comparison between this entry's version and the
     * installed one. The identity check makes pending labels appear only on the exact version that
     * was staged. A positive comparison is labelled upgrade, a negative one downgrade, and an
     * equal installed version offers uninstall.
     */
    private fun installButtonLabel(group: PackArchiveGroup): Component {
        val entry = group.displayEntry
        val installed = installedByIdentifier[entry.metadata.identifier]
        val packVersionComparison = if (installed != null) {
            DlcPackMetadata.compareVersionStrings(entry.metadata.version, installed.version)
        } else {
            0
        }
        return when {
            pendingInstalls[entry.metadata.identifier] === entry && installed == null -> Component.m_237115_("dlc_manager.pack.pending_install")
            pendingInstalls[entry.metadata.identifier] === entry && packVersionComparison > 0 -> Component.m_237115_("dlc_manager.pack.pending_upgrade")
            pendingInstalls[entry.metadata.identifier] === entry && packVersionComparison < 0 -> Component.m_237115_("dlc_manager.pack.pending_downgrade")
            pendingInstalls[entry.metadata.identifier] === entry -> Component.m_237115_("dlc_manager.pack.pending_install")
            pendingUninstalls.contains(entry.metadata.identifier) -> Component.m_237115_("dlc_manager.pack.pending_uninstall")
            installed != null && packVersionComparison == 0 -> Component.m_237115_("dlc_manager.pack.uninstall")
            installed != null && packVersionComparison > 0 -> Component.m_237115_("dlc_manager.pack.upgrade")
            installed != null -> Component.m_237115_("dlc_manager.pack.downgrade")
            else -> Component.m_237115_("dlc_manager.pack.install")
        }
    }

    /**
     * Handles wheel input over the list only while idle and scrollable. Each notch moves 24px (up
     * for a positive delta), is clamped to [0, maxScroll], and closes any open dropdown.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, delta: Double): Boolean {
        if (busy || archiveGroups.isEmpty() || mouseY < getListTop() || mouseY > getListBottom()) return false
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) return false
        versionDropdownIdentifier = null
        scrollOffset = max(0, min(maxScroll, scrollOffset + if (delta > 0) -SCROLL_STEP else SCROLL_STEP))
        return true
    }

    /**
     * Only left clicks while idle are handled here. An open dropdown gets the click first, then
     * the scrollbar, then the row under the pointer; anything else goes to the base handler.
     */
    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (busy || button != 0) return super.m_6375_(mouseX, mouseY, button)
        if (handleVersionDropdownClick(mouseX, mouseY)) return true
        if (isInsideScrollbar(mouseX, mouseY)) {
            versionDropdownIdentifier = null
            draggingScrollbar = true
            // Records where on the knob the click landed, so the knob does not jump when dragging
            // starts.
            scrollbarDragOffset = scrollbarDragOffset(mouseY)
            updateScrollFromMouse(mouseY)
            return true
        }

        val index = entryAt(mouseY)
        if (index !in archiveGroups.indices) return super.m_6375_(mouseX, mouseY, button)
        return handleEntryClick(archiveGroups[index], index, mouseX, mouseY)
    }

    /**
     * Keeps tracking the scrollbar while the button is held, even after the pointer leaves the
     * track.
     */
    override fun m_7979_(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (draggingScrollbar) {
            updateScrollFromMouse(mouseY)
            return true
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY)
    }

    /**
     * Ends any scrollbar drag when the button is released.
     */
    override fun m_6348_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        draggingScrollbar = false
        scrollbarDragOffset = 0.0
        return super.m_6348_(mouseX, mouseY, button)
    }

    /**
     * Hit zones are tested in a fixed order: order arrows, version button, action buttons, then a
     * plain row click counting toward a double click. A row that rowTop reports as not visible
     * consumes the click without acting.
     */
    private fun handleEntryClick(group: PackArchiveGroup, index: Int, mouseX: Double, mouseY: Double): Boolean {
        val entry = group.displayEntry
        selectedIndex = index
        val left = getListLeft()
        val right = getListRight()
        val rowRight = right - SCROLLBAR_WIDTH - 4
        val rowY = rowTop(index, rowRight) ?: return true
        val rowHeight = rowHeight(group, rowRight)
        val orderButtonX = left + 4
        val orderAction = orderButtonAt(index, orderButtonX, rowY, rowHeight, mouseX, mouseY)
        if (orderAction != null) {
            moveEntry(index, if (orderAction == RowAction.MOVE_UP) -1 else 1)
            return true
        }
        val versionButtonX = versionButtonX()
        // The version button toggles the inline dropdown when there is room above or below the
        // button. Otherwise, a separate version selection screen opens with this group's keys and
        // its installed version.
        if (versionButtonAt(group, versionButtonX, versionLineY(group, rowY, rowRight), mouseX, mouseY)) {
            if (canShowVersionDropdown(group, rowY, rowRight)) {
                versionDropdownIdentifier = if (versionDropdownIdentifier == group.identifier) null else group.identifier
            } else {
                versionDropdownIdentifier = null
                Minecraft.m_91087_().m_91152_(
                    DlcPackVersionSelectScreen(
                        this,
                        group.identifier,
                        group.displayEntry.displayName,
                        group.versions.map { it.key },
                        group.selectedVersionKey,
                        installedByIdentifier[group.identifier]?.version,
                    ),
                )
            }
            return true
        }
        val rowButtonX = rowRight - BUTTON_WIDTH - 6
        // Hit-testing uses the same x as drawActionButtons: rowRight minus the button width and
        // 6px.
        when (actionButtonAt(group, rowButtonX, rowY, rowHeight, mouseX, mouseY)) {
            RowAction.INSTALL -> {
                toggleInstall(group)
                return true
            }

            RowAction.DELETE -> {
                confirmDeleteArchive(group)
                return true
            }

            RowAction.FEEDBACK -> {
                confirmOpenLink(entry, "issue")
                return true
            }

            RowAction.SUPPORT -> {
                confirmOpenLink(entry, "sponsor")
                return true
            }

            RowAction.MOVE_UP, RowAction.MOVE_DOWN -> return true
            null -> Unit
        }

        // A second click on the same entry within 350 ms opens its homepage.
        val now = Util.m_137550_()
        // Keys include the archive path and version, so a click on the same row after switching
        // versions does not count as the second click.
        if (entry.key == lastClickKey && now - lastClickAt < 350L) {
            confirmOpenLink(entry, "homepage")
        }
        lastClickKey = entry.key
        lastClickAt = now
        rebuildPackWidgets()
        return true
    }

    /**
     * Cycles the staging for the shown version. A pending uninstall is undone; an installed shown
     * version becomes a pending uninstall; this exact staged entry is unstaged; anything else is
     * staged for install, replacing any other staged version of the identifier. For example, with
     * 1.0 installed and 1.2 shown, one click stages an upgrade and a second click unstages it.
     */
    private fun toggleInstall(group: PackArchiveGroup) {
        val entry = group.displayEntry
        val identifier = entry.metadata.identifier
        if (pendingUninstalls.remove(identifier)) {
            pendingInstalls.remove(identifier)
        } else if (isEntryCurrentlyInstalled(entry)) {
            pendingUninstalls.add(identifier)
            pendingInstalls.remove(identifier)
        } else if (pendingInstalls[identifier] === entry) {
            pendingInstalls.remove(identifier)
        } else {
            val installed = installedByIdentifier[identifier]
            if (installed != null && entry.metadata.version == installed.version) {
                pendingUninstalls.add(identifier)
                pendingInstalls.remove(identifier)
            } else {
                pendingInstalls[identifier] = entry
            }
        }
        rebuildPackWidgets()
    }

    /**
     * Whether the shown version is installed is decided before the confirm screen opens. That
     * result picks both the message and whether the delete uninstalls first.
     */
    private fun confirmDeleteArchive(group: PackArchiveGroup) {
        val entry = group.displayEntry
        val willUninstall = isEntryCurrentlyInstalled(entry)
        Minecraft.m_91087_().m_91152_(
            ConfirmScreen(
                { confirmed: Boolean ->
                    Minecraft.m_91087_().m_91152_(this)
                    if (confirmed) {
                        startDeleteArchive(group, willUninstall)
                    }
                },
                Component.m_237115_("dlc_manager.pack.delete_confirm_title"),
                Component.m_237110_(
                    if (willUninstall) "dlc_manager.pack.delete_confirm_uninstall" else "dlc_manager.pack.delete_confirm",
                    entry.displayName,
                ),
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo(),
            ),
        )
    }

    /**
     * Deleting an installed version runs on a worker thread: uninstall with progress, then remove
     * the file, then show a restart prompt. Deleting an archive that is not installed runs
     * directly on the client thread and reports success or failure in status.
     */
    private fun startDeleteArchive(group: PackArchiveGroup, willUninstall: Boolean) {
        val entry = group.displayEntry
        if (willUninstall) {
            setBusy(true, Component.m_237115_("dlc_manager.pack.operation_uninstalling"), BusyOperation.DELETE)
            Thread({
                try {
                    val installer = DlcPackInstaller(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                    installer.uninstall(entry.metadata.identifier) { _, progress ->
                        updateOperationProgress(Component.m_237115_("dlc_manager.pack.operation_uninstalling"), progress)
                    }
                    deleteArchiveFile(group)
                    finishBusy(Component.m_237110_("dlc_manager.pack.delete_uninstalled_success", entry.displayName), promptRestart = true)
                } catch (ex: Exception) {
                    finishBusy(Component.m_237110_("dlc_manager.pack.delete_failed", describeFailure(ex)), promptRestart = false)
                }
            }, "dlc-pack-delete").start()
            return
        }

        try {
            deleteArchiveFile(group)
            status = Component.m_237110_("dlc_manager.pack.delete_success", entry.displayName)
            refreshEntries()
            rebuildPackWidgets()
        } catch (ex: Exception) {
            status = Component.m_237110_("dlc_manager.pack.delete_failed", ex.message ?: ex.javaClass.simpleName)
        }
    }

    /**
     * Removes the file and clears staging for this identifier (the install only if it was this
     * entry). It then rewrites all three order lists so the group keeps its place under another
     * version's key, and saves the live order.
     */
    private fun deleteArchiveFile(group: PackArchiveGroup) {
        val entry = group.displayEntry
        Files.deleteIfExists(entry.archivePath)
        if (pendingInstalls[entry.metadata.identifier] === entry) pendingInstalls.remove(entry.metadata.identifier)
        pendingUninstalls.remove(entry.metadata.identifier)
        // Versions are sorted newest first, so the replacement is the newest remaining version. It
        // is null when this was the group's only archive.
        val replacementKey = group.versions.firstOrNull { it.key != entry.key }?.key
        currentArchiveOrder = replaceOrRemoveDeletedOrderKey(currentArchiveOrder, entry, replacementKey)
        committedArchiveOrder = replaceOrRemoveDeletedOrderKey(committedArchiveOrder, entry, replacementKey)
        entryArchiveOrder = replaceOrRemoveDeletedOrderKey(entryArchiveOrder, entry, replacementKey)
        saveLiveOrder(currentArchiveOrder)
    }

    /**
     * Keys of other packs are copied unchanged. A key for the deleted pack's identifier becomes
     * replacementKey if it was the deleted key, or stays as it is otherwise, each only while
     * replacementKey is not yet in the result. With no replacement, all of that identifier's keys
     * are dropped. For example, [a.zip#X@1, b.zip#Y@1] with replacement c.zip#X@2 becomes
     * [c.zip#X@2, b.zip#Y@1].
     */
    private fun replaceOrRemoveDeletedOrderKey(order: List<String>, entry: PackArchiveEntry, replacementKey: String?): List<String> {
        val result = ArrayList<String>(order.size)
        order.forEach { key ->
            if (orderKeyMatchesIdentifier(key, entry.metadata.identifier)) {
                if (replacementKey != null && result.none { it == replacementKey }) {
                    result.add(if (key == entry.key) replacementKey else key)
                }
            } else {
                result.add(key)
            }
        }
        return result
    }

    /**
     * A missing or blank link does nothing. The URL is shown in the prompt and opened only if
     * confirmed, after returning to this screen.
     */
    private fun confirmOpenLink(entry: PackArchiveEntry, key: String) {
        val url = entry.metadata.links[key]
        if (url.isNullOrBlank()) return
        Minecraft.m_91087_().m_91152_(
            ConfirmScreen(
                { confirmed: Boolean ->
                    Minecraft.m_91087_().m_91152_(this)
                    if (confirmed) {
                        Util.m_137581_().m_137646_(url)
                    }
                },
                Component.m_237115_("dlc_manager.pack.open_link_title"),
                Component.m_237110_("dlc_manager.pack.open_link_prompt", url),
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo(),
            ),
        )
    }

    private fun openLink(entry: PackArchiveEntry, key: String) {
        val url = entry.metadata.links[key]
        if (url.isNullOrBlank()) return
        Util.m_137581_().m_137646_(url)
    }

    private fun orderButtons(index: Int): List<RowAction> {
        return ArrayList<RowAction>(ORDER_BUTTON_SLOTS).apply {
            if (canMoveUp(index)) add(RowAction.MOVE_UP)
            if (canMoveDown(index)) add(RowAction.MOVE_DOWN)
        }
    }

    /**
     * INSTALL and DELETE are always present; FEEDBACK and SUPPORT appear only for non-blank issue
     * and sponsor links. The list order sets each button's vertical position, and
     * drawActionButtons, actionButtonAt and rowHeight all derive from this list.
     */
    private fun actionButtons(group: PackArchiveGroup): List<RowAction> {
        val entry = group.displayEntry
        return ArrayList<RowAction>(4).apply {
            add(RowAction.INSTALL)
            add(RowAction.DELETE)
            if (!entry.metadata.links["issue"].isNullOrBlank()) add(RowAction.FEEDBACK)
            if (!entry.metadata.links["sponsor"].isNullOrBlank()) add(RowAction.SUPPORT)
        }
    }

    private fun actionLabel(group: PackArchiveGroup, action: RowAction): Component {
        return when (action) {
            RowAction.INSTALL -> installButtonLabel(group)
            RowAction.DELETE -> Component.m_237115_("dlc_manager.pack.delete")
            RowAction.FEEDBACK -> Component.m_237115_("dlc_manager.pack.feedback")
            RowAction.SUPPORT -> Component.m_237115_("dlc_manager.pack.support_author")
            RowAction.MOVE_UP -> Component.m_237113_("\u25B2")
            RowAction.MOVE_DOWN -> Component.m_237113_("\u25BC")
        }
    }

    /**
     * Mirrors drawOrderButtons. The down arrow's area starts one button height plus the 4px gap
     * below the up arrow's slot, whether or not the up arrow exists.
     */
    private fun orderButtonAt(index: Int, x: Int, rowY: Int, rowHeight: Int, mouseX: Double, mouseY: Double): RowAction? {
        val y = centeredButtonColumnY(rowY, rowHeight, ORDER_BUTTON_SLOTS)
        if (canMoveUp(index) && mouseX >= x && mouseX < x + ORDER_BUTTON_WIDTH && mouseY >= y && mouseY < y + BUTTON_HEIGHT) {
            return RowAction.MOVE_UP
        }
        if (canMoveDown(index) && mouseX >= x && mouseX < x + ORDER_BUTTON_WIDTH && mouseY >= y + BUTTON_HEIGHT + BUTTON_GAP && mouseY < y + BUTTON_HEIGHT + BUTTON_GAP + BUTTON_HEIGHT) {
            return RowAction.MOVE_DOWN
        }
        return null
    }

    /**
     * Mirrors drawActionButtons and returns the action whose 58x16 area contains the pointer.
     */
    private fun actionButtonAt(group: PackArchiveGroup, x: Int, rowY: Int, rowHeight: Int, mouseX: Double, mouseY: Double): RowAction? {
        val actions = actionButtons(group)
        val y = centeredButtonColumnY(rowY, rowHeight, actions.size)
        actions.forEachIndexed { index, action ->
            val buttonY = y + index * (BUTTON_HEIGHT + BUTTON_GAP)
            if (mouseX >= x && mouseX < x + BUTTON_WIDTH && mouseY >= buttonY && mouseY < buttonY + BUTTON_HEIGHT) {
                return action
            }
        }
        return null
    }

    /**
     * Groups with a single version have no button, so their version text is never a hit.
     */
    private fun versionButtonAt(
        group: PackArchiveGroup,
        x: Int,
        y: Int,
        mouseX: Double,
        mouseY: Double,
    ): Boolean {
        if (group.versions.size <= 1) return false
        val width = versionButtonWidth(group)
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + BUTTON_HEIGHT
    }

    /**
     * Items are 18px tall and start 1px inside a border drawn one pixel outside the bounds. The
     * hovered item gets the lighter fill, and the selected one gets a darker fill when it is not
     * hovered.
     */
    private fun renderVersionDropdown(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val group = dropdownGroup() ?: return
        val bounds = versionDropdownBounds(group) ?: return
        graphics.m_280509_(bounds.x - 1, bounds.y - 1, bounds.x + bounds.width + 1, bounds.y + bounds.height + 1, 0xFF202020.toInt())
        graphics.m_280509_(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, 0xFF303030.toInt())
        group.versions.forEachIndexed { index, entry ->
            val itemY = bounds.y + 1 + index * VERSION_DROPDOWN_ITEM_HEIGHT
            val hovered = mouseX >= bounds.x && mouseX < bounds.x + bounds.width &&
                mouseY >= itemY && mouseY < itemY + VERSION_DROPDOWN_ITEM_HEIGHT
            val selected = entry.key == group.selectedVersionKey
            if (hovered || selected) {
                graphics.m_280509_(bounds.x + 1, itemY, bounds.x + bounds.width - 1, itemY + VERSION_DROPDOWN_ITEM_HEIGHT, if (hovered) 0xFF5A5A5A.toInt() else 0xFF454545.toInt())
            }
            graphics.m_280614_(
                f_96547_,
                versionOptionLabel(entry),
                bounds.x + VERSION_BUTTON_HORIZONTAL_PADDING,
                itemY + 5,
                VERSION_BUTTON_TEXT_COLOR,
                false,
            )
        }
    }

    /**
     * Returns true only when an item is picked. A click on the open group's own version button
     * leaves the dropdown open and returns false, so handleEntryClick can toggle it shut. Any
     * other click closes it and still falls through to normal handling.
     */
    private fun handleVersionDropdownClick(mouseX: Double, mouseY: Double): Boolean {
        val group = dropdownGroup() ?: return false
        val bounds = versionDropdownBounds(group)
        if (bounds != null &&
            mouseX >= bounds.x && mouseX < bounds.x + bounds.width &&
            mouseY >= bounds.y && mouseY < bounds.y + bounds.height
        ) {
            // Truncation toward zero maps the 1px top border to item 0. The bottom border pixel
            // gives an index past the list, so it selects nothing.
            val index = ((mouseY - bounds.y - 1) / VERSION_DROPDOWN_ITEM_HEIGHT).toInt()
            if (index in group.versions.indices) {
                val version = group.versions[index]
                versionDropdownIdentifier = null
                selectPackVersion(group.identifier, version.key)
                return true
            }
        }
        if (activeVersionButtonAt(group, mouseX, mouseY)) return false
        versionDropdownIdentifier = null
        return false
    }

    /**
     * Recomputes the button position for the group's current row, so a click on that button is not
     * taken as an outside click. Returns false when the row is off-screen.
     */
    private fun activeVersionButtonAt(group: PackArchiveGroup, mouseX: Double, mouseY: Double): Boolean {
        val index = archiveGroups.indexOfFirst { it.identifier == group.identifier }
        if (index < 0) return false
        val rowRight = getListRight() - SCROLLBAR_WIDTH - 4
        val rowY = rowTop(index, rowRight) ?: return false
        return versionButtonAt(group, versionButtonX(), versionLineY(group, rowY, rowRight), mouseX, mouseY)
    }

    /**
     * A stale identifier, or a group reduced to one version by a rescan, yields no dropdown.
     */
    private fun dropdownGroup(): PackArchiveGroup? {
        val identifier = versionDropdownIdentifier ?: return null
        return findGroup(identifier)?.takeIf { it.versions.size > 1 }
    }

    /**
     * Height is 18px per version plus 2, for example 56 for three versions. Width is the larger of
     * the button width and the widest option plus 12px. x is pulled left so the menu ends at
     * rowRight, but never past the list's left edge. y opens below when that fits inside the list,
     * otherwise above, never rising above the list top.
     */
    private fun versionDropdownBounds(group: PackArchiveGroup): VersionDropdownBounds? {
        val index = archiveGroups.indexOfFirst { it.identifier == group.identifier }
        if (index < 0) return null
        val rowRight = getListRight() - SCROLLBAR_WIDTH - 4
        val rowY = rowTop(index, rowRight) ?: return null
        if (!canShowVersionDropdown(group, rowY, rowRight)) return null
        val buttonX = versionButtonX()
        val buttonY = versionLineY(group, rowY, rowRight)
        val labelWidth = group.versions.maxOfOrNull { f_96547_.m_92852_(versionOptionLabel(it)) } ?: return null
        val width = max(versionButtonWidth(group), labelWidth + VERSION_BUTTON_HORIZONTAL_PADDING * 2)
        val height = group.versions.size * VERSION_DROPDOWN_ITEM_HEIGHT + 2
        val x = max(getListLeft(), min(buttonX, rowRight - width))
        // Open below the button when it fits, otherwise above it.
        val preferredY = buttonY + BUTTON_HEIGHT + 2
        val y = if (preferredY + height <= getListBottom()) preferredY else max(getListTop(), buttonY - height - 2)
        return VersionDropdownBounds(x, y, width, height)
    }

    /**
     * Applies the same below-or-above space test as versionDropdownBounds. When neither side fits,
     * handleEntryClick opens the separate version screen instead.
     */
    private fun canShowVersionDropdown(group: PackArchiveGroup, rowY: Int, rowRight: Int): Boolean {
        val buttonY = versionLineY(group, rowY, rowRight)
        val height = group.versions.size * VERSION_DROPDOWN_ITEM_HEIGHT + 2
        val spaceBelow = getListBottom() - (buttonY + BUTTON_HEIGHT + 2)
        val spaceAbove = buttonY - 2 - getListTop()
        return height <= spaceBelow || height <= spaceAbove
    }

    /**
     * The installed version is wrapped in the "current" text, so the button width changes with the
     * install state.
     */
    private fun versionButtonLabel(group: PackArchiveGroup): Component {
        val entry = group.displayEntry
        val version = Component.m_237113_(entry.metadata.version)
        return if (isInstalledVersion(entry)) Component.m_237110_("dlc_manager.pack.version_current_short", version) else version
    }

    private fun versionOptionLabel(entry: PackArchiveEntry): Component {
        val version = Component.m_237113_(entry.metadata.version)
        return if (isInstalledVersion(entry)) Component.m_237110_("dlc_manager.pack.version_current_short", version) else version
    }

    private fun versionButtonWidth(group: PackArchiveGroup): Int {
        return f_96547_.m_92852_(versionButtonLabel(group)) + VERSION_BUTTON_HORIZONTAL_PADDING * 2
    }

    /**
     * Depends only on the list's left edge, not on the row. The text column starts 70px right of
     * that edge, and the 6px value gap and 6px padding cancel out, leaving the button at the text
     * start plus the prefix width.
     */
    private fun versionButtonX(): Int {
        val textX = getListLeft() + ORDER_BUTTON_WIDTH + 12 + ICON_SIZE + 8
        val prefixWidth = f_96547_.m_92852_(Component.m_237115_("dlc_manager.pack.version_prefix"))
        return textX + prefixWidth + VERSION_VALUE_GAP - VERSION_BUTTON_HORIZONTAL_PADDING
    }

    /**
     * Reproduces renderEntry's running y to get the top of the version line: top padding 6, name
     * lines times 10 plus 4, then author lines times 10 plus 4. It must follow any layout change
     * made in renderEntry and rowHeight.
     */
    private fun versionLineY(group: PackArchiveGroup, rowY: Int, rowRight: Int): Int {
        val entry = group.displayEntry
        val textX = getListLeft() + ORDER_BUTTON_WIDTH + 12 + ICON_SIZE + 8
        val textRight = rowRight - BUTTON_WIDTH - 18
        val homepagePrompt = homepagePrompt(entry)
        val homepagePromptWidth = homepagePrompt?.let {
            val maxWidth = max(1, (textRight - textX) / 2)
            min((f_96547_.m_92852_(it) * HOMEPAGE_PROMPT_SCALE).roundToInt(), maxWidth)
        } ?: 0
        val nameWidth = max(1, textRight - textX - if (homepagePrompt != null) homepagePromptWidth + HOMEPAGE_PROMPT_GAP else 0)
        var y = rowY + ROW_PADDING_TOP
        y += max(1, f_96547_.m_92923_(entry.displayName, nameWidth).size) * 10 + 4
        y += authorLines(entry, textRight - textX).size * 10 + 4
        return y
    }

    /**
     * Moves a group one step by removing and reinserting it, rebuilds the live order from the
     * groups, and writes it straight to order.dc. The move stays uncommitted until Apply, and
     * cancelling writes the entry order back. The selection follows the moved row, which is
     * scrolled into view.
     */
    private fun moveEntry(index: Int, direction: Int) {
        val target = index + direction
        if (target !in archiveGroups.indices) return
        val updated = ArrayList(archiveGroups)
        val moved = updated.removeAt(index)
        updated.add(target, moved)
        archiveGroups = updated
        currentArchiveOrder = collectArchiveKeys(archiveGroups)
        saveLiveOrder(currentArchiveOrder)
        selectedIndex = target
        ensureSelectionVisible()
        rebuildPackWidgets()
    }

    /**
     * The file chooser runs on the client thread, and only the copy runs on a worker. A cancel
     * seen after the copy deletes the copied archive. The finish step rescans, so a new archive
     * appears in the list.
     */
    private fun importPackArchive() {
        if (!DlcConfig.isPackFuncOn()) {
            status = Component.m_237115_("dlc_manager.pack.disabled")
            return
        }
        val source = DlcFilePicker.pickUpdateZip(Component.m_237115_("dlc_manager.pack.import").string) ?: return
        setBusy(true, Component.m_237115_("dlc_manager.pack.importing"), BusyOperation.IMPORT)
        updateOperationProgress(Component.m_237115_("dlc_manager.pack.importing"), -1.0f)
        Thread({
            var temporary: Path? = null
            try {
                checkCanceled()
                temporary = copyArchiveToPackRoot(source)
                checkCanceled()
                finishBusy(Component.m_237110_("dlc_manager.pack.import_staged", temporary.fileName.toString()))
            } catch (_: DlcDownloadService.DownloadCanceledException) {
                try {
                    if (temporary != null) Files.deleteIfExists(temporary)
                } catch (_: IOException) {
                }
                finishBusy(Component.m_237115_("dlc_manager.pack.canceled"))
            } catch (ex: Exception) {
                finishBusy(Component.m_237110_("dlc_manager.pack.import_failed", ex.message ?: ex.javaClass.simpleName))
            }
        }, "dlc-pack-import-copy").start()
    }

    /**
     * Public entry for adding an archive that is already in place. A null path leaves the screen
     * unchanged.
     */
    fun importDownloadedPack(zip: Path?) {
        if (zip != null) {
            status = Component.m_237110_("dlc_manager.pack.import_staged", zip.fileName.toString())
            refreshEntries()
            rebuildPackWidgets()
        }
    }

    /**
     * The copy keeps the source file name, defaulting to pack.zip and appending .zip when that
     * ending is missing, and it replaces any archive with the same name. When the source already
     * is that target, the copy is skipped.
     */
    private fun copyArchiveToPackRoot(source: Path): Path {
        val packRoot = DlcPaths.dlcRoot().resolve("pack")
        Files.createDirectories(packRoot)
        var archiveName = source.fileName?.toString() ?: "pack.zip"
        if (!archiveName.lowercase().endsWith(".zip")) archiveName += ".zip"
        val target = packRoot.resolve(archiveName)
        if (source.toAbsolutePath().normalize() != target.toAbsolutePath().normalize()) {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
        return target
    }

    /**
     * An order-only change is committed directly, with no worker and no restart. Otherwise the
     * replacement confirm (if any) and then the runtime confirm (if any) must be accepted before
     * the worker starts. Declining either one returns to the list with staging intact.
     */
    private fun applyPendingChanges() {
        if (!hasPendingChanges() || busy) return
        if (!hasPackOperationChanges()) {
            commitCurrentOrderWithoutRestart()
            return
        }
        val replacementText = buildReplacementConfirmText()
        if (replacementText != null) {
            Minecraft.m_91087_().m_91152_(
                ConfirmScreen(
                    { confirmed: Boolean ->
                        Minecraft.m_91087_().m_91152_(this)
                        if (confirmed) {
                            continueApplyAfterReplacementConfirm()
                        }
                    },
                    Component.m_237115_("dlc_manager.pack.apply_confirm_title"),
                    Component.m_237113_(replacementText),
                    DlcConfirmUtil.confirmYes(),
                    DlcConfirmUtil.confirmNo(),
                ),
            )
            return
        }
        continueApplyAfterReplacementConfirm()
    }

    /**
     * Accepting the runtime confirm is what sets allowRuntimeChanges. When no runtime issue is
     * found, the apply starts with strict options.
     */
    private fun continueApplyAfterReplacementConfirm() {
        val runtimeConfirmText = buildRuntimeConfirmText()
        if (runtimeConfirmText != null) {
            Minecraft.m_91087_().m_91152_(
                ConfirmScreen(
                    { confirmed: Boolean ->
                        Minecraft.m_91087_().m_91152_(this)
                        if (confirmed) startApplyPendingChanges(allowRuntimeChanges = true)
                    },
                    Component.m_237115_("dlc_manager.pack.runtime_confirm_title"),
                    Component.m_237113_(runtimeConfirmText),
                    DlcConfirmUtil.confirmYes(),
                    DlcConfirmUtil.confirmNo(),
                ),
            )
            return
        }

        startApplyPendingChanges(allowRuntimeChanges = false)
    }

    /**
     * Makes the live order both the committed and the entry order and saves it, leaving no order
     * change pending.
     */
    private fun commitCurrentOrderWithoutRestart() {
        committedArchiveOrder = currentArchiveOrder.toList()
        entryArchiveOrder = committedArchiveOrder.toList()
        DlcPackOrder.save(packOrderPath(), committedArchiveOrder)
        status = Component.m_237115_("dlc_manager.pack.order_applied")
        rebuildPackWidgets()
    }

    /**
     * The worker clears staging only after every step has succeeded. A DownloadCanceledException
     * pauses the apply unless cancelApplyRequested is set. Any other failure finishes with its
     * message, and the rescan in finishBusy keeps the staging that still applies.
     */
    private fun startApplyPendingChanges(allowRuntimeChanges: Boolean) {
        pausedAllowRuntimeChanges = allowRuntimeChanges
        setBusy(true, Component.m_237115_("dlc_manager.pack.applying"), BusyOperation.APPLY)
        updateOperationProgress(Component.m_237115_("dlc_manager.pack.applying"), 0.0f)
        Thread({
            try {
                val installer = DlcPackInstaller(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                applyOrderedChanges(installer, allowRuntimeChanges)
                pendingUninstalls.clear()
                pendingInstalls.clear()
                pausedReinstallIdentifiers.clear()
                activeReinstallIdentifiers = emptySet()
                finishBusy(Component.m_237115_("dlc_manager.pack.apply_success"), promptRestart = true)
            } catch (_: DlcDownloadService.DownloadCanceledException) {
                if (cancelApplyRequested) {
                    finishBusy(Component.m_237115_("dlc_manager.pack.canceled"))
                } else {
                    pauseApplyOperation()
                }
            } catch (ex: Exception) {
                finishBusy(Component.m_237110_("dlc_manager.pack.apply_failed", describeFailure(ex)))
            }
        }, "dlc-pack-apply").start()
    }

    /**
     * Works on one effective entry per group, in live order. Phase one uninstalls, from top to
     * bottom and once per identifier, every installed pack that is staged for uninstall or must be
     * reinstalled. Phase two installs staged entries and reinstalls. The order is committed only
     * after both phases finish.
     */
    private fun applyOrderedChanges(installer: DlcPackInstaller, allowRuntimeChanges: Boolean) {
        val ordered = archiveGroups.sortedBy { orderIndex(it.orderKey) }.map { effectiveApplyEntry(it) }
        val reinstallIdentifiers = LinkedHashSet<String>(collectAffectedReinstallIdentifiers(ordered))
        // Merging the paused set here lets the display mode and the install check below see the
        // paused run's reinstalls too.
        reinstallIdentifiers += pausedReinstallIdentifiers
        activeReinstallIdentifiers = reinstallIdentifiers.toSet()
        val displayMode = determineOperationDisplayMode(reinstallIdentifiers)
        val hasUninstall = ordered.any { entry ->
            val identifier = entry.metadata.identifier
            isEntryCurrentlyInstalled(entry) && (pendingUninstalls.contains(identifier) || reinstallIdentifiers.contains(identifier))
        }
        // The uninstall phase takes the first 35% of the progress bar when present.
        val installOffset = if (hasUninstall) 0.35f else 0.0f
        val installSpan = if (hasUninstall) 0.65f else 1.0f
        val uninstalledIdentifiers = LinkedHashSet<String>()

        ordered.forEach { entry ->
            val identifier = entry.metadata.identifier
            // uninstalledIdentifiers guards against one identifier being uninstalled twice in this
            // pass.
            if (!uninstalledIdentifiers.contains(identifier) && isEntryCurrentlyInstalled(entry) && (pendingUninstalls.contains(identifier) || reinstallIdentifiers.contains(identifier))) {
                checkCanceled()
                updateOperationProgress(operationStatusFor(displayMode, entry), -1.0f)
                installer.uninstall(identifier) { message, progress ->
                    updateOperationProgress(operationStatusFor(displayMode, entry, message), normalizePhaseProgress(0.0f, 0.35f, progress))
                }
                uninstalledIdentifiers.add(identifier)
            }
        }

        // Installs run from the bottom of the list to the top.
        val installedIdentifiers = LinkedHashSet<String>()
        // Skips identifiers already installed in this loop or staged for uninstall.
        for (index in ordered.indices.reversed()) {
            val entry = ordered[index]
            val identifier = entry.metadata.identifier
            if (installedIdentifiers.contains(identifier) || pendingUninstalls.contains(identifier)) continue
            // Reinstalls only qualify when the entry's version is the installed one. After the
            // uninstall phase, installedByIdentifier still holds the pre-apply state, so that
            // check keeps working; a pause refreshes it, so a paused run's reinstall that is no
            // longer installed was uninstalled by that run and qualifies too.
            if (pendingInstalls[identifier] === entry || (reinstallIdentifiers.contains(identifier) && (isEntryCurrentlyInstalled(entry) ||
                    (pausedReinstallIdentifiers.contains(identifier) && !installedByIdentifier.containsKey(identifier))))) {
                // Each install maps its own progress from 0 to 1 into the phase's slice. With an
                // uninstall phase, half of one pack shows 0.35+0.5*0.65=0.675, and the bar
                // restarts from 0.35 for the next pack.
                checkCanceled()
                updateOperationProgress(operationStatusFor(displayMode, entry), installOffset)
                installArchive(installer, entry, allowRuntimeChanges, displayMode, installOffset, installSpan)
                installedIdentifiers.add(identifier)
            }
        }

        checkCanceled()
        // A cancel caught at this last check leaves the committed and entry order lists as they
        // were.
        committedArchiveOrder = finalAppliedOrder()
        currentArchiveOrder = committedArchiveOrder.toList()
        entryArchiveOrder = committedArchiveOrder.toList()
        DlcPackOrder.save(packOrderPath(), committedArchiveOrder)
    }

    /**
     * Picks the version the apply acts on: the staged entry, else the installed version if its
     * archive exists, else the shown one. An installed pack whose row shows another version is
     * therefore still handled as its installed version.
     */
    private fun effectiveApplyEntry(group: PackArchiveGroup): PackArchiveEntry {
        pendingInstalls[group.identifier]?.let { return it }
        val installedVersion = installedByIdentifier[group.identifier]?.version
        if (installedVersion != null) {
            group.versions.firstOrNull { it.metadata.version == installedVersion }?.let { return it }
        }
        return group.displayEntry
    }

    /**
     * Builds the order saved after apply. Each group in live order is represented by the key of
     * the version it ends with: the staged install, the newest version after an uninstall, or its
     * current orderKey. Groups absent from the live order are appended, and duplicate keys are
     * skipped.
     */
    private fun finalAppliedOrder(): List<String> {
        val groups = archiveGroups.associateBy { it.identifier }
        val result = ArrayList<String>()
        currentArchiveOrder.forEach { key ->
            val identifier = identifierFromOrderKey(key) ?: return@forEach
            val group = groups[identifier] ?: return@forEach
            val resultKey = pendingInstalls[identifier]?.key
                ?: if (pendingUninstalls.contains(identifier)) group.versions.first().key else group.orderKey
            if (result.none { it == resultKey }) result.add(resultKey)
        }
        archiveGroups.forEach { group ->
            val resultKey = pendingInstalls[group.identifier]?.key
                ?: if (pendingUninstalls.contains(group.identifier)) group.versions.first().key else group.orderKey
            if (result.none { it == resultKey }) result.add(resultKey)
        }
        return result
    }

    /**
     * A staged install over an installed pack counts as both kinds of work. For example, only
     * pending uninstalls gives UNINSTALLING, only fresh installs gives INSTALLING, and a
     * replacement or any reinstall gives APPLYING.
     */
    private fun determineOperationDisplayMode(reinstallIdentifiers: Set<String>): OperationDisplayMode {
        val hasInstallWork = pendingInstalls.isNotEmpty() || reinstallIdentifiers.isNotEmpty()
        val hasReplacementInstalls = pendingInstalls.keys.any { installedByIdentifier.containsKey(it) }
        val hasUninstallWork = pendingUninstalls.isNotEmpty() || reinstallIdentifiers.isNotEmpty() || hasReplacementInstalls
        return when {
            hasUninstallWork && !hasInstallWork -> OperationDisplayMode.UNINSTALLING
            hasInstallWork && !hasUninstallWork -> OperationDisplayMode.INSTALLING
            else -> OperationDisplayMode.APPLYING
        }
    }

    /**
     * A pack must be reinstalled when it shares an output file with another pack that will end up
     * installed and their relative order changed, or when the lower one is newly installed (it
     * would otherwise land on top). Both packs of such a pair are marked. For example, if A and B
     * both write the same config file and A is moved above B, both are reinstalled.
     */
    private fun collectAffectedReinstallIdentifiers(ordered: List<PackArchiveEntry>): Set<String> {
        // Only packs that will be installed after the apply take part: staged installs of this
        // exact entry or already installed versions, minus staged uninstalls.
        val finalEntries = ordered.filter { entry ->
            val identifier = entry.metadata.identifier
            !pendingUninstalls.contains(identifier) && (pendingInstalls[identifier] === entry || isEntryCurrentlyInstalled(entry))
        }
        val affected = LinkedHashSet<String>()
        for (i in finalEntries.indices) {
            for (j in i + 1 until finalEntries.size) {
                val left = finalEntries[i]
                val right = finalEntries[j]
                if (!packsHaveFileConflict(left, right)) continue
                // Here right is lower in the list than left, because finalEntries keeps the live
                // order.
                if (pairOrderChanged(left, right) || !isEntryCurrentlyInstalled(right)) {
                    affected.add(left.metadata.identifier)
                    affected.add(right.metadata.identifier)
                }
            }
        }
        return affected
    }

    /**
     * Each call extracts both archives again through inspectArchiveFiles. The left side is checked
     * first, so a pack with no files skips the second extraction.
     */
    private fun packsHaveFileConflict(left: PackArchiveEntry, right: PackArchiveEntry): Boolean {
        val leftFiles = inspectArchiveFiles(left)
        if (leftFiles.isEmpty()) return false
        val rightFiles = inspectArchiveFiles(right)
        return leftFiles.any { it in rightFiles }
    }

    /**
     * The baseline is entryArchiveOrder. A key missing from it counts as changed, which includes a
     * version switch, since keys carry the version. For example, with baseline [B, A] and live
     * order [A, B], A's index 1 exceeds B's index 0, so the pair has changed.
     */
    private fun pairOrderChanged(left: PackArchiveEntry, right: PackArchiveEntry): Boolean {
        val leftCommittedIndex = committedOrderIndex(left.key)
        val rightCommittedIndex = committedOrderIndex(right.key)
        if (leftCommittedIndex < 0 || rightCommittedIndex < 0) return true
        return leftCommittedIndex > rightCommittedIndex
    }

    /**
     * True only when the entry's version string equals the installed one. A null entry or an
     * uninstalled identifier gives false.
     */
    private fun isEntryCurrentlyInstalled(entry: PackArchiveEntry?): Boolean {
        if (entry == null) return false
        val installed = installedByIdentifier[entry.metadata.identifier] ?: return false
        return entry.metadata.version == installed.version
    }

    private fun isInstalledVersion(entry: PackArchiveEntry): Boolean {
        return installedByIdentifier[entry.metadata.identifier]?.version == entry.metadata.version
    }

    /**
     * Extracts the archive to a staging folder, validates the pack, and returns the relative paths
     * of the merged install plan, including resolved manifest targets. An invalid pack throws
     * IOException. Staging removal sits in the finally block, so it runs on every path.
     */
    private fun inspectArchiveFiles(entry: PackArchiveEntry): Set<String> {
        var staging: Path? = null
        return try {
            staging = DlcPackArchive.extractToStaging(entry.archivePath, DlcPaths.dlcRoot()).stagingDir
            val result = DlcPackPackage.inspect(staging)
            val pack = result.pack
            if (!result.valid || pack == null) throw IOException(result.error ?: "invalid DLC Pack")
            val plan = DlcPackInstallPlan.build(pack, DlcPaths.gameDir(), DlcPaths.dlcRoot())
            DlcPackInstallPlan.merge(plan, DlcPackCFResolver.resolveManifestTargets(pack), DlcPaths.gameDir(), DlcPaths.dlcRoot()).files
                .mapTo(LinkedHashSet()) { it.relativePath }
        } finally {
            DlcPackArchive.deleteRecursive(staging)
        }
    }

    /**
     * Produces one line per shown entry staged to replace an installed version, worded as an
     * upgrade, a downgrade or a same-version replace. Returns null when there are none, which
     * skips the confirm screen.
     */
    private fun buildReplacementConfirmText(): String? {
        val lines = ArrayList<String>()
        archiveGroups.forEach { group ->
            val entry = group.displayEntry
            if (pendingInstalls[entry.metadata.identifier] !== entry) return@forEach
            val installed = installedByIdentifier[entry.metadata.identifier] ?: return@forEach
            val packVersionComparison = DlcPackMetadata.compareVersionStrings(entry.metadata.version, installed.version)
            lines += when {
                packVersionComparison > 0 -> Component.m_237110_(
                    "dlc_manager.pack.apply_confirm_upgrade",
                    entry.displayNameText,
                    installed.version,
                    entry.metadata.version,
                ).string

                packVersionComparison < 0 -> Component.m_237110_(
                    "dlc_manager.pack.apply_confirm_downgrade",
                    entry.displayNameText,
                    installed.version,
                    entry.metadata.version,
                ).string

                else -> Component.m_237110_(
                    "dlc_manager.pack.apply_confirm_replace",
                    entry.displayNameText,
                    installed.version,
                ).string
            }
        }
        return lines.takeIf { it.isNotEmpty() }?.joinToString(separator = "\n")
    }

    /**
     * Runs on the client thread and extracts every staged archive. Invalid packs, blocking
     * precheck issues and exceptions also become lines, so they surface in this confirm, though
     * installArchive still rejects blocking issues later. Only runtime-confirmation issues produce
     * the per-pack runtime line. Returns null when nothing was found.
     */
    private fun buildRuntimeConfirmText(): String? {
        val lines = ArrayList<String>()
        val installer = DlcPackInstaller(DlcPaths.gameDir(), DlcPaths.dlcRoot())
        for (group in archiveGroups) {
            val entry = group.displayEntry
            if (pendingInstalls[entry.metadata.identifier] !== entry) continue
            var staging: Path? = null
            try {
                staging = DlcPackArchive.extractToStaging(entry.archivePath, DlcPaths.dlcRoot()).stagingDir
                val result = DlcPackPackage.inspect(staging)
                val pack = result.pack
                if (!result.valid || pack == null) {
                    lines += result.error ?: "invalid DLC Pack"
                    continue
                }
                val precheck = installer.precheck(pack)
                if (precheck.hasBlockingIssues()) {
                    lines += DlcConfirmUtil.describePackBlockingPrecheck(precheck)
                    continue
                }
                if (precheck.requiresRuntimeConfirmation()) {
                    lines += Component.m_237110_("dlc_manager.pack.runtime_confirm_entry", entry.displayNameText, DlcConfirmUtil.describePackBlockingPrecheck(precheck)).string
                }
            } catch (ex: Exception) {
                lines += describeFailure(ex)
            } finally {
                DlcPackArchive.deleteRecursive(staging)
            }
        }
        return lines.takeIf { it.isNotEmpty() }?.joinToString(separator = "\n\n")
    }

    /**
     * Extracts and prechecks the pack again at install time rather than relying on the earlier
     * confirm. Runtime-confirmation issues fail the install unless consent was given. The options
     * carry a cancel checker that reads cancelRequested, and they map installer progress into the
     * install phase's slice of the bar.
     */
    private fun installArchive(
        installer: DlcPackInstaller,
        entry: PackArchiveEntry,
        allowRuntimeChanges: Boolean,
        displayMode: OperationDisplayMode,
        installOffset: Float,
        installSpan: Float,
    ) {
        var staging: Path? = null
        try {
            staging = DlcPackArchive.extractToStaging(entry.archivePath, DlcPaths.dlcRoot()).stagingDir
            val result = DlcPackPackage.inspect(staging)
            val pack = result.pack
            if (!result.valid || pack == null) throw IOException(result.error ?: "invalid DLC Pack")
            val precheck = installer.precheck(pack)
            if (precheck.hasBlockingIssues() || (precheck.requiresRuntimeConfirmation() && !allowRuntimeChanges)) {
                throw IOException(DlcConfirmUtil.describePackBlockingPrecheck(precheck))
            }
            // replaceExisting comes from the installed state loaded before the apply began.
            val replaceExisting = installedByIdentifier.containsKey(pack.metadata.identifier)
            val baseOptions = if (allowRuntimeChanges) {
                DlcPackInstaller.InstallOptions.applyConfirmedRuntimeChanges()
            } else {
                DlcPackInstaller.InstallOptions.strict()
            }
            val options = baseOptions
                .withCancelChecker { cancelRequested }
                .withProgressListener { message, progress ->
                    updateOperationProgress(operationStatusFor(displayMode, entry, message), normalizePhaseProgress(installOffset, installSpan, progress))
                }
            installer.install(pack, replaceExisting, options)
        } finally {
            DlcPackArchive.deleteRecursive(staging)
        }
    }

    /**
     * Reuses the download service's cancel exception, so the apply and import catch blocks handle
     * pause and cancel through one type.
     */
    private fun checkCanceled() {
        if (cancelRequested) throw DlcDownloadService.DownloadCanceledException("canceled")
    }

    /**
     * Negative progress becomes -1 (unknown); other values are clamped to the 0-1 range first. For
     * example, offset 0.35, span 0.65 and progress 1.2 give 1.0.
     */
    private fun normalizePhaseProgress(offset: Float, span: Float, progress: Float): Float {
        return if (progress < 0.0f) -1.0f else offset + progress.coerceIn(0.0f, 1.0f) * span
    }

    /**
     * Only the selecting_source message replaces the text. Any other installer message is dropped,
     * and the phase text chosen by displayMode is shown instead.
     */
    private fun operationStatusFor(displayMode: OperationDisplayMode, entry: PackArchiveEntry, message: String? = null): Component {
        return when (message) {
            "dlc_manager.pack.selecting_source" -> Component.m_237115_("dlc_manager.pack.selecting_source")
            else -> when (displayMode) {
                OperationDisplayMode.UNINSTALLING -> Component.m_237115_("dlc_manager.pack.operation_uninstalling")
                OperationDisplayMode.INSTALLING -> Component.m_237115_("dlc_manager.pack.operation_installing")
                OperationDisplayMode.APPLYING -> Component.m_237115_("dlc_manager.pack.operation_applying")
            }
        }
    }

    /**
     * Strips trailing periods, ideographic full stops and ellipsis characters, then appends a
     * full-width colon and the percentage, or "..." when progress is unknown. For example,
     * "Applying..." at 0.5 becomes "Applying", a full-width colon, then "50%".
     */
    private fun formatOperationTitle(message: Component, progress: Float, progressText: String): Component {
        val text = message.string.trimEnd('.', '\u3002', '\u2026')
        return if (progress >= 0.0f) Component.m_237113_("$text\uFF1A$progressText") else Component.m_237113_("$text...")
    }

    /**
     * Falls back to the exception's class name when its message is null or blank.
     */
    private fun describeFailure(ex: Exception): String = ex.message?.takeIf { it.isNotBlank() } ?: ex.javaClass.simpleName

    /**
     * Starting an operation resets the cancel and pause flags and sets progress to unknown. In
     * both directions, status mirrors the message and the buttons are rebuilt.
     */
    private fun setBusy(value: Boolean, message: Component?, operation: BusyOperation = BusyOperation.NONE) {
        if (value) {
            cancelRequested = false
            cancelApplyRequested = false
            paused = false
            busyOperation = operation
            operationProgress = -1f
            operationStatus = message
        } else {
            paused = false
            busyOperation = BusyOperation.NONE
        }
        busy = value
        status = message
        rebuildPackWidgets()
    }

    /**
     * Can be called from a worker, because every state change runs in a task passed to the
     * client's execute. The rescan re-stages whatever is still pending, and a restart prompt
     * follows when requested.
     */
    private fun finishBusy(message: Component?, promptRestart: Boolean = false) {
        Minecraft.m_91087_().execute {
            busy = false
            cancelRequested = false
            cancelApplyRequested = false
            paused = false
            busyOperation = BusyOperation.NONE
            operationProgress = -1.0f
            operationStatus = null
            pausedAllowRuntimeChanges = false
            status = message
            refreshEntries()
            rebuildPackWidgets()
            if (promptRestart) showRestartPrompt()
        }
    }

    /**
     * Keeps busy true with paused set, so the screen shows resume and cancel. It copies the
     * worker's reinstall set for the resumed run and rescans, so the installed state reflects what
     * the interrupted run already changed.
     */
    private fun pauseApplyOperation() {
        Minecraft.m_91087_().execute {
            busy = true
            cancelRequested = false
            cancelApplyRequested = false
            paused = true
            busyOperation = BusyOperation.APPLY
            operationProgress = -1.0f
            operationStatus = Component.m_237115_("dlc_manager.pack.paused")
            status = operationStatus
            pausedReinstallIdentifiers.clear()
            pausedReinstallIdentifiers.addAll(activeReinstallIdentifiers)
            refreshEntries()
            rebuildPackWidgets()
        }
    }

    /**
     * Clears the paused state and starts a new apply with the consent remembered from the first
     * run. The new run recomputes its work from the rescanned state plus
     * pausedReinstallIdentifiers.
     */
    private fun resumePausedApply() {
        if (!paused || busyOperation != BusyOperation.APPLY) return
        val allowRuntimeChanges = pausedAllowRuntimeChanges
        busy = false
        paused = false
        cancelRequested = false
        cancelApplyRequested = false
        busyOperation = BusyOperation.NONE
        startApplyPendingChanges(allowRuntimeChanges)
    }

    /**
     * Pausing only raises cancelRequested. The worker stops at its next cancel check and pauses,
     * because cancelApplyRequested is false. The request is ignored while another cancel or pause
     * is already pending.
     */
    private fun requestPauseApplyOperation() {
        if (busyOperation != BusyOperation.APPLY || cancelRequested) return
        cancelApplyRequested = false
        cancelRequested = true
        status = Component.m_237115_("dlc_manager.pack.pausing")
        operationStatus = status
        rebuildPackWidgets()
    }

    /**
     * A paused apply has no worker, so it finishes at once. A running apply is flagged and ends
     * through its cancel exception.
     */
    private fun requestCancelApplyOperation() {
        if (busyOperation != BusyOperation.APPLY) return
        cancelApplyRequested = true
        if (paused) {
            finishBusy(Component.m_237115_("dlc_manager.pack.canceled"))
        } else {
            cancelRequested = true
            status = Component.m_237115_("dlc_manager.pack.canceling")
            operationStatus = status
            rebuildPackWidgets()
        }
    }

    /**
     * Accepting calls m_91395_ on the client; declining returns to this screen.
     */
    private fun showRestartPrompt() {
        val minecraft = Minecraft.m_91087_()
        minecraft.m_91152_(
            ConfirmScreen(
                { confirmed: Boolean ->
                    if (confirmed) {
                        minecraft.m_91395_()
                    } else {
                        minecraft.m_91152_(this)
                    }
                },
                Component.m_237115_("dlc_manager.title"),
                Component.m_237115_("dlc_manager.pack.restart_prompt"),
                Component.m_237115_("dlc_manager.restart_now"),
                Component.m_237115_("dlc_manager.restart_later"),
            ),
        )
    }

    /**
     * While busy, a paused apply is cancelled, a delete cannot be interrupted, and anything else
     * gets a cancel request, which for an apply means a pause. When idle with staged changes,
     * staging is dropped and the entry order is restored and written back, undoing the moves saved
     * during the session.
     */
    private fun onBackOrCancel() {
        if (busy) {
            if (paused && busyOperation == BusyOperation.APPLY) {
                requestCancelApplyOperation()
                return
            }
            if (busyOperation == BusyOperation.DELETE) return
            cancelRequested = true
            status = if (busyOperation == BusyOperation.APPLY) {
                Component.m_237115_("dlc_manager.pack.pausing")
            } else {
                Component.m_237115_("dlc_manager.pack.canceling")
            }
            operationStatus = status
            rebuildPackWidgets()
            return
        }
        if (hasPendingChanges()) {
            pendingInstalls.clear()
            pendingUninstalls.clear()
            currentArchiveOrder = entryArchiveOrder.toList()
            committedArchiveOrder = entryArchiveOrder.toList()
            saveLiveOrder(entryArchiveOrder)
            sortArchiveGroupsByCurrentOrder()
            returnToParent()
            return
        }
        returnToParent()
    }

    /**
     * Resets the busy flags and frees icon textures before switching to the parent. It does not
     * wait for any worker.
     */
    private fun returnToParent() {
        busy = false
        paused = false
        cancelRequested = false
        cancelApplyRequested = false
        busyOperation = BusyOperation.NONE
        activeReinstallIdentifiers = emptySet()
        releaseIconTextures()
        Minecraft.m_91087_().m_91152_(parent)
    }

    /**
     * True only when idle or paused.
     */
    override fun m_6913_(): Boolean = !busy || paused

    /**
     * When paused, leaves directly, dropping the paused apply without calling finishBusy. When
     * idle, behaves like the back button. While an operation runs, does nothing.
     */
    override fun m_7379_() {
        if (paused) returnToParent() else if (!busy) onBackOrCancel()
    }

    /**
     * Public so the version selection screen can report a choice. Unknown identifiers or keys are
     * ignored. Switching versions drops any staged install or uninstall for that identifier, so
     * staging starts fresh for the newly shown version.
     */
    fun selectPackVersion(identifier: String, versionKey: String) {
        val group = findGroup(identifier) ?: return
        val selected = group.versions.firstOrNull { it.key == versionKey } ?: return
        versionDropdownIdentifier = null
        selectedVersionByIdentifier[identifier] = selected.key
        pendingInstalls.remove(identifier)
        pendingUninstalls.remove(identifier)
        archiveGroups = archiveGroups.map { current ->
            if (current.identifier == identifier) current.copy(selectedVersionKey = selected.key) else current
        }
        rebuildPackWidgets()
    }

    /**
     * The order of steps matters. Staged install keys are saved before the groups are replaced,
     * textures are released, and incompatible packs are auto-uninstalled before the installed
     * state is read; only then are archives scanned and the order reconciled. Staged installs
     * survive only when the same key is shown and not yet installed, and staged uninstalls only
     * while the pack is still installed.
     */
    private fun refreshEntries() {
        val oldPendingInstallKeys = pendingInstalls.mapValues { it.value.key }
        releaseIconTextures()
        uninstallIncompatibleInstalledPacks()
        installedByIdentifier = loadInstalledPacks()
        val scannedGroups = scanPackArchives()
        val savedOrder = DlcPackOrder.load(packOrderPath())
        // With unapplied moves, the live order becomes the base so a rescan keeps them.
        // entryArchiveOrder is left alone, so cancelling still restores the original order.
        val useCurrentAsBase = currentArchiveOrder.isNotEmpty() && hasOrderChanges()
        val normalizedSavedOrder = normalizeGroupOrder(savedOrder, scannedGroups)
        if (!orderSnapshotInitialized) {
            entryArchiveOrder = normalizedSavedOrder.toList()
            orderSnapshotInitialized = true
        }
        committedArchiveOrder = if (useCurrentAsBase) {
            normalizeGroupOrder(currentArchiveOrder, scannedGroups)
        } else {
            normalizedSavedOrder
        }
        if (!useCurrentAsBase) {
            entryArchiveOrder = committedArchiveOrder.toList()
        }
        // Writes the reconciled order back, dropping keys of vanished archives and adding keys for
        // new ones.
        saveLiveOrder(committedArchiveOrder)
        currentArchiveOrder = committedArchiveOrder
        archiveGroups = scannedGroups
        normalizeGroupSelections()
        sortArchiveGroupsByCurrentOrder()
        pendingInstalls.clear()
        archiveGroups.forEach { group ->
            val entry = group.displayEntry
            if (!isEntryCurrentlyInstalled(entry) && entry.key == oldPendingInstallKeys[entry.metadata.identifier]) {
                pendingInstalls[entry.metadata.identifier] = entry
            }
        }
        pendingUninstalls.removeIf { !installedByIdentifier.containsKey(it) }
        // Clamps the selection after the list has shrunk, using -1 when the list is empty.
        if (selectedIndex >= archiveGroups.size) selectedIndex = if (archiveGroups.isEmpty()) -1 else archiveGroups.size - 1
        clampScroll()
    }

    /**
     * order.dc in the dlc_manager folder of the platform config directory.
     */
    private fun packOrderPath() = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("order.dc")

    private fun saveLiveOrder(order: List<String>) {
        DlcPackOrder.save(packOrderPath(), order)
    }

    /**
     * Returns the path relative to the pack root with forward slashes, for example sub/a.zip. When
     * relativize rejects the pair, the bare file name is used instead.
     */
    private fun archiveOrderPath(archive: Path): String {
        val packRoot = DlcPaths.dlcRoot().resolve("pack").toAbsolutePath().normalize()
        return try {
            packRoot.relativize(archive.toAbsolutePath().normalize()).toString().replace('\\', '/')
        } catch (_: IllegalArgumentException) {
            archive.fileName.toString()
        }
    }

    private fun collectArchiveKeys(groups: List<PackArchiveGroup>) = groups.map { it.orderKey }

    /**
     * Unknown keys sort last. sortedBy is stable, so ties keep their scan order.
     */
    private fun orderIndex(key: String): Int {
        val index = currentArchiveOrder.indexOf(key)
        return if (index < 0) Int.MAX_VALUE else index
    }

    /**
     * Returns -1 when the key is not in the entry snapshot.
     */
    private fun committedOrderIndex(key: String) = entryArchiveOrder.indexOf(key)

    private fun sortArchiveGroupsByCurrentOrder() {
        archiveGroups = archiveGroups.sortedBy { orderIndex(it.orderKey) }
    }

    /**
     * Only regular .zip files directly inside the pack folder count, matched and sorted
     * case-insensitively by name. Archives that fail inspection are skipped. A listing failure
     * yields whatever was gathered so far, which may be nothing.
     */
    private fun scanPackArchives(): List<PackArchiveGroup> {
        val packRoot = DlcPaths.dlcRoot().resolve("pack")
        try {
            Files.createDirectories(packRoot)
        } catch (_: IOException) {
        }
        if (!Files.isDirectory(packRoot)) return emptyList()

        val out = ArrayList<PackArchiveEntry>()
        try {
            Files.list(packRoot).use { stream ->
                stream.filter { Files.isRegularFile(it) }
                    .filter { it.fileName.toString().lowercase().endsWith(".zip") }
                    .sorted { a, b -> a.fileName.toString().lowercase().compareTo(b.fileName.toString().lowercase()) }
                    .forEach { archive -> inspectArchive(archive)?.let(out::add) }
            }
        } catch (_: Exception) {
        }
        return groupArchiveEntries(out)
    }

    /**
     * Groups keep first-seen order, and within a group versions are newest first, with ties broken
     * by archive path ignoring case. The installed version, or the newest when none is installed,
     * supplies the group's orderKey. The shown version is the remembered choice (matched by key or
     * version string), or else that same entry. For example, with 1.2 and 1.0 present and 1.0
     * installed, 1.0's key orders the group.
     */
    private fun groupArchiveEntries(entries: List<PackArchiveEntry>): List<PackArchiveGroup> {
        val grouped = LinkedHashMap<String, MutableList<PackArchiveEntry>>()
        entries.forEach { entry -> grouped.getOrPut(entry.metadata.identifier) { ArrayList() }.add(entry) }
        return grouped.map { (identifier, values) ->
            // Newest version first, then by archive path.
            values.sortWith { a, b ->
                val versionCompare = DlcPackMetadata.compareVersionStrings(b.metadata.version, a.metadata.version)
                if (versionCompare != 0) versionCompare else a.archiveOrderPath.compareTo(b.archiveOrderPath, ignoreCase = true)
            }
            val installedVersion = installedByIdentifier[identifier]?.version
            val sticky = if (installedVersion != null) values.firstOrNull { it.metadata.version == installedVersion } ?: values.first() else values.first()
            val selectedVersion = selectedVersionByIdentifier[identifier]
            val selected = values.firstOrNull { it.key == selectedVersion || it.metadata.version == selectedVersion } ?: sticky
            PackArchiveGroup(identifier, values, sticky.key, selected.key)
        }
    }

    /**
     * Forgets choices for identifiers that are no longer present and stores each group's resolved
     * key back, so the map only holds keys that exist.
     */
    private fun normalizeGroupSelections() {
        val identifiers = archiveGroups.mapTo(HashSet()) { it.identifier }
        selectedVersionByIdentifier.keys.removeIf { it !in identifiers }
        archiveGroups = archiveGroups.map { group ->
            val selectedVersion = selectedVersionByIdentifier[group.identifier]
            val selected = group.versions.firstOrNull { it.key == selectedVersion || it.metadata.version == selectedVersion } ?: group.displayEntry
            selectedVersionByIdentifier[group.identifier] = selected.key
            group.copy(selectedVersionKey = selected.key)
        }
    }

    /**
     * Each saved key is mapped by identifier to the group's current orderKey, so a position
     * survives a changed archive name or version. Duplicates and unknown identifiers are dropped,
     * and groups absent from the saved order are appended in scan order.
     */
    private fun normalizeGroupOrder(savedOrder: Collection<String>?, groups: List<PackArchiveGroup>): List<String> {
        val out = ArrayList<String>()
        savedOrder?.forEach { key ->
            val identifier = identifierFromOrderKey(key) ?: return@forEach
            val group = groups.firstOrNull { it.identifier == identifier } ?: return@forEach
            if (out.none { it == group.orderKey }) out.add(group.orderKey)
        }
        groups.forEach { group ->
            if (out.none { it == group.orderKey }) out.add(group.orderKey)
        }
        return out
    }

    private fun orderKeyMatchesIdentifier(key: String, identifier: String): Boolean {
        return identifierFromOrderKey(key) == identifier
    }

    // Order keys have the form "<archive path>#<identifier>@<version>".
    private fun identifierFromOrderKey(key: String): String? {
        if (key.isBlank()) return null
        val versionSeparator = key.lastIndexOf('@')
        val identifierSeparator = key.lastIndexOf('#')
        if (identifierSeparator < 0 || versionSeparator <= identifierSeparator + 1) return null
        return key.substring(identifierSeparator + 1, versionSeparator).ifBlank { null }
    }

    private fun findGroup(identifier: String): PackArchiveGroup? {
        return archiveGroups.firstOrNull { it.identifier == identifier }
    }

    /**
     * The staging folder is deleted after reading, so the icon is loaded into a texture before
     * that happens. Authors fall back to a localized unknown text. An invalid pack or any
     * exception gives null, and scanPackArchives then skips the archive.
     */
    private fun inspectArchive(archive: Path): PackArchiveEntry? {
        var staging: Path? = null
        return try {
            staging = DlcPackArchive.extractToStaging(archive, DlcPaths.dlcRoot()).stagingDir
            val result = DlcPackPackage.inspect(staging)
            val pack = result.pack
            if (!result.valid || pack == null) return null
            // Passed as the language to the metadata's displayNameComponent and
            // descriptionComponent.
            val language = Minecraft.m_91087_().f_91066_.f_92075_
            val authors = pack.metadata.authors.ifEmpty { listOf(Component.m_237115_("dlc_manager.pack.unknown_author").string) }
            val icon = loadIconTexture(pack.iconFile)
            PackArchiveEntry(
                archive.toAbsolutePath().normalize(),
                archiveOrderPath(archive),
                pack.metadata,
                pack.metadata.displayNameComponent(language),
                pack.metadata.descriptionComponent(language),
                DlcTextFormatter.parse(authors.joinToString(", ")),
                authors,
                icon?.location,
                icon?.width ?: 0,
                icon?.height ?: 0,
            )
        } catch (_: Exception) {
            null
        } finally {
            DlcPackArchive.deleteRecursive(staging)
        }
    }

    /**
     * Decodes the image and registers it under a fresh dlc_pack_icon/<serial> name. Once the
     * texture is created the image belongs to it, so on failure only an image not yet handed over
     * is closed.
     */
    private fun loadIconTexture(iconFile: Path?): IconTexture? {
        if (iconFile == null || !Files.isRegularFile(iconFile)) return null
        var image: NativeImage? = null
        try {
            image = Files.newInputStream(iconFile).use { NativeImage.m_85058_(it) } ?: return null
            val width = image.m_84982_()
            val height = image.m_85084_()
            val texture = DynamicTexture(image)
            // The texture now owns the image.
            image = null
            iconTextureSerial += 1
            val location = Minecraft.m_91087_().m_91097_().m_118490_("dlc_pack_icon/$iconTextureSerial", texture)
            return IconTexture(location, width, height)
        } catch (_: Exception) {
            image?.close()
            return null
        }
    }

    /**
     * Releases every version's registered icon and then empties the list. refreshEntries and
     * returnToParent call this before the groups are dropped, so no textures stay registered.
     */
    private fun releaseIconTextures() {
        archiveGroups.forEach { group ->
            group.versions.forEach { entry ->
                entry.iconTexture?.let { Minecraft.m_91087_().m_91097_().m_118513_(it) }
            }
        }
        archiveGroups = emptyList()
    }

    /**
     * Each subfolder of tmp/pack under the DLC root whose meta.dc loads adds one entry by
     * identifier, and a later folder with the same identifier replaces an earlier one. A listing
     * error leaves whatever was read so far.
     */
    private fun loadInstalledPacks(): Map<String, DlcPackMeta> {
        val root = DlcPaths.dlcRoot().resolve("tmp").resolve("pack")
        val out = HashMap<String, DlcPackMeta>()
        if (!Files.isDirectory(root)) return out
        try {
            Files.list(root).use { stream ->
                stream.filter { Files.isDirectory(it) }.forEach { packDir ->
                    DlcPackMeta.load(packDir.resolve("meta.dc"))?.let { meta ->
                        out[meta.identifier] = meta
                    }
                }
            }
        } catch (_: Exception) {
        }
        return out
    }

    /**
     * Reports the number of packs removed, or the failure, through status instead of throwing.
     */
    private fun uninstallIncompatibleInstalledPacks() {
        try {
            val reports = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot()).uninstallIncompatibleForCurrentVersion()
            if (reports.isNotEmpty()) {
                status = Component.m_237110_("dlc_manager.pack.auto_uninstalled_incompatible", reports.size)
            }
        } catch (ex: Exception) {
            status = Component.m_237110_("dlc_manager.pack.auto_uninstall_failed", ex.message ?: ex.javaClass.simpleName)
        }
    }

    private fun hasPendingChanges() = hasPackOperationChanges() || hasOrderChanges()

    private fun hasPackOperationChanges() = pendingInstalls.isNotEmpty() || pendingUninstalls.isNotEmpty()

    private fun hasOrderChanges() = currentArchiveOrder != entryArchiveOrder

    private fun canMoveUp(index: Int) = index > 0

    /**
     * False for the last row and for indices outside the list.
     */
    private fun canMoveDown(index: Int) = index in archiveGroups.indices && index < archiveGroups.size - 1

    /**
     * The list is at most 470px wide, centred, with 14px margins. For example, at a width of 400,
     * left is 14 and right is 386.
     */
    private fun getListLeft() = max(14, f_96543_ / 2 - 235)

    private fun getListRight() = min(f_96543_ - 14, f_96543_ / 2 + 235)

    private fun getListTop() = 54

    /**
     * The list stays at least 96px tall, even in short windows.
     */
    private fun getListBottom() = max(getListTop() + 96, f_96544_ - 42)

    /**
     * Zero when all rows fit.
     */
    private fun getMaxScroll() = max(0, totalContentHeight() - (getListBottom() - getListTop()))

    private fun clampScroll() {
        scrollOffset = max(0, min(getMaxScroll(), scrollOffset))
    }

    /**
     * Scrolls so the selected row's top aligns with the list top when the row sits above, or its
     * bottom with the list bottom when it sits below. rowTop returns null for a row with no
     * visible part, and then nothing scrolls.
     */
    private fun ensureSelectionVisible() {
        if (selectedIndex < 0) return
        val rowRight = getListRight() - SCROLLBAR_WIDTH - 4
        val rowY = rowTop(selectedIndex, rowRight) ?: return
        if (rowY < getListTop()) {
            scrollOffset = rowContentTop(selectedIndex, rowRight)
        } else {
            val rowHeight = rowHeight(archiveGroups[selectedIndex], rowRight)
            if (rowY + rowHeight > getListBottom()) {
                scrollOffset = rowContentTop(selectedIndex, rowRight) + rowHeight - (getListBottom() - getListTop())
            }
        }
        clampScroll()
    }

    /**
     * The scrollbar exists only when the list can scroll; its track spans the list height at the
     * right edge.
     */
    private fun isInsideScrollbar(mouseX: Double, mouseY: Double): Boolean {
        if (getMaxScroll() <= 0) return false
        val left = getListRight() - SCROLLBAR_WIDTH
        return mouseX >= left && mouseX <= left + SCROLLBAR_WIDTH && mouseY >= getListTop() && mouseY <= getListBottom()
    }

    /**
     * Maps the knob top (pointer minus grip offset) over the free travel onto the scroll offset.
     * For example, a 200px track with a 50px knob leaves 150px of travel; a knob top 75px down is
     * 0.5, so with maxScroll 300 the offset becomes 150.
     */
    private fun updateScrollFromMouse(mouseY: Double) {
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) return
        val trackHeight = max(1, getListBottom() - getListTop())
        val knobHeight = scrollBarHeight(trackHeight)
        val maxKnobTravel = max(1, trackHeight - knobHeight)
        val relative = (mouseY - getListTop() - scrollbarDragOffset).coerceIn(0.0, maxKnobTravel.toDouble()) / maxKnobTravel.toDouble()
        scrollOffset = (relative * maxScroll).roundToInt().coerceIn(0, maxScroll)
    }

    /**
     * Grabbing the knob keeps the grip point. A click elsewhere on the track centres the knob on
     * the pointer.
     */
    private fun scrollbarDragOffset(mouseY: Double): Double {
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) return 0.0
        val trackHeight = max(1, getListBottom() - getListTop())
        val knobHeight = scrollBarHeight(trackHeight)
        val maxKnobTravel = max(1, trackHeight - knobHeight)
        val knobTop = getListTop() + (maxKnobTravel * (scrollOffset.toDouble() / maxScroll.toDouble())).roundToInt()
        return if (mouseY in knobTop.toDouble()..(knobTop + knobHeight).toDouble()) mouseY - knobTop else knobHeight / 2.0
    }

    /**
     * The knob position uses the same formula as scrollbarDragOffset, so drawing and dragging
     * agree.
     */
    private fun drawScrollBar(graphics: GuiGraphics) {
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) return
        val trackHeight = max(1, getListBottom() - getListTop())
        val knobHeight = scrollBarHeight(trackHeight)
        val maxKnobTravel = max(1, trackHeight - knobHeight)
        val knobTop = getListTop() + (maxKnobTravel * (scrollOffset.toDouble() / maxScroll.toDouble())).roundToInt()
        val left = getListRight() - SCROLLBAR_WIDTH
        graphics.m_280509_(left, getListTop(), left + SCROLLBAR_WIDTH, getListBottom(), 0x663A3F48)
        graphics.m_280509_(left, knobTop, left + SCROLLBAR_WIDTH, knobTop + knobHeight, 0xFF8A95A8.toInt())
    }

    /**
     * Knob height is the track height times the visible fraction, at least 18px and at most the
     * whole track. For example, a 200px track over 800px of rows gives a 50px knob.
     */
    private fun scrollBarHeight(trackHeight: Int): Int {
        val contentHeight = max(trackHeight, totalContentHeight())
        return min(max(18, trackHeight * trackHeight / max(1, contentHeight)), trackHeight)
    }

    /**
     * With unknown progress, a 24px pulse moves with Util.m_137550_() divided by 12, wraps every
     * bar width, and is clipped at the right end.
     */
    private fun drawProgressBar(graphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val filled = if (progress >= 0.0f) (width * progress.coerceIn(0.0f, 1.0f)).roundToInt() else 0
        graphics.m_280509_(x, y, x + width, y + height, 0xFF2B2B2B.toInt())
        if (progress < 0.0f) {
            // Unknown progress: a pulse slides across the bar.
            val pulseWidth = 24
            val pulseX = ((Util.m_137550_() / 12L) % width).toInt()
            graphics.m_280509_(x + min(pulseX, width - pulseWidth), y, x + min(pulseX + pulseWidth, width), y + height, 0xFF66CCFF.toInt())
        } else {
            graphics.m_280509_(x, y, x + filled, y + height, 0xFF66CCFF.toInt())
        }
    }

    /**
     * Called from worker threads; the two fields are volatile and are set one after the other.
     */
    private fun updateOperationProgress(message: Component?, progress: Float) {
        operationStatus = message
        operationProgress = progress
    }

    private fun trimToWidth(text: Component, width: Int): FormattedCharSequence {
        if (f_96547_.m_92852_(text) <= width) return text.m_7532_()
        return f_96547_.m_92923_(text, max(1, width)).firstOrNull() ?: FormattedCharSequence.f_13691_
    }

    /**
     * Row height is the tallest of the text block, the action column (at least one button) and the
     * icon with top padding, plus 8px, and never less than 80. For example, one name line, one
     * author line and two description lines give 6+10+4+10+4+18+4+20=76; with four buttons (76px)
     * the row is 84px.
     */
    private fun rowHeight(group: PackArchiveGroup, rowRight: Int): Int {
        val entry = group.displayEntry
        val textX = getListLeft() + ORDER_BUTTON_WIDTH + 12 + ICON_SIZE + 8
        val textRight = rowRight - BUTTON_WIDTH - 18
        val textWidth = max(1, textRight - textX)
        val homepagePrompt = homepagePrompt(entry)
        val homepagePromptWidth = homepagePrompt?.let {
            val maxWidth = max(1, textWidth / 2)
            min((f_96547_.m_92852_(it) * HOMEPAGE_PROMPT_SCALE).roundToInt(), maxWidth)
        } ?: 0
        val nameWidth = max(1, textWidth - if (homepagePrompt != null) homepagePromptWidth + HOMEPAGE_PROMPT_GAP else 0)
        val nameHeight = max(1, f_96547_.m_92923_(entry.displayName, nameWidth).size) * 10
        val authorHeight = authorLines(entry, textWidth).size * 10
        val descriptionHeight = max(1, f_96547_.m_92923_(entry.description, textWidth).size) * 10
        val textHeight = ROW_PADDING_TOP + nameHeight + 4 + authorHeight + 4 + VERSION_LINE_HEIGHT + 4 + descriptionHeight
        val buttonCount = actionButtons(group).size
        val buttonHeight = max(BUTTON_HEIGHT, buttonCount * BUTTON_HEIGHT + (buttonCount - 1) * BUTTON_GAP)
        return max(ROW_HEIGHT, max(textHeight, max(buttonHeight, ICON_SIZE + ROW_PADDING_TOP)) + ROW_PADDING_BOTTOM)
    }

    /**
     * Returns the double-click hint only when a homepage link exists.
     */
    private fun homepagePrompt(entry: PackArchiveEntry): Component? {
        val link = entry.metadata.links["homepage"]
        if (link.isNullOrBlank()) return null
        return Component.m_237115_("dlc_manager.pack.double_click_homepage")
    }

    /**
     * Wraps greedily, and a break can only come before an author, so a separator moves to the new
     * line together with the following author. An author wider than the width still goes on one
     * line and overflows. At least one line is always returned.
     */
    private fun authorLines(entry: PackArchiveEntry, width: Int): List<List<Component>> {
        val prefix = Component.m_237115_("dlc_manager.pack.author_prefix")
        val separator = Component.m_237113_(", ")
        val lines = ArrayList<List<Component>>()
        var current = ArrayList<Component>()
        var currentWidth = 0
        fun addParts(parts: List<Component>, wrapBeforeAuthor: Boolean) {
            val partWidth = parts.sumOf { f_96547_.m_92852_(it) }
            if (wrapBeforeAuthor && current.isNotEmpty() && currentWidth + partWidth > width) {
                lines.add(current)
                current = ArrayList()
                currentWidth = 0
            }
            current.addAll(parts)
            currentWidth += partWidth
        }

        addParts(listOf(prefix), wrapBeforeAuthor = false)
        entry.authorNames.forEachIndexed { index, author ->
            val styledAuthor = DlcTextFormatter.parse(author)
            if (index > 0) {
                addParts(listOf(separator, styledAuthor), wrapBeforeAuthor = true)
            } else {
                addParts(listOf(styledAuthor), wrapBeforeAuthor = true)
            }
        }
        if (current.isNotEmpty()) lines.add(current)
        return lines.takeIf { it.isNotEmpty() } ?: listOf(listOf(prefix))
    }

    /**
     * Returns the row's screen y when any part of it lies inside the list, else null. Click
     * handling and dropdown placement treat null as unreachable.
     */
    private fun rowTop(index: Int, rowRight: Int): Int? {
        if (index !in archiveGroups.indices) return null
        val y = getListTop() - scrollOffset + rowContentTop(index, rowRight)
        return if (y < getListBottom() && y + rowHeight(archiveGroups[index], rowRight) > getListTop()) y else null
    }

    /**
     * Walks the rows the same way renderPackList does. Returns -1 outside the list or below the
     * last row.
     */
    private fun entryAt(mouseY: Double): Int {
        if (mouseY < getListTop() || mouseY >= getListBottom()) return -1
        var y = getListTop() - scrollOffset
        for (index in archiveGroups.indices) {
            if (y >= getListBottom()) break
            val rowHeight = rowHeight(archiveGroups[index], getListRight() - SCROLLBAR_WIDTH - 4)
            if (mouseY >= y && mouseY < y + rowHeight) return index
            y += rowHeight
        }
        return -1
    }

    /**
     * Sums the heights of all earlier rows, wrapping their text again each time.
     */
    private fun rowContentTop(index: Int, rowRight: Int): Int {
        var y = 0
        for (i in 0 until index) {
            y += rowHeight(archiveGroups[i], rowRight)
        }
        return y
    }

    private fun totalContentHeight(): Int {
        val rowRight = getListRight() - SCROLLBAR_WIDTH - 4
        return archiveGroups.sumOf { rowHeight(it, rowRight) }
    }

    /**
     * Every state change that affects buttons or labels ends here.
     */
    private fun rebuildPackWidgets() {
        m_6575_(Minecraft.m_91087_(), f_96543_, f_96544_)
    }

    /**
     * key has the form "<archiveOrderPath>#<identifier>@<version>", which identifierFromOrderKey
     * parses back. displayNameText falls back to the identifier when the name is blank.
     */
    private class PackArchiveEntry(
        val archivePath: Path,
        val archiveOrderPath: String,
        val metadata: DlcPackMetadata,
        val displayName: Component,
        val description: Component,
        val author: Component,
        val authorNames: List<String>,
        val iconTexture: ResourceLocation?,
        val iconWidth: Int,
        val iconHeight: Int,
    ) {
        val displayNameText: String = displayName.string.ifBlank { metadata.identifier }
        val key: String = "${archiveOrderPath}#${metadata.identifier}@${metadata.version}"
    }

    /**
     * versions is non-empty and newest first, since groupArchiveEntries builds groups only from
     * entries it received. displayEntry falls back to the first version when the selected key is
     * gone, and copy is used to change the selection.
     */
    private data class PackArchiveGroup(
        val identifier: String,
        val versions: List<PackArchiveEntry>,
        val orderKey: String,
        val selectedVersionKey: String,
    ) {
        val displayEntry: PackArchiveEntry get() = versions.firstOrNull { it.key == selectedVersionKey } ?: versions.first()
    }

    private class IconTexture(val location: ResourceLocation, val width: Int, val height: Int)

    /**
     * Picks the phase text shown while applying.
     */
    private enum class OperationDisplayMode {
        APPLYING,
        INSTALLING,
        UNINSTALLING,
    }

    /**
     * DELETE has no cancel; APPLY supports both pause and cancel.
     */
    private enum class BusyOperation {
        NONE,
        APPLY,
        IMPORT,
        DELETE,
    }

    /**
     * MOVE_UP and MOVE_DOWN come from orderButtonAt; the other actions come from actionButtons.
     */
    private enum class RowAction {
        MOVE_UP,
        MOVE_DOWN,
        INSTALL,
        DELETE,
        FEEDBACK,
        SUPPORT,
    }

    private data class VersionDropdownBounds(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
    )

    companion object {
        /**
         * ROW_HEIGHT is the minimum row height; rowHeight grows rows to fit their text and
         * buttons.
         */
        private const val ROW_HEIGHT = 80
        private const val ROW_PADDING_TOP = 6
        private const val ROW_PADDING_BOTTOM = 8
        private const val ICON_SIZE = 32
        private const val BUTTON_WIDTH = 58
        /**
         * Button metrics shared by drawing and hit-testing, so both must use these values.
         */
        private const val BUTTON_HEIGHT = 16
        private const val BUTTON_GAP = 4
        private const val VERSION_LINE_HEIGHT = 18
        private const val VERSION_VALUE_GAP = 6
        private const val VERSION_BUTTON_HORIZONTAL_PADDING = 6
        private const val VERSION_BUTTON_TEXT_COLOR = 0xAFC8FF
        /**
         * Item height of the inline version dropdown, which adds 2px of border around its items.
         */
        private const val VERSION_DROPDOWN_ITEM_HEIGHT = 18
        private const val ORDER_BUTTON_WIDTH = 18
        private const val ORDER_BUTTON_SLOTS = 2
        private const val HOMEPAGE_PROMPT_GAP = 12
        /**
         * Scale of the homepage hint; its layout width is the measured text width times this
         * value.
         */
        private const val HOMEPAGE_PROMPT_SCALE = 0.85f
        private const val SCROLLBAR_WIDTH = 6
        private const val SCROLL_STEP = 24
    }
}
