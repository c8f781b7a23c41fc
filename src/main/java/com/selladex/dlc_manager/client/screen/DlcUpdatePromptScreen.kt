/*
 * Shows the result of an update check as a modal screen that lists each pending package with its
 * version change and changelog, and lets the player apply, skip or cancel. The buttons built at
 * init depend on two things: whether any package manifest is hidden, which forces the update, and
 * whether skipping is allowed. Applying goes through a confirmation screen and then the pack
 * guard, and then runs on a background thread. Status callbacks from that thread are posted back
 * to the client thread, where they set the text and progress that render draws. When the work
 * ends, the screen is replaced by a missing-files, download or result screen, and the applying
 * flag disables the buttons and blocks closing until then.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

import java.util.ArrayList

import kotlin.math.roundToInt

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.util.FormattedCharSequence

/**
 * Takes the screen to return to, the update check result to show (it may be null, which shows an
 * empty list), and whether a skip button is offered when the update is not forced.
 */
class DlcUpdatePromptScreen @JvmOverloads constructor(
    private val parent: Screen?,
    private val result: DlcUpdateService.UpdateCheckResult?,
    private val allowSkipThisUpdate: Boolean = false
) : DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.update.title")) {
    // Hidden updates are mandatory: only the apply button is offered and the screen cannot be closed.
    private val forceUpdate = hasHiddenUpdates(result)
    /**
     * Each button stays null when the chosen layout does not create it, so every later use checks
     * for null first.
     */
    private var applyButton: Button? = null
    private var skipThisUpdateButton: Button? = null
    private var cancelButton: Button? = null
    /**
     * Index of the first list line drawn; render clamps it each frame so that it stays within the
     * current line count.
     */
    private var scrollIndex = 0
    /**
     * True from the start of an apply until a result screen replaces this one; while it is set,
     * render disables the buttons and closing is refused.
     */
    private var applying = false
    /**
     * Set on the client thread through Minecraft.execute from the update callbacks, so render
     * reads it without locking.
     */
    private var statusText: String? = null
    /**
     * A negative value means progress is unknown and no bar is drawn; the callback values replace
     * it.
     */
    private var progress = -1f

    override fun m_7856_() {
        val buttonWidth = 120
        val buttonHeight = 20
        // The button row sits 40 pixels above the bottom edge, below the list, which ends 70
        // pixels above the bottom.
        val y: Int  = f_96544_ - 40
        if (forceUpdate) {
            applyButton = m_142416_(
                Button.m_253074_(Component.m_237115_("dlc_manager.update.apply")) { confirmApply() }
                    .m_252987_(f_96543_ / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                    .m_253136_()
            )
            skipThisUpdateButton = null
            cancelButton = null
        } else if (allowSkipThisUpdate) {
            val gap = 6
            val skipWidth = 108
            // Three buttons with two 6-pixel gaps: 120 + 108 + 120 + 12 = 360, so the row starts
            // 180 pixels left of center.
            val totalWidth = buttonWidth + skipWidth + buttonWidth + gap * 2
            val startX: Int  = f_96543_ / 2 - totalWidth / 2
            applyButton = m_142416_(
                Button.m_253074_(Component.m_237115_("dlc_manager.update.apply")) { confirmApply() }
                    .m_252987_(startX, y, buttonWidth, buttonHeight)
                    .m_253136_()
            )
            skipThisUpdateButton = m_142416_(
                Button.m_253074_(Component.m_237115_("dlc_manager.self_update.skip_this_update")) {
                    skipThisUpdate()
                }
                    .m_252987_(startX + buttonWidth + gap, y, skipWidth, buttonHeight)
                    .m_253136_()
            )
            cancelButton = m_142416_(
                Button.m_253074_(Component.m_237115_("dlc_manager.update.cancel")) {
                    Minecraft.m_91087_().m_91152_(parent)
                }
                    .m_252987_(startX + buttonWidth + gap + skipWidth + gap, y, buttonWidth, buttonHeight)
                    .m_253136_()
            )
        } else {
            applyButton = m_142416_(
                Button.m_253074_(Component.m_237115_("dlc_manager.update.apply")) { confirmApply() }
                    .m_252987_(f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                    .m_253136_()
            )
            cancelButton = m_142416_(
                Button.m_253074_(Component.m_237115_("dlc_manager.update.cancel")) {
                    Minecraft.m_91087_().m_91152_(parent)
                }
                    .m_252987_(f_96543_ / 2 + 6, y, buttonWidth, buttonHeight)
                    .m_253136_()
            )
            skipThisUpdateButton = null
        }
    }

    /**
     * Records the skip only when there is a result with updates; in every case it returns to the
     * parent screen.
     */
    private fun skipThisUpdate() {
        if (result != null && result.hasUpdates()) {
            DlcUpdateService.skipPromptForUpdate(result)
        }
        Minecraft.m_91087_().m_91152_(parent)
    }

    /**
     * A declined confirmation comes back to this screen. An accepted one hands off to the pack
     * guard, whose callback supplies the pack check and the uninstall choice; forceMissing is
     * always false from here.
     */
    private fun confirmApply() {
        val title: net.minecraft.network.chat.MutableComponent = Component.m_237115_("dlc_manager.update.title")
        val body: Component = DlcConfirmUtil.buildUpdateConfirmApplyMessage()
        val confirmScreen = ConfirmScreen({ accepted: Boolean ->
            if (accepted) {
                DlcUpdatePackGuard.confirmBeforeUpdate(
                    this,
                    result?.updates,
                ) { packCheck, uninstallConflictingPacks ->
                    startApply(false, packCheck, uninstallConflictingPacks)
                }
            } else {
                Minecraft.m_91087_().m_91152_(this)
            }
        }, title, body, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo())
        Minecraft.m_91087_().m_91152_(confirmScreen)
    }

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        // The active flags are set again on each frame, so they follow the applying flag with no
        // separate bookkeeping.
        if (applyButton != null) applyButton!!.f_93623_ = !applying
        if (cancelButton != null) cancelButton!!.f_93623_ = !applying
        if (skipThisUpdateButton != null) skipThisUpdateButton!!.f_93623_ = !applying
        val centerX: Int  = f_96543_ / 2
        var y = 20
        val titleX: Int  = (f_96543_ - f_96547_.m_92852_(f_96539_)) / 2
        guiGraphics.m_280614_(f_96547_, f_96539_, titleX, y, 16777215, false)
        y += 16
        // With no result or no current version, both halves become the default, so the text reads
        // "1.0.0+1.0.0".
        val currentText: String? = if (result == null || result.current == null) formatVersionPair("", "") else formatVersionPair(
            result.current.base,
            result.current.dlc
        )
        guiGraphics.m_280653_(
            f_96547_,
            Component.m_237110_("dlc_manager.update.current_full", currentText),
            centerX,
            y,
            0xC8C8C8
        )
        y += 14
        // While applying, the description is replaced by the status line and, once progress is
        // known, by a bar and a percentage.
        if (applying) {
            guiGraphics.m_280137_(
                f_96547_,
                if (statusText == null) "" else statusText!!,
                centerX,
                y,
                0xE6E6E6
            )
            y += 12
            if (progress >= 0f) {
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, progress)
                // The value is clamped before rounding, so 0.456 shows "46%" and values outside
                // 0..1 show 0% or 100%.
                val percent: Int  = (kotlin.math.max(0f, kotlin.math.min(1f, progress)) * 100).roundToInt()
                guiGraphics.m_280137_(
                    f_96547_,
                    "" + percent + "%",
                    centerX,
                    y + 12,
                    0xC8C8C8
                )
                y += 24
            }
        } else {
            guiGraphics.m_280653_(
                f_96547_,
                Component.m_237115_("dlc_manager.update.desc"),
                centerX,
                y,
                0xE6E6E6
            )
            y += 12
        }
        // The list starts wherever the header ended, which is 62 when not applying and lower while
        // the progress bar shows.
        drawUpdateList(guiGraphics, y)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Draws only the window of lines from scrollIndex that fits between listTop and 70 pixels
     * above the bottom edge.
     */
    private fun drawUpdateList(guiGraphics: GuiGraphics, listTop: Int) {
        val lines = buildUpdateLines()
        val listBottom: Int  = f_96544_ - 70
        val lineHeight = 12
        // At least one line is always visible; for a height of 300 and a top of 62, (230 - 62) /
        // 12 gives 14 lines.
        val visibleLines = kotlin.math.max(1, (listBottom - listTop) / lineHeight)
        val total = lines.size
        val maxScroll = kotlin.math.max(0, total - visibleLines)
        // The clamp covers a list that got shorter or a window that got taller since the last
        // scroll.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        var y = listTop
        val end: Int  = kotlin.math.min(total, scrollIndex + visibleLines)
        for (i in scrollIndex until end) {
            guiGraphics.m_280649_(f_96547_, lines[i], 24, y, 0xE6E6E6, false)
            y += lineHeight
        }
        drawScrollBar(guiGraphics, listTop, listBottom, total, visibleLines, maxScroll)
    }

    /**
     * Rebuilt on every frame and every scroll event, so the wrapping always uses the current width
     * and language.
     */
    private fun buildUpdateLines(): List<FormattedCharSequence> {
        val lines = ArrayList<FormattedCharSequence>()
        val updates = if (result == null || result.updates == null) emptyList<DlcUpdatePackage>() else result.updates
        if (updates.isEmpty()) return lines
        val lang = CrossPlatformRuntime.languageCode()
        // Text wraps 56 pixels narrower than the screen, but never at less than 120 pixels.
        val wrapWidth = kotlin.math.max(120, f_96543_ - 56)
        for (pkg in updates) {
            val version = formatUpdateLine(pkg)
            // Each package adds its version line, then an optional changelog title and its
            // markdown, and then one empty line as a separator.
            lines.addAll(f_96547_.m_92923_(Component.m_237113_("- $version"), wrapWidth))
            val changelog: String = if (pkg?.manifest == null) "" else pkg.manifest.resolveChangelog(lang)
            if (!changelog.isNullOrBlank()) {
                lines.addAll(f_96547_.m_92923_(Component.m_237115_("dlc_manager.update.changelog_tooltip_title"), wrapWidth))
                lines.addAll(DlcMarkdownRenderer.wrapMarkdown(f_96547_, changelog, wrapWidth))
            }
            lines.add(FormattedCharSequence.f_13691_)
        }
        return lines
    }

    /**
     * Returns an empty string when there is no manifest or version; otherwise it builds "from ->
     * to", or a single version when nothing changed.
     */
    private fun formatUpdateLine(pkg: DlcUpdatePackage?): String {
        if (pkg?.manifest == null || pkg.manifest.version == null) return ""
        val version = pkg.manifest.version ?: return ""
        val oldBase = normalizeVersion(version.base)
        val oldDlc = normalizeVersion(version.dlcOld)
        var newBase = normalizeVersion(version.baseNew)
        var newDlc = normalizeVersion(version.dlcNew)
        // A blank new value falls back to the old one, so a half that is not stated does not show
        // as a change.
        if (newBase.isBlank()) newBase = oldBase
        if (newDlc.isBlank()) newDlc = oldDlc
        val pair = compactTransition(oldBase, oldDlc, newBase, newDlc)
        val from = pair[0]
        val to = pair[1]
        return if (from == to) from else "$from -> $to"
    }

    private fun formatVersionPair(base: String?, dlc: String?): String {
        return "${normalizeVersion(base)}+${normalizeVersion(dlc)}"
    }

    /**
     * Shows only the half that changed: 1.2.0+3.0 to 1.2.0+3.1 gives "3.0" and "3.1", while a
     * change in both halves keeps the full base+dlc pairs.
     */
    private fun compactTransition(
        oldBase: String?,
        oldDlc: String?,
        newBase: String?,
        newDlc: String?
    ): Array<String> {
        val sourceBase = normalizeVersion(oldBase)
        val sourceDlc = normalizeVersion(oldDlc)
        val targetBase = normalizeVersion(newBase)
        val targetDlc = normalizeVersion(newDlc)
        val baseChanged = sourceBase != targetBase
        val dlcChanged = sourceDlc != targetDlc
        if (baseChanged && dlcChanged) {
            return arrayOf(formatVersionPair(sourceBase, sourceDlc), formatVersionPair(targetBase, targetDlc))
        }
        if (baseChanged) {
            return arrayOf(sourceBase, targetBase)
        }
        if (dlcChanged) {
            return arrayOf(sourceDlc, targetDlc)
        }
        // When nothing changed, both entries are the same pair, so formatUpdateLine prints it
        // once.
        return arrayOf(formatVersionPair(sourceBase, sourceDlc), formatVersionPair(targetBase, targetDlc))
    }

    /**
     * Null or blank becomes "1.0.0"; any other value is trimmed.
     */
    private fun normalizeVersion(value: String?): String {
        return if (value == null || value.isBlank()) "1.0.0" else value.trim()
    }

    /**
     * For a 100-pixel track with 8 of 20 lines visible, the thumb is 40 pixels tall. At
     * scrollIndex 6 of 12 it sits 30 of the 60 free pixels down.
     */
    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        total: Int,
        visible: Int,
        maxScroll: Int
    ) {
        // No bar is drawn when the list fits.
        if (maxScroll <= 0 || total <= visible) return
        val barX: Int  = f_96543_ - 12
        val barWidth = 4
        val barHeight: Int  = kotlin.math.max(12, (bottom - top) * visible / total)
        val maxOffset: Int  = kotlin.math.max(1, (bottom - top) - barHeight)
        val barY: Int  = top + (this.scrollIndex.toFloat() / maxScroll * maxOffset).toInt()
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B.toInt())
    }

    protected override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, scrollDelta: Double): Boolean {
        return handleMouseScrolled(scrollDelta)
    }

    private fun handleMouseScrolled(delta: Double): Boolean {
        // The fixed top of 62 is the header height when not applying: 20 + 16 + 14 + 12.
        val listTop = 62
        val listBottom: Int  = f_96544_ - 70
        val lineHeight = 12
        val total = buildUpdateLines().size
        val visible: Int  = kotlin.math.max(1, (listBottom - listTop) / lineHeight)
        val maxScroll: Int  = kotlin.math.max(0, total - visible)
        if (maxScroll > 0) {
            // A positive delta moves up one line and anything else moves down one line; the event
            // counts as handled only when the list can scroll.
            val step = if (delta > 0) -1 else 1
            this.scrollIndex = kotlin.math.max(0, kotlin.math.min(maxScroll, this.scrollIndex + step))
            return true
        }
        return false
    }

    /**
     * Returns false while the update is forced or an apply is running.
     */
    override fun m_6913_(): Boolean {
        return !forceUpdate && !applying
    }

    /**
     * Ignored while applying, so the background work keeps a screen to report back to.
     */
    override fun m_7379_() {
        if (applying) return
        super.m_7379_()
    }

    companion object {
        /**
         * True as soon as any package has a non-null manifest that reports hidden; a null result
         * or a null list gives false.
         */
        private fun hasHiddenUpdates(result: DlcUpdateService.UpdateCheckResult?): Boolean {
            if (result == null || result.updates == null) return false
            for (pkg in result.updates) {
                if (pkg?.manifest != null && pkg.manifest.isHidden()) return true
            }
            return false
        }
    }

    /**
     * Runs the update off the client thread. Pack preparation, the update itself and the pack
     * finish or restore all happen on the worker thread, and every screen change is posted back to
     * the client thread.
     */
    private fun startApply(
        forceMissing: Boolean,
        packCheck: DlcPackUpdateGuard.CheckResult?,
        uninstallConflictingPacks: Boolean
    ) {
        // Guards against a second start, for example when the confirmation is accepted twice.
        if (applying) return
        applying = true
        statusText = Component.m_237115_("dlc_manager.update.applying").getString()
        progress = -1f
        if (applyButton != null) applyButton!!.f_93623_ = false
        if (cancelButton != null) cancelButton!!.f_93623_ = false
        if (skipThisUpdateButton != null) skipThisUpdateButton!!.f_93623_ = false
        val updateThread = Thread({
            var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
            try {
                // The pack session has to exist before files change, so that a failed update can
                // put the packs back.
                packSession = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                    .prepareForUpdate(packCheck, uninstallConflictingPacks)
                val apply = DlcUpdateService.applyUpdates(result?.updates, forceMissing) { status: String?, value: Float ->
                    Minecraft.m_91087_().execute({
                        statusText = status
                        progress = value
                    })
                }
                // A null apply result counts as a failure and restores the packs.
                if (apply != null && apply.isSuccess) {
                    packSession.finishAfterSuccessfulUpdate()
                } else {
                    packSession.restoreAfterFailedUpdate()
                }
                Minecraft.m_91087_().execute({ handleApplyResult(apply) })
            } catch (e: Exception) {
                // The packs are restored only if the session was created; an error during the
                // restore is attached to the original exception as suppressed, so the first cause
                // is kept.
                if (packSession != null) {
                    try {
                        packSession.restoreAfterFailedUpdate()
                    } catch (restoreError: Exception) {
                        e.addSuppressed(restoreError)
                    }
                }
                // An exception with no message falls back to this fixed text on the failure
                // screen.
                val msg = e.message ?: "Failed to apply update"
                Minecraft.m_91087_().execute({
                    applying = false
                    Minecraft.m_91087_().m_91152_(
                        DlcUpdateResultScreen(
                            parent,
                            false,
                            Component.m_237113_(msg)
                        )
                    )
                })
            }
        }, "dlc-update-apply")
        updateThread.start()
    }

    /**
     * Draws a dark track and then a green fill; a width of 240 and a value of 0.5 give a 120-pixel
     * fill.
     */
    private fun drawProgressBar(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, value: Float) {
        val clamped = kotlin.math.max(0f, kotlin.math.min(1f, value))
        val fill: Int  = (width * clamped).toInt()
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF2B2B2B.toInt())
        guiGraphics.m_280509_(x, y, x + fill, y + height, 0xFF4CAF50.toInt())
    }

    /**
     * Checks missing files first, then success, and treats everything else, null included, as a
     * failure with a component built by DlcUpdateService.
     */
    private fun handleApplyResult(result: DlcUpdateService.UpdateApplyResult?) {
        if (result != null && result.isMissing) {
            val updateResult = this.result ?: return
            Minecraft.m_91087_()
                .m_91152_(DlcUpdateMissingScreen(parent, updateResult, result.missingPaths))
            return
        }
        if (result != null && result.isSuccess) {
            if (tryShowPostUpdateDownloads(result)) return
            // A scheduled helper means the update finishes after a restart, so that message is
            // shown instead of plain success.
            val msg: net.minecraft.network.chat.MutableComponent = if (result.isHelperScheduled) Component.m_237115_("dlc_manager.update.deferred_restart") else Component.m_237115_("dlc_manager.update.success")
            Minecraft.m_91087_().m_91152_(DlcUpdateResultScreen(parent, true, msg))
            return
        }
        val component = DlcUpdateService.toFailureComponent(result)
        Minecraft.m_91087_().m_91152_(DlcUpdateResultScreen(parent, false, component))
    }

    /**
     * Required downloads take priority over remote ones. The required screen gets the parent and
     * the apply result, while the remote screen gets a ready success screen to open next.
     */
    private fun tryShowPostUpdateDownloads(result: DlcUpdateService.UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess) return false
        if (result.hasRequiredAdd()) {
            val required = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (!required.isEmpty()) {
                Minecraft.m_91087_()
                    .m_91152_(DlcRequiredDownloadScreen(parent, required, result))
                return true
            }
        }
        if (result.hasRemoteAdd()) {
            val missing = DlcRemoteManager.collectMissing()
            if (!missing.isEmpty()) {
                Minecraft.m_91087_()
                    .m_91152_(DlcRemoteDownloadScreen(createSuccessResultScreen(result), missing))
                return true
            }
        }
        return false
    }

    private fun createSuccessResultScreen(result: DlcUpdateService.UpdateApplyResult?): Screen {
        val msg: net.minecraft.network.chat.MutableComponent = if (result != null && result.isHelperScheduled) Component.m_237115_("dlc_manager.update.deferred_restart") else Component.m_237115_("dlc_manager.update.success")
        return DlcUpdateResultScreen(parent, true, msg)
    }
}
