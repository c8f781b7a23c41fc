/*
 * Shows a scrollable list of player names fetched over RCON from the server entry's host, and
 * sends op, deop, kick or ban for the selected name. Layout computes the list rectangle and
 * buttons, then requests a "list" reply at once. Each RCON call runs through
 * CompletableFuture.supplyAsync, and its result is applied inside Minecraft's execute, so players,
 * selected and statusText change only there. Drawing and the click, wheel and drag handlers share
 * scroll and selected, and each one recomputes the visible row count from the list height and
 * ROW_HEIGHT instead of caching it.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.server.DlcRconClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.min

class DlcServerRconPlayersScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?,
    private val port: Int,
    password: String?
) : DlcScreenCompat.MouseScroll(
    Component.m_237115_("dlc_manager.server.rcon_players")
) {
    /**
     * A null password becomes empty and is passed unchanged to every RCON call.
     */
    private val password: String = password ?: ""
    private val players: MutableList<String> = mutableListOf()
    /**
     * -1 means nothing is picked; getSelectedPlayer treats any index outside players as no
     * selection.
     */
    private var selected = -1
    /**
     * Index of the first visible row; drawList and the input handlers clamp it to 0..maxScroll.
     */
    private var scroll = 0
    private var statusText: String = ""

    private var refreshButton: Button? = null
    private var opButton: Button? = null
    private var deopButton: Button? = null
    private var kickButton: Button? = null
    private var banButton: Button? = null
    private var backButton: Button? = null

    /**
     * The list rectangle is recomputed on each layout, and all drawing and hit tests read it.
     */
    private var listLeft = 0
    private var listTop = 0
    private var listRight = 0
    private var listBottom = 0
    /**
     * Set only when a press lands on the scrollbar; any mouse release clears it.
     */
    private var draggingScrollbar = false

    /**
     * The list spans from 60 px below the top to 60 px above the bottom, so a 240 px tall screen
     * gives 120 px, which is 6 rows of 18.
     */
    override fun m_7856_() {
        val margin = 20
        listLeft = margin
        listRight = this.f_96543_ - margin
        listTop = 60
        listBottom = this.f_96544_ - 60

        val buttonY = 32
        // Buttons share y=32 and sit at x 20, 106, 170, 234 and 298, each 4 px after the previous
        // one ends.
        val refresh = Button.m_253074_(
            Component.m_237115_("dlc_manager.server.rcon_refresh")
        ) { refreshPlayers() }.m_252987_(margin, buttonY, 80, 20).m_253136_()

        val op = Button.m_253074_(
            Component.m_237115_("dlc_manager.server.rcon_op")
        ) { opSelected() }.m_252987_(margin + 86, buttonY, 60, 20).m_253136_()

        val deop = Button.m_253074_(
            Component.m_237115_("dlc_manager.server.rcon_deop")
        ) { deopSelected() }.m_252987_(margin + 150, buttonY, 60, 20).m_253136_()

        val kick = Button.m_253074_(
            Component.m_237115_("dlc_manager.server.rcon_kick")
        ) { kickSelected() }.m_252987_(margin + 214, buttonY, 60, 20).m_253136_()

        val ban = Button.m_253074_(
            Component.m_237115_("dlc_manager.server.rcon_ban")
        ) { banSelected() }.m_252987_(margin + 278, buttonY, 60, 20).m_253136_()

        val back = Button.m_253074_(
            Component.m_237115_("gui.back")
        ) { Minecraft.m_91087_().m_91152_(parent) }.m_252987_(
            this.f_96543_ - margin - 80,
            this.f_96544_ - 30,
            80,
            20
        ).m_253136_()

        // Kept in fields so updateButtonStates can enable or disable the four action buttons
        // later.
        refreshButton = refresh
        opButton = op
        deopButton = deop
        kickButton = kick
        banButton = ban
        backButton = back

        m_142416_(refresh)
        m_142416_(op)
        m_142416_(deop)
        m_142416_(kick)
        m_142416_(ban)
        m_142416_(back)

        // The refresh finishes later, so updateButtonStates runs now with the current selection
        // and runs again when the reply arrives.
        refreshPlayers()
        updateButtonStates()
    }

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFFFFF)

        if (statusText.isNotBlank()) {
            guiGraphics.m_280056_(this.f_96547_, statusText, listLeft, 48, 0xC8C8C8, false)
        }

        // The list is drawn before the widgets, so the buttons paint over it.
        drawList(guiGraphics)

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Draws only rows scroll..scroll+maxVisible-1. It also clamps scroll when a refresh shrank the
     * list: with 6 rows visible, a scroll of 4 over 10 players drops to 0 when 5 remain.
     */
    private fun drawList(guiGraphics: GuiGraphics) {
        val height = listBottom - listTop
        if (height <= 0) {
            return
        }

        guiGraphics.m_280509_(listLeft, listTop, listRight, listBottom, 0x22000000)

        val maxVisible = max(1, height / ROW_HEIGHT)
        val maxScroll = max(0, players.size - maxVisible)
        if (scroll > maxScroll) {
            scroll = maxScroll
        }

        // Rows start 2 px inside the top edge, and each row advances by ROW_HEIGHT.
        var rowY = listTop + 2
        for (i in players.indices) {
            if (i < scroll || i >= scroll + maxVisible) {
                continue
            }

            val isSelected = i == selected
            if (isSelected) {
                // The selected row gets a translucent fill plus a 1 px white border on all four
                // sides.
                guiGraphics.m_280509_(
                    listLeft + 2,
                    rowY - 1,
                    listRight - 2,
                    rowY + ROW_HEIGHT - 1,
                    0x33222222
                )
                guiGraphics.m_280509_(listLeft + 2, rowY - 1, listRight - 2, rowY, 0xFFFFFFFF.toInt())
                guiGraphics.m_280509_(
                    listLeft + 2,
                    rowY + ROW_HEIGHT - 2,
                    listRight - 2,
                    rowY + ROW_HEIGHT - 1,
                    0xFFFFFFFF.toInt()
                )
                guiGraphics.m_280509_(
                    listLeft + 2,
                    rowY - 1,
                    listLeft + 3,
                    rowY + ROW_HEIGHT - 1,
                    0xFFFFFFFF.toInt()
                )
                guiGraphics.m_280509_(
                    listRight - 3,
                    rowY - 1,
                    listRight - 2,
                    rowY + ROW_HEIGHT - 1,
                    0xFFFFFFFF.toInt()
                )
            }

            guiGraphics.m_280056_(this.f_96547_, players[i], listLeft + 6, rowY + 4, 0xE6E6E6, false)
            rowY += ROW_HEIGHT
        }

        // Passes the values computed above so the scrollbar matches the rows just drawn.
        drawScrollbar(guiGraphics, maxVisible, maxScroll)
    }

    /**
     * The scrollbar is tested first because it lies inside the list's right edge. A press 40 px
     * below listTop gives row 2, which selects players[scroll + 2].
     */
    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (isOnScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true
            updateScrollFromMouse(mouseY)
            return true
        }

        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            // Row hit-testing uses listTop with no +2 inset, so the bottom 2 pixels of each drawn
            // row map to the next index. The strip below the last drawn row selects nothing.
            val row = ((mouseY - listTop) / ROW_HEIGHT).toInt()
            val index = row + scroll
            // Rows past the visible count or past the end of players are ignored, and the click
            // falls through to super.
            if (row < max(1, (listBottom - listTop) / ROW_HEIGHT) && index in players.indices) {
                selected = index
                updateButtonStates()
                return true
            }
        }

        return super.m_6375_(mouseX, mouseY, button)
    }

    override fun handleCompatibleMouseScrolled(
        mouseX: Double,
        mouseY: Double,
        deltaY: Double
    ): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    /**
     * Each wheel event moves exactly one row whatever its magnitude, and a positive delta scrolls
     * up. It returns false outside the list or when all rows fit, so the event can go elsewhere.
     */
    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, vertical: Double): Boolean {
        if (mouseX < listLeft || mouseX > listRight || mouseY < listTop || mouseY > listBottom) {
            return false
        }

        val height = listBottom - listTop
        val maxVisible = max(1, height / ROW_HEIGHT)
        val maxScroll = max(0, players.size - maxVisible)
        if (maxScroll <= 0) {
            return false
        }

        scroll = max(0, min(scroll + if (vertical > 0) -1 else 1, maxScroll))
        return true
    }

    override fun m_7979_(
        mouseX: Double,
        mouseY: Double,
        button: Int,
        dragX: Double,
        dragY: Double
    ): Boolean {
        // While dragging, the bar follows the cursor even after it leaves the bar's hit area.
        if (draggingScrollbar) {
            updateScrollFromMouse(mouseY)
            return true
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY)
    }

    override fun m_6348_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        draggingScrollbar = false
        return super.m_6348_(mouseX, mouseY, button)
    }

    /**
     * Bar height is proportional to the visible share, with a 20 px minimum. For a 118 px track
     * with 6 of 12 players visible, it is 59 px; maxTrack is 59, so scroll 3 of 6 puts the bar at
     * trackTop+29.
     */
    private fun drawScrollbar(guiGraphics: GuiGraphics, maxVisible: Int, maxScroll: Int) {
        val totalLines = players.size
        if (totalLines <= maxVisible) {
            return
        }

        val barWidth = 6
        val barX = listRight - barWidth - 2
        val trackTop = listTop + 1
        val trackBottom = listBottom - 1
        val trackHeight = trackBottom - trackTop

        val barHeight = max(20, (trackHeight * maxVisible) / max(1, totalLines))
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = trackTop + (maxTrack * scroll) / max(1, maxScroll)

        guiGraphics.m_280509_(barX, trackTop, barX + barWidth, trackBottom, 0xFF3B3B3B.toInt())
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B.toInt())
    }

    // Hit area is a bit wider than the drawn bar to make grabbing easier
    private fun isOnScrollbar(mouseX: Double, mouseY: Double): Boolean {
        // Drawn bar spans listRight-8..listRight-2; this hit area spans listRight-10..listRight-2.
        val barWidth = 8
        val barX = listRight - barWidth - 2
        return mouseX >= barX &&
            mouseX <= barX + barWidth &&
            mouseY >= listTop &&
            mouseY <= listBottom
    }

    /**
     * Inverse of drawScrollbar: it centres the bar on the cursor. With the example above, a cursor
     * at trackTop+59 gives offset 29, then scroll = 29*6/59 = 2.
     */
    private fun updateScrollFromMouse(mouseY: Double) {
        val height = listBottom - listTop
        val maxVisible = max(1, height / ROW_HEIGHT)
        val maxScroll = max(0, players.size - maxVisible)
        if (maxScroll <= 0) {
            scroll = 0
            return
        }

        val trackTop = listTop + 1
        val trackBottom = listBottom - 1
        val trackHeight = trackBottom - trackTop

        val barHeight = max(20, (trackHeight * maxVisible) / max(1, players.size))
        val maxTrack = max(1, trackHeight - barHeight)

        val offset = (mouseY - trackTop - barHeight / 2.0).toInt()
        val clampedOffset = max(0, min(maxTrack, offset))

        scroll = max(0, min(maxScroll, (clampedOffset * maxScroll) / max(1, maxTrack)))
    }

    /**
     * A missing entry gives an empty host. When the call throws, whenComplete receives a null
     * response, so that case takes the failure path too.
     */
    private fun refreshPlayers() {
        val host = entry?.host ?: ""
        val future = CompletableFuture.supplyAsync {
            DlcRconClient.execute(host, port, password, "list", 8000)
        }

        future.whenComplete { response, _ ->
            Minecraft.m_91087_().execute {
                // On failure the old list and selection stay as they were; only the status line
                // and a notification change.
                if (response == null) {
                    statusText = Component.m_237115_("dlc_manager.server.rcon_connect_failed").string
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(),
                        Component.m_237115_("dlc_manager.server.rcon_connect_failed"),
                        Component.m_237119_()
                    )
                } else {
                    statusText = ""
                    updatePlayersFromList(response)
                }
                updateButtonStates()
            }
        }
    }

    // Parses the comma-separated names after the first ':' of the "list" reply
    private fun updatePlayersFromList(response: String?) {
        players.clear()
        selected = -1
        if (response == null) {
            return
        }

        val colon = response.indexOf(':')
        if (colon < 0 || colon + 1 >= response.length) {
            return
        }

        val list = response.substring(colon + 1).trim()
        if (list.isEmpty()) {
            return
        }

        val parts = list.split(",")
        for (part in parts) {
            val name = part.trim()
            if (name.isNotEmpty()) {
                players.add(name)
            }
        }
    }

    /**
     * Each action does nothing without a valid selection and puts the name into the command
     * unquoted.
     */
    private fun kickSelected() {
        val player = getSelectedPlayer() ?: return
        runCommand("kick $player", true)
    }

    private fun banSelected() {
        val player = getSelectedPlayer() ?: return
        runCommand("ban $player", true)
    }

    private fun opSelected() {
        val player = getSelectedPlayer() ?: return
        runCommand("op $player", true)
    }

    private fun deopSelected() {
        val player = getSelectedPlayer() ?: return
        runCommand("deop $player", true)
    }

    /**
     * A null result only posts a notification. A non-null result refreshes the list when
     * refreshAfter is set, and that refresh clears the selection.
     */
    private fun runCommand(command: String, refreshAfter: Boolean) {
        val host = entry?.host ?: ""
        val future = CompletableFuture.supplyAsync {
            DlcRconClient.execute(host, port, password, command, 15000)
        }
        future.whenComplete { result, _ ->
            Minecraft.m_91087_().execute {
                if (result == null) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(),
                        Component.m_237115_("dlc_manager.server.rcon_exec_failed"),
                        Component.m_237119_()
                    )
                } else if (refreshAfter) {
                    refreshPlayers()
                }
            }
        }
    }

    private fun getSelectedPlayer(): String? {
        return if (selected >= 0 && selected < players.size) players[selected] else null
    }

    /**
     * Only the four player actions depend on the selection; Refresh and Back are never disabled
     * here.
     */
    private fun updateButtonStates() {
        val hasPlayer = getSelectedPlayer() != null
        kickButton?.f_93623_ = hasPlayer
        banButton?.f_93623_ = hasPlayer
        opButton?.f_93623_ = hasPlayer
        deopButton?.f_93623_ = hasPlayer
    }

    companion object {
        /**
         * Row pitch shared by drawing, click hit testing, wheel scrolling and scrollbar maths.
         */
        private const val ROW_HEIGHT = 18
    }
}
