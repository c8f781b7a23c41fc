/*
 * Lets the user type or paste a URL, downloads an update package from it on a background thread,
 * validates and imports it, then checks for updates and opens the update prompt or returns to the
 * parent screen. Worker threads never touch widgets or screens directly; each outcome is posted
 * back through Minecraft.execute. The volatile fields hold download state that m_88315_ reads
 * every frame. While either downloading or applyingUpdates is set, the buttons are disabled and
 * Escape cannot close the screen. A second path resolves an update chain, asks for confirmation,
 * prepares pack state with DlcPackUpdateCoordinator, applies the chain and sends the result to a
 * result, missing-files or follow-up download screen.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

// URL 导入更新包界面（下载进度/校验/提示更新）
class DlcUpdateUrlScreen(private val parent: Screen?) : Screen(Component.m_237115_("dlc_manager.update.import_url_title")) {
    /**
     * These stay null until m_7856_ builds the widgets; setButtonsActive and the key handlers skip
     * them while they are null.
     */
    private var urlField: EditBox? = null
    private var downloadButton: Button? = null
    private var pasteButton: Button? = null
    private var backButton: Button? = null
    /**
     * The download flow sets these and m_88315_ reads them. downloading also stops startDownload
     * from starting a second run.
     */
    @Volatile
    private var downloading = false
    @Volatile
    private var progress = 0.0f
    @Volatile
    private var errorText: String? = null
    @Volatile
    private var statusText: String? = null
    @Volatile
    private var totalBytes = 0L
    @Volatile
    private var downloadedBytes = 0L

    /**
     * Keeps the typed URL when the widgets are rebuilt, because m_7856_ fills each new field from
     * this value.
     */
    private var urlValue: String = ""

    /**
     * Centres a URL field and a row of three 90-wide buttons with 10-pixel gaps. The row is
     * 3*90+20 = 290 wide, so the buttons start at startX, startX+100 and startX+200. The field is
     * at most 320 wide and keeps 20 pixels free on each side, e.g. 260 on a 300-wide screen.
     */
    override fun m_7856_() {
        val fieldWidth = minOf(320, f_96543_ - 40)
        val fieldHeight = 18
        val fieldX = f_96543_ / 2 - fieldWidth / 2
        val fieldY = f_96544_ / 2 - 20
        val field: EditBox = EditBox(this.f_96547_, fieldX, fieldY, fieldWidth, fieldHeight, Component.m_237119_())
        // Removes the length limit so long URLs are not cut off.
        field.m_94199_(Int.MAX_VALUE)
        field.m_93692_(true)
        field.m_94144_(this.urlValue)
        urlField = field
        m_142416_(field)

        val btnWidth = 90
        val btnHeight = 20
        val buttonY = fieldY + 30
        val totalWidth = btnWidth * 3 + 20
        val startX = f_96543_ / 2 - totalWidth / 2

        downloadButton = m_142416_(Button.m_253074_(Component.m_237115_("dlc_manager.update.url_download")) { this.startDownload() }
            .m_252987_(startX, buttonY, btnWidth, btnHeight).m_253136_())
        pasteButton = m_142416_(Button.m_253074_(Component.m_237115_("dlc_manager.update.url_paste")) { this.pasteClipboard() }
            .m_252987_(startX + btnWidth + 10, buttonY, btnWidth, btnHeight).m_253136_())
        backButton = m_142416_(Button.m_253074_(Component.m_237115_("gui.back")) { Minecraft.m_91087_().m_91152_(this.parent) }
            .m_252987_(startX + (btnWidth + 10) * 2, buttonY, btnWidth, btnHeight).m_253136_())
    }

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = f_96543_ / 2
        var y = f_96544_ / 2 - 80
        guiGraphics.m_280653_(f_96547_, f_96539_, centerX, y, 0xFFFFFF)
        y += 18
        guiGraphics.m_280653_(f_96547_, Component.m_237115_("dlc_manager.update.url_prompt"), centerX, y, 0xC8C8C8)

        // While a download runs, the status, bar and percentage replace the error line; an error
        // is only drawn when no download is running.
        if (downloading) {
            val barY = f_96544_ / 2 + 60
            val status = statusText ?: ""
            guiGraphics.m_280137_(f_96547_, status, centerX, barY - 14, 0xE6E6E6)
            drawProgressBar(guiGraphics, centerX - 120, barY, 240, 8, progress)
            // Progress is clamped to 0..1 and rounded with Math.rint, which rounds halves to even,
            // so 0.125 shows 12%. With an unknown total the label stays at 0%.
            val percent = if (totalBytes > 0L) Math.rint((Math.max(0.0f, Math.min(1.0f, progress)) * 100.0f).toDouble()).toFloat().toInt() else 0
            guiGraphics.m_280137_(f_96547_, "$percent%", centerX, barY + 10, 0xC8C8C8)
        } else if (!errorText.isNullOrBlank()) {
            guiGraphics.m_280137_(f_96547_, errorText ?: "", centerX, f_96544_ / 2 + 60, 0xFF6B6B)
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * The URL field gets each key first; only keys it does not consume reach the base screen.
     */
    override fun m_7933_(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (urlField?.m_7933_(keyCode, scanCode, modifiers) == true) {
            return true
        }
        return super.m_7933_(keyCode, scanCode, modifiers)
    }

    /**
     * Typed characters go through the field first, in the same order as key presses.
     */
    override fun m_5534_(codePoint: Char, modifiers: Int): Boolean {
        if (urlField?.m_5534_(codePoint, modifiers) == true) {
            return true
        }
        return super.m_5534_(codePoint, modifiers)
    }

    /**
     * The field is built from urlValue in m_7856_. Saving the text before the parent call and
     * writing it back afterwards keeps what the user typed if the field is recreated.
     */
    override fun m_6574_(minecraft: Minecraft, width: Int, height: Int) {
        urlField?.let { urlValue = it.m_94155_() }
        super.m_6574_(minecraft, width, height)
        urlField?.m_94144_(urlValue)
    }

    /**
     * Clipboard text replaces the field contents after trimming; a null clipboard leaves the field
     * unchanged.
     */
    private fun pasteClipboard() {
        val clip = Minecraft.m_91087_().f_91068_.m_90876_()
        if (clip != null) {
            urlField?.m_94144_(clip.trim())
        }
    }

    private fun startDownload() {
        // A blank URL only sets an error line and never starts a thread.
        if (downloading) return
        val url = urlField?.m_94155_()?.trim() ?: ""
        if (url.isBlank()) {
            errorText = Component.m_237115_("dlc_manager.update.url_empty").string
            return
        }

        // All progress state is reset and the buttons are disabled before the thread starts, so a
        // stale bar or error from an earlier run is never shown.
        downloading = true
        progress = 0.0f
        downloadedBytes = 0L
        totalBytes = 0L
        errorText = null
        statusText = Component.m_237115_("dlc_manager.update.url_downloading").string
        setButtonsActive(false)

        // Download, validation and import run off the game thread. Every change to screens or
        // buttons is posted back with Minecraft.execute.
        val thread = Thread({
            var downloaded: Path? = null
            try {
                downloaded = downloadToUpdateDir(url)
                // A null path becomes an exception, so the catch block reports it with the text
                // "download failed".
                if (downloaded == null) {
                    throw IOException("download failed")
                }
                val validation = DlcUpdateService.validateImportPackage(downloaded)
                // An invalid package is deleted. Its validation message is shown both as a
                // notification and as the error line, and the buttons are enabled again.
                if (!validation.isValid()) {
                    Files.deleteIfExists(downloaded)
                    Minecraft.m_91087_().execute {
                        val message = DlcUpdateService.toImportValidationComponent(validation)
                        showToast(Component.m_237115_("dlc_manager.update.manager_title"), message)
                        errorText = message.string
                        downloading = false
                        setButtonsActive(true)
                    }
                    return@Thread
                }

                val imported = DlcUpdateService.importUpdatePackage(downloaded)
                if (!imported) {
                    // As on the other failure paths, the package is not left for a later check.
                    Files.deleteIfExists(downloaded)
                    Minecraft.m_91087_().execute {
                        showToast(
                            Component.m_237115_("dlc_manager.update.manager_title"),
                            Component.m_237115_("dlc_manager.update.dlc_root_missing")
                        )
                        errorText = Component.m_237115_("dlc_manager.update.dlc_root_missing").string
                        downloading = false
                        setButtonsActive(true)
                    }
                    return@Thread
                }

                // The buttons are not re-enabled here because promptImportedUpdate always switches
                // to another screen.
                Minecraft.m_91087_().execute {
                    downloading = false
                    promptImportedUpdate()
                }
            } catch (ex: Exception) {
                // Errors during cleanup are swallowed so the user sees the original failure.
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded)
                    } catch (ignored: IOException) {
                    }
                }
                // The exception text, or "download failed" when it has none, fills the argument of
                // the translated failure message.
                val msg = if (ex.message == null) "download failed" else ex.message
                Minecraft.m_91087_().execute {
                    errorText = Component.m_237110_("dlc_manager.update.url_failed", msg).string
                    downloading = false
                    setButtonsActive(true)
                }
            }
        }, "dlc-update-url-download")
        thread.start()
    }

    /**
     * Runs on the game thread after an import. It opens the prompt when the check finds updates;
     * otherwise it shows a notification and returns to parent.
     */
    private fun promptImportedUpdate() {
        val check = DlcUpdateService.checkForUpdates(true)
        if (check.hasUpdates()) {
            Minecraft.m_91087_().m_91152_(DlcUpdatePromptScreen(parent, check))
            return
        }

        showToast(
            Component.m_237115_("dlc_manager.update.manager_title"),
            Component.m_237115_("dlc_manager.update.no_updates")
        )
        Minecraft.m_91087_().m_91152_(parent)
    }

    /**
     * Picks a .zip file name in the update directory. It tries the service's suggestion first,
     * then a sanitized name taken from the URL, and finally "update.zip". "pack" becomes
     * "pack.zip", "pack.ZIP" is kept, and "pack.tar" becomes "pack.tar.zip".
     */
    private fun downloadToUpdateDir(url: String): Path? {
        // A missing update directory is reported through the caller's catch block as "missing dlc
        // root".
        val updateDir = DlcUpdateService.getUpdateDir() ?: throw IOException("missing dlc root")
        Files.createDirectories(updateDir)
        var fileName = DlcDownloadService.suggestFileName(url)
        if (fileName.isNullOrBlank()) {
            fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url))
        }
        if (fileName.isNullOrBlank()) {
            fileName = "update.zip"
        } else if (!fileName.lowercase().endsWith(".zip")) {
            fileName += ".zip"
        }
        totalBytes = 0L
        downloadedBytes = 0L
        // The callback turns byte counts into a fraction for the bar, e.g. 512 of 2048 gives 0.25.
        // A total of zero or less keeps progress at 0.
        return DlcDownloadService.download(url, updateDir, fileName, { current, total ->
            statusText = Component.m_237115_("dlc_manager.update.url_downloading").string
            downloadedBytes = current
            totalBytes = total
            progress = if (total > 0L) {
                current.toFloat() / total
            } else {
                0.0f
            }
        }, null)
    }

    /**
     * Builds the changelog for the chain in the current language before asking for confirmation.
     */
    private fun confirmReupdate(baseOld: String, dlcOld: String, baseNew: String, dlcNew: String) {
        val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
        val changelog = DlcUpdateService.buildChangelogText(chain, CrossPlatformRuntime.languageCode())
        confirmReupdateNow(baseOld, dlcOld, baseNew, dlcNew, changelog)
    }

    private fun confirmReupdateNow(baseOld: String, dlcOld: String, baseNew: String, dlcNew: String, changelog: String) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmReapplyMessage(baseOld, dlcOld, baseNew, dlcNew, changelog)
        Minecraft.m_91087_().m_91152_(ConfirmScreen(
            { confirmed ->
            if (confirmed) {
                // The chain is resolved again when the user confirms and is not reused from the
                // changelog step.
                val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
                // Falls back to this screen when there is no parent, so the guard always has a
                // screen to return to.
                val returnScreen = parent ?: this
                DlcUpdatePackGuard.confirmBeforeUpdate(returnScreen, chain) { packCheck, uninstallIncompatible ->
                    startReupdate(baseOld, dlcOld, baseNew, dlcNew, chain, packCheck, uninstallIncompatible)
                }
            } else {
                Minecraft.m_91087_().m_91152_(parent)
            }
        }, title, message, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
    }

    /**
     * Applies the chain without a pack check and without uninstalling incompatible packs.
     */
    private fun startReupdate(baseOld: String, dlcOld: String, baseNew: String, dlcNew: String) {
        val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
        startReupdate(baseOld, dlcOld, baseNew, dlcNew, chain, null, false)
    }

    private fun startReupdate(
        baseOld: String,
        dlcOld: String,
        baseNew: String,
        dlcNew: String,
        chain: List<DlcUpdatePackage>,
        packCheck: DlcPackUpdateGuard.CheckResult?,
        uninstallIncompatible: Boolean
    ) {
        // An empty chain goes straight to a failure screen without starting a thread or blocking
        // close.
        if (chain.isEmpty()) {
            Minecraft.m_91087_().m_91152_(DlcUpdateResultScreen(parent, false, Component.m_237115_("dlc_manager.update.failed")))
            return
        }
        setApplyingUpdates(true)
        val thread = Thread({
            var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
            try {
                val coordinator = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                // Pack state is prepared before the files change, then finished or restored
                // depending on whether applyUpdates reports success.
                packSession = coordinator.prepareForUpdate(packCheck, uninstallIncompatible)
                val result = DlcUpdateService.applyUpdates(chain, false)
                if (result?.isSuccess == true) {
                    packSession.finishAfterSuccessfulUpdate()
                } else {
                    packSession.restoreAfterFailedUpdate()
                }
                // Passes no check, so handleReupdateResult runs its own check if files turn out to
                // be missing.
                Minecraft.m_91087_().execute { handleReupdateResult(result, null) }
            } catch (ex: Exception) {
                val session = packSession
                if (session != null) {
                    try {
                        session.restoreAfterFailedUpdate()
                    } catch (restoreError: Exception) {
                        // A restore failure is attached as suppressed so that the message shown
                        // still comes from the original exception.
                        ex.addSuppressed(restoreError)
                    }
                }
                val message = if (ex.message == null) "Failed to apply update" else ex.message
                Minecraft.m_91087_().execute {
                    setApplyingUpdates(false)
                    Minecraft.m_91087_().m_91152_(DlcUpdateResultScreen(parent, false, Component.m_237113_(message)))
                }
            }
        }, "dlc-update-url-apply")
        thread.start()
    }

    /**
     * Cases are tried in order: missing files, then success, then failure. A null result falls
     * through to toFailureComponent.
     */
    private fun handleReupdateResult(result: DlcUpdateService.UpdateApplyResult?, check: DlcUpdateService.UpdateCheckResult?) {
        setApplyingUpdates(false)
        if (result?.isMissing == true) {
            // Without a check from the caller, a fresh one is run for the missing-files screen.
            val missingCheck = check ?: DlcUpdateService.checkForUpdates(true)
            Minecraft.m_91087_().m_91152_(DlcUpdateMissingScreen(parent, missingCheck, result.missingPaths))
            return
        }
        if (result?.isSuccess == true) {
            // Follow-up download screens take priority over the plain success screen.
            if (tryShowPostUpdateDownloads(result)) {
                return
            }
            // A scheduled helper changes the success text to the deferred-restart message.
            val message = if (result.isHelperScheduled) Component.m_237115_("dlc_manager.update.deferred_restart") else Component.m_237115_("dlc_manager.update.success")
            Minecraft.m_91087_().m_91152_(DlcUpdateResultScreen(parent, true, message))
            return
        }
        val component = DlcUpdateService.toFailureComponent(result)
        Minecraft.m_91087_().m_91152_(DlcUpdateResultScreen(parent, false, component))
    }

    /**
     * setApplyingUpdates keeps this in step with the buttons; m_6913_ and m_7379_ read it to
     * refuse closing.
     */
    private var applyingUpdates = false

    private fun setApplyingUpdates(applying: Boolean) {
        applyingUpdates = applying
        setButtonsActive(!applying)
    }

    /**
     * Escape cannot close the screen while a download runs or updates are being applied.
     */
    override fun m_6913_(): Boolean {
        return !applyingUpdates && !downloading
    }

    /**
     * Unlike m_6913_, this checks only applyingUpdates, so the parent behaviour still runs during
     * a download.
     */
    override fun m_7379_() {
        if (!applyingUpdates) {
            super.m_7379_()
        }
    }

    /**
     * Returns true only when it has switched screens. Missing required downloads are checked
     * before remote ones, and each list is checked only when the result reports that kind of
     * addition.
     */
    private fun tryShowPostUpdateDownloads(result: DlcUpdateService.UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess) {
            return false
        }
        if (result.hasRequiredAdd()) {
            val missing = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (missing.isNotEmpty()) {
                Minecraft.m_91087_().m_91152_(DlcRequiredDownloadScreen(parent, missing, result))
                return true
            }
        }
        if (result.hasRemoteAdd()) {
            val missing = DlcRemoteManager.collectMissing()
            if (missing.isNotEmpty()) {
                // The remote download screen returns to a success screen built here instead of to
                // parent.
                Minecraft.m_91087_().m_91152_(DlcRemoteDownloadScreen(createSuccessResultScreen(result), missing))
                return true
            }
        }
        return false
    }

    /**
     * A null result gets the plain success message.
     */
    private fun createSuccessResultScreen(result: DlcUpdateService.UpdateApplyResult?): Screen {
        val message = if (result == null || !result.isHelperScheduled) {
            Component.m_237115_("dlc_manager.update.success")
        } else {
            Component.m_237115_("dlc_manager.update.deferred_restart")
        }
        return DlcUpdateResultScreen(parent, true, message)
    }

    /**
     * Adds or updates a periodic notification through DlcScreenCompat instead of creating a new
     * one on every call.
     */
    private fun showToast(title: Component, desc: Component) {
        val minecraft = Minecraft.m_91087_()
        DlcScreenCompat.addOrUpdatePeriodicNotification(minecraft.m_91300_(), title, desc)
    }

    /**
     * Toggles all three buttons together; any button not yet built is skipped.
     */
    private fun setButtonsActive(active: Boolean) {
        downloadButton?.f_93623_ = active
        pasteButton?.f_93623_ = active
        backButton?.f_93623_ = active
    }

    private fun drawProgressBar(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        // The fill width is the clamped fraction of the full width, e.g. 240 * 0.25 = 60. The
        // background is drawn first and the fill on top of it.
        val filled = (width * Math.max(0.0f, Math.min(1.0f, progress))).toInt()
        guiGraphics.m_280509_(x, y, x + width, y + height, -13948117)
        guiGraphics.m_280509_(x, y, x + filled, y + height, -11751600)
    }
}
