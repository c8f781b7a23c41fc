/*
 * Lets the player browse files under the game directory, tick files or whole folders, and push the
 * ticked files to a server entry. Browsing keeps currentDir inside rootDir, lists it into entries
 * and draws a scrolled window of rows with tri-state checkboxes. The selection is a set of
 * root-relative paths with forward slashes; a folder toggle expands to its files through
 * getDirFiles, which caches each folder's list. A push runs confirmPush, then confirmPushAgain,
 * then startPush, which calls doPush on a worker and hands the result back to the client thread.
 * While pushing is true the buttons are flagged off through updateLabels and selection toggles are
 * ignored.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * Back shows parent again. entry is handed unchanged to DlcServerConnection.push.
 */
class DlcServerPushScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?
) : DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.server.push_title")) {
    /**
     * currentDir only changes through openDirectory and goUp, and both require the new path to
     * start with this absolute, normalized root.
     */
    private val rootDir = DlcPaths.gameDir().toAbsolutePath().normalize()
    private var currentDir = rootDir
    private var modeButton: Button? = null
    private var pushButton: Button? = null
    private var backButton: Button? = null
    private var upButton: Button? = null
    private var clearButton: Button? = null

    /**
     * Starts in overwrite mode. doPush sends "overwrite" or "diff" from this flag.
     */
    private var overwriteMode = true
    /**
     * Set in startPush and cleared in the completion callback on the client thread. toggleMode,
     * toggleEntry and startPush return early while it is true.
     */
    private var pushing = false
    /**
     * Drawn only while pushing.
     */
    private var statusText: String? = null
    private var errorText: String? = null

    /**
     * Holds only file paths relative to rootDir, with '/' separators. Being a set, it collapses
     * files that overlapping folder toggles add twice.
     */
    private val selectedFiles = mutableSetOf<String>()
    /**
     * Keyed by the folder's Path and not cleared anywhere in this class, so a folder's file list
     * is the one read on its first lookup.
     */
    private val dirFilesCache = mutableMapOf<Path, List<String>>()

    /**
     * Listing of currentDir, with directories first.
     */
    private var entries = listOf<DlcServerPushScreen.FileEntry>()
    /**
     * Index of the first drawn row. The wheel handler keeps it at 0 or above, and render pulls it
     * down to maxScroll.
     */
    private var scrollIndex = 0
    private var draggingScrollBar = false

    /**
     * Lays out the bottom row (mode, push, back) and the Up and Clear buttons, then loads the
     * listing. For a width of 400, backX = 400-10-96 = 294 and pushX = 294-6-96 = 192.
     */
    protected override fun m_7856_() {
        val buttonHeight = 20
        val bottomY = this.f_96544_ - 28

        val modeWidth = 96
        val pushWidth = 96
        val backWidth = 96
        val gap = 6

        val modeLabel = Component.m_237115_("dlc_manager.server.push_mode")
        val modeLabelWidth = this.f_96547_.m_92852_(modeLabel)
        val modeLeft = 20

        // Puts the mode button just right of the mode label, which render draws at x 20 on the
        // bottom row.
        val modeX = modeLeft + modeLabelWidth + gap
        this.modeButton = this.m_142416_(
            Button.m_253074_(Component.m_237119_()) { this.toggleMode() }
                .m_252987_(modeX, bottomY, modeWidth, buttonHeight).m_253136_()
        )

        val rightMargin = 10
        val backX = this.f_96543_ - rightMargin - backWidth
        val pushX = backX - gap - pushWidth

        this.pushButton = this.m_142416_(
            Button.m_253074_(Component.m_237115_("dlc_manager.server.push_start")) { this.confirmPush() }
                .m_252987_(pushX, bottomY, pushWidth, buttonHeight).m_253136_()
        )
        this.backButton = this.m_142416_(
            Button.m_253074_(Component.m_237115_("gui.back")) { Minecraft.m_91087_().m_91152_(this.parent) }
                .m_252987_(backX, bottomY, backWidth, buttonHeight).m_253136_()
        )

        val topButtonY = 56
        this.upButton = this.m_142416_(
            Button.m_253074_(Component.m_237115_("dlc_manager.server.push_up")) { this.goUp() }
                .m_252987_(20, topButtonY, 70, buttonHeight).m_253136_()
        )
        this.clearButton = this.m_142416_(
            Button.m_253074_(Component.m_237110_("dlc_manager.server.push_clear_selection", 0)) { this.clearSelection() }
                .m_252987_(this.f_96543_ - 20 - 140, topButtonY, 140, buttonHeight).m_253136_()
        )

        // Runs after every button exists, so updateLabels can set their text and f_93623_.
        this.refreshEntries()
        this.updateLabels()
    }

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = this.f_96543_ / 2
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, centerX, 20, 16777215)

        guiGraphics.m_280614_(
            this.f_96547_,
            Component.m_237110_("dlc_manager.server.push_current_dir", this.getCurrentDirLabel()),
            20,
            36,
            13158600,
            false
        )
        if (!this.selectedFiles.isEmpty()) {
            guiGraphics.m_280614_(
                this.f_96547_,
                Component.m_237110_("dlc_manager.server.push_selected_count", this.selectedFiles.size),
                20,
                48,
                13158600,
                false
            )
        }

        val error = errorText
        if (!error.isNullOrBlank()) {
            guiGraphics.m_280056_(this.f_96547_, error, 20, 48, 15132390, false)
        }

        // The list runs from y 80 to 60 px above the bottom, in LINE_HEIGHT rows. For a height of
        // 240 that is 100 px, so maxVisible is 10. The click and drag handlers recompute the same
        // values.
        val listTop = 80
        val listBottom = f_96544_ - 60
        val maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT)
        val maxScroll = Math.max(0, entries.size - maxVisible)
        // The wheel only bounds scrollIndex at 0, so it is capped here. With 25 entries and 10
        // visible rows, maxScroll is 15.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        val start = scrollIndex
        val end = min(entries.size, start + maxVisible)
        for (i in start until end) {
            val entry = entries[i]
            val rowY = listTop + (i - start) * LINE_HEIGHT
            val state = getEntryState(entry)
            drawCheckbox(guiGraphics, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, state)
            // Directories get a different color and a trailing slash so they stand apart from
            // files.
            val color = if (entry.isDir) 6727935 else 15132390
            val label = if (entry.isDir) "${entry.name}/" else entry.name
            guiGraphics.m_280056_(this.f_96547_, label, 26, rowY, color, false)
        }
        drawScrollBar(guiGraphics, listTop, listBottom, entries.size, maxVisible)

        // The label whose width init used to place the mode button.
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("dlc_manager.server.push_mode"), 20, this.f_96544_ - 23, 13158600, false)

        if (this.pushing) {
            guiGraphics.m_280137_(this.f_96547_, this.statusText ?: "", centerX, this.f_96544_ - 48, 13158600)
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * A left click on a row's checkbox column (x 12 to 24) toggles that entry. A click elsewhere
     * on a directory row opens it. A click elsewhere on a file row falls through to the scrollbar
     * check and then to super.
     */
    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            val listTop = 80
            val listBottom = f_96544_ - 60
            val maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT)
            // Row index is screen row plus scrollIndex. mouseY above listTop gives a negative
            // quotient, which toInt truncates toward zero, so the range check on mouseY below is
            // what rejects it, not the index check. Rows past the drawn ones and the scrollbar
            // column are no row.
            val row = ((mouseY - listTop) / LINE_HEIGHT).toInt() + scrollIndex
            if (mouseY in listTop.toDouble()..listBottom.toDouble() && row in entries.indices &&
                row < scrollIndex + maxVisible && mouseX < f_96543_ - 10) {
                val clicked = entries[row]
                if (mouseX >= CHECKBOX_X && mouseX <= 24.0) {
                    toggleEntry(clicked)
                    return true
                }
                if (clicked.isDir) {
                    openDirectory(clicked.path)
                    return true
                }
            }
            // The scrollbar column is 6 px wide, starting 10 px from the right edge, matching
            // drawScrollBar.
            val barX = f_96543_ - 10
            if (mouseX in barX.toDouble()..(barX + 6).toDouble() && mouseY in listTop.toDouble()..listBottom.toDouble()) {
                // Stays set so drag events keep moving the list until the left button is released.
                draggingScrollBar = true
                updateScrollFromDrag(mouseY)
                return true
            }
        }
        return super.m_6375_(mouseX, mouseY, button)
    }

    override fun m_6348_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            draggingScrollBar = false
        }
        return super.m_6348_(mouseX, mouseY, button)
    }

    override fun m_7979_(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (draggingScrollBar) {
            updateScrollFromDrag(mouseY)
            return true
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * Each wheel event moves exactly one row by its sign, whatever its size: a deltaY of -3.0
     * scrolls down one row. The upper bound is applied at the next render.
     */
    private fun handleMouseScrolled(deltaY: Double): Boolean {
        if (deltaY != 0.0) {
            scrollIndex = max(0, scrollIndex - deltaY.sign.toInt())
            return true
        }
        return false
    }

    /**
     * Maps the cursor's y to a scroll index, with the thumb centred under the cursor. For a 100 px
     * list, 25 entries and 10 visible rows: maxScroll is 15, barHeight is max(10, 1000/25) = 40
     * and barTravel is 60. At mouseY 130: 130-80-20 = 30, and 30 × 15/60 = 7.5, which rounds to 8.
     */
    private fun updateScrollFromDrag(mouseY: Double) {
        val listTop = 80
        val listBottom = f_96544_ - 60
        val total = entries.size
        val maxVisible = Math.max(1, (listBottom - listTop) / LINE_HEIGHT)
        val maxScroll = Math.max(0, total - maxVisible)
        // This also covers an empty list. Past this point total exceeds maxVisible, so the
        // divisions below have non-zero divisors.
        if (maxScroll <= 0) {
            scrollIndex = 0
            return
        }
        // Same thumb formula as drawScrollBar, so dragging and drawing agree.
        val barHeight = Math.max(10, (listBottom - listTop) * maxVisible / total)
        val barTravel = (listBottom - listTop) - barHeight
        val clamped = (mouseY.toInt() - listTop - barHeight / 2).coerceIn(0, barTravel)
        val ratio = maxScroll.toDouble() / barTravel.toDouble()
        scrollIndex = (clamped * ratio).roundToInt()
    }

    private fun toggleMode() {
        if (this.pushing) return
        this.overwriteMode = !this.overwriteMode
        this.updateLabels()
    }

    /**
     * Refreshes the mode text and the Clear count, and sets each button's f_93623_ from pushing.
     * Clear also needs a non-empty selection, and Up also needs currentDir below rootDir.
     */
    private fun updateLabels() {
        this.modeButton?.let {
            it.m_93666_(
                if (this.overwriteMode) Component.m_237115_("dlc_manager.server.push_mode_overwrite")
                else Component.m_237115_("dlc_manager.server.push_mode_diff")
            )
            it.f_93623_ = !this.pushing
        }
        this.pushButton?.let { it.f_93623_ = !this.pushing }
        this.backButton?.let { it.f_93623_ = !this.pushing }
        this.clearButton?.let {
            it.m_93666_(Component.m_237110_("dlc_manager.server.push_clear_selection", this.selectedFiles.size))
            it.f_93623_ = !this.pushing && this.selectedFiles.isNotEmpty()
        }
        this.upButton?.let { it.f_93623_ = !this.pushing && this.currentDir != this.rootDir }
    }

    /**
     * An empty selection only posts a notification. Otherwise a first ConfirmScreen shows the file
     * count and mode; cancelling it returns to this screen.
     */
    private fun confirmPush() {
        if (this.selectedFiles.isEmpty()) {
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                Minecraft.m_91087_().m_91300_(),
                Component.m_237115_("dlc_manager.server.push_no_selection"),
                Component.m_237119_()
            )
            return
        }
        val title = Component.m_237115_("dlc_manager.server.push_title")
        val message = Component.m_237110_("dlc_manager.server.push_confirm", this.buildTargetLabel(), this.getModeLabel())
        Minecraft.m_91087_().m_91152_(ConfirmScreen({ confirmed ->
            if (confirmed) this.confirmPushAgain() else Minecraft.m_91087_().m_91152_(this)
        }, title, message, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
    }

    /**
     * Shows this screen again whether or not the push is confirmed. It does so before startPush,
     * so the pushing status renders here.
     */
    private fun confirmPushAgain() {
        val title = Component.m_237115_("dlc_manager.server.push_title")
        val message = Component.m_237115_("dlc_manager.server.push_confirm_again")
        Minecraft.m_91087_().m_91152_(ConfirmScreen({ confirmed ->
            Minecraft.m_91087_().m_91152_(this)
            if (confirmed) this.startPush()
        }, title, message, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
    }

    /**
     * The pushing guard stops a second push from starting before the first completes. whenComplete
     * receives null for ok if the future failed, and the == true test sends that case to the
     * failure notification. execute moves the state changes onto the client thread.
     */
    private fun startPush() {
        if (this.pushing) return
        this.pushing = true
        this.statusText = Component.m_237115_("dlc_manager.server.pushing").getString()
        this.updateLabels()
        CompletableFuture.supplyAsync { this.doPush() }.whenComplete { ok, _ ->
            Minecraft.m_91087_().execute {
                this.pushing = false
                if (ok == true) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(),
                        Component.m_237115_("dlc_manager.server.push_success"),
                        Component.m_237119_()
                    )
                } else {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(),
                        Component.m_237115_("dlc_manager.server.push_failed"),
                        Component.m_237119_()
                    )
                }
                this.updateLabels()
            }
        }
    }

    /**
     * Runs on the worker thread. The arguments go to DlcServerConnection.push as shown, and any
     * exception becomes false, which leads to the failure notification.
     */
    private fun doPush(): Boolean {
        try {
            // The selection is copied before the worker reads it; toggleEntry and Clear leave it
            // alone while pushing is true.
            val files = ArrayList(this.selectedFiles)
            if (files.isEmpty()) return false
            return DlcServerConnection.push(
                this.entry,
                20000,
                emptyList(),
                files,
                if (this.overwriteMode) "overwrite" else "diff",
                CrossPlatformRuntime.playerName(),
                CrossPlatformRuntime.playerUuid()
            )
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Count text used in the first confirm message.
     */
    private fun buildTargetLabel(): String {
        return Component.m_237110_("dlc_manager.server.push_selected_count", selectedFiles.size).getString()
    }

    private fun getModeLabel(): String {
        return if (this.overwriteMode) {
            Component.m_237115_("dlc_manager.server.push_mode_overwrite").getString()
        } else {
            Component.m_237115_("dlc_manager.server.push_mode_diff").getString()
        }
    }

    /**
     * Resets scrolling to the top because the old index belonged to the previous listing.
     */
    private fun refreshEntries() {
        this.entries = listEntries(this.currentDir)
        this.scrollIndex = 0
        this.updateLabels()
    }

    /**
     * A null or non-directory path gives an empty list. If reading fails partway, the entries read
     * so far are kept and still sorted. The name falls back to the whole path when getFileName is
     * null.
     */
    private fun listEntries(dir: Path?): List<DlcServerPushScreen.FileEntry> {
        val out = ArrayList<DlcServerPushScreen.FileEntry>()
        if (dir == null || !Files.isDirectory(dir)) return out
        try {
            Files.newDirectoryStream(dir).use { stream ->
                for (p in stream) {
                    val isDir = Files.isDirectory(p)
                    out.add(DlcServerPushScreen.FileEntry(p, p.getFileName()?.toString() ?: p.toString(), isDir))
                }
            }
        } catch (ignored: Exception) {
        }
        // Directories first, then case-insensitive by name
        out.sortWith(compareBy<FileEntry> { !it.isDir }.thenBy { it.name.lowercase() })
        return out
    }

    /**
     * Normalizing first collapses ".." segments before the startsWith check. Paths outside
     * rootDir, and paths that are not directories, are ignored.
     */
    private fun openDirectory(dir: Path?) {
        if (dir == null) return
        val normalized = dir.toAbsolutePath().normalize()
        if (!normalized.startsWith(rootDir) || !Files.isDirectory(normalized)) return
        this.currentDir = normalized
        this.refreshEntries()
    }

    /**
     * Does nothing at the root, and moves only to a parent that is still under rootDir.
     */
    private fun goUp() {
        if (this.currentDir == this.rootDir) return
        val parent = this.currentDir.getParent()
        if (parent != null && parent.startsWith(this.rootDir)) {
            this.currentDir = parent
            this.refreshEntries()
        }
    }

    /**
     * A file is ALL or NONE by whether its relative path is selected. A directory is judged by
     * every file under it, recursively; an empty one is NONE. With files [a, b, c] and {a}
     * selected, the loop returns PARTIAL as soon as it reaches b.
     */
    private fun getEntryState(entry: DlcServerPushScreen.FileEntry?): DlcServerPushScreen.SelectionState {
        if (entry == null) return DlcServerPushScreen.SelectionState.NONE
        if (!entry.isDir) {
            val rel = this.toRelative(entry.path)
            return if (rel != null && this.selectedFiles.contains(rel)) DlcServerPushScreen.SelectionState.ALL else DlcServerPushScreen.SelectionState.NONE
        }
        val files = this.getDirFiles(entry.path)
        if (files.isEmpty()) return DlcServerPushScreen.SelectionState.NONE
        var anySelected = false
        var allSelected = true
        for (file in files) {
            if (this.selectedFiles.contains(file)) {
                anySelected = true
            } else {
                allSelected = false
                if (anySelected) return DlcServerPushScreen.SelectionState.PARTIAL
            }
        }
        return if (!anySelected) DlcServerPushScreen.SelectionState.NONE else (if (allSelected) DlcServerPushScreen.SelectionState.ALL else DlcServerPushScreen.SelectionState.PARTIAL)
    }

    /**
     * A file flips in or out of the selection, since add returns false when the path is already
     * present. A directory becomes fully selected unless every file under it is already selected,
     * in which case all of them are removed. So a partly selected folder fills up first. An empty
     * folder changes nothing.
     */
    private fun toggleEntry(entry: DlcServerPushScreen.FileEntry?) {
        // The selection stays fixed while a push reads it.
        if (entry == null || this.pushing) return
        if (!entry.isDir) {
            val rel = this.toRelative(entry.path)
            if (rel.isNullOrBlank()) return
            if (!this.selectedFiles.add(rel)) {
                this.selectedFiles.remove(rel)
            }
            this.updateLabels()
            return
        }
        val files = this.getDirFiles(entry.path)
        if (files.isEmpty()) return
        val allSelected = files.all { this.selectedFiles.contains(it) }
        if (allSelected) {
            this.selectedFiles.removeAll(files.toSet())
        } else {
            this.selectedFiles.addAll(files)
        }
        this.updateLabels()
    }

    /**
     * Walks the folder recursively and keeps regular files only, as root-relative paths. The cache
     * is checked first, even when it holds an empty list. A failed walk stores whatever it
     * collected.
     */
    private fun getDirFiles(dir: Path?): List<String> {
        if (dir == null) return emptyList()
        this.dirFilesCache[dir]?.let { return it }
        val out = mutableListOf<String>()
        try {
            Files.walk(dir).use { stream ->
                stream.filter { Files.isRegularFile(it) }.forEach { p ->
                    val rel = this.toRelative(p)
                    if (!rel.isNullOrBlank()) out.add(rel)
                }
            }
        } catch (ignored: Exception) {
        }
        this.dirFilesCache[dir] = out
        return out
    }

    /**
     * Returns null for paths outside rootDir and for rootDir itself, whose relative form is blank.
     * Backslashes become '/', so "config\a.toml" is stored as "config/a.toml" and matches the
     * selection's form.
     */
    private fun toRelative(path: Path?): String? {
        if (path == null) return null
        val normalized = path.toAbsolutePath().normalize()
        if (!normalized.startsWith(this.rootDir)) return null
        val rel = this.rootDir.relativize(normalized).toString()
        return if (rel.isBlank()) null else rel.replace('\\', '/')
    }

    /**
     * Reached from the Clear button, which updateLabels flags off for an empty selection or while
     * pushing.
     */
    private fun clearSelection() {
        this.selectedFiles.clear()
        this.updateLabels()
    }

    /**
     * Gives "/" at the root; otherwise "/" plus the relative path with '/' separators, such as
     * "/config/sub".
     */
    private fun getCurrentDirLabel(): String {
        if (this.currentDir == this.rootDir) return "/"
        val rel = this.rootDir.relativize(this.currentDir).toString().replace('\\', '/')
        return "/$rel"
    }

    /**
     * Draws a border square with an inner fill inset by 1 px. ALL adds a fill inset by 2 px.
     * PARTIAL adds a 2 px bar through the middle: for size 8 it runs from y+3 to y+5.
     */
    private fun drawCheckbox(guiGraphics: GuiGraphics, x: Int, y: Int, size: Int, state: DlcServerPushScreen.SelectionState) {
        val checked = state == DlcServerPushScreen.SelectionState.ALL
        val border = if (checked) -10027162 else -8947849
        guiGraphics.m_280509_(x, y, x + size, y + size, border)
        guiGraphics.m_280509_(x + 1, y + 1, x + size - 1, y + size - 1, -16777216)
        if (checked) {
            guiGraphics.m_280509_(x + 2, y + 2, x + size - 2, y + size - 2, -10027162)
        } else if (state == DlcServerPushScreen.SelectionState.PARTIAL) {
            val midY = y + size / 2 - 1
            guiGraphics.m_280509_(x + 2, midY, x + size - 2, midY + 2, -4473925)
        }
    }

    /**
     * Hidden when every entry fits. The thumb's y is proportional to scrollIndex. For 25 entries,
     * 10 visible rows, 100 px and scrollIndex 8: 80 + 60×8/15 = 112.
     */
    private fun drawScrollBar(guiGraphics: GuiGraphics, top: Int, bottom: Int, total: Int, maxVisible: Int) {
        if (total <= maxVisible) return
        val barHeight = Math.max(10, (bottom - top) * maxVisible / total)
        val barX = f_96543_ - 10
        val maxScrollIndex = total - maxVisible
        val barY = top + (bottom - top - barHeight) * scrollIndex / Math.max(1, maxScrollIndex)
        guiGraphics.m_280509_(barX, top, barX + 6, bottom, -13948117)
        guiGraphics.m_280509_(barX, barY, barX + 6, barY + barHeight, -3355444)
    }

    /**
     * Only ALL draws as checked; PARTIAL draws the middle bar.
     */
    private enum class SelectionState {
        NONE, PARTIAL, ALL
    }

    /**
     * path comes from listing currentDir, which is absolute and normalized. name is its last
     * segment.
     */
    private class FileEntry(val path: Path, val name: String, val isDir: Boolean)

    /**
     * The checkbox spans x 12 to 20, the click column reaches 24, and row labels start at 26.
     */
    companion object {
        private const val LINE_HEIGHT = 10
        private const val CHECKBOX_SIZE = 8
        private const val CHECKBOX_X = 12
    }
}
