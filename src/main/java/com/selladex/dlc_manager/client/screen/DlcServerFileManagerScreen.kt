/*
 * Shows a browser for one server's remote files. A path field names the current folder, a
 * scrollable list shows what DlcServerConnection returns for that folder, and buttons refresh,
 * delete, save, upload and move up. Each network call runs in a CompletableFuture off the client
 * thread. Its result is applied through Minecraft.execute, which clears the loading flag and then
 * refreshes the list or raises a notification. Each remote path is the trimmed field text joined
 * to an entry name with '/', so the field is the state every action reads.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcFilePicker
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerFileEntry
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The parent is the screen the Back button returns to, and entry is passed unchanged to every
 * DlcServerConnection call; either may be null.
 */
class DlcServerFileManagerScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?
) : DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.server.files_title")) {
    /**
     * Holds the current remote folder, and empty text means the root. Layout replaces the widget
     * each time but copies its text across.
     */
    private var pathField: EditBox? = null
    /**
     * Each finished listing replaces this list as a whole rather than editing it, and scrollIndex,
     * selectedIndex and lastClickIndex are all indexes into it.
     */
    private var entries: MutableList<DlcServerFileEntry> = ArrayList()
    /**
     * Index of the first drawn row. The render pass clamps it to 0..maxScroll, and so does each
     * scroll handler.
     */
    private var scrollIndex = 0
    /**
     * -1 means nothing is selected; getSelectedEntry treats any out-of-range value the same way.
     */
    private var selectedIndex = -1
    /**
     * These two fields hold the row and time of the last single click for double-click detection.
     * They are reset to -1 and 0 after a double click, so a third click starts a new pair.
     */
    private var lastClickIndex = -1
    private var lastClickTime = 0L

    private var refreshButton: Button? = null
    private var upButton: Button? = null
    private var uploadButton: Button? = null
    private var saveButton: Button? = null
    private var deleteButton: Button? = null
    private var backButton: Button? = null
    /**
     * Set when a background call starts and cleared when any call completes; it only drives the
     * loading label and blocks no input.
     */
    private var loading = false
    /**
     * True from a press on the scroll thumb until the mouse is released. The offset is the
     * distance from the thumb's top to the press point, so the thumb keeps that grip point while
     * it is dragged.
     */
    private var draggingScroll = false
    private var scrollDragOffset = 0

    override fun m_7856_() {
        val centerX = this.f_96543_ / 2
        // The field is the screen width minus 120, but at least 160. A width of 400 gives 280, and
        // a width of 250 gives 160.
        var fieldWidth = this.f_96543_ - 120
        if (fieldWidth < 160) fieldWidth = 160
        val path = pathField?.m_94155_().orEmpty()
        pathField = EditBox(this.f_96547_, centerX - fieldWidth / 2, 36, fieldWidth, 20, Component.m_237115_("dlc_manager.server.files_path"))
        pathField!!.m_94199_(512)
        pathField!!.m_94144_(path)
        m_142416_(pathField!!)

        val panelLeft = 24
        val panelRight = this.f_96543_ - 24
        val buttonWidth = 90
        val buttonHeight = 20
        val topButtonsY = 62
        // Four 90-pixel buttons share the panel with five equal gaps. At width 480 the panel is
        // 432 wide and the gap is (432-360)/5 = 14, so the buttons start at 38, 142, 246 and 350.
        // The gap never drops below 6 on narrow screens.
        var gap = (panelRight - panelLeft - buttonWidth * 4) / 5
        if (gap < 6) gap = 6
        val startX = panelLeft + gap

        refreshButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.files_refresh")) { refresh() }
            .m_252987_(startX, topButtonsY, buttonWidth, buttonHeight).m_253136_()
        deleteButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.files_delete")) { confirmDelete() }
            .m_252987_(startX + buttonWidth + gap, topButtonsY, buttonWidth, buttonHeight).m_253136_()
        saveButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.files_save")) { saveSelected() }
            .m_252987_(startX + (buttonWidth + gap) * 2, topButtonsY, buttonWidth, buttonHeight).m_253136_()
        uploadButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.files_upload")) { uploadFile() }
            .m_252987_(startX + (buttonWidth + gap) * 3, topButtonsY, buttonWidth, buttonHeight).m_253136_()

        // Up and Back sit 28 pixels above the bottom edge, 6 pixels either side of the centre.
        val bottomY = this.f_96544_ - 28
        upButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.files_up")) { goUp() }
            .m_252987_(centerX - buttonWidth - 6, bottomY, buttonWidth, buttonHeight).m_253136_()
        backButton = Button.m_253074_(Component.m_237115_("gui.back")) { Minecraft.m_91087_().m_91152_(parent) }
            .m_252987_(centerX + 6, bottomY, buttonWidth, buttonHeight).m_253136_()

        m_142416_(refreshButton!!)
        m_142416_(upButton!!)
        m_142416_(uploadButton!!)
        m_142416_(saveButton!!)
        m_142416_(deleteButton!!)
        m_142416_(backButton!!)
        // Save stays disabled until a row is selected.
        updateSelectionState()
        // The first listing loads the root because the path field starts empty; when the screen is
        // set again (a declined delete, a resize) the field keeps its folder and lists that.
        refresh()
    }

    /**
     * Widgets are drawn last so they sit above the list and the loading label.
     */
    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = this.f_96543_ / 2
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, centerX, 16, 0xFFFFFF)
        pathField?.let { field ->
            guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("dlc_manager.server.files_path"), field.m_252754_(), field.m_252907_() - 10, 0xC8C8C8, false)
        }
        renderList(guiGraphics)
        if (loading) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.server.files_loading"), centerX, this.f_96544_ - 62, 0xC8C8C8)
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun renderList(guiGraphics: GuiGraphics) {
        val listTop = 90
        val listBottom = this.f_96544_ - 40
        // The list runs from y 90 to 40 pixels above the bottom. At height 240 that is (200-90)/18
        // = 6 rows, and 10 entries then give maxScroll 4.
        val maxVisible = max(1, (listBottom - listTop) / ROW_HEIGHT)
        val totalLines = entries.size
        val maxScroll = max(0, totalLines - maxVisible)
        // A shorter new listing can leave scrollIndex past the end. For example, scrollIndex 4
        // with a new list of 3 entries is pulled back to 0.
        if (scrollIndex > maxScroll) scrollIndex = maxScroll

        var y = listTop
        for (i in entries.indices) {
            // Only rows from scrollIndex to scrollIndex+maxVisible-1 are drawn, and y advances
            // only for drawn rows, so the first visible row lands at listTop.
            if (i < scrollIndex || i >= scrollIndex + maxVisible) continue
            val entry = entries[i]
            val selected = i == selectedIndex
            // The highlight is a translucent fill with a 1-pixel white outline, inset 1 pixel at
            // the top and 3 at the bottom so neighbouring rows keep a gap.
            if (selected) {
                val left = 24
                val right = this.f_96543_ - 24
                val top = y + 1
                val bottom = y + ROW_HEIGHT - 3
                guiGraphics.m_280509_(left, top, right, bottom, 0x33222222)
                guiGraphics.m_280509_(left, top, right, top + 1, 0xFFFFFFFF.toInt())
                guiGraphics.m_280509_(left, bottom - 1, right, bottom, 0xFFFFFFFF.toInt())
                guiGraphics.m_280509_(left, top, left + 1, bottom, 0xFFFFFFFF.toInt())
                guiGraphics.m_280509_(right - 1, top, right, bottom, 0xFFFFFFFF.toInt())
            }
            val rawName = entry.name.orEmpty()
            // Folders get a trailing slash and blue text, and only files show a size, placed 90
            // pixels from the right edge.
            val label = if (entry.dir) "$rawName/" else rawName
            val color = if (entry.dir) 0x6BA7FF else 0xE6E6E6
            guiGraphics.m_280056_(this.f_96547_, label, 32, y + 4, color, false)
            if (!entry.dir) {
                val sizeLabel = formatSize(entry.size)
                guiGraphics.m_280056_(this.f_96547_, sizeLabel, this.f_96543_ - 90, y + 4, 0x9A9A9A, false)
            }
            y += ROW_HEIGHT
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)
    }

    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val listTop = 90
        val listBottom = this.f_96544_ - 40
        val maxVisible = max(1, (listBottom - listTop) / ROW_HEIGHT)
        val maxScroll = max(0, entries.size - maxVisible)
        // The thumb is checked first because it lies inside the list's vertical band and a press
        // on it would otherwise select a row.
        if (startScrollDrag(mouseX, mouseY, listTop, listBottom, entries.size, maxVisible, maxScroll)) return true
        // Any mouse button and any x position inside the band selects a row.
        if (mouseY >= listTop && mouseY <= listBottom) {
            // Rows are ROW_HEIGHT (18) pixels high, so a click 40 pixels below listTop with
            // scrollIndex 3 hits row 2, index 5; the strip below the last drawn row selects nothing.
            val row = ((mouseY - listTop) / ROW_HEIGHT).toInt()
            val index = scrollIndex + row
            if (row < maxVisible && index in entries.indices) {
                val now = System.currentTimeMillis()
                // A second click on the same row within 250 ms opens it
                if (index == lastClickIndex && now - lastClickTime <= 250L) {
                    selectedIndex = index
                    // openSelected enters only folders, so a double click on a file just leaves it
                    // selected.
                    openSelected()
                    lastClickIndex = -1
                    lastClickTime = 0L
                    return true
                }
                selectedIndex = index
                lastClickIndex = index
                lastClickTime = now
                updateSelectionState()
                return true
            }
        }
        // Presses outside the list rows go to the default handler, which reaches the path field
        // and buttons.
        return super.m_6375_(mouseX, mouseY, button)
    }

    override fun m_7979_(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (draggingScroll) {
            val listTop = 90
            val listBottom = this.f_96544_ - 40
            val maxVisible = max(1, (listBottom - listTop) / ROW_HEIGHT)
            val maxScroll = max(0, entries.size - maxVisible)
            // The geometry is recomputed on every move, so the mapping follows the current list
            // size.
            updateScrollFromDrag(mouseY, listTop, listBottom, entries.size, maxVisible, maxScroll)
            return true
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY)
    }

    /**
     * Releasing the mouse ends a thumb drag and consumes that release.
     */
    override fun m_6348_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (draggingScroll) {
            draggingScroll = false
            return true
        }
        return super.m_6348_(mouseX, mouseY, button)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    /**
     * Each event moves exactly one row whatever its size, and a positive amount moves toward the
     * top. Events outside the list, or when all rows fit, return false.
     */
    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, verticalAmount: Double): Boolean {
        val listTop = 90
        val listBottom = this.f_96544_ - 40
        if (mouseY < listTop || mouseY > listBottom) return false
        val maxVisible = max(1, (listBottom - listTop) / ROW_HEIGHT)
        val maxScroll = max(0, entries.size - maxVisible)
        if (maxScroll <= 0) return false
        val step = if (verticalAmount > 0) -1 else 1
        scrollIndex = (scrollIndex + step).coerceIn(0, maxScroll)
        return true
    }

    private fun refresh() {
        // Every refresh starts a listing, even while another load is in flight, so a folder opened
        // meanwhile is still listed; a listing whose path the field has left by the time it ends
        // is dropped.
        loading = true
        // The trimmed path is captured here so it can be compared with the field once the listing
        // returns.
        val path = pathField?.m_94155_()?.trim().orEmpty()
        // Results are applied inside Minecraft.execute so entries, loading and selection are only
        // changed on the client thread; a failed listing empties the list, so no action builds a
        // path from another folder's entries.
        CompletableFuture.supplyAsync { loadEntries(path) }.whenComplete { list, _ ->
            Minecraft.m_91087_().execute {
                loading = false
                if (path != pathField?.m_94155_()?.trim().orEmpty()) return@execute
                // A null list means the listing failed, and it becomes an empty list.
                entries = list ?: ArrayList()
                // The selection is cleared after every reload because old indices may point at
                // different rows in the new list.
                selectedIndex = -1
                updateSelectionState()
                if (list == null) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(),
                        Component.m_237115_("dlc_manager.server.files_list_failed"),
                        Component.m_237119_()
                    )
                }
            }
        }
    }

    /**
     * Any exception becomes null, which refresh treats the same as a null result from listFiles: a
     * failed listing.
     */
    private fun loadEntries(path: String): MutableList<DlcServerFileEntry>? {
        return try {
            DlcServerConnection.listFiles(entry, 10000, path)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Moves to the parent folder by normalising backslashes and dropping a trailing slash, then
     * cutting at the last slash. For example, "maps\a\b/" becomes "maps/a/b" and then "maps/a".
     * "maps" and "/maps" both go to the root. An empty path returns without a refresh.
     */
    private fun goUp() {
        val field = pathField ?: return
        val path = field.m_94155_().trim()
        if (path.isEmpty()) return
        var normalized = path.replace("\\", "/")
        if (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length - 1)
        val idx = normalized.lastIndexOf('/')
        if (idx <= 0) {
            field.m_94144_("")
        } else {
            field.m_94144_(normalized.substring(0, idx))
        }
        refresh()
    }

    /**
     * Appends a folder's name to the field and lists it, so path "maps" and entry "a" become
     * "maps/a". Files and entries without a name are ignored.
     */
    private fun openSelected() {
        val selected = getSelectedEntry() ?: return
        if (!selected.dir) return
        val entryName = selected.name ?: return
        val field = pathField ?: return
        val path = field.m_94155_().trim()
        val next = if (path.isEmpty()) entryName else path + "/" + entryName
        field.m_94144_(next)
        refresh()
    }

    /**
     * The file picker runs on the client thread before any background work starts. The target
     * keeps the picked name inside the current folder, so picking pack.zip in "maps" uploads to
     * "maps/pack.zip".
     */
    private fun uploadFile() {
        val file = DlcFilePicker.pickAnyFile(Component.m_237115_("dlc_manager.server.files_upload").string) ?: return
        val path = pathField?.m_94155_()?.trim().orEmpty()
        val target = if (path.isEmpty()) file.fileName.toString() else path + "/" + file.fileName
        loading = true
        CompletableFuture.supplyAsync { uploadPath(target, file) }.whenComplete { ok, _ ->
            Minecraft.m_91087_().execute {
                loading = false
                // A successful upload reloads the folder so the new file appears.
                if (ok == true) refresh() else {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(),
                        Component.m_237115_("dlc_manager.server.files_upload_failed"),
                        Component.m_237119_()
                    )
                }
            }
        }
    }

    /**
     * Exceptions from the transfer are turned into false.
     */
    private fun upload(target: String, file: Path): Boolean {
        return try {
            DlcServerConnection.uploadFile(entry, 20000, target, file)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Uploads a single file directly, or uploads each regular file under a folder to a mirrored
     * path. With target "maps/pack", the file pack/data/a.txt goes to "maps/pack/data/a.txt". A
     * missing source returns false.
     */
    private fun uploadPath(target: String, source: Path?): Boolean {
        return try {
            if (source == null || !Files.exists(source)) return false
            if (!Files.isDirectory(source)) {
                return upload(target, source)
            }
            // The use block closes the walk stream. allMatch stops at the first failed upload, so
            // later files are not sent, while files already sent stay on the server. A folder with
            // no regular files returns true because allMatch on an empty stream is true.
            Files.walk(source).use { stream ->
                return stream
                    .filter { file -> Files.isRegularFile(file) }
                    .allMatch { file ->
                        val relative = source.relativize(file)
                        // Relative paths use '/' so they join the remote path the same way on
                        // every platform.
                        val rel = relative.toString().replace("\\", "/")
                        val childTarget = if (target.isEmpty()) rel else target + "/" + rel
                        return@allMatch try {
                            upload(childTarget, file)
                        } catch (e: Exception) {
                            false
                        }
                    }
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Downloads the selected entry from the current folder, and a folder is offered as
     * "<name>.zip".
     */
    private fun saveSelected() {
        val selected = getSelectedEntry() ?: return
        val entryName = selected.name ?: return
        val basePath = pathField?.m_94155_()?.trim().orEmpty()
        val remotePath = if (basePath.isEmpty()) entryName else basePath + "/" + entryName
        val fileName = if (selected.dir) "$entryName.zip" else entryName
        var target = DlcFilePicker.pickSaveFile(Component.m_237115_("dlc_manager.server.files_save").string, fileName) ?: return
        // Picking an existing directory saves the default name inside it. A folder saved under a
        // name without ".zip" gets the suffix added, so "backup" becomes "backup.zip". File saves
        // keep the picked name as it is.
        if (Files.isDirectory(target)) {
            target = target.resolve(fileName)
        } else if (selected.dir && !target.toString().endsWith(".zip")) {
            target = target.resolveSibling(target.fileName.toString() + ".zip")
        }
        // This is an immutable copy of the adjusted target for the background task to capture.
        val finalTarget: Path = target
        loading = true
        // Success and failure each raise their own notification, and the list is not reloaded.
        CompletableFuture.supplyAsync { download(remotePath, finalTarget) }.whenComplete { ok, _ ->
            Minecraft.m_91087_().execute {
                loading = false
                if (ok == true) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(),
                        Component.m_237115_("dlc_manager.server.files_save_success"),
                        Component.m_237119_()
                    )
                } else {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(),
                        Component.m_237115_("dlc_manager.server.files_save_failed"),
                        Component.m_237119_()
                    )
                }
            }
        }
    }

    /**
     * Exceptions from the download are turned into false.
     */
    private fun download(remotePath: String, target: Path): Boolean {
        return try {
            DlcServerConnection.downloadFile(entry, 20000, remotePath, target)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Only Save follows the selection. Delete and Save each return early on their own when nothing
     * is selected.
     */
    private fun updateSelectionState() {
        saveButton?.f_93623_ = getSelectedEntry() != null
    }

    /**
     * Deletion needs two confirmations. The selected entry object is captured now, but its folder
     * path is read from the field only when the delete actually runs.
     */
    private fun confirmDelete() {
        val selected = getSelectedEntry() ?: return
        val title = Component.m_237115_("dlc_manager.server.files_delete")
        val message = Component.m_237110_("dlc_manager.server.files_delete_confirm", selected.name)
        Minecraft.m_91087_().m_91152_(
            ConfirmScreen(
                { accepted ->
                    if (accepted) {
                        confirmDeleteAgain(selected)
                    } else {
                        // Declining the first dialog returns here without deleting.
                        Minecraft.m_91087_().m_91152_(this)
                    }
                },
                title,
                message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    /**
     * Either answer to the second dialog returns to this screen, and only acceptance starts the
     * delete.
     */
    private fun confirmDeleteAgain(selected: DlcServerFileEntry) {
        val title = Component.m_237115_("dlc_manager.server.files_delete")
        val message = Component.m_237110_("dlc_manager.server.files_delete_confirm_again", selected.name)
        Minecraft.m_91087_().m_91152_(
            ConfirmScreen(
                { accepted ->
                    if (accepted) {
                        deleteSelected(selected)
                    }
                    Minecraft.m_91087_().m_91152_(this)
                },
                title,
                message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    private fun deleteSelected(selected: DlcServerFileEntry) {
        val entryName = selected.name ?: return
        val path = pathField?.m_94155_()?.trim().orEmpty()
        // The path is built from the field at deletion time plus the captured entry name, so
        // "maps" and "old.zip" give "maps/old.zip".
        val target = if (path.isEmpty()) entryName else path + "/" + entryName
        loading = true
        CompletableFuture.supplyAsync { delete(target) }.whenComplete { ok, _ ->
            Minecraft.m_91087_().execute {
                loading = false
                if (ok == true) {
                    // A successful delete reloads the folder so the removed entry disappears.
                    refresh()
                } else {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(),
                        Component.m_237115_("dlc_manager.server.files_delete_failed"),
                        Component.m_237119_()
                    )
                }
            }
        }
    }

    /**
     * Exceptions from the delete call are turned into false.
     */
    private fun delete(path: String): Boolean {
        return try {
            DlcServerConnection.deleteFile(entry, 15000, path)
        } catch (e: Exception) {
            false
        }
    }

    private fun getSelectedEntry(): DlcServerFileEntry? {
        return if (selectedIndex in entries.indices) entries[selectedIndex] else null
    }

    /**
     * The thumb's height is in proportion to the visible share of the list, with a minimum of 20
     * pixels. Its top moves across the free track space by scrollIndex/maxScroll using integer
     * division. With a 110-pixel track and 6 of 10 rows visible, the thumb is 66 pixels high, and
     * scrollIndex 2 of 4 puts it 22 pixels below the top.
     */
    private fun drawScrollBar(guiGraphics: GuiGraphics, top: Int, bottom: Int, totalLines: Int, maxVisible: Int, maxScroll: Int) {
        if (totalLines <= maxVisible) return
        val barX = this.f_96543_ - 20
        val barWidth = 6
        val barHeight = max(20, (bottom - top) * maxVisible / max(1, totalLines))
        val trackHeight = bottom - top
        val barY = top + (trackHeight - barHeight) * scrollIndex / max(1, maxScroll)
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF3B3B3B.toInt())
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B.toInt())
    }

    /**
     * The geometry repeats drawScrollBar so the hit test matches the drawn thumb. Only the thumb
     * starts a drag, its edges count as inside, and a press on the bare track does nothing.
     */
    private fun startScrollDrag(mouseX: Double, mouseY: Double, top: Int, bottom: Int, totalLines: Int, maxVisible: Int, maxScroll: Int): Boolean {
        if (totalLines <= maxVisible) return false
        val barX = this.f_96543_ - 20
        val barWidth = 6
        val trackHeight = bottom - top
        val barHeight = max(20, trackHeight * maxVisible / max(1, totalLines))
        val barY = top + (trackHeight - barHeight) * scrollIndex / max(1, maxScroll)
        if (mouseX < barX || mouseX > barX + barWidth || mouseY < barY || mouseY > barY + barHeight) return false
        draggingScroll = true
        scrollDragOffset = (mouseY - barY).toInt()
        return true
    }

    /**
     * The thumb top is the pointer minus the grip offset, clamped to the track. Its position along
     * the track then becomes a row index. On a 90..200 track with a 66-pixel thumb, maxY is 134,
     * so a pointer at 130 with offset 10 gives 30/44 ≈ 0.68. That times maxScroll 4 rounds to 3.
     */
    private fun updateScrollFromDrag(mouseY: Double, top: Int, bottom: Int, totalLines: Int, maxVisible: Int, maxScroll: Int) {
        if (totalLines <= maxVisible || maxScroll <= 0) {
            scrollIndex = 0
            return
        }
        val trackHeight = bottom - top
        val barHeight = max(20, trackHeight * maxVisible / max(1, totalLines))
        val minY = top
        val maxY = bottom - barHeight
        val barY = max(minY.toDouble(), min(maxY.toDouble(), mouseY - scrollDragOffset)).toInt()
        val ratio = (barY - minY).toDouble() / max(1, (maxY - minY)).toDouble()
        scrollIndex = (ratio * maxScroll).roundToInt().coerceIn(0, maxScroll)
    }

    /**
     * A zero or negative size gives an empty string, and the limits are strictly greater than, so
     * 1024 shows "1024 B", 1536 shows "1.5 KB" and 3145728 shows "3.0 MB". String.format uses the
     * default locale, so the decimal separator may be a comma.
     */
    private fun formatSize(size: Long): String {
        if (size <= 0) return ""
        return when {
            size > 1024L * 1024L -> String.format("%.1f MB", size / 1024.0 / 1024.0)
            size > 1024L -> String.format("%.1f KB", size / 1024.0)
            else -> "${size} B"
        }
    }

    companion object {
        /**
         * One row height shared by drawing, hit testing and all of the scroll arithmetic.
         */
        private const val ROW_HEIGHT = 18
    }
}
