/*
 * Shows a modal screen where the user edits the port and password of a DLC server entry, checks
 * the server off the client thread and, on success, saves the entry and opens a follow-up screen.
 * init builds two text fields and two buttons. startConnect checks the port through parsePort,
 * writes the field values into the entry, runs fetchInfo in a CompletableFuture and handles the
 * result back on the client thread. The connecting flag, read by updateButtonState, disables both
 * buttons and makes startConnect ignore a second attempt while one is running.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerCache
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerList
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcServerPasswordScreen @JvmOverloads constructor(
    private val parent: Screen?,
    private val entry: DlcServerEntry,
    private val autoConnect: Boolean,
    private val openServerManagerOnSuccess: Boolean = false
) : Screen(Component.translatable("dlc_manager.server.password_title")) {
    /**
     * The widgets are null until init creates them, so every use goes through a safe call or a
     * non-null assertion.
     */
    private var portField: EditBox? = null
    private var passwordField: EditBox? = null
    private var connectButton: Button? = null
    private var backButton: Button? = null
    /**
     * Set when a connect starts and cleared only in the client-thread callback.
     */
    private var connecting = false

    override fun init() {
        // Fields are at most 260 wide with a 20-pixel margin on each side; on a 200-wide screen
        // they are 160 wide.
        val fieldWidth = min(260, width - 40)
        val fieldHeight = 18
        val centerX = width / 2
        val startY = height / 2 - 32

        portField = EditBox(font, centerX - fieldWidth / 2, startY, fieldWidth, fieldHeight, Component.empty()).apply {
            setValue(entry.port.toString())
            // Only digits may be typed into the port field
            setFilter { value -> value.chars().allMatch { Character.isDigit(it) } }
        }
        addRenderableWidget(portField!!)

        passwordField = EditBox(font, centerX - fieldWidth / 2, startY + 24, fieldWidth, fieldHeight, Component.empty()).apply {
            // A null stored password leaves the field empty.
            entry.password?.let { setValue(it) }
        }
        addRenderableWidget(passwordField!!)

        val buttonWidth = 90
        val buttonHeight = 20
        val buttonY = startY + 56
        connectButton = Button.builder(Component.translatable("dlc_manager.server.connect")) { startConnect() }
            .pos(centerX - buttonWidth - 6, buttonY)
            .size(buttonWidth, buttonHeight)
            .build()
        backButton = Button.builder(Component.translatable("gui.back")) {
            Minecraft.getInstance().setScreen(parent)
        }
            .pos(centerX + 6, buttonY)
            .size(buttonWidth, buttonHeight)
            .build()
        connectButton?.let { addRenderableWidget(it) }
        backButton?.let { addRenderableWidget(it) }
        updateButtonState()
        // Auto-connect fires only when a non-blank password is already stored, so an entry without
        // one waits for the user.
        if (autoConnect && !entry.password.isNullOrBlank()) {
            startConnect()
        }
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTicks)
        val centerX = width / 2
        guiGraphics.drawCenteredString(font, title, centerX, height / 2 - 60, 0xFFFFFF)
        val address = entry.host ?: ""
        guiGraphics.drawCenteredString(font, Component.translatable("dlc_manager.server.address", address), centerX, height / 2 - 48, 0xC8C8C8)

        portField?.let { drawFieldLabel(guiGraphics, "dlc_manager.server.port", it) }
        passwordField?.let { drawFieldLabel(guiGraphics, "dlc_manager.server.password", it) }

        // Applied again on every frame, so the buttons always follow the connecting flag.
        updateButtonState()
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTicks)
    }

    private fun drawFieldLabel(guiGraphics: GuiGraphics, labelKey: String, field: EditBox) {
        val labelWidth = font.width(Component.translatable(labelKey))
        // The label sits 8 pixels left of its field, clamped to x=8. A field at x=50 with a
        // 60-wide label gives max(8, -18) = 8, which overlaps the field.
        val x = max(8, field.x - labelWidth - 8)
        // Centers the text vertically. With a field height of 18 and a line height of 9, integer
        // division gives an offset of 4.
        val y = field.y + (field.height - font.lineHeight) / 2
        guiGraphics.drawString(font, Component.translatable(labelKey), x, y, 0xC8C8C8, false)
    }

    private fun updateButtonState() {
        connectButton?.active = !connecting
        backButton?.active = !connecting
    }

    private fun startConnect() {
        if (connecting) return
        val port = parsePort()
        // parsePort returns -1 after it has already shown a toast, so a rejected port just stops
        // here.
        if (port <= 0) return
        connecting = true
        // The entry is changed before the fetch so that fetchInfo uses the new values. A failed
        // attempt leaves them in the entry without saving them.
        entry.port = port
        entry.password = passwordField?.value?.trim().orEmpty()
        updateButtonState()
        // The throwable is not used because fetchInfo turns every Exception into null.
        CompletableFuture.supplyAsync { fetchInfo(entry) }
            .whenComplete { result, _ ->
                // Back onto the client thread before touching screens
                Minecraft.getInstance().execute {
                    connecting = false
                    updateButtonState()
                    // A null result covers both a thrown exception and a fetch that returned no
                    // info.
                    if (result == null) {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                            Minecraft.getInstance().toasts,
                            Component.translatable("dlc_manager.server.connect_failed"),
                            Component.empty()
                        )
                        return@execute
                    }
                    // The entry is stored only after a successful fetch.
                    saveEntry(entry)
                    DlcServerCache.put(entry.key, result)
                    if (openServerManagerOnSuccess) {
                        Minecraft.getInstance().setScreen(DlcServerManagerScreen(parent, entry, result, DlcServerManagerScreen.Tab.SERVERS, true))
                    } else {
                        Minecraft.getInstance().setScreen(DlcServerMaLiLibScreen(parent, entry, result))
                    }
                }
            }
    }

    private fun fetchInfo(entry: DlcServerEntry): DlcServerInfo? {
        return try {
            // Any Exception from the fetch becomes null, which the caller reports as a failed
            // connection.
            DlcServerConnection.fetchServerInfo(entry, 5000)
        } catch (_: Exception) {
            null
        }
    }

    private fun saveEntry(entry: DlcServerEntry) {
        // Reloading first means the merge works on the current stored list rather than on an older
        // copy.
        DlcServerList.load()
        val entries = ArrayList(DlcServerList.entries)
        var found = false
        for (existing in entries) {
            // Entries are matched by key and null entries are skipped. Only the first match is
            // updated in place, and its name is replaced only by a non-blank name.
            if (existing != null && entry.key == existing.key) {
                existing.password = entry.password
                existing.port = entry.port
                if (!entry.name.isNullOrBlank()) {
                    existing.name = entry.name
                }
                found = true
                break
            }
        }
        if (!found) {
            // An entry whose key is new is appended at the end.
            entries.add(entry)
        }
        DlcServerList.entries = entries
        DlcServerList.lastSelectedKey = entry.key
        DlcServerList.save()
    }

    private fun parsePort(): Int {
        // A missing field or empty text falls back to entry.port, which skips the 1..65535 range
        // check.
        val field = portField ?: return entry.port
        val portString = field.value.trim()
        if (portString.isEmpty()) return entry.port
        return try {
            // Too many digits for Int, such as "99999999999", throw and go to the catch. "70000"
            // parses but fails the range check. Both show the port_invalid toast and return -1.
            val value = portString.toInt()
            if (value in 1..65535) {
                value
            } else {
                DlcScreenCompat.addOrUpdatePeriodicNotification(
                    Minecraft.getInstance().toasts,
                    Component.translatable("dlc_manager.server.port_invalid"),
                    Component.empty()
                )
                -1
            }
        } catch (_: NumberFormatException) {
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                Minecraft.getInstance().toasts,
                Component.translatable("dlc_manager.server.port_invalid"),
                Component.empty()
            )
            -1
        }
    }
}
