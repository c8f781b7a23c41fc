/*
 * Shows an RCON screen for one saved server in two stages: first a panel with port and password
 * fields and a connect button, then a hub whose buttons open the players, console and
 * quick-command screens. `init` builds whichever panel `connectOnly` selects. `connect` runs a
 * "list" command in the background. On a non-null reply it saves the credentials, clears
 * `connectOnly` and calls `init` again to swap panels. `loadRconInfo` fetches the server's RCON
 * settings in the background to prefill the port and choose a status line. Both background results
 * are applied through `Minecraft.getInstance().execute`, so screen state is only changed on the
 * client thread.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerList
import com.selladex.dlc_manager.client.server.DlcServerRconInfo
import com.selladex.dlc_manager.server.DlcRconClient
import java.util.concurrent.CompletableFuture
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * `entry` may be null. Then the host shows as empty, `connect` returns before doing anything, and
 * saving is skipped.
 */
class DlcServerRconScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?
) : Screen(Component.translatable("dlc_manager.server.rcon_title")) {
    private var portField: EditBox? = null
    private var passwordField: EditBox? = null
    private var connectButton: Button? = null
    private var backButton: Button? = null
    private var playersButton: Button? = null
    private var consoleButton: Button? = null
    private var quickButton: Button? = null
    private var rconEnabled = false
    private var passwordSet = false
    private var connected = false
    private var loadingInfo = false
    /**
     * Starts true and only turns false after a successful connect. Nothing here sets it back, so
     * later `init` calls keep showing the hub.
     */
    private var connectOnly = true
    /**
     * Lives on the instance, not in `init`, so rebuilding the connect panel does not try the saved
     * password a second time.
     */
    private var autoConnectAttempted = false
    /**
     * True while a verification request is outstanding; both `tick` and `updateButtonStates`
     * disable the connect button during that time.
     */
    private var connectingRcon = false
    private var statusText: String? = null
    /**
     * The default is replaced by a positive saved port in `loadSavedRcon` and by the parsed field
     * value when `connect` runs.
     */
    private var rconPort: Int = 25575
    private var rconPassword: String = ""

    override fun init() {
        // `connect` calls `init` directly to swap panels, so the previous panel's widgets must be
        // removed first, or both sets would stay on screen.
        clearWidgets()
        // Runs on every `init`. After a successful connect, `saveRconConfig` has already written
        // to `entry`, so the reload yields the same port and password.
        loadSavedRcon()
        if (connectOnly) {
            initConnectPanel()
        } else {
            initHubPanel()
        }
    }

    private fun initConnectPanel() {
        val centerX = width / 2
        val topY = 60
        // The width is capped at 220 and shrinks on narrow screens. For example, a width of 240
        // gives 160, leaving room on the left for the labels that `render` draws beside the
        // fields.
        val fieldWidth = min(220, width - 80)
        val fieldX = centerX - fieldWidth / 2
        val port = EditBox(font, fieldX, topY + 18, fieldWidth, 20, Component.translatable("dlc_manager.server.rcon_port"))
        val password = EditBox(font, fieldX, topY + 44, fieldWidth, 20, Component.translatable("dlc_manager.server.rcon_password"))
        port.setMaxLength(16)
        password.setMaxLength(256)
        // The fields are refilled from the stored values, so text typed but never used in
        // `connect` is lost when the panel is rebuilt.
        port.value = rconPort.toString()
        password.value = rconPassword
        portField = port
        passwordField = password
        addRenderableWidget(port)
        addRenderableWidget(password)

        val buttonY = topY + 76
        val buttonWidth = 90
        val gap = 8
        // Two 90-wide buttons with an 8-pixel gap span 188 pixels, and `startX` centres that span.
        val totalWidth = buttonWidth * 2 + gap
        val startX = centerX - totalWidth / 2
        connectButton = Button.builder(Component.translatable("dlc_manager.server.rcon_connect")) {
            connect()
        }.bounds(startX, buttonY, buttonWidth, 20).build()
        backButton = Button.builder(Component.translatable("gui.back")) {
            Minecraft.getInstance().setScreen(parent)
        }.bounds(startX + buttonWidth + gap, buttonY, buttonWidth, 20).build()
        addRenderableWidget(connectButton!!)
        addRenderableWidget(backButton!!)
        // This fetch may later overwrite the port field with the port the server reports.
        loadRconInfo()
        updateButtonStates()
        // Try the saved password once when the screen first opens
        if (!autoConnectAttempted && rconPassword.isNotBlank()) {
            autoConnectAttempted = true
            connect()
        }
    }

    private fun initHubPanel() {
        val centerX = width / 2
        val startY = 80
        val buttonWidth = 140
        val buttonHeight = 20
        val gap = 8
        playersButton = Button.builder(Component.translatable("dlc_manager.server.rcon_players")) {
            openPlayers()
        }.bounds(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight).build()
        consoleButton = Button.builder(Component.translatable("dlc_manager.server.rcon_console")) {
            openConsole()
        }.bounds(centerX - buttonWidth / 2, startY + buttonHeight + gap, buttonWidth, buttonHeight).build()
        quickButton = Button.builder(Component.translatable("dlc_manager.server.rcon_common")) {
            openQuickCommands()
        }.bounds(centerX - buttonWidth / 2, startY + (buttonHeight + gap) * 2, buttonWidth, buttonHeight).build()
        backButton = Button.builder(Component.translatable("gui.back")) {
            Minecraft.getInstance().setScreen(parent)
        }.bounds(centerX - buttonWidth / 2, startY + (buttonHeight + gap) * 3 + 6, buttonWidth, buttonHeight).build()
        addRenderableWidget(playersButton!!)
        addRenderableWidget(consoleButton!!)
        addRenderableWidget(quickButton!!)
        addRenderableWidget(backButton!!)
        updateButtonStates()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.drawCenteredString(font, title, width / 2, 20, 0xFFFFFF)
        val hostValue = entry?.host ?: ""
        val hostLabel = Component.translatable("dlc_manager.server.rcon_host")
        val hostLabelWidth = font.width(hostLabel)
        // The host label starts 120 pixels left of centre, and the host value follows it after a
        // 6-pixel gap.
        val hostX = width / 2 - 120
        guiGraphics.drawString(font, hostLabel, hostX, 42, 0xC8C8C8, false)
        guiGraphics.drawString(font, hostValue, hostX + hostLabelWidth + 6, 42, 0xE6E6E6, false)
        val status = statusText
        if (!status.isNullOrBlank()) {
            // The status line is drawn at y 60, the panel's `topY`, above the port field at 78.
            guiGraphics.drawCenteredString(font, status, width / 2, 60, 0xC8C8C8)
        }
        if (connectOnly) {
            val port = portField
            if (port != null) {
                val portLabel = Component.translatable("dlc_manager.server.rcon_port")
                // Each label is right-aligned 6 pixels left of its field, and +6 on y centres the
                // text in the 20-pixel-high box.
                val labelX = port.x - font.width(portLabel) - 6
                guiGraphics.drawString(font, portLabel, labelX, port.y + 6, 0xC8C8C8, false)
            }
            val password = passwordField
            if (password != null) {
                val passwordLabel = Component.translatable("dlc_manager.server.rcon_password")
                val labelX = password.x - font.width(passwordLabel) - 6
                guiGraphics.drawString(font, passwordLabel, labelX, password.y + 6, 0xC8C8C8, false)
            }
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Reapplies every tick the same enable rule that `updateButtonStates` uses.
     */
    override fun tick() {
        if (connectOnly) {
            connectButton?.active = !connectingRcon
        } else {
            val enable = connected
            playersButton?.active = enable
            consoleButton?.active = enable
            quickButton?.active = enable
        }
    }

    private fun connect() {
        val host = entry?.host ?: ""
        // The port is parsed and the password read before the host check, but nothing is stored if
        // the host is blank.
        val port = parsePort()
        val password = passwordField?.value ?: ""
        if (host.isBlank()) {
            return
        }
        connectingRcon = true
        rconPort = port
        rconPassword = password
        updateButtonStates()
        // A "list" command is used to verify the connection and credentials
        val future = CompletableFuture.supplyAsync {
            DlcRconClient.execute(host, port, password, "list", 8000)
        }
        // The throwable is ignored. If `execute` throws, the future completes with a null
        // `response`, and that is handled as a failed connection.
        future.whenComplete { response, _ ->
            Minecraft.getInstance().execute {
                connectingRcon = false
                if (response == null) {
                    connected = false
                    statusText = Component.translatable("dlc_manager.server.rcon_connect_failed").string
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.getInstance().toasts,
                        Component.translatable("dlc_manager.server.rcon_connect_failed"),
                        Component.empty()
                    )
                } else {
                    connected = true
                    statusText = Component.translatable("dlc_manager.server.rcon_connected").string
                    // Saving comes before `init` so that `loadSavedRcon`, called inside `init`,
                    // reads back the credentials that just worked.
                    saveRconConfig()
                    connectOnly = false
                    init()
                }
                // After a success, `connectOnly` is false, so this enables the hub buttons, since
                // `connected` is true.
                updateButtonStates()
            }
        }
    }

    private fun openPlayers() {
        // Each child screen gets this screen as its parent, plus the port and password from the
        // last successful connect.
        Minecraft.getInstance().setScreen(DlcServerRconPlayersScreen(this, entry, rconPort, rconPassword))
    }

    private fun openConsole() {
        Minecraft.getInstance().setScreen(DlcServerRconConsoleScreen(this, entry, rconPort, rconPassword))
    }

    private fun openQuickCommands() {
        Minecraft.getInstance().setScreen(DlcServerRconQuickScreen(this, entry, rconPort, rconPassword))
    }

    private fun parsePort(): Int {
        // Before the connect panel exists there is no field, so the stored port is used.
        val portField = portField ?: return rconPort
        val text = portField.value.trim()
        // A non-number such as "abc" or an empty field gives 25575. " 25580 " is trimmed and gives
        // 25580. "70000" parses but fails the range check below, so it also gives 25575.
        val port = runCatching { text.toInt() }.getOrDefault(25575)
        if (port !in 1..65535) {
            return 25575
        }
        return port
    }

    private fun loadRconInfo() {
        // Keeps repeated panel builds from starting overlapping fetches while one is still
        // running.
        if (loadingInfo) {
            return
        }
        loadingInfo = true
        CompletableFuture.supplyAsync { fetchRconInfo() }.whenComplete { info, _ ->
            Minecraft.getInstance().execute {
                loadingInfo = false
                if (info != null) {
                    rconEnabled = info.enabled
                    passwordSet = info.passwordSet
                    // Replaces whatever port the user typed with the server-reported one. If the
                    // hub is showing, `portField` is null and nothing happens.
                    portField?.value = info.port.toString()
                }
                // The checks run in priority order: disabled first, then missing password, then
                // not connected; otherwise the current message is kept. A failed fetch tells
                // nothing of the server's RCON settings, so only the connection state counts then.
                statusText = when {
                    info != null && !rconEnabled -> Component.translatable("dlc_manager.server.rcon_disabled").string
                    info != null && !passwordSet -> Component.translatable("dlc_manager.server.rcon_password_missing").string
                    !connected -> Component.translatable("dlc_manager.server.rcon_disconnected").string
                    else -> statusText
                }
                updateButtonStates()
            }
        }
    }

    private fun fetchRconInfo(): DlcServerRconInfo? {
        return try {
            DlcServerConnection.fetchRconInfo(entry, 8000)
        } catch (ignored: Exception) {
            null
        }
    }

    private fun updateButtonStates() {
        if (connectOnly) {
            connectButton?.active = !connectingRcon
            return
        }
        val enable = connected
        playersButton?.active = enable
        consoleButton?.active = enable
        quickButton?.active = enable
    }

    private fun loadSavedRcon() {
        val current = entry ?: return
        // A port of 0 or less counts as unset and keeps the current value. Likewise, a null
        // password below leaves `rconPassword` unchanged.
        if (current.rconPort > 0) {
            rconPort = current.rconPort
        }
        current.rconPassword?.let {
            rconPassword = it
        }
    }

    private fun saveRconConfig() {
        val current = entry ?: return
        current.rconPort = rconPort
        current.rconPassword = rconPassword
        // The list is reloaded before editing, so the write starts from the stored entries rather
        // than from what was in memory.
        DlcServerList.load()
        var updated = false
        val list = DlcServerList.getEntries().toMutableList()
        for (item in list) {
            // Null items are skipped, and only the first entry with the same key is updated.
            if (item != null && current.getKey() == item.getKey()) {
                item.rconPort = rconPort
                item.rconPassword = rconPassword
                updated = true
                break
            }
        }
        if (!updated) {
            // If no stored entry matches, this entry is appended so the credentials are kept.
            list.add(current)
        }
        DlcServerList.setEntries(list)
        DlcServerList.save()
    }
}
