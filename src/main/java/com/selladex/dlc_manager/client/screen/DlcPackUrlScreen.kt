/*
 * Lets the user type or paste a URL, downloads it as a zip into the "pack" folder under
 * DlcPaths.dlcRoot() on a background thread, and hands the saved file to the parent manager
 * screen. startDownload switches the screen into a downloading state and starts a named thread
 * running downloadToDir; each outcome is posted back through Minecraft.execute, which clears the
 * state and then either imports the file or shows an error. The volatile fields are the state
 * shared between that worker, the progress callback and per-frame rendering. cancelDownload only
 * raises a flag, which the lambda handed to DlcDownloadService.download reports.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.core.DlcPaths
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcPackUrlScreen(
    private val parent: DlcPackManagerScreen
) : Screen(Component.m_237115_("dlc_manager.pack.import_url_title")) {

    /**
     * Widgets are recreated on every m_7856_ call, so these references always point at the current
     * set.
     */
    private var urlField: EditBox? = null
    private var downloadButton: Button? = null
    private var pasteButton: Button? = null
    private var backButton: Button? = null

    /**
     * Written by the worker thread or the progress callback and read while rendering, hence
     * volatile.
     */
    @Volatile
    private var downloading: Boolean = false

    @Volatile
    private var cancelRequested: Boolean = false

    @Volatile
    private var progress: Float = 0f

    @Volatile
    private var errorText: String? = null

    @Volatile
    private var statusText: String? = null

    @Volatile
    private var totalBytes: Long = 0L

    /**
     * Snapshot of the URL text taken in m_6574_, so a fresh EditBox can be seeded with what the
     * user had typed.
     */
    private var urlValue: String = ""

    override fun m_7856_() {
        // Example: with f_96543_ of 400, fieldWidth is min(320, 360) = 320 and fieldX is 200 - 160
        // = 40.
        val fieldWidth = minOf(320, this.f_96543_ - 40)
        val fieldHeight = 18
        val fieldX = this.f_96543_ / 2 - fieldWidth / 2
        val fieldY = this.f_96544_ / 2 - 20

        urlField = EditBox(this.f_96547_, fieldX, fieldY, fieldWidth, fieldHeight, Component.m_237119_()).apply {
            m_94199_(Int.MAX_VALUE)
            m_93692_(true)
            m_94144_(urlValue)
        }
        this.m_142416_(urlField!!)

        val buttonWidth = 90
        val buttonHeight = 20
        val buttonY = fieldY + 30
        // Three 90-wide slots 10 apart around the centre; with f_96543_ of 400 they sit at x 55,
        // 155 and 255.
        val leftX = this.f_96543_ / 2 - (buttonWidth + 10) - buttonWidth / 2
        val centerX = this.f_96543_ / 2 - buttonWidth / 2
        val rightX = this.f_96543_ / 2 + buttonWidth / 2 + 10

        // While downloading the paste button is hidden, so the download/cancel button takes the
        // centre slot instead.
        val downloadX = if (downloading) centerX else leftX
        downloadButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.url_download")) {
            // The same button starts a download or, while one runs, cancels it.
            if (downloading) {
                cancelDownload()
            } else {
                startDownload()
            }
        }.m_252987_(downloadX, buttonY, buttonWidth, buttonHeight).m_253136_()
        pasteButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.url_paste")) {
            pasteClipboard()
        }.m_252987_(centerX, buttonY, buttonWidth, buttonHeight).m_253136_()
        backButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack.back")) {
            Minecraft.m_91087_().m_91152_(parent)
        }.m_252987_(rightX, buttonY, buttonWidth, buttonHeight).m_253136_()

        this.m_142416_(downloadButton!!)
        this.m_142416_(pasteButton!!)
        this.m_142416_(backButton!!)

        // A rebuild during a download must reapply the downloading layout, including the
        // "canceling" label if a cancel is pending.
        if (downloading) {
            setButtonsForDownload()
        }
    }

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = this.f_96543_ / 2
        // While downloading, only the title, status, progress bar and widgets are drawn; the URL
        // prompt and error text are skipped.
        if (downloading) {
            renderDownloadProgress(guiGraphics, centerX)
            DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
            return
        }
        var y = this.f_96544_ / 2 - 80

        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, centerX, y, 0xFFFFFF)
        y += 18
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.pack.url_prompt"), centerX, y, 0xC8C8C8)

        // errorText is set by startDownload for a blank URL and by the worker's failure or cancel
        // handlers.
        if (!errorText.isNullOrBlank()) {
            guiGraphics.m_280137_(this.f_96547_, errorText ?: "", centerX, this.f_96544_ / 2 + 60, 0xFF6B6B)
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun renderDownloadProgress(guiGraphics: GuiGraphics, centerX: Int) {
        var y = this.f_96544_ / 2 - 44
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, centerX, y, 0xFFFFFF)
        y += 24
        guiGraphics.m_280137_(this.f_96547_, statusText ?: "", centerX, y, 0xE6E6E6)
        y += 18
        val barWidth = 240
        val barHeight = 8
        val barX = centerX - barWidth / 2
        val barY = y
        drawProgressBar(guiGraphics, barX, barY, barWidth, barHeight, progress)
        // Example: progress 0.456 gives rint(45.6) = 46%; with no known total it shows 0%.
        val percent = if (totalBytes > 0) Math.rint((progress.coerceIn(0f, 1f) * 100f).toDouble()).toInt() else 0
        guiGraphics.m_280137_(this.f_96547_, "$percent%", centerX, barY + 14, 0xC8C8C8)
    }

    override fun m_7933_(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // The URL field gets each key first; only keys it does not consume reach the default
        // handling.
        if (urlField?.m_7933_(keyCode, scanCode, modifiers) == true) {
            return true
        }
        return super.m_7933_(keyCode, scanCode, modifiers)
    }

    override fun m_5534_(codePoint: Char, modifiers: Int): Boolean {
        if (urlField?.m_5534_(codePoint, modifiers) == true) {
            return true
        }
        return super.m_5534_(codePoint, modifiers)
    }

    override fun m_6574_(minecraft: Minecraft, width: Int, height: Int) {
        // Keeps the typed URL across super's call, then writes it back into whatever field exists
        // afterwards.
        urlField?.let { urlValue = it.m_94155_() }
        super.m_6574_(minecraft, width, height)
        urlField?.m_94144_(urlValue)
    }

    private fun pasteClipboard() {
        val clipboard = Minecraft.m_91087_().f_91068_.m_90876_()
        // A null clipboard leaves the field unchanged; otherwise the field's text is replaced with
        // the trimmed clipboard, not appended to.
        if (clipboard != null) {
            urlField?.m_94144_(clipboard.trim())
        }
    }

    private fun startDownload() {
        // Guards against a second click starting a parallel download.
        if (downloading) return
        val url = urlField?.m_94155_()?.trim().orEmpty()
        if (url.isBlank()) {
            errorText = Component.m_237115_("dlc_manager.update.url_empty").string
            return
        }

        // All progress state is reset before the thread starts, so nothing from an earlier attempt
        // shows.
        downloading = true
        cancelRequested = false
        progress = 0f
        totalBytes = 0L
        errorText = null
        statusText = Component.m_237115_("dlc_manager.pack.url_downloading").string
        setButtonsForDownload()

        Thread {
            var downloaded: Path? = null
            try {
                val outputDir = DlcPaths.dlcRoot().resolve("pack")
                downloaded = downloadToDir(url, outputDir)
                val finalDownloaded = downloaded
                // The screen switch and the import run on the game thread; downloading is cleared
                // first so the close guards no longer block.
                Minecraft.m_91087_().execute {
                    downloading = false
                    Minecraft.m_91087_().m_91152_(parent)
                    parent.importDownloadedPack(finalDownloaded)
                }
            } catch (e: DlcDownloadService.DownloadCanceledException) {
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded)
                    } catch (_: IOException) {
                    }
                }
                // A cancel shows a message and re-enables the controls so the user can retry or go
                // back.
                Minecraft.m_91087_().execute {
                    errorText = Component.m_237115_("dlc_manager.pack.url_canceled").string
                    downloading = false
                    cancelRequested = false
                    setButtonsActive(true)
                }
            } catch (e: Exception) {
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded)
                    } catch (_: IOException) {
                    }
                }
                // Falls back to a fixed text when the exception carries no message.
                val msg = e.message ?: "download failed"
                Minecraft.m_91087_().execute {
                    errorText = Component.m_237110_("dlc_manager.update.url_failed", msg).string
                    downloading = false
                    cancelRequested = false
                    setButtonsActive(true)
                }
            }
        }.apply {
            name = "dlc-pack-url-download"
        }.start()
    }

    private fun cancelDownload() {
        // Does nothing when idle; otherwise the worker keeps running until the download reacts to
        // the flag.
        if (!downloading) return
        cancelRequested = true
        statusText = Component.m_237115_("dlc_manager.pack.canceling").string
        // Disabling the button stops repeated cancel clicks while the download winds down.
        downloadButton?.f_93623_ = false
        downloadButton?.m_93666_(Component.m_237115_("dlc_manager.pack.canceling"))
    }

    @Throws(IOException::class)
    private fun downloadToDir(url: String, outputDir: Path): Path {
        Files.createDirectories(outputDir)
        // The name comes from DlcDownloadService first and falls back to a sanitised name taken
        // from the URL.
        var fileName = DlcDownloadService.suggestFileName(url)
        if (fileName.isNullOrBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(url)
                .let { DlcDownloadUtil.sanitizeFileName(it) }
        }
        // Example: "mypack" becomes "mypack.zip", "A.ZIP" is kept as is, and a blank name becomes
        // "pack.zip".
        if (fileName.isNullOrBlank()) {
            fileName = "pack.zip"
        } else if (!fileName.lowercase().endsWith(".zip")) {
            fileName = "$fileName.zip"
        }
        // Picks a name not already present so an earlier download is not overwritten.
        fileName = uniqueFileName(outputDir, fileName)

        totalBytes = 0L
        return DlcDownloadService.download(
            url,
            outputDir,
            fileName,
            { downloaded, total ->
                // A requested cancel keeps its "canceling" status until the download stops.
                if (!cancelRequested) statusText = Component.m_237115_("dlc_manager.pack.url_downloading").string
                // Example: 512 of 2048 bytes gives progress 0.25; a total of 0 or less leaves
                // progress at 0.
                totalBytes = total
                progress = if (total > 0) downloaded.toFloat() / total.toFloat() else 0f
            },
            { cancelRequested }
        )
    }

    private fun uniqueFileName(dir: Path, fileName: String): String {
        if (!Files.exists(dir.resolve(fileName))) {
            return fileName
        }
        // Example: "pack.zip" taken gives "pack-1.zip", then "pack-2.zip"; ".hidden" has its dot
        // at index 0, so the whole name is the base and it becomes ".hidden-1".
        val dot = fileName.lastIndexOf('.')
        val base = if (dot > 0) fileName.substring(0, dot) else fileName
        val ext = if (dot > 0) fileName.substring(dot) else ""
        var index = 1
        while (index < 10000) {
            val candidate = "$base-$index$ext"
            if (!Files.exists(dir.resolve(candidate))) {
                return candidate
            }
            index++
        }
        // After 9999 taken candidates the nanosecond clock supplies the suffix instead.
        return "$base-${System.nanoTime()}$ext"
    }

    private fun setButtonsActive(active: Boolean) {
        // Back to the left slot, in case a resize during the download moved it to the centre,
        // where the paste button shows again.
        downloadButton?.m_252865_(this.f_96543_ / 2 - (90 + 10) - 90 / 2)
        // Labels, visibility and enabled state are reset together, undoing everything
        // setButtonsForDownload changed.
        downloadButton?.f_93623_ = active
        downloadButton?.m_93666_(Component.m_237115_("dlc_manager.update.url_download"))
        downloadButton?.f_93624_ = true
        urlField?.f_93624_ = true
        pasteButton?.f_93623_ = active
        pasteButton?.f_93624_ = true
        backButton?.f_93623_ = active
        backButton?.f_93624_ = true
    }

    private fun setButtonsForDownload() {
        // Stays disabled with the "canceling" label once a cancel is pending, matching
        // cancelDownload.
        downloadButton?.f_93623_ = !cancelRequested
        downloadButton?.m_93666_(
            if (cancelRequested) Component.m_237115_("dlc_manager.pack.canceling")
            else Component.m_237115_("dlc_manager.pack.cancel")
        )
        downloadButton?.f_93624_ = true
        // The URL field and paste button are hidden; back stays visible but disabled, so the user
        // cannot leave mid-download.
        urlField?.f_93624_ = false
        pasteButton?.f_93623_ = false
        pasteButton?.f_93624_ = false
        backButton?.f_93623_ = false
        backButton?.f_93624_ = true
    }

    /**
     * Reports false while a download runs, matching m_7379_, which returns to the parent only when
     * idle.
     */
    override fun m_6913_(): Boolean = !downloading

    override fun m_7379_() {
        if (!downloading) {
            Minecraft.m_91087_().m_91152_(parent)
        }
    }

    private fun drawProgressBar(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        // Progress outside 0 to 1 is clamped; example: width 240 at 0.5 fills 120 pixels.
        val clamped = progress.coerceIn(0f, 1f)
        val fillWidth = (width * clamped).toInt()
        // The dark track is drawn first, then the green fill over its left part.
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF2B2B2B.toInt())
        guiGraphics.m_280509_(x, y, x + fillWidth, y + height, 0xFF4CAF50.toInt())
    }
}
