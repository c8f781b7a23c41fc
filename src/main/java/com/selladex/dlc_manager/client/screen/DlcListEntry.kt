/*
 * Draws and handles one row of the DLC list, where the row's type decides what it shows: an item
 * with an on/off toggle, a link entry with an open button, a path header with an optional
 * enable-all or disable-all button, or a plain group or link section header. Buttons are built
 * once in init. After that, render updates their labels, enabled state and positions every frame,
 * and hands tooltip lines to DlcTooltipContext while the mouse rests on the row but not on a
 * button. Turning items on goes through a chain of confirm screens in the companion: alarm,
 * conflict and missing-dependency prompts. Each prompt restores the screen it replaced before it
 * changes anything. Every state change writes both the DlcItem flag and a DlcRuntimeState
 * override, and the dirty flag comes from comparing against DlcRuntimeState's baseline.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.core.DlcType

import fi.dy.masa.malilib.gui.button.ButtonBase
import fi.dy.masa.malilib.gui.button.ButtonGeneric
import fi.dy.masa.malilib.gui.button.IButtonActionListener
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase

import it.unimi.dsi.fastutil.booleans.BooleanConsumer

import java.util.ArrayDeque

import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence

/**
 * One entry widget per DlcListRow. rowIndex is kept so that drawGroupSeparator can leave out the
 * line on the first row.
 */
