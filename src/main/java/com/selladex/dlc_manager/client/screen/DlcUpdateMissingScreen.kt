/*
 * Shows the paths reported missing by an update check in a scrollable list and lets the user force
 * the update anyway. The force button runs DlcUpdatePackGuard.confirmBeforeUpdate. Its handler
 * calls startApply, which locks the screen and runs the pack session and
 * DlcUpdateService.applyUpdates on a background thread. The outcome is posted back through
 * Minecraft execute, where handleResult picks the next screen: a failure result, a required or
 * remote download screen, or a success result. scrollIndex is shared by drawing and wheel
 * handling, and both recompute the same list geometry from the screen height.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcPaths

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

/**
 * 列出缺失路径并可强制应用更新的界面。
 */
class DlcUpdateMissingScreen(
    private val parent: Screen?,
    private val updateResult: DlcUpdateService.UpdateCheckResult,
    missingPaths: List<String>?
) : DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.update.missing_title")) {
    /**
     * A null list from the caller becomes empty, so nothing is drawn and wheel events are not
     * consumed.
     */
    private val missingPaths: List<String> = missingPaths ?: emptyList()

    private var forceButton: Button? = null
    private var cancelButton: Button? = null

    // 滚动位置（以行为单位）
    private var scrollIndex: Int = 0

    /**
     * Set by startApply. While true, m_6913_ returns false and m_7379_ does nothing. Only the
     * exception path resets it; the other paths replace the screen without clearing it.
     */
    private var applying: Boolean = false

    override fun m_7856_() {
        val buttonWidth = 120
        val buttonHeight = 20
        // Both buttons sit 40 pixels above the bottom edge, one on each side of the horizontal
        // centre. For example, with f_96543_ = 400, force spans x 74–194 and cancel spans x
        // 206–326.
        val y = this.f_96544_ - 40
        forceButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.update.force"),
            { button: Button? -> this.confirmApply() }
        ).m_252987_(this.f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight).m_253136_()
        m_142416_(forceButton!!)

        // Cancel goes straight back to parent without running any update.
        cancelButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.update.cancel"),
            { button: Button? -> Minecraft.m_91087_().m_91152_(this.parent) }
        ).m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, buttonHeight).m_253136_()
        m_142416_(cancelButton!!)
    }

    public override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = this.f_96543_ / 2
        var y = 20
        // Centres the title by subtracting its rendered width from f_96543_ and halving the
        // remainder.
        val titleX = (this.f_96543_ - this.f_96547_.m_92852_(this.f_96539_)) / 2
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, titleX, y, 0xFFFFFF, false)

        y += 16
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.missing_desc"), centerX, y, 0xE6E6E6)

        y += 12
        // The list starts at y = 48 (20 + 16 + 12). handleCompatibleMouseScrolled hardcodes the
        // same value, so changing these offsets requires changing it there too.
        drawMissingList(guiGraphics, y)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun drawMissingList(guiGraphics: GuiGraphics, listTop: Int) {
        // 底部按钮占用区域
        val listBottom = this.f_96544_ - 70
        val lineHeight = 12
        val total = missingPaths.size
        // Example: f_96544_ = 240 gives listBottom 170 and (170 − 48) / 12 = 10 rows, so 25 paths
        // give maxScroll 15. maxOf keeps at least one row on very short screens.
        val maxVisibleLines = maxOf(1, (listBottom - listTop) / lineHeight)
        val maxScroll = if (total > maxVisibleLines) (total - maxVisibleLines) else 0
        // Pulls the offset back if a resize left it past the end.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        var y = listTop
        var i = 0
        while (i < maxVisibleLines) {
            val idx = scrollIndex + i
            // Stops early when fewer paths remain than rows.
            if (idx >= total) break
            val path = missingPaths.get(idx)
            guiGraphics.m_280056_(this.f_96547_, "- " + path, 24, y, 0xE6E6E6, false)
            y += lineHeight
            i++
        }

        drawScrollBar(guiGraphics, listTop, listBottom, total, maxVisibleLines, maxScroll)
    }

    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisibleLines: Int,
        maxScroll: Int
    ) {
        // No bar is drawn when every path fits.
        if (maxScroll <= 0 || totalLines <= maxVisibleLines) {
            return
        }
        val barX = this.f_96543_ - 12
        val barW = 4
        // The thumb is proportional to the visible fraction, with a 12-pixel minimum. Continuing
        // the example: 122 × 10 / 25 = 48, maxTrack = 74, and scrollIndex 15 puts the thumb 74
        // pixels below top.
        val barH = maxOf(12, (bottom - top) * maxVisibleLines / totalLines)
        val trackH = bottom - top
        val maxTrack = maxOf(1, trackH - barH)
        val barY = top + ((scrollIndex.toFloat() / maxScroll) * maxTrack).toInt()
        guiGraphics.m_280509_(barX, top, barX + barW, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.m_280509_(barX, barY, barX + barW, barY + barH, 0xFF6B6B6B.toInt())
    }

    /**
     * Recomputes the same rows and maxScroll as drawMissingList, without the clamp drawing
     * applies.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        val listTop = 20 + 16 + 12
        val listBottom = this.f_96544_ - 70
        val lineHeight = 12
        val total = missingPaths.size
        val maxVisibleLines = maxOf(1, (listBottom - listTop) / lineHeight)
        val maxScroll = if (total > maxVisibleLines) (total - maxVisibleLines) else 0
        // Returns false so the event is not consumed when nothing can scroll.
        if (maxScroll <= 0) return false
        // Moves one row per event whatever the delta's size. A positive delta moves toward the
        // start of the list.
        val step = if (deltaY > 0) -1 else 1
        scrollIndex = maxOf(0, minOf(maxScroll, scrollIndex + step))
        return true
    }

    public override fun m_6913_(): Boolean {
        return !applying
    }

    public override fun m_7379_() {
        if (applying) return
        super.m_7379_()
    }

    private fun confirmApply() {
        // The guard may open a confirm screen first. proceed is called either immediately or from
        // that screen's callback, and never if the user declines.
        DlcUpdatePackGuard.confirmBeforeUpdate(
            this,
            updateResult.updates,
            object : DlcUpdatePackGuard.DecisionHandler {
            override fun proceed(packCheck: DlcPackUpdateGuard.CheckResult?, uninstallIncompatible: Boolean) {
                this@DlcUpdateMissingScreen.startApply(packCheck, uninstallIncompatible)
            }
        }
        )
    }

    private fun startApply(
        packCheck: DlcPackUpdateGuard.CheckResult?,
        uninstallIncompatible: Boolean
    ) {
        // Prevents a second worker from starting if proceed fires twice.
        if (applying) return
        applying = true
        if (forceButton != null) {
            forceButton!!.f_93623_ = false
        }
        if (cancelButton != null) {
            cancelButton!!.f_93623_ = false
        }

        // The update runs off the client thread so the screen keeps rendering while files are
        // changed.
        Thread(
            {
                var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
                try {
                    val coordinator = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                    // The pack session is prepared before applyUpdates so packs can be restored if
                    // the update fails.
                    packSession = coordinator.prepareForUpdate(packCheck, uninstallIncompatible)
                    val result = DlcUpdateService.applyUpdates(updateResult.updates, true)
                    // A null or unsuccessful result rolls the packs back; only success finalises
                    // the session.
                    if (result == null || !result.isSuccess) {
                        packSession.restoreAfterFailedUpdate()
                    } else {
                        packSession.finishAfterSuccessfulUpdate()
                    }
                    // Screen changes are handed to the client thread instead of being made from
                    // the worker.
                    Minecraft.m_91087_().execute(Runnable { this@DlcUpdateMissingScreen.handleResult(result) })
                } catch (e: Exception) {
                    // packSession is still null if the coordinator or prepareForUpdate threw, so
                    // there is nothing to restore. A failing restore is attached to the original
                    // exception as suppressed.
                    if (packSession != null) {
                        try {
                            packSession.restoreAfterFailedUpdate()
                        } catch (restoreError: Exception) {
                            e.addSuppressed(restoreError)
                        }
                    }
                    // Falls back to a fixed text when the exception carries no message.
                    val msg = e.message ?: "Failed to apply update"
                    Minecraft.m_91087_().execute(Runnable {
                        applying = false
                        Minecraft.m_91087_().m_91152_(
                            DlcUpdateResultScreen(parent, false, Component.m_237113_(msg))
                        )
                    })
                }
            },
            "dlc-update-force"
        ).start()
    }

    private fun handleResult(result: DlcUpdateService.UpdateApplyResult?) {
        if (result == null || !result.isSuccess) {
            val component = DlcUpdateService.toFailureComponent(result)
            Minecraft.m_91087_().m_91152_(DlcUpdateResultScreen(parent, false, component))
            return
        }

        // Pending downloads take precedence over the plain success screen.
        if (tryShowPostUpdateDownloads(result)) {
            return
        }

        val message: MutableComponent =
            if (result.isHelperScheduled) Component.m_237115_("dlc_manager.update.deferred_restart")
            else Component.m_237115_("dlc_manager.update.success")

        Minecraft.m_91087_().m_91152_(DlcUpdateResultScreen(parent, true, message))
    }

    private fun tryShowPostUpdateDownloads(result: DlcUpdateService.UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess) {
            return false
        }
        // Required downloads are checked before remote ones. If both exist, only the required
        // download screen is opened here.
        if (result.hasRequiredAdd()) {
            val missingDownloads = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (!missingDownloads.isEmpty()) {
                Minecraft.m_91087_().m_91152_(DlcRequiredDownloadScreen(parent, missingDownloads, result))
                return true
            }
        }
        if (result.hasRemoteAdd()) {
            val missingRemote = DlcRemoteManager.collectMissing()
            if (!missingRemote.isEmpty()) {
                Minecraft.m_91087_().m_91152_(
                    DlcRemoteDownloadScreen(createSuccessResultScreen(result), missingRemote)
                )
                return true
            }
        }
        return false
    }

    /**
     * Uses the same message choice as handleResult: a deferred-restart text when a helper was
     * scheduled.
     */
    private fun createSuccessResultScreen(result: DlcUpdateService.UpdateApplyResult): Screen {
        val message: MutableComponent =
            if (result.isHelperScheduled) Component.m_237115_("dlc_manager.update.deferred_restart")
            else Component.m_237115_("dlc_manager.update.success")
        return DlcUpdateResultScreen(parent, true, message)
    }
}
