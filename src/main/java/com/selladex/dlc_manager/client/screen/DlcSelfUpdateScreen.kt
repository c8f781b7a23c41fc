/*
 * Shows a modal screen that checks for a newer version of this mod, downloads it and offers a
 * restart. The check and the download each run on their own named worker thread. Each thread hands
 * its result back through Minecraft's execute, and only there are the checking, downloading,
 * result and error fields written. updateButtons must be called after any change to those fields,
 * because the buttons' state is derived from them. A preset result skips the automatic check, and
 * the optional middle button records that this particular update should not be prompted again.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcSelfUpdateScreen @JvmOverloads constructor(
    private val parent: Screen?,
    preset: DlcSelfUpdateService.SelfUpdateResult?,
    private val showSkipThisUpdateButton: Boolean = false
) : Screen(Component.m_237115_("dlc_manager.self_update.title")) {

    /**
     * Null until a check finishes unless a preset was passed; every button rule and most status
     * lines read from it.
     */
    private var result: DlcSelfUpdateService.SelfUpdateResult? = preset
    private var downloadButton: Button? = null
    private var skipThisUpdateButton: Button? = null
    private var backButton: Button? = null
    private var checking = false
    private var downloading = false
    private var statusText: String? = null
    private var errorText: String? = null

    override fun m_7856_() {
        // Narrower buttons leave room for a third one. With three, the total is 3*110+2*6 = 342,
        // so the row starts 171 left of centre.
        val w = if (showSkipThisUpdateButton) 110 else 140
        val h = 20
        val gap = 6
        val y = f_96544_ - 40
        val count = if (showSkipThisUpdateButton) 3 else 2
        val totalWidth = w * count + gap * (count - 1)
        val startX = f_96543_ / 2 - totalWidth / 2

        downloadButton = Button.m_253074_(Component.m_237115_("dlc_manager.self_update.download")) {
            startDownload()
        }.m_252987_(startX, y, w, h).m_253136_()

        skipThisUpdateButton = if (showSkipThisUpdateButton) {
            Button.m_253074_(Component.m_237115_("dlc_manager.self_update.skip_this_update")) {
                skipThisUpdate()
            }.m_252987_(startX + w + gap, y, w, h).m_253136_()
        } else {
            null
        }

        // Always placed in the last slot: with count 2 that is startX+146, and with count 3 it is
        // startX+232.
        backButton = Button.m_253074_(Component.m_237115_("dlc_manager.self_update.skip")) {
            Minecraft.m_91087_().m_91152_(parent)
        }.m_252987_(startX + (w + gap) * (count - 1), y, w, h).m_253136_()

        downloadButton?.let { m_142416_(it) }
        skipThisUpdateButton?.let { m_142416_(it) }
        backButton?.let { m_142416_(it) }
        // Run before any check starts so the download and skip buttons begin disabled while result
        // is still null.
        updateButtons()
        // If the layout runs again while a check is still pending, startCheck's own guard stops a
        // second thread.
        if (result == null) {
            startCheck()
        }
    }

    override fun m_88315_(graphics: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        DlcScreenCompat.renderModalBackground(this, graphics, mouseX, mouseY, delta)
        val centerX = f_96543_ / 2
        var y = 30
        graphics.m_280653_(f_96547_, f_96539_, centerX, y, 0xFFFFFF)
        y += 18
        val current = result
        if (current != null) {
            if (!current.currentVersion.isNullOrBlank()) {
                graphics.m_280653_(
                    f_96547_,
                    Component.m_237110_("dlc_manager.self_update.current", current.currentVersion),
                    centerX,
                    y,
                    0xC8C8C8
                )
                y += 14
            }
            // The latest version is shown only when it is actually newer, so an up-to-date result
            // shows just the current line.
            if (!current.latestVersion.isNullOrBlank() && current.hasUpdate) {
                graphics.m_280653_(
                    f_96547_,
                    Component.m_237110_("dlc_manager.self_update.latest", current.latestVersion),
                    centerX,
                    y,
                    0xC8C8C8
                )
                y += 14
            }
        }
        // Only one status line is drawn, by priority: checking, then download progress, then an
        // error, then "no update". The "no update" line appears only once a result exists.
        if (checking) {
            graphics.m_280653_(
                f_96547_,
                Component.m_237115_("dlc_manager.self_update.checking"),
                centerX,
                y,
                0xE6E6E6
            )
        } else if (downloading) {
            graphics.m_280137_(f_96547_, statusText ?: "", centerX, y, 0xE6E6E6)
        } else if (!errorText.isNullOrBlank()) {
            graphics.m_280137_(f_96547_, errorText ?: "", centerX, y, 0xFF6B6B)
        } else if (current != null && !current.hasUpdate) {
            graphics.m_280653_(
                f_96547_,
                Component.m_237115_("dlc_manager.self_update.none"),
                centerX,
                y,
                0xC8C8C8
            )
        }
        DlcScreenCompat.renderWidgets(this, graphics, mouseX, mouseY, delta)
    }

    private fun startCheck() {
        // Guards against concurrent checks; the flag is cleared only inside the execute callback.
        if (checking) {
            return
        }
        checking = true
        errorText = null
        statusText = null
        updateButtons()
        Thread({
            // Runs off the client thread, so nothing on the screen is touched until the result is
            // applied inside execute below.
            val check = DlcSelfUpdateService.checkForUpdate()
            Minecraft.m_91087_().execute {
                checking = false
                result = check
                updateButtons()
            }
        }, "dlc-self-update-check").start()
    }

    private fun startDownload() {
        val current = result ?: return
        // Ignores clicks with no result, while busy, or when there is nothing newer; these are the
        // same conditions that disable the button.
        if (downloading || checking || !current.hasUpdate) {
            return
        }
        downloading = true
        errorText = null
        // Resolved to a plain string once here, because the render method draws statusText as raw
        // text.
        statusText = Component.m_237115_("dlc_manager.self_update.downloading").string
        updateButtons()
        Thread({
            val download = DlcSelfUpdateService.downloadUpdate(current)
            Minecraft.m_91087_().execute {
                downloading = false
                // On success the screen is replaced by the restart prompt, so the updateButtons
                // call below only affects this now-hidden screen.
                if (download.success) {
                    showRestartPrompt()
                } else {
                    errorText = Component.m_237115_("dlc_manager.self_update.failed").string
                }
                updateButtons()
            }
        }, "dlc-self-update-download").start()
    }

    private fun showRestartPrompt() {
        Minecraft.m_91087_().m_91152_(
            ConfirmScreen(
                { choice ->
                    if (choice) {
                        Minecraft.m_91087_().m_91395_()
                    } else {
                        Minecraft.m_91087_().m_91152_(parent)
                    }
                },
                Component.m_237115_("dlc_manager.self_update.title"),
                Component.m_237115_("dlc_manager.self_update.restart"),
                Component.m_237115_("dlc_manager.restart_now"),
                Component.m_237115_("dlc_manager.restart_later")
            )
        )
    }

    private fun skipThisUpdate() {
        // A skip is recorded only for a result that actually offers an update. The screen returns
        // to the parent in every case.
        result?.let { current ->
            if (current.hasUpdate) {
                DlcSelfUpdateService.skipPromptForUpdate(current)
            }
        }
        Minecraft.m_91087_().m_91152_(parent)
    }

    private fun updateButtons() {
        downloadButton?.apply {
            // The comparison with true also yields false when result is null, so nothing can be
            // downloaded or skipped before a check completes.
            f_93623_ = !checking && !downloading && result?.hasUpdate == true
            f_93624_ = true
        }
        skipThisUpdateButton?.apply {
            f_93623_ = !downloading && !checking && result?.hasUpdate == true
            f_93624_ = true
        }
        backButton?.apply {
            // The back button ignores hasUpdate and is blocked only while a worker thread is
            // running.
            f_93623_ = !downloading && !checking
        }
    }
}
