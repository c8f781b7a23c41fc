/*
 * Draws one row of a list of server DLC items and acts on clicks on that row. The row is a group
 * header, a path header or a single item, and its type decides what the constructor builds and
 * what render draws. Item rows get an on/off button that hands clicks to the owning screen.
 * Non-root path headers get a button that enables or disables every item under the path. Before a
 * group enable, that button walks the dependency and conflict links breadth-first and asks for
 * confirmation when other items must change.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.server.DlcServerItem
import com.selladex.dlc_manager.core.DlcType

import fi.dy.masa.malilib.gui.button.ButtonBase
import fi.dy.masa.malilib.gui.button.ButtonGeneric
import fi.dy.masa.malilib.gui.button.IButtonActionListener
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase

import java.util.ArrayDeque
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.network.chat.Component

class DlcServerListEntry(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    isOdd: Boolean,
    private val row: DlcServerListRow,
    private val rowIndex: Int,
    private val screen: DlcServerMaLiLibScreen?
) : WidgetListEntryBase<DlcServerListRow>(x, y, width, height, row, rowIndex) {
    /**
     * Set only for ITEM rows. Its x also marks the right edge of the pending badge.
     */
    private var toggleButton: ButtonGeneric? = null
    /**
     * Set only for non-root PATH_HEADER rows whose item list is not empty.
     */
    private var groupToggleButton: ButtonGeneric? = null
    /**
     * Computed at creation, then recomputed on every render because the label can change width as
     * items are toggled.
     */
    private var groupToggleWidth = 0
    private var groupToggleHeight = 0

    init {
        // GROUP_HEADER rows and root PATH_HEADER rows get no button.
        if (row.type == DlcServerListRow.RowType.ITEM) {
            createToggleButton(width, height, row.item)
        } else if (row.type == DlcServerListRow.RowType.PATH_HEADER && !row.rootPath) {
            createGroupToggleButton(width, height, row.items)
        }
    }

    private fun createToggleButton(width: Int, height: Int, item: DlcServerItem?) {
        val buttonWidth = 64
        val buttonHeight = 18
        // Right-aligned with a 6 px margin. For example, an entry at x 0 and width 300 puts the 64
        // px button at x 230.
        val bx = this.x + width - buttonWidth - 6
        val by = getAlignedButtonY(this.y, height, buttonHeight)
        val b = ButtonGeneric(bx, by, buttonWidth, buttonHeight, getToggleLabel(item))
        addButton(b, ToggleListener(item))
        toggleButton = b
    }

    private fun createGroupToggleButton(width: Int, height: Int, items: List<DlcServerItem>?) {
        // No button is created for an empty or null list, so groupToggleButton stays null and
        // render skips the relayout.
        if (items.isNullOrEmpty()) return
        val state = getGroupToggleState(items)
        val minecraft = Minecraft.m_91087_()
        // The width fits the label plus 16 px, with a floor of 86. A 60 px label gives 86, and a
        // 100 px label gives 116.
        groupToggleWidth = Math.max(86, minecraft.f_91062_.m_92895_(state.label) + 16)
        groupToggleHeight = 16
        val rightOffset = 6
        // Leaves room for a 64 px toggle column plus its 6 px gap, so the group button sits in
        // line with item rows. With x 0, width 300 and width 86 it lands at 300 - 86 - 6 - 70 =
        // 138.
        val toggleOffset = 64 + 6
        val bx = this.x + width - groupToggleWidth - rightOffset - toggleOffset
        val by = getGroupToggleButtonY(this.y, height, groupToggleHeight)
        val b = ButtonGeneric(bx, by, groupToggleWidth, groupToggleHeight, state.label)
        addButton(b, GroupToggleListener(items))
        groupToggleButton = b
    }

    override fun render(mouseX: Int, mouseY: Int, hovered: Boolean, guiGraphics: GuiGraphics) {
        if (this.row.type == DlcServerListRow.RowType.GROUP_HEADER) {
            drawGroupSeparator(guiGraphics)
            val tag = this.row.groupType?.displayKey ?: ""
            val header: String = Component.m_237115_(tag).getString()
            drawStringWithShadow(this.x + 6, this.y + 4, COLOR_GROUP, header, guiGraphics)
        } else if (this.row.type == DlcServerListRow.RowType.PATH_HEADER) {
            drawPathSeparator(guiGraphics)
            drawString(this.x + 10, this.y + 4, COLOR_PATH, this.row.label, guiGraphics)
            // Position, size, label and enabled state are rebuilt every frame from the current
            // items, because item toggles change which action the group button offers.
            val toggle = this.groupToggleButton
            if (toggle != null) {
                val state = getGroupToggleState(this.row.items)
                if (state.show) {
                    val minecraft = Minecraft.m_91087_()
                    this.groupToggleWidth = Math.max(86, minecraft.f_91062_.m_92895_(state.label) + 16)
                    val rightOffset = 6
                    val toggleOffset = 64 + 6
                    val bx = this.x + this.width - this.groupToggleWidth - rightOffset - toggleOffset
                    val by = getGroupToggleButtonY(this.y, this.height, this.groupToggleHeight)
                    toggle.x = (bx)
                    toggle.y = (by)
                    toggle.width = (this.groupToggleWidth)
                    toggle.height = (this.groupToggleHeight)
                    toggle.setDisplayString(state.label)
                    toggle.setEnabled(state.enabled)
                } else {
                    // Hide the button by collapsing it and moving it off-screen.
                    toggle.setDisplayString("")
                    toggle.setEnabled(false)
                    toggle.width = (0)
                    // With width 0, the hit test in isMouseOverButton can never match, so the
                    // hidden button also never blocks the row tooltip.
                    toggle.x = (-10000)
                }
            }
        } else if (this.row.type == DlcServerListRow.RowType.ITEM) {
            // Without a screen, the method returns before super.render, so the row's button is not
            // drawn either.
            val screen = owner() ?: return
            drawItemSeparator(guiGraphics)
            val item = this.row.item
            val dirty = screen.isDirty(item)
            val displayName = screen.resolveDisplayName(item)
            // Centres the font height in the row. A row 22 px high with a 9 px font gives y + 6,
            // since (22 - 9) / 2 rounds down.
            val textY = this.y + (this.height - Minecraft.m_91087_().f_91062_.f_92710_) / 2
            // A pending change takes precedence over the enabled accent, so a dirty row shows only
            // the pending bar.
            if (dirty) {
                drawPendingAccent(guiGraphics)
            } else if (item != null && item.enabled) {
                drawEnabledAccent(guiGraphics)
            }
            guiGraphics.m_280614_(
                Minecraft.m_91087_().f_91062_,
                DlcTextFormatter.parse(displayName),
                this.x + 10,
                textY,
                COLOR_ITEM,
                false
            )
            if (dirty) {
                drawPendingBadge(guiGraphics, screen.getPendingSuffix(item))
            }
            val toggle = this.toggleButton
            if (toggle != null) {
                // The label and the enabled state are refreshed on every frame, so changes made
                // elsewhere show without rebuilding the entry. While the preset state blocks the
                // identifier, the button stays disabled.
                toggle.setDisplayString(getToggleLabel(item))
                val blocked = DlcPresetRuntimeState.isDlcBlocked(item?.identifier)
                toggle.setEnabled(!blocked)
            }
        }

        super.render(mouseX, mouseY, hovered, guiGraphics)
        // The tooltip is only offered when the pointer is on the row and not on one of its
        // buttons.
        if (this.row.type == DlcServerListRow.RowType.ITEM && isMouseWithin(mouseX, mouseY) && !isMouseOverButton(
                mouseX,
                mouseY
            )
        ) {
            val screen = owner() ?: return
            val item = this.row.item
            val font = Minecraft.m_91087_().f_91062_
            // The tooltip width is the row width minus 20, held between 160 and 280. Width 200
            // gives 180, width 150 gives 160 and width 400 gives 280.
            val maxWidth = Math.max(160, Math.min(this.width - 20, 280))
            val lines = screen.buildTooltipLines(font, item, maxWidth)
            if (lines.isNotEmpty()) {
                // The lines are handed to DlcTooltipContext together with the mouse position
                // instead of being drawn here.
                DlcTooltipContext.set(lines, mouseX, mouseY)
            }
        }
    }

    private fun drawPendingAccent(guiGraphics: GuiGraphics) {
        // A 3 px strip from x + 1 to x + 4 that leaves 2 px free at the top and bottom. It shares
        // its place with the enabled accent, and only one of the two is drawn.
        guiGraphics.m_280509_(this.x + 1, this.y + 2, this.x + 4, this.y + this.height - 2, COLOR_PENDING_BAR)
    }

    private fun drawEnabledAccent(guiGraphics: GuiGraphics) {
        guiGraphics.m_280509_(this.x + 1, this.y + 2, this.x + 4, this.y + this.height - 2, COLOR_ENABLED_BAR)
    }

    private fun drawGroupSeparator(guiGraphics: GuiGraphics) {
        // The first row has no separator above it.
        if (this.rowIndex > 0) {
            guiGraphics.m_280509_(this.x + 2, this.y + 1, this.x + this.width - 2, this.y + 3, COLOR_GROUP_SEPARATOR)
        }
    }

    private fun drawPathSeparator(guiGraphics: GuiGraphics) {
        if (!this.row.hideTopSeparator) {
            guiGraphics.m_280509_(this.x + 6, this.y + 1, this.x + this.width - 6, this.y + 2, COLOR_PATH_SEPARATOR)
        }
    }

    private fun drawItemSeparator(guiGraphics: GuiGraphics) {
        // A 1 px line along the bottom edge, indented 10 px on the left and 6 px on the right.
        guiGraphics.m_280509_(this.x + 10, this.y + this.height - 1, this.x + this.width - 6, this.y + this.height, COLOR_ITEM_SEPARATOR)
    }

    private fun getAlignedButtonY(rowY: Int, rowHeight: Int, buttonHeight: Int): Int {
        // Integer centring. A row 22 px high with an 18 px button gives rowY + 2.
        return rowY + (rowHeight - buttonHeight) / 2
    }

    private fun getGroupToggleButtonY(rowY: Int, rowHeight: Int, buttonHeight: Int): Int {
        // Moves the 16 px group button 2 px below centre. In a 22 px row it lands at rowY + 3 + 2
        // = rowY + 5.
        return getAlignedButtonY(rowY, rowHeight, buttonHeight) + 2
    }

    private fun drawPendingBadge(guiGraphics: GuiGraphics, pendingText: String?) {
        // No badge is drawn for a null, empty or whitespace-only suffix.
        if (pendingText.isNullOrBlank()) {
            return
        }
        val label = pendingText.trim()
        val minecraft = Minecraft.m_91087_()
        val textWidth = minecraft.f_91062_.m_92895_(label)
        val paddingX = 5
        val badgeHeight = 14
        // Text 30 px wide gives a badge 40 px wide.
        val badgeWidth = textWidth + paddingX * 2
        // The badge ends 6 px left of the toggle button when there is one, and otherwise 6 px
        // inside the right edge.
        val rightEdge = if (this.toggleButton != null) (this.toggleButton!!.x - 6) else (this.x + this.width - 6)
        val badgeX = rightEdge - badgeWidth
        val badgeY = this.y + (this.height - badgeHeight) / 2
        // A background with a 1 px border drawn as four edges: top, bottom, left and right.
        guiGraphics.m_280509_(badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, COLOR_PENDING_BG)
        guiGraphics.m_280509_(badgeX, badgeY, badgeX + badgeWidth, badgeY + 1, COLOR_PENDING_BORDER)
        guiGraphics.m_280509_(
            badgeX,
            badgeY + badgeHeight - 1,
            badgeX + badgeWidth,
            badgeY + badgeHeight,
            COLOR_PENDING_BORDER
        )
        guiGraphics.m_280509_(badgeX, badgeY, badgeX + 1, badgeY + badgeHeight, COLOR_PENDING_BORDER)
        guiGraphics.m_280509_(
            badgeX + badgeWidth - 1,
            badgeY,
            badgeX + badgeWidth,
            badgeY + badgeHeight,
            COLOR_PENDING_BORDER
        )
        guiGraphics.m_280056_(minecraft.f_91062_, label, badgeX + paddingX, badgeY + 3, COLOR_PENDING_TEXT, false)
    }

    private fun isMouseOverButton(mouseX: Int, mouseY: Int): Boolean {
        val toggle = this.toggleButton
        if (toggle == null) {
            // Rows with no item toggle only test the group button, which can itself be null.
            return groupToggleButton?.let { isMouseOverButton(it, mouseX, mouseY) } ?: false
        }
        if (isMouseOverButton(toggle, mouseX, mouseY)) {
            return true
        }
        return groupToggleButton?.let { isMouseOverButton(it, mouseX, mouseY) } ?: false
    }

    private fun isMouseOverButton(button: ButtonGeneric, mouseX: Int, mouseY: Int): Boolean {
        val bx = button.x
        val by = button.y
        val bw = button.width
        val bh = button.height
        // Half-open bounds. A button at x 100 that is 64 wide covers 100 to 163, so 164 is
        // outside.
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh
    }

    private fun getToggleLabel(item: DlcServerItem?): String {
        return if (item != null && item.enabled) {
            "\u00A7a" + Component.m_237115_("dlc_manager.toggle.on").getString()
        } else {
            Component.m_237115_("dlc_manager.toggle.off").getString()
        }
    }

    /**
     * The result picks the button's action. If any unblocked item is disabled, it offers "enable".
     * Otherwise, if any item is enabled, it offers "disable". If neither holds, the button is
     * hidden.
     */
    private fun getGroupToggleState(items: List<DlcServerItem>?): GroupToggleState {
        if (items.isNullOrEmpty()) {
            return GroupToggleState("", false, false)
        }
        var hasDisabled = false
        var hasEnabled = false
        for (item in items) {
            // Blocked items never cause an "enable" offer, but they still count toward hasEnabled.
            // For example, an enabled item A next to a disabled, blocked item B yields "disable".
            if (!DlcPresetRuntimeState.isDlcBlocked(item.identifier)) {
                if (!item.enabled) {
                    hasDisabled = true
                }
            }
            if (item.enabled) hasEnabled = true
        }
        if (hasDisabled) {
            val label: String = Component.m_237115_("dlc_manager.group.enable").getString()
            return GroupToggleState(label, true, true)
        }
        if (hasEnabled) {
            val label: String = Component.m_237115_("dlc_manager.group.disable").getString()
            return GroupToggleState(label, true, true)
        }
        return GroupToggleState("", false, false)
    }

    private fun isMouseWithin(mouseX: Int, mouseY: Int): Boolean {
        return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height
    }

    private fun owner(): DlcServerMaLiLibScreen? {
        // The screen may be null, and every caller checks for that before using it.
        return screen
    }

    /**
     * label is the button text, enabled sets whether it can be clicked, and show decides whether
     * render places it or collapses it.
     */
    private data class GroupToggleState(
        val label: String,
        val enabled: Boolean,
        val show: Boolean
    )

    private inner class ToggleListener(private val item: DlcServerItem?) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val screen = owner()
            if (screen != null) {
                // The cast holds because every button this entry registers is a ButtonGeneric.
                screen.handleToggle(item, button as ButtonGeneric)
            }
        }
    }

    private inner class GroupToggleListener(private val items: List<DlcServerItem>?) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val screen = owner() ?: return
            // The state is recomputed at click time, so a click that lands while the group has
            // nothing to do changes nothing.
            if (items.isNullOrEmpty()) return
            var state = getGroupToggleState(items)
            if (!state.show) return
            // This repeats the test in getGroupToggleState to choose between the enable and
            // disable branches.
            var hasDisabled = false
            for (item in items) {
                if (!DlcPresetRuntimeState.isDlcBlocked(item.identifier)) {
                    if (!item.enabled) {
                        hasDisabled = true
                        break
                    }
                }
            }
            if (hasDisabled) {
                // Only unblocked, disabled items are enabled. Blocked items stay as they are.
                val targets = ArrayList<DlcServerItem>()
                for (item in items) {
                    if (!DlcPresetRuntimeState.isDlcBlocked(item.identifier)) {
                        if (!item.enabled) {
                            targets.add(item)
                        }
                    }
                }
                val deps: DependencyBatch = collectDependencies(screen, targets)
                val conflicts: ConflictBatch = collectConflicts(screen, targets)
                // Conflicts are asked about first. If there are any, the dependency prompt is
                // skipped, and confirming both disables the conflicting items and enables the
                // missing dependencies.
                if (!conflicts.names.isEmpty()) {
                    val message: Component = DlcConfirmUtil.buildConflictPromptMessage(conflicts.names)
                    val minecraft = Minecraft.m_91087_()
                    minecraft.m_91152_(
                        ConfirmScreen(
                            { confirm ->
                                Minecraft.m_91087_().m_91152_(screen)
                                if (confirm) {
                                    screen.disableItemsWithDependents(conflicts.items)
                                    enableItems(screen, deps.missingItems, targets)
                                }
                            },
                            Component.m_237115_("dlc_manager.conflict.word"),
                            message,
                            Component.m_237115_("dlc_manager.conflict.resolve"),
                            Component.m_237115_("gui.cancel")
                        )
                    )
                    // Returning here skips the label refresh below. The next render refreshes the
                    // button instead.
                    return
                }
                if (!deps.names.isEmpty()) {
                    val message: Component = DlcConfirmUtil.buildDependencyPromptMessage(deps.names)
                    val minecraft = Minecraft.m_91087_()
                    minecraft.m_91152_(
                        ConfirmScreen(
                            { confirm ->
                                Minecraft.m_91087_().m_91152_(screen)
                                if (confirm) {
                                    enableItems(screen, deps.missingItems, targets)
                                }
                            },
                            Component.m_237115_("dlc_manager.dependency.enable"),
                            message,
                            Component.m_237115_("dlc_manager.dependency.enable"),
                            Component.m_237115_("gui.cancel")
                        )
                    )
                    return
                }
                enableItems(screen, deps.missingItems, targets)
            } else {
                // The disable path works on every item of the group, blocked ones included. The
                // screen also handles items that depend on them.
                screen.disableItemsWithDependents(items)
                screen.updateApplyState()
            }
            // Only reached after a direct enable or a disable, so the button reflects the new item
            // states at once.
            if (button is ButtonGeneric) {
                state = getGroupToggleState(items)
                button.setDisplayString(state.label)
                button.setEnabled(state.enabled)
            }
        }

        private fun enableItems(screen: DlcServerMaLiLibScreen, missing: MutableList<DlcServerItem>?, targets: MutableList<DlcServerItem>) {
            // Dependencies are switched on before the targets. updateApplyState then runs once for
            // the whole batch.
            if (missing != null) {
                for (child in missing) {
                    child.enabled = true
                }
            }
            for (item in targets) {
                item.enabled = true
            }
            screen.updateApplyState()
        }

        /**
         * A breadth-first walk from the targets through declared dependencies. It records each
         * dependency that is unknown or disabled and not already part of the planned set.
         */
        private fun collectDependencies(screen: DlcServerMaLiLibScreen, targets: MutableList<DlcServerItem>): DependencyBatch {
            val batch = DependencyBatch()
            if (targets.isEmpty()) {
                return batch
            }
            // plannedIds holds the normalized ids that will end up enabled, meaning the targets
            // plus every known dependency reached. visited makes sure each id is expanded only
            // once, even when it is queued through several parents.
            val plannedIds: MutableSet<String> = LinkedHashSet<String>()
            val visited: MutableSet<String> = LinkedHashSet<String>()
            val queue = ArrayDeque<DlcServerItem>()
            for (item in targets) {
                if (item.identifier.isNullOrBlank()) continue
                val key = normalizeIdentifier(item.identifier)
                if (!key.isNotBlank()) continue
                // Duplicate targets with the same normalized id are queued only once.
                if (plannedIds.add(key)) {
                    queue.add(item)
                }
            }
            while (!queue.isEmpty()) {
                val item = queue.poll()
                if (item!!.identifier.isNullOrBlank()) continue
                val itemKey = normalizeIdentifier(item.identifier)
                if (!itemKey.isNotBlank() || !visited.add(itemKey)) continue
                if (item.dependencies.isNullOrEmpty()) continue
                for (depId in item.dependencies) {
                    if (depId.isNullOrBlank()) continue
                    val depKey = normalizeIdentifier(depId)
                    if (!depKey.isNotBlank()) continue
                    val dep = screen.getItemByIdentifier(depId)
                    // A dependency that is unknown or disabled is reported once by name, unless it
                    // is one of the targets being enabled. When it is unknown, its raw id stands in
                    // for a blank name, and there is no item to enable.
                    if ((dep == null || !dep.enabled) && !plannedIds.contains(depKey) && batch.missingIds.add(depKey)) {
                        val name = screen.resolveDisplayName(dep)
                        batch.names.add(if (name.isNullOrBlank()) depId else name)
                        if (dep != null) {
                            batch.missingItems.add(dep)
                        }
                    }
                    // Enabled dependencies are walked too, so a disabled dependency several levels
                    // down is still found. For example, if A needs B (disabled) and B needs C
                    // (enabled), B is reported, and C is queued and expanded but not reported.
                    if (dep != null && !dep.identifier.isNullOrBlank()) {
                        val resolved = normalizeIdentifier(dep.identifier)
                        if (resolved.isNotBlank() && plannedIds.add(resolved)) {
                            queue.add(dep)
                        }
                    }
                }
            }
            return batch
        }

        /**
         * Builds the same planned set as collectDependencies by walking dependencies whether or
         * not they are enabled. It then gathers enabled items that clash with the plan in either
         * direction: items a planned item lists as conflicts, and items that list a planned item
         * as a conflict.
         */
        private fun collectConflicts(screen: DlcServerMaLiLibScreen, targets: MutableList<DlcServerItem>): ConflictBatch {
            val batch = ConflictBatch()
            if (targets.isEmpty()) {
                return batch
            }
            val plannedIds: MutableSet<String> = LinkedHashSet<String>()
            val visited: MutableSet<String> = LinkedHashSet<String>()
            val queue = ArrayDeque<DlcServerItem>()

            for (item in targets) {
                if (item.identifier.isNullOrBlank()) continue
                val key = normalizeIdentifier(item.identifier)
                if (!key.isNotBlank()) continue
                if (plannedIds.add(key)) {
                    queue.add(item)
                }
            }

            while (!queue.isEmpty()) {
                val item = queue.poll()
                if (item!!.identifier.isNullOrBlank()) continue
                val itemKey = normalizeIdentifier(item.identifier)
                if (!itemKey.isNotBlank() || !visited.add(itemKey)) continue
                if (!item.dependencies.isNullOrEmpty()) {
                    for (depId in item.dependencies) {
                        if (depId.isNullOrBlank()) continue
                        val dep = screen.getItemByIdentifier(depId)
                        if (dep != null && !dep.identifier.isNullOrBlank()) {
                            val depKey = normalizeIdentifier(dep.identifier)
                            if (depKey.isNotBlank() && plannedIds.add(depKey)) {
                                queue.add(dep)
                            }
                        }
                    }
                }
                if (item.conflicts.isNullOrEmpty()) continue
                for (conflictId in item.conflicts) {
                    if (conflictId.isNullOrBlank()) continue
                    val conflictKey = normalizeIdentifier(conflictId)
                    // A conflict that is itself part of the plan is not reported against the plan.
                    if (!conflictKey.isNotBlank() || plannedIds.contains(conflictKey)) continue
                    val conflict = screen.getItemByIdentifier(conflictId)
                    // Unknown or already disabled conflicts need no action.
                    if (conflict == null || !conflict.enabled) continue
                    // conflictIds spans both passes, so an item that is found from both sides
                    // appears once.
                    if (batch.conflictIds.add(conflictKey)) {
                        batch.names.add(screen.resolveDisplayName(conflict))
                        batch.items.add(conflict)
                    }
                }
            }

            // Enabled items outside the plan that declare a conflict with any planned item.
            for (existing in screen.getItemsSnapshot()) {
                if (existing.identifier.isNullOrBlank() || !existing.enabled) continue
                val existingKey = normalizeIdentifier(existing.identifier)
                if (!existingKey.isNotBlank() || plannedIds.contains(existingKey)) continue
                if (existing.conflicts.isNullOrEmpty()) continue
                var hit = false
                for (conflictId in existing.conflicts) {
                    if (conflictId.isNullOrBlank()) continue
                    val conflictKey = normalizeIdentifier(conflictId)
                    if (conflictKey.isNotBlank() && plannedIds.contains(conflictKey)) {
                        hit = true
                        break
                    }
                }
                if (hit && batch.conflictIds.add(existingKey)) {
                    batch.names.add(screen.resolveDisplayName(existing))
                    batch.items.add(existing)
                }
            }
            return batch
        }
    }

    /**
     * missingIds removes duplicates by normalized id. names keeps the order in which items were
     * found, for the prompt. missingItems holds only dependencies that resolved to a known item.
     */
    private class DependencyBatch {
        @JvmField
        val missingIds: MutableSet<String> = LinkedHashSet<String>()
        @JvmField
        val names: MutableList<String> = ArrayList<String>()
        @JvmField
        val missingItems: MutableList<DlcServerItem> = ArrayList<DlcServerItem>()
    }

    /**
     * Holds the normalized ids, display names and items that must be disabled to resolve the
     * conflicts, in the order they were found.
     */
    private class ConflictBatch {
        @JvmField
        val conflictIds: MutableSet<String> = LinkedHashSet<String>()
        @JvmField
        val names: MutableList<String> = ArrayList<String>()
        @JvmField
        val items: MutableList<DlcServerItem> = ArrayList<DlcServerItem>()
    }

    /**
     * Trims and lowercases with Locale.ROOT, so matching does not depend on the user's locale. "
     * Foo:Bar " becomes "foo:bar", and null becomes an empty key that callers skip.
     */
    private fun normalizeIdentifier(identifier: String?): String {
        if (identifier == null) {
            return ""
        }
        val trimmed = identifier.trim()
        return trimmed.lowercase(Locale.ROOT)
    }

    /**
     * The colours of the draw calls. The values are ARGB packed into a
     * signed Int, so opaque colours come out negative.
     */
    companion object {
        private const val COLOR_GROUP = -4204545
        private const val COLOR_PATH = -6641743
        private const val COLOR_ITEM = -1644826
        private const val COLOR_ENABLED_BAR = -11751600
        private const val COLOR_PENDING_BAR = -15798
        private const val COLOR_PENDING_BG = -867421168
        private const val COLOR_PENDING_BORDER = -15798
        private const val COLOR_PENDING_TEXT = -7514
        private const val COLOR_GROUP_SEPARATOR = -865433416
        private const val COLOR_PATH_SEPARATOR = -2005234787
        private const val COLOR_ITEM_SEPARATOR = 860378208

        @JvmStatic
        fun getFilterStrings(item: DlcServerItem?): List<String> {
            if (item == null) {
                return emptyList()
            } else {
                val result = ArrayList<String>()
                if (item.identifier != null) {
                    result.add(item.identifier)
                }

                if (item.name != null) {
                    result.add(item.name)
                }

                if (item.displayNames != null) {
                    result.addAll(item.displayNames.values)
                }

                if (item.tips != null) {
                    result.addAll(item.tips.values)
                }

                if (item.type != null) {
                    result.add(item.type)
                    val mapped = screenType(item)
                    if (mapped != null) {
                        result.add(typeId(mapped))
                    }
                }

                return result
            }
        }

        private fun screenType(item: DlcServerItem?): DlcType? {
            // Matching ignores case, so "RESOURCE" maps to RESOURCE_PACK. DLC_PACK is skipped and
            // never matches, while "other" maps to UNKNOWN.
            val rawType = item?.type ?: return null
            val lower = rawType.lowercase()
            for (type in DlcType.entries) {
                if (type == DlcType.DLC_PACK) {
                    continue
                }
                if (typeId(type).equals(lower, ignoreCase = true)) {
                    return type
                }
            }
            return null
        }

        private fun typeId(type: DlcType): String {
            // The when covers every DlcType, so adding an entry to the enum requires adding a
            // branch here.
            return when (type) {
                DlcType.MOD -> "mod"
                DlcType.RESOURCE_PACK -> "resource"
                DlcType.DATA_PACK -> "data"
                DlcType.TACZ_PACK -> "tacz"
                DlcType.DLC_PACK -> "dlcpack"
                DlcType.UNKNOWN -> "other"
            }
        }
    }
}
