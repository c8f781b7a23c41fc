/*
 * Lists the required add-on entries, and lets the user install or remove each one, or install all
 * visible entries at once, with progress drawn over the buttons. rebuildEntries loads every entry
 * from DlcRequiredManager, indexes it by identifier, builds the dependents map and filters the
 * visible rows. Buttons are then created for those rows. A click either removes files at once on
 * the client thread through uninstallEntry and collectUninstallTargets, or submits installEntries
 * to INSTALL_EXECUTOR. Worker threads write progress into volatile InstallState fields, which
 * render reads each frame. When a job finishes, its result is posted back with minecraft.execute
 * to refresh the buttons, show an error toast or ask for a restart. Whether an entry counts as
 * installed comes from DlcRequiredRuntimeState, which is given the on-disk state from isApplied.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.required.DlcRequiredNotice
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.toasts.ToastComponent
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * parent is the screen that handleBack switches to. The title key is reused as the heading of the
 * error toasts.
 */
class DlcRequiredManagerScreen(private val parent: Screen?) : DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.required.manage_title")) {
    /**
     * allEntries holds every loaded entry, hidden ones included. visibleEntries keeps the same
     * order but only the non-hidden entries that are in the list, and only those get rows and
     * buttons.
     */
    private val allEntries = ArrayList<DlcRequiredEntry>()
    private val visibleEntries = ArrayList<DlcRequiredEntry>()
    /**
     * Maps each non-blank identifier to the first entry that carries it; later duplicates are
     * ignored by putIfAbsent.
     */
    private val index = HashMap<String, DlcRequiredEntry>()
    /**
     * Rebuilt on every rebuildEntries call. autoCleanupHidden reads the presence of a key as
     * meaning that something depends on that identifier.
     */
    private var dependents: Map<String, Set<String>> = HashMap()
    /**
     * Filled lazily by startInstall and never cleared, so each identifier keeps one InstallState
     * object that is reused across installs.
     */
    private val installStates = ConcurrentHashMap<String, InstallState>()

    /**
     * Written by the worker at the end of applyAll and read on the client thread, hence volatile.
     */
    @Volatile
    private var batchInstalling = false
    /**
     * One state object shared by every applyAll run; its fields are reset at the start of each
     * run.
     */
    private val batchState = InstallState()
    private var noticeLines: List<String> = emptyList()

    private var applyAllButton: Button? = null
    private var backButton: Button? = null
    /**
     * Keyed by identifier and cleared on resize, so buttons are always rebuilt together with the
     * widget list.
     */
    private val entryButtons = HashMap<String, Button>()
    /**
     * Index of the first visible row. render clamps it when the list or the window shrinks.
     */
    private var scrollIndex = 0

    /**
     * Order matters here: rebuildEntries must run before buildEntryButtons, which only walks
     * visibleEntries. updateApplyAllAvailability must come after applyAllButton is assigned, or it
     * returns early.
     */
    override fun m_7856_() {
        rebuildEntries()
        noticeLines = splitLines(DlcRequiredNotice.load().resolveManageDesc())

        val buttonWidth = 140
        val buttonHeight = 20
        // Both bottom buttons share one row 40 pixels above the bottom edge. The list stops at
        // height minus 70, which leaves room for them.
        val y = f_96544_ - 40

        // The two 140-wide buttons sit 6 pixels either side of the center. For a width of 400,
        // apply-all spans 54 to 194 and back spans 206 to 346.
        applyAllButton = Button.m_253074_(Component.m_237115_("dlc_manager.required.apply_all")) { applyAll() }
            .m_252987_(f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
            .m_253136_()
        backButton = Button.m_253074_(Component.m_237115_("dlc_manager.back")) { handleBack() }
            .m_252987_(f_96543_ / 2 + 6, y, buttonWidth, buttonHeight)
            .m_253136_()

        m_142416_(applyAllButton!!)
        m_142416_(backButton!!)

        // Entry buttons are created at y 0; render moves each one to its row every frame.
        buildEntryButtons()
        updateApplyAllAvailability()
    }

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val centerX = f_96543_ / 2
        // The list top computed here (20 plus 18 for the title, then the notice lines, then 10)
        // must match getListTop, or scrolling and drawing would disagree about how many rows fit.
        var y = 20
        guiGraphics.m_280653_(f_96547_, f_96539_, centerX, y, 0xFFFFFF)
        y += 18

        for (line in getManageDescLines()) {
            guiGraphics.m_280137_(f_96547_, line, centerX, y, 0xC8C8C8)
            y += f_96547_.f_92710_ + 2
        }

        y += 10

        val listTop = y
        val listBottom = f_96544_ - 70
        val lineHeight = 18
        // Example: a height of 240 with the list starting at 70 gives a bottom of 170 and 100 / 18
        // = 5 rows. max(1, …) keeps at least one row when the space is smaller than a line.
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val totalLines = visibleEntries.size
        val maxScroll = max(0, totalLines - maxVisible)
        // Clamps after the list or window shrinks, so the last page stays full instead of showing
        // empty rows.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        var rowY = listTop
        for (i in visibleEntries.indices) {
            val entry = visibleEntries[i]
            val button = entryButtons[entry.identifier]
            // Rows outside the scroll window have their buttons hidden, so those buttons neither
            // draw nor react at their stale position. Visible buttons are placed 2 pixels above
            // the row text.
            val visible = i >= scrollIndex && i < scrollIndex + maxVisible
            if (!visible) {
                if (button != null) {
                    button.f_93624_ = false
                }
                continue
            }

            if (button != null) {
                button.f_93624_ = true
                button.m_253211_(rowY - 2)
            }

            val label = buildEntryLabel(entry)
            guiGraphics.m_280614_(f_96547_, label, 20, rowY, 0xE6E6E6, false)

            // The tooltip appears only when the mouse is over the row and not over that row's own
            // button.
            if (isMouseOverRow(mouseX, mouseY, rowY, lineHeight) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, entry, mouseX, mouseY)
            }

            rowY += lineHeight
        }

        // Overlays are drawn after the widgets so the progress bars cover the blanked buttons.
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
        renderInstallOverlays(guiGraphics)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * Recomputes the same geometry as render. Each event moves exactly one row whatever the
     * delta's size: a positive delta scrolls up. It returns false when the list already fits.
     */
    private fun handleMouseScrolled(delta: Double): Boolean {
        val listTop = getListTop()
        val listBottom = f_96544_ - 70
        val lineHeight = 18
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val totalLines = visibleEntries.size
        val maxScroll = max(0, totalLines - maxVisible)

        if (maxScroll > 0) {
            val step = if (delta > 0.0) -1 else 1
            scrollIndex = max(0, min(maxScroll, scrollIndex + step))
            return true
        }

        return false
    }

    /**
     * Mirrors the layout in render: 38 is the title offset of 20 plus 18. Each notice line adds
     * the font height plus 2, and 10 more is added before the first row.
     */
    private fun getListTop(): Int {
        var y = 38
        y += getManageDescLines().size * (f_96547_.f_92710_ + 2)
        y += 10
        return y
    }

    private fun getManageDescLines(): List<String> {
        return noticeLines
    }

    /**
     * Blank or null text gives no lines. Text with newlines is split and its empty lines are
     * dropped, so "a\n\nb" gives two lines, while text without a newline becomes a single line
     * with no wrapping.
     */
    private fun splitLines(text: String?): List<String> {
        if (text == null || text.isBlank()) {
            return ArrayList()
        }
        if (text.contains("\n")) {
            text.split("\\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().let {
                val lines = ArrayList<String>()
                for (line in it) {
                    if (line.isNotEmpty()) {
                        lines.add(line)
                    }
                }
                if (lines.isNotEmpty()) {
                    return lines
                }
            }
        }
        return ArrayList(listOf(text))
    }

    override fun m_6574_(minecraft: Minecraft, width: Int, height: Int) {
        // Clears the widgets and the button map before rerunning setup, so every button is rebuilt
        // for the new size. Entries and the notice are also reloaded, and autoCleanupHidden runs
        // again.
        super.m_6574_(minecraft, width, height)
        m_169413_()
        entryButtons.clear()
        m_7856_()
    }

    /**
     * Every call rereads entries through DlcRequiredManager and replaces the index, dependents and
     * visible list. Entries that are hidden but in the list get no row; autoCleanupHidden handles
     * them instead.
     */
    private fun rebuildEntries() {
        allEntries.clear()
        allEntries.addAll(DlcRequiredManager.loadAllEntries())
        index.clear()
        for (entry in allEntries) {
            val id = entry.identifier
            if (id.isNullOrBlank()) {
                continue
            }
            index.putIfAbsent(id, entry)
        }
        dependents = DlcRequiredManager.buildDependents(allEntries)
        visibleEntries.clear()
        for (entry in allEntries) {
            if (entry.isHidden || !entry.isInList) {
                continue
            }
            visibleEntries.add(entry)
        }
        autoCleanupHidden()
    }

    // Hidden entries that nothing depends on are removed again if they are still applied.
    private fun autoCleanupHidden() {
        // Runs on every setup, so reopening or resizing the screen can delete files.
        // uninstallEntry may also remove that entry's unneeded dependencies and anything depending
        // on it, and the override is set to false here even when uninstallEntry skipped the entry.
        for (entry in allEntries) {
            if (!entry.isHidden || !entry.isInList) {
                continue
            }
            val id = entry.identifier
            if (dependents.containsKey(id)) {
                continue
            }
            if (!isApplied(entry)) {
                continue
            }
            uninstallEntry(entry)
            DlcRequiredRuntimeState.setOverride(id, false)
        }
    }

    /**
     * Buttons are right-aligned at width minus 92. Entries with a blank identifier get no button;
     * render and the overlay code accept the missing button. The label is fixed when the button is
     * built and refreshed by updateEntryButtons.
     */
    private fun buildEntryButtons() {
        val buttonWidth = 72
        val buttonHeight = 16
        val x = f_96543_ - 20 - buttonWidth

        for (entry in visibleEntries) {
            val id = entry.identifier
            if (id.isNullOrBlank()) {
                continue
            }
            val label = getEntryButtonLabel(entry)
            val button = Button.m_253074_(Component.m_237113_(label)) { onEntryAction(entry) }
                .m_252987_(x, 0, buttonWidth, buttonHeight)
                .m_253136_()
            entryButtons[id] = button
            m_142416_(button)
        }
    }

    /**
     * Clicks are ignored while this entry's install is running. If the entry is currently wanted,
     * it is removed synchronously on the client thread. Otherwise a background install starts with
     * promptRestart false, so a single install never shows the restart prompt.
     */
    private fun onEntryAction(entry: DlcRequiredEntry?) {
        if (entry == null) {
            return
        }
        val state = installStates[entry.identifier]
        if (state != null && state.running) {
            return
        }

        if (getDesiredState(entry)) {
            uninstallEntry(entry)
            DlcRequiredRuntimeState.setOverride(entry.identifier, false)
            updateEntryButtons()
        } else {
            startInstall(entry, false)
        }
    }

    /**
     * Installs the dependency closure of every visible entry as one job. If the closure is empty,
     * no job starts and the literal reason "no_installable_entries" is shown in a toast.
     */
    private fun applyAll() {
        if (batchInstalling) {
            return
        }

        val targets = DlcRequiredManager.collectDependencies(visibleEntries)
        if (targets.isEmpty()) {
            showRequiredErrorToast("no_installable_entries")
            return
        }

        batchInstalling = true
        // The button is disabled and blanked so the progress overlay drawn over it stays readable.
        // updateApplyAllAvailability restores the label afterwards.
        applyAllButton?.f_93623_ = false
        applyAllButton?.m_93666_(Component.m_237113_(""))

        batchState.running = true
        batchState.failed = false
        batchState.progress = 0f
        batchState.error = null

        // Only Exception is caught. The flags are cleared and shouldPrompt is computed on the
        // worker thread before the widget updates are handed to the client thread through execute.
        INSTALL_EXECUTOR.submit {
            var didApply = false
            try {
                didApply = installEntries(targets, batchState)
            } catch (e: Exception) {
                batchState.failed = true
                batchState.error = e.message
            }

            batchInstalling = false
            batchState.running = false

            val shouldPrompt = didApply || DlcRequiredRuntimeState.hasPendingChanges()
            val minecraft = Minecraft.m_91087_()
            minecraft.execute {
                updateApplyAllAvailability()
                updateEntryButtons()

                // A failure only shows the toast and never the prompt, even if some entries were
                // copied before the error.
                if (batchState.failed) {
                    showRequiredErrorToast(batchState.error)
                    return@execute
                }
                if (shouldPrompt) {
                    // On decline this passes null instead of returning to this screen, unlike the
                    // prompt in startInstall.
                    minecraft.m_91152_(
                        ConfirmScreen(
                            { accepted: Boolean ->
                                if (accepted) {
                                    minecraft.m_91395_()
                                } else {
                                    minecraft.m_91152_(null)
                                }
                            },
                            Component.m_237115_("dlc_manager.title"),
                            Component.m_237115_("dlc_manager.required.restart_prompt"),
                            Component.m_237115_("dlc_manager.restart_now"),
                            Component.m_237115_("dlc_manager.restart_later")
                        )
                    )
                }
            }
        }
    }

    private fun handleBack() {
        Minecraft.m_91087_().m_91152_(parent)
    }

    /**
     * Both runtime-state calls receive the current on-disk state from isApplied. getBaseline's
     * result is discarded, and only getDesired decides the answer.
     */
    private fun getDesiredState(entry: DlcRequiredEntry): Boolean {
        val applied = isApplied(entry)
        DlcRequiredRuntimeState.getBaseline(entry.identifier, applied)
        return DlcRequiredRuntimeState.getDesired(entry.identifier, applied)
    }

    /**
     * Null counts as not applied, and an entry with no targets counts as applied. Otherwise every
     * target must resolve and exist; a blank file name makes resolveTarget return null, so the
     * entry reads as not applied even for .jar/.zip targets.
     */
    private fun isApplied(entry: DlcRequiredEntry?): Boolean {
        if (entry == null) {
            return false
        }
        val targets = entry.resolveAppliedTargets()
        if (targets.isEmpty()) {
            return true
        }
        val fileName = resolveAppliedFileName(entry, targets)
        for (target in targets) {
            val targetFile = resolveTarget(target, fileName)
            if (targetFile == null || !Files.exists(targetFile)) {
                return false
            }
        }
        return true
    }

    /**
     * Picks the name in this order. requiredFileName is returned whether or not the file exists.
     * resolvedFileName is used only when it exists in the required directory and is not a config
     * file. Otherwise the first "base.*" file in the required directory that is neither a config
     * nor a dc name is used. Example: with base "foo" and a directory holding foo.jar, it returns
     * "foo.jar". If none of these match, it falls back to resolvedFileName, which may be null or
     * missing on disk.
     */
    private fun resolveExistingFileName(entry: DlcRequiredEntry): String? {
        var fileName = entry.requiredFileName
        if (!fileName.isNullOrBlank()) {
            return fileName
        }

        fileName = entry.resolvedFileName
        if (!fileName.isNullOrBlank()) {
            val target = entry.resolveRequiredPath(fileName)
            if (target != null && Files.exists(target) && !isConfigFile(entry, target)) {
                return fileName
            }
        }

        val base = entry.baseName
        val requiredDir = entry.requiredDir ?: return fileName
        if (base.isBlank()) {
            return fileName
        }

        try {
            Files.newDirectoryStream(requiredDir, "$base.*").use { stream ->
                for (path in stream) {
                    if (isConfigFile(entry, path)) {
                        continue
                    }
                    val name = path.fileName?.toString() ?: ""
                    if (!DlcDcFormatUtil.isDcName(name)) {
                        return name
                    }
                }
            }
        } catch (ignored: IOException) {
        }

        return fileName
    }

    /**
     * Set iteration order is a HashSet's, so removal order is unspecified. Ids that are missing
     * from the index or not currently wanted are skipped, including the root itself.
     */
    private fun uninstallEntry(root: DlcRequiredEntry?) {
        val removeIds = collectUninstallTargets(root)
        for (id in removeIds) {
            val entry = index[id] ?: continue

            val desired = getDesiredState(entry)
            if (!desired) {
                continue
            }

            // Called while the files still exist, so the runtime state sees the on-disk state from
            // before the removal.
            DlcRequiredRuntimeState.getBaseline(id, isApplied(entry))
            // A file that cannot be deleted stays applied, so the entry is not recorded as removed.
            if (!removeEntryFiles(entry)) {
                continue
            }
            DlcRequiredManager.updateUserRemoved(entry, true)
            DlcRequiredRuntimeState.setOverride(id, false)
        }
    }

    // Walks dependencies that nothing else still needs and every entry depending on a removed one.
    private fun collectUninstallTargets(root: DlcRequiredEntry?): Set<String> {
        val remove = HashSet<String>()
        if (root == null) {
            return remove
        }

        val dependentsMap = DlcRequiredManager.buildDependents(allEntries)
        val queue = ArrayDeque<String>()
        queue.add(root.identifier)

        // Example: C depends on A and A depends on B. Removing A queues B if no other wanted
        // dependent holds it, and queues C because C depends on A, giving {A, B, C}. If a wanted D
        // also depends on B, B is kept.
        while (!queue.isEmpty()) {
            val id: String = queue.poll()
            // A failed add means the id was already visited, which also stops cycles from looping.
            if (!remove.add(id)) {
                continue
            }

            val entry = index[id] ?: continue

            for (dep in entry.dependencies) {
                val depId = dep?.identifier
                if (depId == null || depId.isBlank()) {
                    continue
                }
                val depEntry = index[depId]
                // Dependencies that are already unwanted are skipped. Dependencies missing from
                // the index may still be queued, and uninstallEntry later skips them.
                if (depEntry != null && !getDesiredState(depEntry)) {
                    continue
                }
                // This checks against the removal set at this moment. Dependents that are queued
                // but not yet polled still count as holding the dependency, so visiting order can
                // keep a dependency that a later step removes the holder of.
                if (!hasOtherDependents(depId, remove, dependentsMap)) {
                    queue.add(depId)
                }
            }

            val ups = dependentsMap[id]
            if (ups != null) {
                for (up in ups) {
                    if (remove.contains(up)) {
                        continue
                    }
                    val upEntry = index[up]
                    if (upEntry != null && !getDesiredState(upEntry)) {
                        continue
                    }
                    queue.add(up)
                }
            }
        }

        return remove
    }

    /**
     * True only if some dependent outside the removal set is in the index and still wanted;
     * unknown dependents are ignored.
     */
    private fun hasOtherDependents(
        id: String,
        removing: Set<String>,
        dependentsMap: Map<String, Set<String>>
    ): Boolean {
        val deps = dependentsMap[id]
        if (deps == null || deps.isEmpty()) {
            return false
        }
        for (dep in deps) {
            val entry = index[dep]
            if (!removing.contains(dep) && entry != null && getDesiredState(entry)) {
                return true
            }
        }
        return false
    }

    /**
     * Targets ending in .jar/.zip are deleted as they are; others resolve the file name inside the
     * directory, and a target that resolves to null is skipped as done. The first IOException
     * returns false, and files deleted before it stay deleted.
     */
    private fun removeEntryFiles(entry: DlcRequiredEntry?): Boolean {
        if (entry == null) {
            return true
        }
        val targets = entry.resolveAppliedTargets()
        if (targets.isEmpty()) {
            return true
        }

        val fileName = resolveAppliedFileName(entry, targets)
        for (target in entry.resolveAppliedTargets()) {
            val name = target.fileName?.toString() ?: ""
            val targetFile = if (name.endsWith(".jar") || name.endsWith(".zip")) {
                target
            } else {
                resolveTarget(target, fileName)
            }
            if (targetFile != null) {
                try {
                    Files.deleteIfExists(targetFile)
                } catch (ignored: IOException) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Any file with a dc name counts as a config file, not only the entry's own configPath. The
     * path comparison uses Path equality without normalizing.
     */
    private fun isConfigFile(entry: DlcRequiredEntry?, path: Path?): Boolean {
        if (entry == null || path == null) {
            return false
        }
        val configPath: Path? = entry.configPath
        if (configPath != null && path == configPath) {
            return true
        }
        val name = path.fileName?.toString() ?: ""
        return DlcDcFormatUtil.isDcName(name)
    }

    /**
     * Order: resolvedFileName, then the name of the first .jar/.zip target, then the first
     * "base.*" file in any directory target that is not a dc name. Unlike resolveExistingFileName,
     * this scan does not check configPath.
     */
    private fun resolveAppliedFileName(entry: DlcRequiredEntry?, targets: List<Path>?): String? {
        if (entry == null) {
            return null
        }
        val fileName = entry.resolvedFileName
        if (!fileName.isNullOrBlank()) {
            return fileName
        }

        if (targets != null) {
            for (target in targets) {
                val name = target.fileName?.toString() ?: ""
                if (name.endsWith(".jar") || name.endsWith(".zip")) {
                    return name
                }
            }
        }

        val base = entry.baseName
        if (base.isBlank() || targets == null) {
            return null
        }

        for (target in targets) {
            if (Files.isDirectory(target)) {
                try {
                    Files.newDirectoryStream(target, "$base.*").use { stream ->
                        for (path in stream) {
                            val name = path.fileName?.toString() ?: ""
                            if (!DlcDcFormatUtil.isDcName(name)) {
                                return name
                            }
                        }
                    }
                } catch (ignored: IOException) {
                }
            }
        }

        return null
    }

    // A target that already names a .jar/.zip file is used as is; otherwise it is a directory.
    private fun resolveTarget(targetDir: Path?, fileName: String?): Path? {
        if (targetDir == null || fileName.isNullOrBlank()) {
            return null
        }
        val name = targetDir.fileName?.toString() ?: ""
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return targetDir
        }
        return targetDir.resolve(fileName)
    }

    /**
     * Colors follow the wanted state, not the files on disk. Wanted and pending gives green
     * italic, wanted only gives green, pending only gives italic, and every pending entry gets the
     * restart suffix.
     */
    private fun buildEntryLabel(entry: DlcRequiredEntry): Component {
        val name = entry.resolveDisplayName()
        val applied = getDesiredState(entry)
        val baseline = DlcRequiredRuntimeState.getBaseline(entry.identifier, applied)
        val pending = DlcRequiredRuntimeState.isPending(entry.identifier, baseline)

        var label: Component = DlcTextFormatter.parse(name)
        if (applied && pending) {
            label = label.m_6881_().m_130944_(ChatFormatting.GREEN, ChatFormatting.ITALIC)
        } else if (applied) {
            label = label.m_6881_().m_130940_(ChatFormatting.GREEN)
        } else if (pending) {
            label = label.m_6881_().m_130940_(ChatFormatting.ITALIC)
        }

        if (pending) {
            label = label.m_6881_()
                .m_7220_(Component.m_237115_("dlc_manager.pending.restart"))
        }

        return label
    }

    /**
     * The button offers removal when the entry is wanted, and download otherwise.
     */
    private fun getEntryButtonLabel(entry: DlcRequiredEntry): String {
        return if (getDesiredState(entry)) {
            Component.m_237115_("dlc_manager.required.uninstall").string
        } else {
            Component.m_237115_("dlc_manager.required.download").string
        }
    }

    /**
     * Running entries get a disabled, blank button so the overlay drawn over it is readable; the
     * others get their action label back. Apply-all is refreshed too.
     */
    private fun updateEntryButtons() {
        for (entry in visibleEntries) {
            val id = entry.identifier
            val button = entryButtons[id] ?: continue
            val state = installStates[id]
            if (state != null && state.running) {
                button.f_93623_ = false
                button.m_93666_(Component.m_237113_(""))
            } else {
                button.f_93623_ = true
                button.m_93666_(Component.m_237113_(getEntryButtonLabel(entry)))
            }
        }
        updateApplyAllAvailability()
    }

    /**
     * Stays disabled during a batch. Otherwise it is enabled when any visible entry is missing on
     * disk, using isApplied rather than the wanted state, so an empty list leaves it disabled. The
     * label is reset here because applyAll blanks it.
     */
    private fun updateApplyAllAvailability() {
        val button = applyAllButton ?: return
        if (batchInstalling || batchState.running) {
            button.f_93623_ = false
            return
        }

        var allApplied = true
        for (entry in visibleEntries) {
            if (!isApplied(entry)) {
                allApplied = false
                break
            }
        }
        button.f_93623_ = !allApplied
        button.m_93666_(Component.m_237115_("dlc_manager.required.apply_all"))
    }

    /**
     * The row's hit area is inset 16 pixels on each side. Both bounds are inclusive, so it is
     * height plus one pixel tall.
     */
    private fun isMouseOverRow(mouseX: Int, mouseY: Int, y: Int, height: Int): Boolean {
        return mouseX >= 16 && mouseX <= f_96543_ - 16 && mouseY >= y && mouseY <= y + height
    }

    private fun isMouseOverButton(button: Button?, mouseX: Int, mouseY: Int): Boolean {
        return button != null && button.f_93624_ && button.m_5953_(mouseX.toDouble(), mouseY.toDouble())
    }

    /**
     * Overlays are drawn only for buttons that are currently visible, so rows scrolled out of view
     * show no progress.
     */
    private fun renderInstallOverlays(guiGraphics: GuiGraphics) {
        val applyAll = applyAllButton
        if (batchState.running && applyAll != null && applyAll.f_93624_) {
            drawProgressButton(
                guiGraphics,
                applyAll.m_252754_(),
                applyAll.m_252907_(),
                applyAll.m_5711_(),
                applyAll.m_93694_(),
                batchState.progress
            )
        }

        for (entry in visibleEntries) {
            val id = entry.identifier
            if (id.isNullOrBlank()) {
                continue
            }
            val state = installStates[id]
            if (state == null || !state.running) {
                continue
            }
            val button = entryButtons[id]
            if (button == null || !button.f_93624_) {
                continue
            }
            drawProgressButton(
                guiGraphics,
                button.m_252754_(),
                button.m_252907_(),
                button.m_5711_(),
                button.m_93694_(),
                state.progress
            )
        }
    }

    private fun drawProgressButton(
        guiGraphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        progress: Float
    ) {
        val bg = -0xD4D4D5
        val fg = -0xB350B0
        guiGraphics.m_280509_(x, y, x + width, y + height, bg)

        // Example: a width of 140 at progress 0.5 fills 70 pixels and prints "50%". Values outside
        // 0 to 1 are clamped first. The text is centered, with a 1-pixel downward nudge.
        val clamped = max(0f, min(1f, progress))
        val filled = (width * clamped).toInt()
        guiGraphics.m_280509_(x, y, x + filled, y + height, fg)

        val percent = (clamped * 100f).roundToInt()
        val label = "$percent%"
        val textX = x + (width - f_96547_.m_92895_(label)) / 2
        val textY = y + (height - f_96547_.f_92710_) / 2 + 1
        guiGraphics.m_280056_(f_96547_, label, textX, textY, 0xFFFFFF, false)
    }

    private fun showRequiredErrorToast(reason: String?) {
        // The reason is either an exception message or the literal "no_installable_entries". It is
        // passed as an argument of the error translation, and null or blank becomes "unknown".
        val safeReason = if (reason.isNullOrBlank()) "unknown" else reason
        val minecraft = Minecraft.m_91087_()
        val toast: ToastComponent = minecraft.m_91300_()
        DlcScreenCompat.addOrUpdatePeriodicNotification(
            toast,
            Component.m_237115_("dlc_manager.required.manage_title"),
            Component.m_237110_("dlc_manager.required.error", safeReason)
        )
    }

    private fun startInstall(entry: DlcRequiredEntry?, promptRestart: Boolean) {
        if (entry == null) {
            return
        }
        val id = entry.identifier
        // The running check only guards against starting the same entry twice from this map.
        // applyAll uses batchState and is not checked here.
        val state = installStates.computeIfAbsent(id) { InstallState() }
        if (state.running) {
            return
        }

        state.running = true
        state.failed = false
        state.progress = 0f
        state.error = null
        // State is reset before the buttons are refreshed, so this entry's button is disabled and
        // blanked at once. The dependency list is collected on the client thread before submitting
        // the job.
        updateEntryButtons()

        val targets = DlcRequiredManager.collectDependencies(listOf(entry))

        INSTALL_EXECUTOR.submit {
            var didApply = false
            try {
                didApply = installEntries(targets, state)
            } catch (e: Exception) {
                state.failed = true
                state.error = e.message
            }

            // Cleared on the worker, so a frame may draw the button without an overlay before the
            // posted refresh restores its label.
            state.running = false

            // onEntryAction always passes false, so this is false for clicks from this screen.
            val shouldPrompt = promptRestart && (didApply || DlcRequiredRuntimeState.hasPendingChanges())

            val minecraft = Minecraft.m_91087_()
            minecraft.execute {
                updateEntryButtons()

                if (state.failed) {
                    showRequiredErrorToast(state.error)
                    return@execute
                }
                if (shouldPrompt) {
                    minecraft.m_91152_(
                        ConfirmScreen(
                            { accepted: Boolean ->
                                if (accepted) {
                                    minecraft.m_91395_()
                                } else {
                                    minecraft.m_91152_(this@DlcRequiredManagerScreen)
                                }
                            },
                            Component.m_237115_("dlc_manager.title"),
                            Component.m_237115_("dlc_manager.required.restart_prompt"),
                            Component.m_237115_("dlc_manager.restart_now"),
                            Component.m_237115_("dlc_manager.restart_later")
                        )
                    )
                }
            }
        }
    }

    /**
     * Entries not in the list and repeated identifiers are dropped, keeping the first. total is at
     * least 1 so the progress division never divides by zero.
     */
    private fun installEntries(entries: List<DlcRequiredEntry>, state: InstallState?): Boolean {
        val unique = ArrayList<DlcRequiredEntry>()
        val seen = HashSet<String>()
        for (entry in entries) {
            if (!entry.isInList) {
                continue
            }
            val id = entry.identifier
            if (id.isNullOrBlank() || !seen.add(id)) {
                continue
            }
            unique.add(entry)
        }

        val total = max(1, unique.size)
        var index = 0
        var didApply = false
        for (entry in unique) {
            val id = entry.identifier
            val applied = isApplied(entry)
            DlcRequiredRuntimeState.getBaseline(id, applied)

            // Progress per entry uses the step slot. Example: 4 entries, with the second one
            // (index 1) half downloaded, gives (1 + 0.5) / 4 = 0.375.
            updateProgress(state, index, 0f, total)

            // A download happens only when no file name can be found, or when the named file is
            // missing from the required directory. Any exception stops the loop, and entries
            // already copied stay copied.
            var fileName = resolveExistingFileName(entry)
            if (fileName.isNullOrBlank()) {
                fileName = resolveFileName(entry)
            }
            if (fileName.isNullOrBlank()) {
                downloadEntry(entry, state, index, total)
                fileName = entry.resolvedFileName
            } else {
                entry.resolvedFileName = fileName
                val required = entry.resolveRequiredPath(fileName)
                if (required == null || !Files.exists(required)) {
                    downloadEntry(entry, state, index, total)
                }
            }

            // The entry is marked as not removed and wanted even when applyEntry copied nothing,
            // for example because the file was already in place.
            if (applyEntry(entry)) {
                didApply = true
            }
            DlcRequiredManager.updateUserRemoved(entry, false)
            DlcRequiredRuntimeState.setOverride(id, true)

            index++
            updateProgress(state, index, 0f, total)
        }

        // Forces the final value to 1.0.
        updateProgress(state, total, 0f, total)
        return didApply
    }

    // Tries each download candidate in turn until one succeeds or the resolver runs out.
    private fun downloadEntry(entry: DlcRequiredEntry?, state: InstallState?, stepIndex: Int, totalSteps: Int) {
        if (entry == null) {
            return
        }
        val resolver = DlcDownloadCandidate.resolver(entry)
        var lastError: IOException? = null
        while (true) {
            val candidates = resolver.next()
            if (candidates.isEmpty()) {
                break
            }
            for (candidate in candidates) {
                try {
                    // The name comes from the entry's resolved name, then the candidate's
                    // override, then the server's suggested name for direct URLs (errors ignored),
                    // then the base name without its query.
                    var fileName = DlcDownloadUtil.sanitizeFileName(entry.resolvedFileName)
                    if (fileName == null && candidate.fileNameOverride != null) {
                        fileName = DlcDownloadUtil.sanitizeFileName(candidate.fileNameOverride)
                    }
                    if (fileName == null && candidate.direct) {
                        try {
                            fileName = DlcDownloadService.suggestFileName(candidate.url)
                        } catch (ignored: IOException) {
                        }
                    }
                    if (fileName == null) {
                        fileName = DlcDownloadUtil.stripQuery(entry.baseName)
                    }

                    val target = entry.resolveRequiredPath(fileName)
                        ?: throw IOException("invalid target path")
                    Files.createDirectories(target.parent)

                    // An existing file is reused without downloading, and the entry keeps its name
                    // through ensureFileNameKey instead of updateFileNameKey.
                    if (Files.exists(target)) {
                        entry.resolvedFileName = fileName
                        DlcRequiredManager.ensureFileNameKey(entry, fileName)
                        return
                    }

                    val downloaded: Path = if (candidate.direct) {
                        DlcDownloadService.download(
                            candidate.url,
                            target.parent,
                            fileName,
                            { done, total ->
                                if (total > 0L) {
                                    // Byte progress fills only this entry's step slot. Downloads
                                    // that report no total leave the progress where it was.
                                    val fraction = min(1f, done.toFloat() / total)
                                    updateProgress(state, stepIndex, fraction, totalSteps)
                                }
                            },
                            null
                        )
                    } else {
                        DlcDownloadService.downloadKnown(
                            candidate.url,
                            target.parent,
                            fileName,
                            candidate.expectedSize,
                            { done, total ->
                                if (total > 0L) {
                                    val fraction = min(1f, done.toFloat() / total)
                                    updateProgress(state, stepIndex, fraction, totalSteps)
                                }
                            },
                            null
                        )
                    }

                    // The file name actually written can differ from the requested one and is
                    // stored back on the entry.
                    val actualName = downloaded.fileName?.toString() ?: fileName
                    entry.resolvedFileName = actualName
                    DlcRequiredManager.updateFileNameKey(entry, actualName)
                    // Marks this entry's slot complete before it is applied.
                    updateProgress(state, stepIndex + 1, 0f, totalSteps)
                    return
                } catch (e: IOException) {
                    // An IOException moves on to the next candidate, while other exceptions
                    // propagate at once. When every candidate fails, the last candidate error
                    // wins, then the resolver's own error, then "missing download url".
                    lastError = e
                }
            }
        }

        if (lastError == null) {
            lastError = resolver.lastError()
        }
        if (lastError != null) {
            throw lastError
        }
        throw IOException("missing download url")
    }

    /**
     * Returns true when there are no targets, and false when the source file in the required
     * directory is missing. Otherwise it copies only to targets that lack the file and returns
     * true only if at least one copy was made. Example: two targets where one already has the file
     * gives one copy and true; two already filled gives false.
     */
    private fun applyEntry(entry: DlcRequiredEntry?): Boolean {
        if (entry == null) {
            return false
        }
        val fileName = entry.resolvedFileName
        if (fileName.isNullOrBlank()) {
            return false
        }
        val source = entry.resolveRequiredPath(fileName)
        if (source == null || !Files.exists(source)) {
            return false
        }

        var applied = false
        if (entry.resolveAppliedTargets().isEmpty()) {
            return true
        }
        for (targetDir in entry.resolveAppliedTargets()) {
            val target = resolveTarget(targetDir, fileName) ?: continue
            // A copy error reaches the caller, which reports the install as failed.
            Files.createDirectories(target.parent)
            if (!Files.exists(target)) {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
                applied = true
            }
        }
        return applied
    }

    /**
     * Clamps both the fraction and the result to 0..1; a null state makes the call do nothing.
     */
    private fun updateProgress(state: InstallState?, stepIndex: Int, fraction: Float, totalSteps: Int) {
        if (state == null) {
            return
        }
        val progress = (stepIndex + max(0f, min(1f, fraction))) / totalSteps
        state.progress = max(0f, min(1f, progress))
    }

    /**
     * Walks the candidates without downloading. It uses the override if it looks like a file name,
     * or else the URL's own name for direct candidates, sanitized, and the first plausible name
     * wins. Resolver errors or interruption give null.
     */
    private fun resolveFileName(entry: DlcRequiredEntry?): String? {
        if (entry == null) {
            return null
        }
        val resolver = DlcDownloadCandidate.resolver(entry)
        try {
            while (true) {
                val candidates = resolver.next()
                if (candidates.isEmpty()) {
                    return null
                }
                for (candidate in candidates) {
                    var fileName = candidate.fileNameOverride
                    if (!DlcDownloadUtil.isLikelyFileName(fileName) && candidate.direct) {
                        fileName = DlcDownloadUtil.extractFileNameFromUrl(candidate.url)
                    }
                    fileName = DlcDownloadUtil.sanitizeFileName(fileName)
                    if (DlcDownloadUtil.isLikelyFileName(fileName)) {
                        return fileName
                    }
                }
            }
        } catch (ignored: IOException) {
            if (Thread.currentThread().isInterrupted) {
                Thread.currentThread().interrupt()
            }
        } catch (ignored: InterruptedException) {
            // Restores the interrupt flag so the worker's caller can still see the interruption.
            Thread.currentThread().interrupt()
        }
        return null
    }

    private fun renderTooltip(guiGraphics: GuiGraphics, entry: DlcRequiredEntry?, mouseX: Int, mouseY: Int) {
        if (entry == null) {
            return
        }
        val tip = resolveTip(entry)
        if (tip.isBlank()) {
            return
        }
        // Wraps at 260 pixels, or at the window width minus 40 on narrow screens.
        val maxWidth = min(260, f_96543_ - 40)
        val lines = DlcTextFormatter.splitMultiline(f_96547_, tip, maxWidth)
        guiGraphics.m_280245_(f_96547_, lines, mouseX, mouseY)
    }

    // Prefers the current language, then en_us, then any available tip.
    private fun resolveTip(entry: DlcRequiredEntry?): String {
        if (entry == null || entry.tips.isEmpty()) {
            return ""
        }
        // If the map holds the key but its value is null, the result is an empty string rather
        // than the next fallback. The last fallback takes the first value in the map's iteration
        // order.
        val lang = Minecraft.m_91087_().f_91066_.f_92075_
        return if (entry.tips.containsKey(lang)) entry.tips[lang] ?: ""
        else if (entry.tips.containsKey("en_us")) entry.tips["en_us"] ?: ""
        else entry.tips.values.stream().findFirst().orElse("")
    }

    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        // No bar is drawn when every row fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val barX = f_96543_ - 12
        val barWidth = 4
        // Example: 10 rows, 5 visible and a 100-pixel track give a 50-pixel bar, since the minimum
        // is 12. maxScroll is 5, so scrollIndex 2 puts the bar 2 / 5 * 50 = 20 pixels below the
        // top.
        val barHeight = max(12, (bottom - top) * maxVisible / totalLines)
        val trackHeight = bottom - top
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = top + (scrollIndex.toFloat() / maxScroll * maxTrack).toInt()

        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, -0xD4D4D5)
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, -0x949495)
    }

    // Progress of one install job, shared between the worker thread and the render thread.
    private class InstallState {
        /**
         * Each field is visible across threads on its own, but a reader can see a mix of old and
         * new fields, such as running false while progress is not yet final.
         */
        @Volatile
        var running = false

        @Volatile
        var failed = false

        @Volatile
        var progress = 0f

        @Volatile
        var error: String? = null
    }

    companion object {
        /**
         * Shared by every instance of this screen. Up to three install jobs run at once, and the
         * threads are daemons, so they do not keep the JVM alive on exit.
         */
        private val INSTALL_EXECUTOR: ExecutorService = Executors.newFixedThreadPool(3) { runnable ->
            val thread = Thread(runnable, "dlc-required-install")
            thread.isDaemon = true
            thread
        }
    }
}
