/*
 * Lets the user paste or type a URL, downloads that zip into the update directory on a background
 * thread, validates it, imports it through DlcServerConnection for the given entry, and always
 * deletes the local file afterwards. The worker thread and the render code share state through the
 * volatile fields: the worker's progress callback writes progress, byte counts and status, and
 * rendering reads them every frame. Every change that ends a download (clearing downloading,
 * re-enabling buttons, setting errorText, leaving the screen) is queued with Minecraft.execute
 * rather than done on the worker thread. While downloading is true, all three buttons are inactive
 * and m_6913_ returns false.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.update.DlcUpdateService
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcServerUpdateUrlScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?
) : Screen(Component.m_237115_("dlc_manager.update.import_url_title")) {

    private var urlField: EditBox? = null
    private var downloadButton: Button? = null
    private var pasteButton: Button? = null
    private var backButton: Button? = null

    /**
     * Guards against a second start and switches rendering from the error line to the progress
     * bar; m_7856_ and m_6913_ also read it.
     */
    @Volatile
    private var downloading = false

    /**
     * Fraction from 0 to 1, set by the progress callback and clamped again when drawn.
     */
    @Volatile
    private var progress = 0f

    /**
     * Shown in red below the buttons only while no download is running and the text is not blank.
     */
    @Volatile
    private var errorText: String? = null

    @Volatile
    private var statusText: String? = null

    /**
     * Stays 0 when the server gives no total, which makes the percentage read 0%.
     */
    @Volatile
    private var totalBytes = 0L

    @Volatile
    private var downloadedBytes = 0L

    // Persists the typed URL across a window-resize `init()`.
    private var urlValue: String = ""

    override fun m_7856_() {
        // Layout example: with a width of 300 the field is min(320, 260) = 260 wide and starts at
        // x = 20, 20 px above the vertical centre.
        val fieldWidth = min(320, f_96543_ - 40)
        val fieldHeight = 18
        val x = f_96543_ / 2 - fieldWidth / 2
        val y = f_96544_ / 2 - 20
        urlField = EditBox(f_96547_, x, y, fieldWidth, fieldHeight, Component.m_237119_()).apply {
            m_94199_(Int.MAX_VALUE)
            m_93692_(true)
            m_94144_(urlValue)
        }
        m_142416_(urlField!!)

        val buttonWidth = 90
        val buttonHeight = 20
        val centerY = y + 30
        // Three 90 px buttons with two 10 px gaps give 290 px, so with a width of 400 they start
        // at x = 55, 155 and 255.
        val totalButtonsWidth = buttonWidth * 3 + 20
        val startX = f_96543_ / 2 - totalButtonsWidth / 2
        downloadButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.url_download")) {
            startDownload()
        }.m_252987_(startX, centerY, buttonWidth, buttonHeight).m_253136_()
        pasteButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.url_paste")) {
            pasteClipboard()
        }.m_252987_(startX + buttonWidth + 10, centerY, buttonWidth, buttonHeight).m_253136_()
        backButton = Button.m_253074_(Component.m_237115_("gui.back")) {
            Minecraft.m_91087_().m_91152_(parent)
        }.m_252987_(startX + (buttonWidth + 10) * 2, centerY, buttonWidth, buttonHeight).m_253136_()
        m_142416_(downloadButton!!)
        m_142416_(pasteButton!!)
        m_142416_(backButton!!)
        // A resize during a download rebuilds the buttons; they stay disabled until it ends.
        setButtonsActive(!downloading)
    }

    // Escape cannot leave the screen while the worker is running, as Back cannot.
    override fun m_6913_(): Boolean = !downloading

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val cx = f_96543_ / 2
        var y = f_96544_ / 2 - 80
        guiGraphics.m_280653_(f_96547_, f_96539_, cx, y, 0xFFFFFF)
        y += 18
        guiGraphics.m_280653_(f_96547_, Component.m_237115_("dlc_manager.update.url_prompt"), cx, y, 0xC8C8C8)

        if (downloading) {
            val barY = f_96544_ / 2 + 60
            guiGraphics.m_280137_(f_96547_, statusText ?: "", cx, barY - 14, 0xE6E6E6)
            drawProgressBar(guiGraphics, cx - 120, barY, 240, 8, progress)
            val percent = if (totalBytes > 0) {
                // Clamps, scales and rounds half to even, so a progress of 0.456 shows as 46%.
                Math.rint(max(0f, min(1f, progress)).times(100f).toDouble()).toInt()
            } else {
                0
            }
            guiGraphics.m_280137_(f_96547_, "$percent%", cx, barY + 10, 0xC8C8C8)
        } else if (!errorText.isNullOrBlank()) {
            guiGraphics.m_280137_(f_96547_, errorText ?: "", cx, f_96544_ / 2 + 60, 0xFF6B6B)
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun m_7933_(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (urlField != null && urlField!!.m_7933_(keyCode, scanCode, modifiers)) return true
        return super.m_7933_(keyCode, scanCode, modifiers)
    }

    override fun m_5534_(codePoint: Char, modifiers: Int): Boolean {
        if (urlField != null && urlField!!.m_5534_(codePoint, modifiers)) return true
        return super.m_5534_(codePoint, modifiers)
    }

    /**
     * m_7856_ seeds a new field from urlValue, so the text is copied out before the superclass
     * call and written back afterwards.
     */
    override fun m_6574_(minecraft: Minecraft, width: Int, height: Int) {
        if (urlField != null) {
            urlValue = urlField!!.m_94155_()
        }
        super.m_6574_(minecraft, width, height)
        if (urlField != null) {
            urlField!!.m_94144_(urlValue)
        }
    }

    private fun pasteClipboard() {
        val clipboard = Minecraft.m_91087_().f_91068_.m_90876_()
        if (clipboard != null && urlField != null) {
            // Trimmed, so a copied URL with a trailing newline or spaces is used as-is; a null
            // clipboard leaves the field unchanged.
            urlField!!.m_94144_(clipboard.trim())
        }
    }

    private fun startDownload() {
        if (downloading) return
        // A missing field yields an empty string and takes the url_empty branch.
        val url = urlField?.m_94155_()?.trim().orEmpty()
        if (url.isBlank()) {
            errorText = Component.m_237115_("dlc_manager.update.url_empty").string
            return
        }
        downloading = true
        progress = 0f
        downloadedBytes = 0L
        totalBytes = 0L
        errorText = null
        statusText = Component.m_237115_("dlc_manager.update.url_downloading").string
        downloadButton?.f_93623_ = false
        pasteButton?.f_93623_ = false
        backButton?.f_93623_ = false

        // The download runs off the render thread; because the thread is not joined, the screen
        // can be closed by other means while it runs.
        Thread({
            var downloaded: Path? = null
            try {
                downloaded = downloadToUpdateDir(url)
                // A null result is turned into an exception, so it reaches the catch block and
                // shows url_failed with the text "download failed".
                if (downloaded == null) {
                    throw IOException("download failed")
                }
                val validation = DlcUpdateService.validateImportPackage(downloaded)
                if (!validation.isValid) {
                    // An invalid package is deleted before the validation message is posted, and
                    // return@Thread skips the import.
                    Files.deleteIfExists(downloaded)
                    Minecraft.m_91087_().execute {
                        errorText = DlcUpdateService.toImportValidationComponent(validation).string
                        downloading = false
                        setButtonsActive(true)
                    }
                    return@Thread
                }
                // Any exception thrown here or by the deletes falls through to the catch block,
                // which removes the file and reports the message.
                val imported = DlcServerConnection.importUpdatePackage(entry, 8000, downloaded)
                // The package was for the server: a local copy would be offered to this client.
                Files.deleteIfExists(downloaded)
                Minecraft.m_91087_().execute {
                    downloading = false
                    setButtonsActive(true)
                    if (!imported) {
                        errorText = Component.m_237115_("dlc_manager.update.failed").string
                        return@execute
                    }
                    // Only a DlcServerUpdateManagerScreen parent is refreshed; any other parent is
                    // simply shown again.
                    if (parent is DlcServerUpdateManagerScreen) {
                        parent.refreshData()
                    }
                    Minecraft.m_91087_().m_91152_(parent)
                }
            } catch (error: Exception) {
                // A failed cleanup delete is ignored, so the original error is still the one
                // reported.
                try {
                    if (downloaded != null) {
                        Files.deleteIfExists(downloaded)
                    }
                } catch (_: IOException) {
                }
                // Exceptions with no message are shown as "download failed".
                val msg = error.message ?: "download failed"
                Minecraft.m_91087_().execute {
                    errorText = Component.m_237110_("dlc_manager.update.url_failed", msg).string
                    downloading = false
                    setButtonsActive(true)
                }
            }
        }, "dlc-server-update-url-download").start()
    }

    @Throws(IOException::class)
    private fun downloadToUpdateDir(url: String): Path? {
        // A null update directory stops the download before any request, as an IOException.
        val updateDir = DlcUpdateService.getUpdateDir() ?: throw IOException("missing dlc root")
        Files.createDirectories(updateDir)

        // Name fallback: the service suggestion first, then the cleaned last URL segment, then
        // update.zip. For example, a URL ending in /pkg with no suggestion becomes pkg.zip.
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
        return DlcDownloadService.download(
            url,
            updateDir,
            fileName,
            { done: Long, total: Long ->
                statusText = Component.m_237115_("dlc_manager.update.url_downloading").string
                downloadedBytes = done
                totalBytes = total
                // For example, 512 of 2048 bytes gives 0.25; an unknown or zero total keeps the
                // bar empty.
                progress = if (total > 0) {
                    done.toFloat() / total.toFloat()
                } else {
                    0f
                }
            },
            null
        )
    }

    private fun setButtonsActive(active: Boolean) {
        downloadButton?.f_93623_ = active
        pasteButton?.f_93623_ = active
        backButton?.f_93623_ = active
    }

    /**
     * The dark track is drawn first and the green fill over it; a progress of 0.5 on a 240 px bar
     * fills 120 px.
     */
    private fun drawProgressBar(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val fillWidth = (width * max(0f, min(1f, progress))).toInt()
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF2B2B2B.toInt())
        guiGraphics.m_280509_(x, y, x + fillWidth, y + height, 0xFF4CAF50.toInt())
    }
}
