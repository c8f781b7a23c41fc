/*
 * Lists the saved DLC servers and lets the user pick one, add, edit or delete entries, and connect
 * to the picked server. m_7856_ reloads the list from DlcServerList, restores the last picked key
 * into selectedIndex and builds two centred rows of buttons. m_88315_ draws the visible slice of
 * rows starting at scrollIndex, and the click and scroll handlers map pointer positions back onto
 * the same 22-pixel rows. Every change to the list is written back through setEntries and save,
 * and updateButtonStates enables Delete, Edit and Connect only while a valid row is selected. A
 * connect fetches server info off the client thread, then comes back through Minecraft.execute
 * before it opens the browser screen.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.server.DlcServerCache
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerList

import java.util.ArrayList
import java.util.concurrent.CompletableFuture

import kotlin.math.max
import kotlin.math.min

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcServerListScreen(private val parent: Screen?) :
    DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.server.list_title")) {
    /**
     * Working copy of the stored entries. selectedIndex, scrollIndex and lastClickIndex are all
     * indexes into this list.
     */
    private var servers: MutableList<DlcServerEntry> = ArrayList()
    /**
     * Index of the first drawn row. Render and scroll both clamp it to the range 0 to maxScroll.
     */
    private var scrollIndex = 0
    /**
     * -1 means nothing is selected. getSelectedEntry treats any value outside 0 until servers.size
     * as no selection.
     */
    private var selectedIndex = -1
    /**
     * Row and time of the previous left click, used to detect a double click within 250 ms.
     */
    private var lastClickIndex = -1
    private var lastClickTime: Long = 0
    private var addButton: Button? = null
    private var connectButton: Button? = null
    private var deleteButton: Button? = null
    private var editButton: Button? = null
    private var backButton: Button? = null
    /**
     * Blocks a second connect while a fetch is running. It is cleared only inside the execute
     * callback in connectSelected.
     */
    @Volatile
    private var connecting = false

    /**
     * Reloads from storage on every call, so the screen shows saved changes when it is shown
     * again. If the saved key matches no entry, selectedIndex keeps whatever value it already had.
     */
    override fun m_7856_() {
        DlcServerList.load()
        servers = ArrayList(DlcServerList.getEntries())
        val lastKey: String? = DlcServerList.getLastSelectedKey()
        // Takes the first entry whose key equals the saved key.
        if (lastKey != null) {
            run {
                var i = 0
                val len = servers.size
                while (i < len) {
                    val server: DlcServerEntry = servers[i]
                    if (lastKey == server.getKey()) {
                        selectedIndex = i
                        break
                    }
                    ++i
                }
            }
        }

        // Example for width 400: row 1 is 3*110+2*6 = 342 wide and starts at 200-171 = 29, so its
        // buttons sit at x 29, 145 and 261.
        val buttonWidth = 110
        val buttonHeight = 20
        val centerX = this.f_96543_ / 2
        val bottomY = this.f_96544_ - 52
        val rowGap = 6
        val row1Count = 3
        val row1Width = buttonWidth * row1Count + rowGap * (row1Count - 1)
        val row1StartX = centerX - row1Width / 2

        // First row: Delete, Edit, Add.
        deleteButton = Button.m_253074_(
            Component.m_237115_("selectServer.delete")
        ) { this.deleteSelected() }
            .m_252987_(row1StartX, bottomY, buttonWidth, buttonHeight)
            .m_253136_()

        editButton = Button.m_253074_(
            Component.m_237115_("selectServer.edit")
        ) { this.editSelected() }
            .m_252987_(row1StartX + buttonWidth + rowGap, bottomY, buttonWidth, buttonHeight)
            .m_253136_()

        addButton = Button.m_253074_(
            Component.m_237115_("selectServer.add")
        ) { this.openAdd() }
            .m_252987_(row1StartX + (buttonWidth + rowGap) * 2, bottomY, buttonWidth, buttonHeight)
            .m_253136_()

        // Second row: Connect, Back.
        val y2 = this.f_96544_ - 28
        // Row 2 is 2*110+6 = 226 wide, so at width 400 its buttons sit at x 87 and 203. The row is
        // 24 pixels below row 1, leaving a 4-pixel gap between 20-high buttons.
        val row2Count = 2
        val row2Width = buttonWidth * row2Count + rowGap * (row2Count - 1)
        val row2StartX = centerX - row2Width / 2

        connectButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.server.connect")
        ) { this.connectSelected() }
            .m_252987_(row2StartX, y2, buttonWidth, buttonHeight)
            .m_253136_()

        backButton = Button.m_253074_(
            Component.m_237115_("gui.back")
        ) {
            // Goes back to the parent when one was given. Otherwise it opens a new
            // DlcMaLiLibScreen with no parent.
            if (parent != null) Minecraft.m_91087_().m_91152_(parent) else Minecraft.m_91087_().m_91152_(
                DlcMaLiLibScreen(null)
            )
        }
            .m_252987_(row2StartX + buttonWidth + rowGap, y2, buttonWidth, buttonHeight)
            .m_253136_()

        // Adds all five buttons, then syncs their enabled state with the selection restored above.
        this.m_142416_(deleteButton)
        this.m_142416_(editButton)
        this.m_142416_(addButton)
        this.m_142416_(connectButton)
        this.m_142416_(backButton)
        updateButtonStates()
    }

    override fun m_88315_(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, graphics, mouseX, mouseY, partialTick)

        val centerX = this.f_96543_ / 2
        graphics.m_280653_(this.f_96547_, this.f_96539_, centerX, 20, 16777215)

        // These bounds match the click and scroll handlers: the list runs from y 50 down to the
        // height minus 70.
        val listTop = 50
        val listBottom = this.f_96544_ - 70
        val rowHeight = ROW_HEIGHT
        // Example: height 300 gives (230-50)/22 = 8 visible rows, and with 12 servers maxScroll is
        // 4.
        val visibleRows = max(1, (listBottom - listTop) / rowHeight)
        val totalRows = servers.size
        val maxScroll = max(0, totalRows - visibleRows)
        // Clamped here as well, because a delete or a new height can make the old scroll offset
        // too large.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        run {
            var i = 0
            var y = listTop
            val len = servers.size
            while (i < len) {
                val server: DlcServerEntry = servers[i]
                // Rows outside the window are skipped without moving y, so the first visible row
                // is drawn at listTop.
                if (i < scrollIndex || i >= scrollIndex + visibleRows) {
                    ++i
                    continue
                }

                val selected = i == selectedIndex
                // A selected row gets a filled box plus a one-pixel outline on all four sides,
                // inset 28 pixels from each screen edge.
                if (selected) {
                    graphics.m_280509_(28, y + 2, this.f_96543_ - 28, y + rowHeight, 857874978)
                    graphics.m_280509_(28, y + 2, this.f_96543_ - 28, y + 3, -1)
                    graphics.m_280509_(28, y + rowHeight - 1, this.f_96543_ - 28, y + rowHeight, -1)
                    graphics.m_280509_(28, y + 2, 29, y + rowHeight, -1)
                    graphics.m_280509_(
                        this.f_96543_ - 29,
                        y + 2,
                        this.f_96543_ - 28,
                        y + rowHeight,
                        -1
                    )
                }

                // The display name goes through DlcTextFormatter.parse. The key is drawn plain 9
                // pixels below it.
                graphics.m_280614_(
                    this.f_96547_,
                    DlcTextFormatter.parse(server.getDisplayName()),
                    36,
                    y + 4,
                    15132390,
                    false
                )
                graphics.m_280056_(this.f_96547_, server.getKey(), 36, y + 13, 10132122, false)
                y += rowHeight
                ++i
            }
        }

        drawScrollBar(graphics, listTop, listBottom, totalRows, visibleRows, maxScroll)

        // While a fetch runs, a status line is drawn 4 pixels below the list.
        if (connecting) {
            graphics.m_280653_(
                this.f_96547_,
                Component.m_237115_("dlc_manager.server.connecting"),
                centerX,
                listBottom + 4,
                13158600
            )
        }
        // Widgets are drawn last so the buttons sit on top of the list.
        DlcScreenCompat.renderWidgets(this, graphics, mouseX, mouseY, partialTick)
    }

    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val listTop = 50
        val listBottom = this.f_96544_ - 70
        val rowHeight = ROW_HEIGHT
        // Only presses inside the list bounds can select a row. All other presses go to the
        // inherited handler.
        if (mouseY >= listTop && mouseY <= listBottom) {
            // Integer row from the pointer offset, e.g. mouseY 96 gives (96-50)/22 = 2, plus the
            // scroll offset; the strip below the last drawn row selects nothing.
            val row = ((mouseY - listTop) / rowHeight).toInt() + scrollIndex
            if (row >= 0 && row < servers.size && row < scrollIndex + max(1, (listBottom - listTop) / rowHeight)) {
                selectedIndex = row
                // The selection is saved at once so it survives leaving and reopening the screen.
                DlcServerList.setLastSelectedKey(
                    servers[selectedIndex].getKey()
                )
                DlcServerList.save()
                updateButtonStates()
                // Any mouse button selects a row, but only button 0 counts toward a double click.
                if (button == 0) {
                    val now = System.currentTimeMillis()
                    // A second left click on the same row within 250 ms connects. Resetting the
                    // click state stops a third click from counting as another double click.
                    if (lastClickIndex == row && now - lastClickTime < 250L) {
                        connectSelected()
                        lastClickIndex = -1
                        lastClickTime = 0L
                        return true
                    }
                    lastClickIndex = row
                    lastClickTime = now
                }
                return true
            }
        }

        return super.m_6375_(mouseX, mouseY, button)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, delta: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, delta)
    }

    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, delta: Double): Boolean {
        val listTop = 50
        val listBottom = this.f_96544_ - 70
        // Outside the list bounds the method returns false and leaves the event unhandled here.
        if (mouseY < listTop || mouseY > listBottom) return false

        val rowHeight = ROW_HEIGHT
        val visibleRows = max(1, (listBottom - listTop) / rowHeight)
        val maxScroll = max(0, servers.size - visibleRows)
        // When all rows fit there is nothing to scroll, so the event is not consumed.
        if (maxScroll <= 0) {
            return false
        }
        // Moves exactly one row per event whatever the size of delta. A positive delta scrolls up;
        // zero or a negative delta scrolls down.
        var scrollAmount = if (delta > 0.0) -1 else 1
        scrollIndex = max(0, min(maxScroll, scrollIndex + scrollAmount))
        return true
    }

    /**
     * Rebuilds for the new size: clears, then reruns m_7856_, which also reloads the list from
     * storage.
     */
    override fun m_6574_(client: Minecraft, width: Int, height: Int) {
        super.m_6574_(client, width, height)
        m_169413_()
        m_7856_()
    }

    /**
     * DlcServerEditScreen gets this screen and no entry. Its callback appends the new entry, then
     * saves both the list and the selection.
     */
    private fun openAdd() {
        Minecraft.m_91087_().m_91152_(
            DlcServerEditScreen(this, null) { entry ->
                servers.add(entry)
                DlcServerList.setEntries(servers)
                // Saved as the selection too: init, run again on return, restores the saved key.
                DlcServerList.setLastSelectedKey(entry.getKey())
                DlcServerList.save()
                // Selects the appended entry, which is at the last index.
                selectedIndex = servers.size - 1
                updateButtonStates()
            }
        )
    }

    private fun editSelected() {
        val server: DlcServerEntry = getSelectedEntry() ?: return
        Minecraft.m_91087_().m_91152_(
            DlcServerEditScreen(this, server) { updated ->
                if (selectedIndex >= 0 && selectedIndex < servers.size) {
                    servers[selectedIndex] = updated
                    DlcServerList.setEntries(servers)
                    DlcServerList.save()
                }
                updateButtonStates()
            }
        )
    }

    private fun deleteSelected() {
        val server: DlcServerEntry = getSelectedEntry() ?: return
        val title = Component.m_237115_("selectServer.deleteQuestion")
        val warning = Component.m_237110_("selectServer.deleteWarning", server.getDisplayName())
        // The confirm callback runs for either answer and always reopens this screen.
        Minecraft.m_91087_().m_91152_(ConfirmScreen({ confirmed ->
            if (confirmed) {
                if (selectedIndex >= 0 && selectedIndex < servers.size) {
                    servers.removeAt(selectedIndex)
                    // Deleting the last row moves the selection up one. Emptying the list leaves
                    // selectedIndex at -1.
                    if (selectedIndex >= servers.size) {
                        selectedIndex = servers.size - 1
                    }
                    DlcServerList.setEntries(servers)
                    DlcServerList.save()
                }
            }
            updateButtonStates()
            Minecraft.m_91087_().m_91152_(this)
        }, title, warning))
    }

    private fun connectSelected() {
        // Ignores repeat calls while a fetch runs, such as a double click followed by a press of
        // the Connect button.
        if (connecting) {
            return
        }
        val server: DlcServerEntry? = getSelectedEntry()
        if (server == null) {
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                Minecraft.m_91087_().m_91300_(),
                Component.m_237115_("dlc_manager.server.select_required"),
                Component.m_237119_()
            )
            return
        }

        // The flag is set before the task starts so Connect is disabled at once.
        connecting = true
        updateButtonStates()

        // Runs the blocking fetch off the client thread.
        val future = CompletableFuture.supplyAsync {
            fetchInfo(server)
        }
        // The throwable is ignored because fetchInfo already turns exceptions into null. All
        // screen state is touched only inside execute, on the client thread.
        future.whenComplete { info, _ ->
            Minecraft.m_91087_().execute {
                connecting = false
                updateButtonStates()
                if (info == null) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(),
                        Component.m_237115_("dlc_manager.server.connect_failed"),
                        Component.m_237119_()
                    )
                    return@execute
                }
                // Caches the info under the server key before opening the browser screen with it.
                DlcServerCache.put(server.getKey(), info)
                Minecraft.m_91087_().m_91152_(DlcServerMaLiLibScreen(this, server, info))
            }
        }
    }

    /**
     * Returns null on any Exception, so a thrown error and a missing result both show
     * connect_failed.
     */
    private fun fetchInfo(entry: DlcServerEntry): DlcServerInfo? {
        try {
            return DlcServerConnection.fetchServerInfo(entry, 5000)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * The buttons are null until m_7856_ has run, hence the null checks. Connect also stays
     * disabled while a fetch is in progress.
     */
    private fun updateButtonStates() {
        val hasSelection = getSelectedEntry() != null
        if (deleteButton != null) deleteButton!!.f_93623_ = hasSelection
        if (editButton != null) editButton!!.f_93623_ = hasSelection
        if (connectButton != null) connectButton!!.f_93623_ = hasSelection && !connecting
    }

    private fun getSelectedEntry(): DlcServerEntry? =
        if (selectedIndex < 0 || selectedIndex >= servers.size) null else servers[selectedIndex]

    private fun drawScrollBar(
        graphics: GuiGraphics,
        listTop: Int,
        listBottom: Int,
        totalRows: Int,
        visibleRows: Int,
        maxScroll: Int
    ) {
        // Drawn only when there are more rows than fit.
        if (totalRows <= visibleRows) return

        val barX = this.f_96543_ - 20
        val barWidth = 6
        val trackHeight = listBottom - listTop
        // Example: a 180 track with 8 of 12 rows visible gives a bar 180*8/12 = 120 high, never
        // under 20. At scrollIndex 2 of maxScroll 4 it sits at 50 + 60*2/4 = 80.
        val barHeight = max(20, trackHeight * visibleRows / max(1, totalRows))
        val barY = listTop + (trackHeight - barHeight) * scrollIndex / max(1, maxScroll)

        graphics.m_280509_(barX, listTop, barX + barWidth, listBottom, -12895429)
        graphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, -6579301)
    }

    companion object {
        /**
         * Shared by render, click and scroll so that their row positions agree.
         */
        private const val ROW_HEIGHT = 22
    }
}
