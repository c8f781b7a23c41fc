/*
 * Runs an in-game RCON console: typed commands are sent to the selected server's host on a
 * background task, and the echoed commands and replies are wrapped into a scrollable list of text
 * rows. Layout values computed when widgets are placed (the list bounds) feed drawing, wheel
 * scrolling, scrollbar dragging and line appending, which all recompute the same visible-row count
 * from them. `scroll` is shared state: appending jumps it to the bottom, the wheel and scrollbar
 * move it, and drawing clamps it. Replies come back on another thread and are handed to the client
 * thread before touching `lines`.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.server.DlcRconClient
import java.util.concurrent.CompletableFuture
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcServerRconConsoleScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?,
    private val port: Int,
    password: String?
) : DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.server.rcon_console")) {
    /**
     * A null password becomes an empty string, so `DlcRconClient.execute` always receives a
     * non-null value.
     */
    private val password: String = password ?: ""
    /**
     * Holds rows that are already wrapped to the console width, so each entry is exactly one drawn
     * row.
     */
    private val lines: MutableList<String> = ArrayList()
    /**
     * Index into `lines` of the first visible row; it can briefly exceed the valid range until
     * `drawConsole` clamps it.
     */
    private var scroll = 0

    private var commandField: EditBox? = null
    private var sendButton: Button? = null
    private var backButton: Button? = null

    private var listLeft = 0
    private var listTop = 0
    private var listRight = 0
    private var listBottom = 0
    /**
     * Set by a press on the scrollbar and cleared on any release; while set, drag events keep
     * moving the scroll position.
     */
    private var draggingScrollbar = false

    /**
     * Computes the list bounds and the bottom row of widgets from the screen size, then registers
     * the command box and buttons.
     */
    override fun m_7856_() {
        val margin = 20
        listLeft = margin
        listRight = f_96543_ - margin
        listTop = 50
        val bottom = f_96544_ - 30

        // Leaves a 10 pixel gap between the console area and the row of widgets at y = `bottom`.
        listBottom = bottom - 10

        val sendW = 60
        val backW = 80
        val gap = 6
        var backX = margin
        val sendX = f_96543_ - margin - sendW
        var fieldX = backX + backW + gap
        var fieldW = sendX - gap - fieldX

        // For example, on a 240 wide screen `fieldW` is 160 - 6 - 106 = 48, so the field is
        // widened to max(80, 240 - 40 - 60 - 6) = 134 and centered.
        if (fieldW < 80) {
            // Too narrow between the buttons: center the field and place the back button to its left
            fieldW = Math.max(80, f_96543_ - margin * 2 - sendW - gap)
            fieldX = f_96543_ / 2 - fieldW / 2
            backX = fieldX - backW - gap
        }

        val command = EditBox(f_96547_, fieldX, bottom, fieldW, 20, Component.m_237115_("dlc_manager.server.rcon_command"))
        // Limits the command box to 256 characters.
        command.m_94199_(256)

        val send = Button.m_253074_(Component.m_237115_("dlc_manager.server.rcon_send")) { sendCommand() }
            .m_252987_(sendX, bottom, sendW, 20)
            .m_253136_()
        val back = Button.m_253074_(Component.m_237115_("gui.back")) { Minecraft.m_91087_().m_91152_(parent) }
            .m_252987_(backX, bottom, backW, 20)
            .m_253136_()

        commandField = m_142416_(command)
        sendButton = m_142416_(send)
        backButton = m_142416_(back)
    }

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 16, 0xFFFFFF)

        drawConsole(guiGraphics)

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun drawConsole(guiGraphics: GuiGraphics) {
        guiGraphics.m_280509_(listLeft, listTop, listRight, listBottom, 0x22000000)
        val lineH = f_96547_.f_92710_ + 1
        // This row-count formula is repeated in the scroll, drag and append methods, and all of
        // them must stay in step with the drawing code.
        val maxVisible = Math.max(1, (listBottom - listTop - 4) / lineH)
        val maxScroll = Math.max(0, lines.size - maxVisible)

        // Clamps `scroll` here because lines can be added or the layout can change after it was
        // set.
        if (scroll > maxScroll) {
            scroll = maxScroll
        }

        val y = listTop + 2
        val start = scroll
        var i = 0
        while (i < maxVisible && start + i < lines.size) {
            val line = lines[start + i]
            guiGraphics.m_280056_(f_96547_, line, listLeft + 4, y + i * lineH, 0xC8C8C8, false)
            i++
        }

        drawScrollbar(guiGraphics, maxVisible, maxScroll)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            val lineH = f_96547_.f_92710_ + 1
            val maxVisible = Math.max(1, (listBottom - listTop - 4) / lineH)
            val maxScroll = Math.max(0, lines.size - maxVisible)
            if (maxScroll > 0) {
                // Positive wheel deltas move up one row, and others move down. For example, with
                // 30 rows and 10 visible, `scroll` stays within 0..20.
                scroll = Math.max(0, Math.min(maxScroll, scroll + if (deltaY > 0) -1 else 1))
                return true
            }
        }
        return false
    }

    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (isOnScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true
            updateScrollFromMouse(mouseY)
            return true
        }
        return super.m_6375_(mouseX, mouseY, button)
    }

    override fun m_7979_(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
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

    private fun drawScrollbar(guiGraphics: GuiGraphics, maxVisible: Int, maxScroll: Int) {
        val totalLines = lines.size
        // No bar is drawn when every row fits.
        if (totalLines <= maxVisible) {
            return
        }
        val barW = 6
        val barX = listRight - barW - 2
        val trackTop = listTop + 1
        val trackBottom = listBottom - 1
        val trackH = trackBottom - trackTop
        // The thumb size is proportional to the visible share, with a minimum of 20. For example,
        // a track of 100 showing 10 of 30 rows gives max(20, 33) = 33.
        val barH = Math.max(20, trackH * maxVisible / Math.max(1, totalLines))
        val maxBarTop = Math.max(1, trackH - barH)
        // The thumb maps `scroll` linearly onto the free track. With the numbers above, `scroll`
        // 10 of 20 puts it 67 * 10 / 20 = 33 pixels below the track top.
        val barTop = trackTop + maxBarTop * scroll / Math.max(1, maxScroll)

        guiGraphics.m_280509_(barX, trackTop, barX + barW, trackBottom, 0xFF3B3B3B.toInt())
        guiGraphics.m_280509_(barX, barTop, barX + barW, barTop + barH, 0xFF9B9B9B.toInt())
    }

    // Hit area is slightly wider than the drawn bar
    private fun isOnScrollbar(mouseX: Double, mouseY: Double): Boolean {
        val barW = 8
        val barX = listRight - barW - 2
        return mouseX >= barX && mouseX <= barX + barW && mouseY >= listTop && mouseY <= listBottom
    }

    private fun updateScrollFromMouse(mouseY: Double) {
        val lineH = f_96547_.f_92710_ + 1
        val maxVisible = Math.max(1, (listBottom - listTop - 4) / lineH)
        val maxScroll = Math.max(0, lines.size - maxVisible)
        if (maxScroll <= 0) {
            scroll = 0
            return
        }
        val trackTop = listTop + 1
        val trackBottom = listBottom - 1
        val trackH = trackBottom - trackTop
        val barH = Math.max(20, trackH * maxVisible / Math.max(1, lines.size))
        val maxBarTop = Math.max(1, trackH - barH)
        // Subtracts half the thumb height so the thumb centers on the pointer rather than starting
        // at it.
        val clickY = mouseY - trackTop - barH / 2.0
        val barTop = Math.max(0, Math.min(maxBarTop, clickY.toInt()))
        // Reverses the mapping used in `drawScrollbar`, turning a thumb position in 0..`maxBarTop`
        // back into a row index in 0..`maxScroll`.
        scroll = Math.max(0, Math.min(maxScroll, (barTop * maxScroll) / Math.max(1, maxBarTop)))
    }

    private fun sendCommand() {
        val field = commandField ?: return
        // Whitespace-only input is ignored and leaves the field untouched.
        val cmd = field.m_94155_().trim()
        if (cmd.isEmpty()) {
            return
        }
        field.m_94144_("")

        // Echoes the command locally before the reply arrives, so the reply appears below it.
        appendLine("> $cmd")
        val host = entry?.host ?: ""
        // The blocking RCON call runs off the client thread with a 15000 timeout. An entry without
        // a host sends an empty host.
        val future = CompletableFuture.supplyAsync<String?> {
            DlcRconClient.execute(host, port, password, cmd, 15000)
        }
        // If the task throws, `whenComplete` receives a null result, so failures and null replies
        // both show the failure notification.
        future.whenComplete { response, _ ->
            Minecraft.m_91087_().execute {
                if (response == null) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(),
                        Component.m_237115_("dlc_manager.server.rcon_exec_failed"),
                        Component.m_237119_()
                    )
                } else {
                    appendResponse(response)
                }
            }
        }
    }

    private fun appendResponse(response: String?) {
        if (response == null || response.isBlank()) {
            // A blank reply still adds one row: the translated response text with an empty
            // argument, so the user sees that the command returned.
            appendLine(Component.m_237110_("dlc_manager.server.rcon_response", "").string)
            return
        }
        // Splits on LF or CRLF and drops trailing empty pieces, so a reply ending in a newline
        // adds no blank row.
        val parts = response.split(Regex("\\r?\\n")).dropLastWhile { it.isEmpty() }
        for (part in parts) {
            appendLine(part)
        }
    }

    private fun appendLine(line: String?) {
        if (line == null) {
            return
        }
        appendWrapped(line)
        val lineH = f_96547_.f_92710_ + 1
        val maxVisible = Math.max(1, (listBottom - listTop - 4) / lineH)
        val maxScroll = Math.max(0, lines.size - maxVisible)
        // Each append jumps to the newest rows.
        scroll = maxScroll
    }

    // Splits a line into the longest prefixes that fit the console width
    private fun appendWrapped(line: String) {
        // Reserves 12 pixels of padding for the text inset and scrollbar, with a floor of 40 on
        // very narrow screens.
        val maxWidth = Math.max(40, listRight - listLeft - 12)
        if (f_96547_.m_92895_(line) <= maxWidth) {
            lines.add(line)
            return
        }
        var remaining = line
        while (remaining.isNotEmpty()) {
            // Shrinks the candidate one character at a time from the full remaining text until the
            // prefix fits.
            var cut = remaining.length
            while (cut > 0) {
                if (f_96547_.m_92895_(remaining.substring(0, cut)) <= maxWidth) {
                    break
                }
                cut--
            }
            // If not even one character fits, the loop stops and the rest is added unwrapped
            // below.
            if (cut <= 0) {
                break
            }
            lines.add(remaining.substring(0, cut))
            // Whitespace at each break is trimmed so continuation rows do not start with a space.
            // A remainder that is only whitespace ends the loop.
            remaining = remaining.substring(cut).trim { it <= ' ' }
        }
        if (remaining.isNotEmpty()) {
            lines.add(remaining)
        }
    }
}