class DlcListEntry(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    isOdd: Boolean,
    private val row: DlcListRow,
    private val rowIndex: Int
) : WidgetListEntryBase<DlcListRow>(x, y, width, height, row, rowIndex) {
    /**
     * Each button stays null unless init created it for this row type. render, drawPendingBadge
     * and isMouseOverButton check for null before using one.
     */
    private var toggleButton: ButtonGeneric? = null
    private var groupToggleButton: ButtonGeneric? = null
    private var redirectButton: ButtonGeneric? = null
    /**
     * Size of the group button, kept between frames. render recomputes the width from the label
     * each frame; the height stays 16 once createGroupToggleButton has set it.
     */
    private var groupToggleWidth = 0
    private var groupToggleHeight = 0
    /**
     * Time and mouse button of the last click on the item label, used by onMouseClicked to detect
     * a double click. The start value of -1 matches no mouse button, so the first click can never
     * count as a double.
     */
    private var lastNameClickTime = 0L
    private var lastNameClickButton = -1

    /**
     * Only ITEM, REDIRECT_ITEM and non-root PATH_HEADER rows get a button. Group and redirect
     * headers get none, so every button field stays null for them.
     */
    init {
        when (row.type) {
            DlcListRow.RowType.ITEM -> createToggleButton(width, height, row.item)
            DlcListRow.RowType.REDIRECT_ITEM -> createRedirectButton(width, height, row.redirectEntry)
            DlcListRow.RowType.PATH_HEADER -> {
                if (!row.isRootPath()) {
                    createGroupToggleButton(width, height, row.items)
                }
            }

            else -> {}
        }
    }

    /**
     * Places a 64x18 toggle 6 pixels in from the right edge, centred vertically. Example: x = 0,
     * width = 300 and height = 22 give buttonX = 230 and buttonY = y + 2. The listener receives
     * the item, which may be null; ToggleListener then ignores clicks.
     */
    private fun createToggleButton(width: Int, height: Int, item: DlcItem?) {
        val buttonWidth = 64
        val buttonHeight = 18
        val buttonX = x + width - buttonWidth - 6
        val buttonY = getAlignedButtonY(y, height, buttonHeight)
        val button = ButtonGeneric(
            buttonX,
            buttonY,
            buttonWidth,
            buttonHeight,
            this.getToggleLabel(item)
        )
        this.addButton(button, ToggleListener(item))
        toggleButton = button
    }

    /**
     * Null or empty groups get no button. The button's right edge sits 6 + 64 + 6 pixels in from
     * the row's right side, which leaves the item toggle column free. Its width is the label width
     * plus 16, but at least 86. Example: label width 50, x = 0 and width = 300 give width 86 and
     * buttonX = 300 - 86 - 76 = 138.
     */
    private fun createGroupToggleButton(width: Int, height: Int, items: List<DlcItem>?) {
        if (items == null || items.isEmpty()) {
            return
        }
        val state = getGroupToggleState(items)
        groupToggleWidth = Math.max(86, Minecraft.m_91087_().f_91062_.m_92895_(state.label) + 16)
        groupToggleHeight = 16
        val buttonX = x + width - groupToggleWidth - 6 - 64 - 6
        val buttonY = getGroupToggleButtonY(y, height, groupToggleHeight)
        val button = ButtonGeneric(
            buttonX,
            buttonY,
            groupToggleWidth,
            groupToggleHeight,
            state.label
        )
        addButton(button, GroupToggleListener(items))
        groupToggleButton = button
    }

    /**
     * Builds the open button only when an entry exists. Its label is the translated
     * dlc_manager.redirect.open text, resolved once here.
     */
    private fun createRedirectButton(width: Int, height: Int, entry: DlcRedirectEntry?) {
        if (entry == null) {
            return
        }
        val buttonWidth = 64
        val buttonHeight = 18
        val buttonX = x + width - buttonWidth - 6
        val buttonY = getAlignedButtonY(y, height, buttonHeight)
        val button = ButtonGeneric(
            buttonX,
            buttonY,
            buttonWidth,
            buttonHeight,
            Component.m_237115_("dlc_manager.redirect.open").getString()
        )
        addButton(button, RedirectListener(entry))
        redirectButton = button
    }

    /**
     * Draws the row content by type, then calls super.render, then publishes a tooltip. Toggle and
     * group button labels and enabled flags are refreshed here every frame, so they follow state
     * changes made by prompts and other rows without any callback.
     */
    override fun render(mouseX: Int, mouseY: Int, hovered: Boolean, guiGraphics: GuiGraphics) {
        when (row.type) {
            DlcListRow.RowType.ITEM -> {
                drawItemSeparator(guiGraphics)
                // A missing item returns from render itself, so for this row super.render and the
                // tooltip step are skipped as well.
                val item: DlcItem = row.item ?: return
                // The dirty flag is recomputed and written back to the item every frame. A pending
                // row gets the pending accent and badge; otherwise an enabled row gets the enabled
                // accent.
                val dirty = isDirty(item)
                item.setDirty(dirty)
                val label = DlcDisplayNameUtil.resolveDisplayName(item)
                // Centres the text vertically in the row. Example: with height 22 and an f_92710_
                // of 10, textY is y + 6.
                val textY = y + (height - Minecraft.m_91087_().f_91062_.f_92710_) / 2
                if (dirty) {
                    drawPendingAccent(guiGraphics)
                } else if (item.isEnabled) {
                    drawEnabledAccent(guiGraphics)
                }
                guiGraphics.m_280614_(
                    Minecraft.m_91087_().f_91062_,
                    DlcTextFormatter.parse(label),
                    x + 10,
                    textY,
                    COLOR_ITEM,
                    false
                )
                if (dirty) {
                    // The badge text comes from DlcMaLiLibScreen.getPendingSuffix, and
                    // drawPendingBadge draws nothing for a null or blank value.
                    drawPendingBadge(guiGraphics, DlcMaLiLibScreen.getPendingSuffix(item))
                }
                val button = toggleButton
                if (button != null) {
                    button.setDisplayString(this.getToggleLabel(item))
                    val missingDependencies = DlcRuntimeState.hasMissingDependencies(item)
                    val blockedByPreset = DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())
                    // An enabled item can always be turned off, even when a preset blocks it. A
                    // disabled one can be turned on only when none of its dependencies are missing
                    // and no preset blocks it.
                    button.setEnabled(item.isEnabled() || (!blockedByPreset && !missingDependencies))
                }
            }
            DlcListRow.RowType.REDIRECT_ITEM -> {
                drawItemSeparator(guiGraphics)
                // A missing entry is drawn with an empty name. The display name is picked using
                // the language value f_92075_.
                val entry = row.redirectEntry
                val language = Minecraft.m_91087_().f_91066_.f_92075_
                val displayName = entry?.resolveDisplayName(language) ?: ""
                val textY = y + (height - Minecraft.m_91087_().f_91062_.f_92710_) / 2
                guiGraphics.m_280614_(
                    Minecraft.m_91087_().f_91062_,
                    DlcTextFormatter.parse(displayName),
                    x + 10,
                    textY,
                    COLOR_ITEM,
                    false
                )
                // The open button is placed again every frame with the same formula as
                // createRedirectButton, so it follows the row's current x and y.
                val button = redirectButton
                if (button != null) {
                    val buttonX = x + width - button.width - 6
                    val buttonY = getAlignedButtonY(y, height, button.height)
                    button.x = buttonX
                    button.y = buttonY
                }
            }
            DlcListRow.RowType.PATH_HEADER -> {
                drawPathSeparator(guiGraphics)
                // Path headers draw their label at a fixed 4-pixel offset from the top rather than
                // centred.
                drawString(
                    x + 10,
                    y + 4,
                    COLOR_PATH,
                    row.label,
                    guiGraphics
                )
                val button = groupToggleButton
                if (button != null) {
                    // The state is recomputed from the current items each frame. The label can
                    // switch between enable and disable, and the button is resized with the same
                    // width rule as createGroupToggleButton.
                    val state = getGroupToggleState(row.items)
                    if (state.show) {
                        groupToggleWidth =
                            Math.max(86, Minecraft.m_91087_().f_91062_.m_92895_(state.label) + 16)
                        val buttonX = x + width - groupToggleWidth - 6 - 64 - 6
                        val buttonY = getGroupToggleButtonY(y, height, groupToggleHeight)
                        button.x = buttonX
                        button.y = buttonY
                        button.setWidth(groupToggleWidth)
                        button.setHeight(groupToggleHeight)
                        button.setDisplayString(state.label)
                        button.setEnabled(state.enabled)
                    } else {
                        // Hide the button by moving it off-screen
                        button.setDisplayString("")
                        button.setEnabled(false)
                        // A width of 0 also makes isMouseOverButton false for this button, because
                        // its x range becomes empty.
                        button.setWidth(0)
                        button.x = -10000
                    }
                }
            }
            DlcListRow.RowType.GROUP_HEADER -> {
                drawGroupSeparator(guiGraphics)
                // With a null groupType the translation key is empty.
                val type = row.groupType
                val title = Component.m_237115_(type?.getDisplayKey() ?: "")
                    .getString()
                drawStringWithShadow(
                    x + 6,
                    y + 4,
                    COLOR_GROUP,
                    title,
                    guiGraphics
                )
            }
            DlcListRow.RowType.REDIRECT_HEADER -> {
                drawGroupSeparator(guiGraphics)
                drawStringWithShadow(
                    x + 6,
                    y + 4,
                    COLOR_REDIRECT,
                    row.label,
                    guiGraphics
                )
            }
        }
        // Called after the row content, so the buttons added with addButton are painted over the
        // separators, accents and badges.
        super.render(mouseX, mouseY, hovered, guiGraphics)
        // A tooltip is set only while the mouse is inside the row bounds and not over any of its
        // buttons.
        if (isMouseWithin(mouseX, mouseY) && !isMouseOverButton(mouseX, mouseY)) {
            if (row.type === DlcListRow.RowType.ITEM) {
                val item = row.item
                val font: Font = Minecraft.m_91087_().f_91062_
                // The tooltip wrap width is the row width minus 20, clamped to 160 through 280. A
                // width of 200 gives 180, a width of 400 gives 280, and a width of 150 gives 160.
                val maxWidth = Math.max(160, Math.min(width - 20, 280))
                val lines = buildTooltipLines(font, item, maxWidth)
                // An item with no tooltip text, no redirect, no blockers, no dependencies and no
                // conflicts yields no lines, so no tooltip is set.
                if (!lines.isEmpty()) {
                    DlcTooltipContext.set(lines, mouseX, mouseY)
                }
            } else if (row.type === DlcListRow.RowType.REDIRECT_ITEM) {
                val entry = row.redirectEntry
                // Link entries show only their localized tip. A null or blank tip sets no tooltip.
                val tip = entry?.resolveTip(Minecraft.m_91087_().f_91066_.f_92075_)
                if (tip != null && !tip.isBlank()) {
                    val font: Font = Minecraft.m_91087_().f_91062_
                    val maxWidth = Math.max(160, Math.min(width - 20, 280))
                    val lines: MutableList<FormattedCharSequence> =
                        ArrayList<FormattedCharSequence>(DlcTextFormatter.splitMultiline(font, tip, maxWidth))
                    if (!lines.isEmpty()) {
                        DlcTooltipContext.set(lines, mouseX, mouseY)
                    }
                }
            }
        }
    }

    /**
     * Buttons get the click first through super. Apart from that, only a left-button double click
     * on the label text of an ITEM row with a non-blank redirect URL is handled; every other click
     * returns false.
     */
    override fun onMouseClicked(mouseX: Int, mouseY: Int, mouseButton: Int): Boolean {
        if (super.onMouseClicked(mouseX, mouseY, mouseButton)) {
            return true
        }
        if (mouseButton == 0 && row.type === DlcListRow.RowType.ITEM) {
            val item = row.item
            if (item != null) {
                val redirectUrl = item.getRedirectUrl()
                if (redirectUrl != null && !redirectUrl.isBlank()) {
                    if (isMouseWithin(mouseX, mouseY) && !isMouseOverButton(mouseX, mouseY) && isMouseOverItemLabel(
                            mouseX,
                            mouseY,
                            item
                        )
                    ) {
                        val now = System.currentTimeMillis()
                        // Example: clicks at t = 1000 and t = 1200 ms give a gap of 200, which is
                        // within 250, so the second click opens the redirect. A second click at t
                        // = 1300 would only be recorded as a new first click.
                        val isDoubleClick =
                            lastNameClickButton == mouseButton && now - lastNameClickTime <= DOUBLE_CLICK_INTERVAL_MS
                        lastNameClickTime = now
                        lastNameClickButton = mouseButton
                        if (isDoubleClick) {
                            // Resetting the time means a third quick click starts a new pair
                            // instead of opening the redirect again.
                            lastNameClickTime = 0L
                            openItemRedirect(item)
                            return true
                        }
                        // The first click of a pair is recorded but reported as unhandled.
                        return false
                    }
                    return false
                }
            }
            return false
        }
        return false
    }

    /**
     * The pending and enabled accents share the 3-pixel strip from x + 1 to x + 4, inset 2 pixels
     * at top and bottom. render draws at most one of them.
     */
    private fun drawPendingAccent(guiGraphics: GuiGraphics) {
        guiGraphics.m_280509_(x + 1, y + 2, x + 4, y + height - 2, COLOR_PENDING_BAR)
    }

    private fun drawEnabledAccent(guiGraphics: GuiGraphics) {
        guiGraphics.m_280509_(x + 1, y + 2, x + 4, y + height - 2, COLOR_ENABLED_BAR)
    }

    /**
     * Skipped when rowIndex is 0, so the first row of the list gets no line.
     */
    private fun drawGroupSeparator(guiGraphics: GuiGraphics) {
        if (rowIndex > 0) {
            guiGraphics.m_280509_(x + 2, y + 1, x + width - 2, y + 3, COLOR_GROUP_SEPARATOR)
        }
    }

    /**
     * The row itself decides, through shouldHideTopSeparator, whether a path header draws its top
     * line.
     */
    private fun drawPathSeparator(guiGraphics: GuiGraphics) {
        if (!row.shouldHideTopSeparator()) {
            guiGraphics.m_280509_(x + 6, y + 1, x + width - 6, y + 2, COLOR_PATH_SEPARATOR)
        }
    }

    /**
     * One-pixel line along the bottom edge, from the text indent at x + 10 to 6 pixels short of
     * the right edge.
     */
    private fun drawItemSeparator(guiGraphics: GuiGraphics) {
        guiGraphics.m_280509_(x + 10, y + height - 1, x + width - 6, y + height, COLOR_ITEM_SEPARATOR)
    }

    /**
     * Centres a button in the row using integer division. Example: row y = 100, height 22 and
     * button height 18 give 102. An odd gap rounds down.
     */
    private fun getAlignedButtonY(rowY: Int, rowHeight: Int, buttonHeight: Int): Int {
        return rowY + (rowHeight - buttonHeight) / 2
    }

    /**
     * Group buttons sit 2 pixels below centre. With row height 22 and button height 16, the result
     * is y + 3 + 2 = y + 5.
     */
    private fun getGroupToggleButtonY(rowY: Int, rowHeight: Int, buttonHeight: Int): Int {
        return getAlignedButtonY(rowY, rowHeight, buttonHeight) + 2
    }

    /**
     * The badge is 14 high and as wide as the trimmed text plus 10. It ends 6 pixels left of the
     * toggle button, or 6 pixels from the row's right edge when there is no toggle. Example: text
     * width 30 and toggle x = 230 give a 40-wide badge from 184 to 224. The fill is drawn first,
     * then four 1-pixel border edges, then the text at offset 5,3.
     */
    private fun drawPendingBadge(guiGraphics: GuiGraphics, pendingText: String?) {
        if (pendingText == null || pendingText.isBlank()) {
            return
        }
        val label = pendingText.trim()
        val font: Font = Minecraft.m_91087_().f_91062_
        val textWidth = font.m_92895_(label)
        val badgeHeight = 14
        val badgeWidth = textWidth + 10
        val button = toggleButton
        val badgeRight = if (button != null) button.x - 6 else x + width - 6
        val badgeX = badgeRight - badgeWidth
        val badgeY = y + (height - badgeHeight) / 2
        guiGraphics.m_280509_(
            badgeX,
            badgeY,
            badgeX + badgeWidth,
            badgeY + badgeHeight,
            COLOR_PENDING_BG
        )
        guiGraphics.m_280509_(
            badgeX,
            badgeY,
            badgeX + badgeWidth,
            badgeY + 1,
            COLOR_PENDING_BORDER
        )
        guiGraphics.m_280509_(badgeX, badgeY + badgeHeight - 1, badgeX + badgeWidth, badgeY + badgeHeight, COLOR_PENDING_BORDER)
        guiGraphics.m_280509_(badgeX, badgeY, badgeX + 1, badgeY + badgeHeight, COLOR_PENDING_BORDER)
        guiGraphics.m_280509_(
            badgeX + badgeWidth - 1,
            badgeY,
            badgeX + badgeWidth,
            badgeY + badgeHeight,
            COLOR_PENDING_BORDER
        )
        guiGraphics.m_280056_(font, label, badgeX + 5, badgeY + 3, COLOR_PENDING_TEXT, false)
    }

    /**
     * True when the point lies on any button this entry owns. Used to keep tooltips and label
     * double clicks off the buttons.
     */
    private fun isMouseOverButton(mouseX: Int, mouseY: Int): Boolean {
        val button = toggleButton
        if (button != null && isMouseOverButton(button, mouseX, mouseY)) {
            return true
        }
        val redirectBtn = redirectButton
        if (redirectBtn != null && isMouseOverButton(redirectBtn, mouseX, mouseY)) {
            return true
        }
        val groupButton = groupToggleButton
        return groupButton != null && isMouseOverButton(groupButton, mouseX, mouseY)
    }

    /**
     * Half-open bounds: the right and bottom edges are outside, the same as in isMouseWithin.
     */
    private fun isMouseOverButton(button: ButtonGeneric, mouseX: Int, mouseY: Int): Boolean {
        val bx = button.x
        val by = button.y
        val bw = button.width
        val bh = button.height
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh
    }

    /**
     * Hit-tests the same text box that render draws: it starts at x + 10, its width is measured on
     * the parsed label with m_92852_, and it is one f_92710_ tall, centred vertically. Clicks to
     * the right of the text do not count.
     */
    private fun isMouseOverItemLabel(mouseX: Int, mouseY: Int, item: DlcItem?): Boolean {
        if (item == null) {
            return false
        }
        val font: Font = Minecraft.m_91087_().f_91062_
        val label = DlcDisplayNameUtil.resolveDisplayName(item)
        val textX = x + 10
        val textY = y + (height - font.f_92710_) / 2
        val textWidth: Int = font.m_92852_(DlcTextFormatter.parse(label))
        return mouseX >= textX && mouseX < textX + textWidth && mouseY >= textY && mouseY < textY + font.f_92710_
    }

    /**
     * Enabled items get the translated on text with a §a prefix. Null or disabled items get the
     * translated off text.
     */
    private fun getToggleLabel(item: DlcItem?): String {
        return if (item != null && item.isEnabled()) ("§a" + Component.m_237115_(
            "dlc_manager.toggle.on"
        ).getString()) else Component.m_237115_("dlc_manager.toggle.off").getString()
    }

    /**
     * Does nothing without a non-blank URL. The current screen becomes the confirm screen's
     * parent, and the notice is localized with the language value f_92075_.
     */
    private fun openRedirect(entry: DlcRedirectEntry?) {
        if (entry == null || entry.redirectUrl.isNullOrBlank()) {
            return
        }
        val parent = Minecraft.m_91087_().f_91080_
        val language = Minecraft.m_91087_().f_91066_.f_92075_
        val noticeText = entry.resolveNotice(language)
        Minecraft.m_91087_().m_91152_(DlcRedirectConfirmScreen(parent, entry.redirectUrl, noticeText))
    }

    /**
     * Label double clicks use the item's own redirect URL and pass an empty notice text.
     */
    private fun openItemRedirect(item: DlcItem?) {
        if (item == null) {
            return
        }
        val redirectUrl = item.getRedirectUrl()
        if (redirectUrl == null || redirectUrl.isBlank()) {
            return
        }
        val parent = Minecraft.m_91087_().f_91080_
        Minecraft.m_91087_().m_91152_(DlcRedirectConfirmScreen(parent, item.getRedirectUrl(), ""))
    }

    /**
     * Picks the tooltip for the current language key, then for en_us, then the first value in the
     * map's iteration order. Returns null for a null item, a null map or an empty map.
     */
    private fun getTooltipText(item: DlcItem?): String? {
        val tooltips = item?.getTooltips() ?: return null
        if (tooltips.isEmpty()) {
            return null
        }
        val language = Minecraft.m_91087_().f_91066_.f_92075_
        if (tooltips.containsKey(language)) {
            return tooltips[language]
        }
        if (tooltips.containsKey("en_us")) {
            return tooltips["en_us"]
        }
        return tooltips.values.firstOrNull()
    }

    private fun isMouseWithin(mouseX: Int, mouseY: Int): Boolean {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
    }

    /**
     * Appends sections in a fixed order, putting the separator f_13691_ before a section whenever
     * lines already exist. The order is: tooltip text, the double-click hint when a redirect URL
     * exists, preset blockers, missing dependencies, all dependencies found recursively, and
     * conflicts. Without tooltip text, the hint goes at the top.
     */
    private fun buildTooltipLines(font: Font, item: DlcItem?, maxWidth: Int): MutableList<FormattedCharSequence> {
        val lines: MutableList<FormattedCharSequence> = ArrayList<FormattedCharSequence>()
        val tooltip = getTooltipText(item)
        // A null item counts as having no redirect.
        val hasRedirect = !item?.getRedirectUrl().isNullOrBlank()
        val redirectTip = if (hasRedirect)
            "§b" + Component.m_237115_("dlc_manager.tooltip.double_click_redirect").getString() + "§r"
        else
            null
        if (tooltip != null && !tooltip.isBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, tooltip, maxWidth))
        } else if (redirectTip != null) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, redirectTip, maxWidth))
        }
        // The hint follows the tooltip text only when both exist; otherwise the hint was already
        // added above, or there is none.
        if (redirectTip != null && tooltip != null && !tooltip.isBlank()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_)
            }
            lines.addAll(DlcTextFormatter.splitMultiline(font, redirectTip, maxWidth))
        }
        val deps = collectDependencyNamesRecursive(item)
        val conflicts = item?.getConflicts()
        val missing = DlcRuntimeState.collectMissingDependencyIdentifiers(item)
        // Blocker names are localized with the current language value, and each one becomes its
        // own wrapped line.
        val blockers = DlcPresetRuntimeState.getDlcBlockerNames(
            item?.getIdentifier(),
            Minecraft.m_91087_().f_91066_.f_92075_
        )
        if (!blockers.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_)
            }
            for (blocker in blockers) {
                val line = Component.m_237110_("dlc_manager.preset.conflict", blocker)
                    .m_130940_(ChatFormatting.DARK_RED)
                lines.addAll(font.m_92923_(line, maxWidth))
            }
        }
        if (!missing.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_)
            }
            val title = Component.m_237119_()
                .m_7220_(Component.m_237115_("dlc_manager.tooltip.missing_dependencies").m_130940_(ChatFormatting.RED))
                .m_130946_(":")
            lines.addAll(font.m_92923_(title, maxWidth))
            // Missing entries are identifiers, passed through DlcDisplayNameUtil for display.
            for (id in missing) {
                lines.addAll(font.m_92923_(DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(id)), maxWidth))
            }
        }
        if (deps.isNotEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_)
            }
            val title = Component.m_237119_()
                .m_7220_(Component.m_237115_("dlc_manager.tooltip.dependencies").m_130940_(ChatFormatting.GOLD))
                .m_130946_(":")
            lines.addAll(font.m_92923_(title, maxWidth))
            for (dep in deps) {
                lines.addAll(font.m_92923_(DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(dep)), maxWidth))
            }
        }
        if (conflicts != null && conflicts.isNotEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_)
            }
            val title = Component.m_237119_()
                .m_7220_(Component.m_237115_("dlc_manager.tooltip.conflicts").m_130940_(ChatFormatting.DARK_RED))
                .m_130946_(":")
            lines.addAll(font.m_92923_(title, maxWidth))
            for (conflict in conflicts) {
                lines.addAll(font.m_92923_(DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(conflict)), maxWidth))
            }
        }
        return lines
    }

    /**
     * Static nested listener, so it can reach only the companion helpers. Turning an item off also
     * turns off what DlcRuntimeState reports as its dependents and hidden dependencies. Turning it
     * on is refused while a preset blocks it; otherwise it goes through requestEnable and its
     * prompts.
     */
    private class ToggleListener(private val item: DlcItem?) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            if (item == null) {
                return
            }
            if (item.isEnabled()) {
                disableItemsWithDependents(listOf(item))
                updateToggleButtonLabel(button, item)
                // Dirty is stored right away; render also recomputes it on the next frame.
                item.setDirty(isDirty(item))
                return
            }
            if (DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())) {
                return
            }
            requestEnable(item, button)
        }
    }

    /**
     * An inner class, because openRedirect is an instance method of the entry.
     */
    private inner class RedirectListener(private val entry: DlcRedirectEntry) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            openRedirect(this.entry)
        }
    }

    /**
     * Enables the group when any item qualifies for enable-by-all; otherwise it disables every
     * item in the group together with their dependents. The qualifying test is the same as in
     * getGroupToggleState, so the action matches the label shown on the button.
     */
    private class GroupToggleListener(private val items: List<DlcItem>?) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            if (this.items == null || this.items.isEmpty()) {
                return
            }
            var state = getGroupToggleState(this.items)
            if (!state.show) {
                return
            }
            val hasEnableOption = this.items.any {
                it.isAllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(it) && !DlcPresetRuntimeState.isDlcBlocked(
                    it.getIdentifier()
                ) && !it.isEnabled
            }
            if (hasEnableOption) {
                val targets = this.items.filter {
                    it.isAllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(it) && !DlcPresetRuntimeState.isDlcBlocked(
                        it.getIdentifier()
                    ) && !it.isEnabled
                }
                // Conflicts among the targets themselves lead to a prompt. On accept, every target
                // on either side of a conflict line is left out, and the rest go on to
                // continueBatchEnable.
                val conflicts = DlcRuntimeState.collectConflicts(targets)
                if (!conflicts.lines.isEmpty()) {
                    val filteredTargets = filterConflictTargets(targets, conflicts)
                    showBatchConflictPrompt(conflicts.lines, Runnable { continueBatchEnable(filteredTargets) })
                    // Returns before updating the label; the screen refresh after an accepted
                    // prompt takes care of that.
                    return
                }
                continueBatchEnable(targets)
            } else {
                disableItemsWithDependents(this.items)
            }
            // Relabel right away, because the click may have flipped the group between enable and
            // disable.
            if (button is ButtonGeneric) {
                state = getGroupToggleState(this.items)
                button.setDisplayString(state.label)
                button.setEnabled(state.enabled)
            }
        }
    }

    /**
     * names holds display names for the prompt text; items holds the DlcItems that will be enabled
     * or disabled.
     */
    private data class DependencyCheck(val names: List<String>, val items: List<DlcItem>)

    private data class ConflictCheck(val names: List<String>, val items: List<DlcItem>)

    /**
     * When show is false, render moves the button off-screen. enabled is copied onto the button.
     */
    private data class GroupToggleState(val label: String, val enabled: Boolean, val show: Boolean)

    /**
     * Colour constants are passed unchanged to the drawing and text calls.
     * DOUBLE_CLICK_INTERVAL_MS is the largest gap, in System.currentTimeMillis milliseconds,
     * between two label clicks that still counts as a double click.
     */
    companion object {
        private const val COLOR_GROUP = -4204545
        private const val COLOR_PATH = -6641743
        private const val COLOR_ITEM = -1644826
        private const val COLOR_REDIRECT = -4204545
        private const val COLOR_ENABLED_BAR = -11751600
        private const val COLOR_PENDING_BAR = -15798
        private const val COLOR_PENDING_BG = -867421168
        private const val COLOR_PENDING_BORDER = -15798
        private const val COLOR_PENDING_TEXT = -7514
        private const val COLOR_GROUP_SEPARATOR = -865433416
        private const val COLOR_PATH_SEPARATOR = -2005234787
        private const val COLOR_ITEM_SEPARATOR = 860378208
        private const val DOUBLE_CLICK_INTERVAL_MS = 250L

        /**
         * Three outcomes. Enable, when some item allows enable-by-all, has no missing
         * dependencies, is not preset-blocked and is off. Otherwise disable, when any item is on.
         * Otherwise hidden. Example: three items, one on and two blocked, give disable; all off
         * and all blocked give hidden.
         */
        @JvmStatic
        private fun getGroupToggleState(items: List<DlcItem>?): GroupToggleState {
            if (items == null || items.isEmpty()) {
                return GroupToggleState("", false, false)
            }
            val hasEnableOption = items.any {
                it.isAllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(it) && !DlcPresetRuntimeState.isDlcBlocked(
                    it.getIdentifier()
                ) && !it.isEnabled
            }
            val anyEnabled = items.any { it.isEnabled() }
            return if (hasEnableOption) {
                GroupToggleState(Component.m_237115_("dlc_manager.group.enable").getString(), true, true)
            } else if (anyEnabled) {
                GroupToggleState(Component.m_237115_("dlc_manager.group.disable").getString(), true, true)
            } else {
                GroupToggleState("", false, false)
            }
        }

        /**
         * Breadth-first walk over dependency identifiers, kept in discovery order. The set removes
         * duplicates and also stops cycles, because an identifier is queued only the first time it
         * is added. Example: A needs B and C, and B needs C and D, which gives B, C, D.
         * Identifiers with no known item stay in the list but are not expanded.
         */
        @JvmStatic
        private fun collectDependencyNamesRecursive(item: DlcItem?): List<String> {
            if (item == null) {
                return emptyList()
            }
            val result = LinkedHashSet<String>()
            val queue = ArrayDeque<String>()
            addDependencyNames(item.getDependencies(), result, queue)
            while (!queue.isEmpty()) {
                val id = queue.poll()
                if (id.isNullOrBlank()) {
                    continue
                }
                val dep = DlcRuntimeState.getItemByIdentifier(id) ?: continue
                addDependencyNames(dep.getDependencies(), result, queue)
            }
            return ArrayList<String>(result)
        }

        @JvmStatic
        private fun addDependencyNames(names: List<String>?, result: MutableSet<String>, queue: ArrayDeque<String>) {
            if (names == null || names.isEmpty()) {
                return
            }
            for (name in names) {
                if (name.isNullOrBlank()) {
                    continue
                }
                if (result.add(name)) {
                    queue.add(name)
                }
            }
        }

        /**
         * Batch enable order: a missing-dependencies prompt first, then an alarm confirmation if
         * any target is an alarm item, and otherwise enabling at once. Null or empty targets do
         * nothing.
         */
        @JvmStatic
        private fun continueBatchEnable(targets: List<DlcItem>?) {
            if (targets == null || targets.isEmpty()) {
                return
            }
            // When this prompt is accepted, the dependencies are enabled together with the
            // targets, after the alarm confirmation when any of them is an alarm item.
            val deps = DlcRuntimeState.collectMissingDependencies(targets)
            if (!deps.lines.isEmpty()) {
                showBatchDependencyPrompt(
                    deps.lines,
                    deps.itemsToEnable,
                    targets,
                    Component.m_237115_("dlc_manager.scope.group")
                )
                return
            }
            val alarmItems = targets.filter { it.isAlarm() }
            if (alarmItems.isNotEmpty()) {
                showBatchAlarmPrompt(alarmItems, Runnable { enableItems(targets, true) })
                return
            }
            enableItems(targets, true)
        }

        /**
         * Compares the item's current enabled flag, or false for a null item, with the baseline
         * DlcRuntimeState holds for its id.
         */
        @JvmStatic
        private fun isDirty(item: DlcItem?): Boolean {
            return DlcRuntimeState.isBaselineDifferent(item?.getId(), item?.isEnabled() ?: false)
        }

        @JvmStatic
        private fun updateToggleButtonLabel(button: ButtonBase, item: DlcItem) {
            if (button is ButtonGeneric) {
                button.setDisplayString(
                    if (item.isEnabled()) {
                        "§a" + Component.m_237115_("dlc_manager.toggle.on").getString()
                    } else {
                        Component.m_237115_("dlc_manager.toggle.off").getString()
                    }
                )
            }
        }

        /**
         * Alarm items need the alarm confirmation first. The current screen is captured and its
         * position remembered; after confirm, attemptEnable runs and a DlcMaLiLibScreen is
         * refreshed. The tip is the item's localized tooltip.
         */
        @JvmStatic
        private fun requestEnable(item: DlcItem?, button: ButtonBase) {
            if (item == null) {
                return
            }
            if (item.isAlarm()) {
                val returnScreen = Minecraft.m_91087_().f_91080_
                DlcReturnPositionHost.remember(returnScreen)
                val tip = resolveLocalized(item.getTooltips())
                Minecraft.m_91087_().m_91152_(
                    DlcAlarmConfirmScreen(
                        returnScreen,
                        tip,
                        Runnable {
                            attemptEnable(item, button)
                            if (returnScreen is DlcMaLiLibScreen) {
                                returnScreen.refreshAfterStateChange()
                            }
                        })
                )
            } else {
                attemptEnable(item, button)
            }
        }

        /**
         * Conflicts are checked before dependencies. Only when neither applies is the item turned
         * on directly, with its override and dirty flag written.
         */
        @JvmStatic
        private fun attemptEnable(item: DlcItem, button: ButtonBase) {
            val conflicts = getConflicts(item)
            if (conflicts.items.isNotEmpty()) {
                showConflictPrompt(item, conflicts, button)
            } else {
                val dependencies = getMissingDependencies(item)
                if (dependencies.names.isNotEmpty()) {
                    showDependencyPrompt(item, dependencies, button)
                } else {
                    item.setEnabled(true)
                    DlcRuntimeState.setOverride(item.getId(), true)
                    updateToggleButtonLabel(button, item)
                    item.setDirty(isDirty(item))
                }
            }
        }

        @JvmStatic
        private fun continueEnableAfterConflictResolution(item: DlcItem, button: ButtonBase) {
            // Keep disabling conflicting items until none remain, with an upper bound on rounds
            var guard = 0
            while (guard++ < 64) {
                val conflicts = getConflicts(item)
                if (conflicts.items.isEmpty()) {
                    break
                }
                disableItemsWithDependents(conflicts.items)
            }
            // Dependencies are checked only after the conflict loop, then either prompted for or
            // the item is enabled directly.
            val dependencies = getMissingDependencies(item)
            if (dependencies.names.isNotEmpty()) {
                showDependencyPrompt(item, dependencies, button)
            } else {
                item.setEnabled(true)
                DlcRuntimeState.setOverride(item.getId(), true)
                updateToggleButtonLabel(button, item)
                item.setDirty(isDirty(item))
            }
        }

        /**
         * Same lookup order as getTooltipText (language, then en_us, then first value), but
         * returns an empty string instead of null, including for null map values.
         */
        @JvmStatic
        private fun resolveLocalized(values: Map<String, String>?): String {
            if (values == null || values.isEmpty()) {
                return ""
            }
            val language = Minecraft.m_91087_().f_91066_.f_92075_
            if (values.containsKey(language)) {
                return values[language] ?: ""
            }
            if (values.containsKey("en_us")) {
                return values["en_us"] ?: ""
            }
            return values.values.firstOrNull() ?: ""
        }

        /**
         * Shows one alarm confirmation for all listed items. On confirm, onConfirm runs first and
         * then a DlcMaLiLibScreen is refreshed, so the new states show.
         */
        @JvmStatic
        private fun showBatchAlarmPrompt(alarmItems: List<DlcItem>, onConfirm: Runnable?) {
            val returnScreen = Minecraft.m_91087_().f_91080_
            DlcReturnPositionHost.remember(returnScreen)
            val tip = DlcConfirmUtil.buildBatchAlarmTip(alarmItems)
            Minecraft.m_91087_().m_91152_(
                DlcAlarmConfirmScreen(
                    returnScreen,
                    tip,
                    Runnable {
                        if (onConfirm != null) {
                            onConfirm.run()
                        }
                        if (returnScreen is DlcMaLiLibScreen) {
                            returnScreen.refreshAfterStateChange()
                        }
                    })
            )
        }

        /**
         * Removes every target that appears on either side of a conflict line, so both members of
         * a conflicting pair are skipped. Example: targets A, B, C with lines A-X and B-C give an
         * empty list; with only A-X the result is B, C. Targets without an identifier are kept,
         * but if no target has a non-blank identifier the result is empty.
         */
        @JvmStatic
        private fun filterConflictTargets(
            targets: List<DlcItem>?,
            conflicts: DlcRuntimeState.ConflictBatchResult?
        ): List<DlcItem> {
            if (targets == null || targets.isEmpty()) {
                return emptyList()
            }
            val targetIds = HashSet<String?>()
            for (item in targets) {
                val id = item.getIdentifier()
                if (id != null && !id.isBlank()) {
                    targetIds.add(id)
                }
            }
            if (targetIds.isEmpty()) {
                return emptyList()
            }
            val skipIds = HashSet<String?>()
            if (conflicts != null && !conflicts.lines.isEmpty()) {
                for (line in conflicts.lines) {
                    val left = line.leftName
                    val right = line.rightName
                    if (targetIds.contains(left)) {
                        skipIds.add(left)
                    }
                    if (targetIds.contains(right)) {
                        skipIds.add(right)
                    }
                }
            }
            if (skipIds.isEmpty()) {
                // With nothing to skip, the same targets list is returned.
                return targets
            }
            return targets.filter { it.getIdentifier() == null || !skipIds.contains(it.getIdentifier()) }
        }

        /**
         * Asks DlcRuntimeState about this single item. names are de-duplicated display names in
         * line order; items is the list of items to enable.
         */
        @JvmStatic
        private fun getMissingDependencies(item: DlcItem): DependencyCheck {
            val result = DlcRuntimeState.collectMissingDependencies(listOf(item))
            if (result.lines.isEmpty()) {
                return DependencyCheck(emptyList(), emptyList())
            }
            val names = LinkedHashSet<String>()
            for (line in result.lines) {
                names.add(DlcDisplayNameUtil.resolveDisplayName(line.dependencyName))
            }
            return DependencyCheck(ArrayList<String>(names), result.itemsToEnable)
        }

        /**
         * Takes the other side of each conflict line, leaving out the item's own identifier, then
         * keeps only identifiers that resolve to an item that is currently on. Example: enabling A
         * with lines A-B and C-A while only B is on gives items [B] and B's display name.
         */
        @JvmStatic
        private fun getConflicts(item: DlcItem?): ConflictCheck {
            if (item == null) {
                return ConflictCheck(emptyList(), emptyList())
            }
            val conflictResult = DlcRuntimeState.collectConflicts(listOf(item))
            if (conflictResult.lines.isEmpty()) {
                return ConflictCheck(emptyList(), emptyList())
            }
            val rootId = item.getIdentifier()
            val conflictIds = LinkedHashSet<String?>()
            for (line in conflictResult.lines) {
                val left = line.leftName
                val right = line.rightName
                if (left != null && !left.isBlank() && (rootId == null || left != rootId)) {
                    conflictIds.add(left)
                }
                if (right != null && !right.isBlank() && (rootId == null || right != rootId)) {
                    conflictIds.add(right)
                }
            }
            val toDisable: MutableList<DlcItem> = ArrayList<DlcItem>()
            val names: MutableList<String> = ArrayList<String>()
            for (conflictId in conflictIds) {
                if (conflictId.isNullOrBlank()) {
                    continue
                }
                val conflictItem = DlcRuntimeState.getItemByIdentifier(conflictId)
                if (conflictItem != null && conflictItem.isEnabled()) {
                    toDisable.add(conflictItem)
                    names.add(DlcDisplayNameUtil.resolveDisplayName(conflictId))
                }
            }
            return ConflictCheck(names, toDisable)
        }

        /**
         * Writes both the item flag and the DlcRuntimeState override. Called with false, it serves
         * as the disable path.
         */
        @JvmStatic
        private fun enableItems(items: Collection<DlcItem>?, enabled: Boolean) {
            if (items == null || items.isEmpty()) {
                return
            }
            for (item in items) {
                item.setEnabled(enabled)
                DlcRuntimeState.setOverride(item.getId(), enabled)
            }
        }

        /**
         * Gathers each item's recursive dependents into one ordered set, so shared dependents are
         * handled once. It disables that set, then disables the hidden dependencies
         * DlcRuntimeState reports for it.
         */
        @JvmStatic
        private fun disableItemsWithDependents(items: Collection<DlcItem>?) {
            if (items == null || items.isEmpty()) {
                return
            }
            val toDisable = LinkedHashSet<DlcItem>()
            for (item in items) {
                toDisable.addAll(DlcRuntimeState.collectDependentsRecursive(item))
            }
            enableItems(toDisable, false)
            enableItems(DlcRuntimeState.collectHiddenDependenciesToDisable(toDisable), false)
        }

        /**
         * Saves the list scroll position, then shows a confirm screen. On either answer the saved
         * screen is restored first; only on accept does onSkipConfirm run and the list refresh.
         */
        @JvmStatic
        private fun showBatchConflictPrompt(lines: List<DlcRuntimeState.ConflictLine>, onSkipConfirm: Runnable?) {
            val message = DlcConfirmUtil.buildConflictMessage(lines)
            val returnScreen = Minecraft.m_91087_().f_91080_
            if (returnScreen is DlcMaLiLibScreen) {
                returnScreen.rememberListScroll()
            }
            val title: Component =
                Component.m_237115_("dlc_manager.batch.conflicts_title").m_130940_(ChatFormatting.RED)
            Minecraft.m_91087_().m_91152_(
                ConfirmScreen(
                    BooleanConsumer { accepted: Boolean ->
                        Minecraft.m_91087_().m_91152_(returnScreen)
                        if (accepted) {
                            onSkipConfirm?.run()
                            if (returnScreen is DlcMaLiLibScreen) {
                                returnScreen.refreshAfterStateChange()
                            }
                        }
                    },
                    title,
                    message,
                    Component.m_237115_("dlc_manager.batch.conflicts_skip_enable"),
                    DlcConfirmUtil.confirmNo()
                )
            )
        }

        /**
         * On accept, the dependencies and targets are merged into one plan and checked for
         * conflicts again, so conflicts involving the dependencies are caught too. If any exist, a
         * conflict prompt follows and only the part without conflicts is enabled, after an alarm
         * prompt if needed. Otherwise alarm items are confirmed first, or else the plan is enabled
         * and the list refreshed.
         */
        @JvmStatic
        private fun showBatchDependencyPrompt(
            lines: List<DlcRuntimeState.DependencyLine>,
            depsToEnable: List<DlcItem>?,
            targets: List<DlcItem>?,
            scopeLabel: Component
        ) {
            val message = DlcConfirmUtil.buildDependencyMessage(lines)
            val returnScreen = Minecraft.m_91087_().f_91080_
            if (returnScreen is DlcMaLiLibScreen) {
                returnScreen.rememberListScroll()
            }
            val title = Component.m_237115_("dlc_manager.batch.dependencies_title")
            Minecraft.m_91087_().m_91152_(
                ConfirmScreen(
                    BooleanConsumer { accepted: Boolean ->
                        Minecraft.m_91087_().m_91152_(returnScreen)
                        if (accepted) {
                            val planned = ArrayList<DlcItem>()
                            if (depsToEnable != null) {
                                planned.addAll(depsToEnable)
                            }
                            if (targets != null) {
                                planned.addAll(targets)
                            }
                            val conflicts = DlcRuntimeState.collectConflicts(planned)
                            if (!conflicts.lines.isEmpty()) {
                                val filtered: List<DlcItem> = filterConflictTargets(planned, conflicts)
                                showBatchConflictPrompt(conflicts.lines, Runnable {
                                    val alarmItems = filtered.filter { it.isAlarm() }
                                    if (alarmItems.isNotEmpty()) {
                                        showBatchAlarmPrompt(alarmItems, Runnable { enableItems(filtered, true) })
                                        // The alarm prompt runs its own refresh after enabling.
                                        return@Runnable
                                    }
                                    if (!filtered.isEmpty()) {
                                        enableItems(filtered, true)
                                    }
                                    if (returnScreen is DlcMaLiLibScreen) {
                                        returnScreen.refreshAfterStateChange()
                                    }
                                })
                                return@BooleanConsumer
                            }
                            val alarmItems = planned.filter { it.isAlarm() }
                            if (alarmItems.isNotEmpty()) {
                                showBatchAlarmPrompt(alarmItems, Runnable { enableItems(planned, true) })
                                return@BooleanConsumer
                            }
                            enableItems(planned, true)
                            if (returnScreen is DlcMaLiLibScreen) {
                                returnScreen.refreshAfterStateChange()
                            }
                        }
                    },
                    title,
                    message,
                    Component.m_237110_("dlc_manager.batch.enable_deps", scopeLabel),
                    DlcConfirmUtil.confirmNo()
                )
            )
        }

        /**
         * On accept, each listed dependency is turned on before the item itself, all with
         * overrides; then the toggle is relabelled and the list refreshed. Declining restores the
         * screen and changes nothing.
         */
        @JvmStatic
        private fun showDependencyPrompt(item: DlcItem, dependencies: DependencyCheck, button: ButtonBase) {
            if (dependencies.names.isEmpty()) {
                return
            }
            val returnScreen = Minecraft.m_91087_().f_91080_
            if (returnScreen is DlcMaLiLibScreen) {
                returnScreen.rememberListScroll()
            }
            val message = DlcConfirmUtil.buildDependencyPromptMessage(dependencies.names)
            Minecraft.m_91087_().m_91152_(
                ConfirmScreen(
                    BooleanConsumer { accepted: Boolean ->
                        Minecraft.m_91087_().m_91152_(returnScreen)
                        if (accepted) {
                            for (dep in dependencies.items) {
                                dep.setEnabled(true)
                                DlcRuntimeState.setOverride(dep.getId(), true)
                            }

                            item.setEnabled(true)
                            DlcRuntimeState.setOverride(item.getId(), true)
                            updateToggleButtonLabel(button, item)
                            if (returnScreen is DlcMaLiLibScreen) {
                                returnScreen.refreshAfterStateChange()
                            }
                        }
                    },
                    Component.m_237115_("dlc_manager.title"),
                    message,
                    Component.m_237115_("dlc_manager.dependency.enable"),
                    DlcConfirmUtil.confirmNo()
                )
            )
        }

        /**
         * On accept, the conflicting items are disabled through
         * continueEnableAfterConflictResolution, which may open the dependency prompt next. The
         * list is refreshed afterwards.
         */
        @JvmStatic
        private fun showConflictPrompt(item: DlcItem, conflicts: ConflictCheck, button: ButtonBase) {
            if (conflicts.items.isEmpty()) {
                return
            }
            val returnScreen = Minecraft.m_91087_().f_91080_
            if (returnScreen is DlcMaLiLibScreen) {
                returnScreen.rememberListScroll()
            }
            val message = DlcConfirmUtil.buildConflictPromptMessage(conflicts.names)
            Minecraft.m_91087_().m_91152_(
                ConfirmScreen(
                    BooleanConsumer { accepted: Boolean ->
                        Minecraft.m_91087_().m_91152_(returnScreen)
                        if (accepted) {
                            continueEnableAfterConflictResolution(item, button)
                            if (returnScreen is DlcMaLiLibScreen) {
                                returnScreen.refreshAfterStateChange()
                            }
                        }
                    },
                    Component.m_237115_("dlc_manager.title"),
                    message,
                    Component.m_237115_("dlc_manager.conflict.resolve"),
                    DlcConfirmUtil.confirmNo()
                )
            )
        }
    }
}
