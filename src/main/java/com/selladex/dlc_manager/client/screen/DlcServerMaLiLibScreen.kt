/*
 * Shows the DLC items one server reports, lets the user turn them on or off with dependency and
 * conflict checks, layers enabled presets on top, and sends only the changed states back to the
 * server. Data enters through setInfo, which fills items, the identifier index and the baseline,
 * then runs applyPresetOverrides. rebuildRows turns the items into rows that the list widget
 * reads, so it must run before reCreateListWidget. Toggles, "enable all" and presets only change
 * item.enabled; updateApplyState compares against the baseline to decide what is pending, and
 * applyChanges moves the baseline forward once the server accepts the changes.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.preset.DlcPresetEntry
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.preset.DlcPresetStatus
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerItem
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcType
import fi.dy.masa.malilib.gui.GuiListBase
import fi.dy.masa.malilib.gui.GuiScrollBar
import fi.dy.masa.malilib.gui.button.ButtonBase
import fi.dy.masa.malilib.gui.button.ButtonGeneric
import fi.dy.masa.malilib.gui.button.IButtonActionListener
import fi.dy.masa.malilib.util.StringUtils
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence
import java.util.ArrayDeque
import java.util.Collections
import java.util.EnumMap
import java.util.Locale
import java.util.TreeMap
import kotlin.math.max
import kotlin.math.min

/**
 * A malilib list screen whose rows come from the shared rows list. As a DlcReturnPositionHost it
 * can be asked to remember its scroll offset before another screen replaces it. openedFromIngame
 * only matters when parent is null: it decides whether Back closes the GUI or opens a fresh server
 * list.
 */
class DlcServerMaLiLibScreen(
    private val parent: Screen?,
    private val entry: DlcServerEntry?,
    info: DlcServerInfo?,
    private val openedFromIngame: Boolean,
) : GuiListBase<DlcServerListRow, DlcServerListEntry, DlcServerListWidget>(10, 34),
    DlcReturnPositionHost {

    /**
     * The list widget receives this exact list object, so rebuildRows clears and refills it in
     * place instead of assigning a new list.
     */
    private val rows: MutableList<DlcServerListRow> = ArrayList()
    /**
     * Kept in server order. These same item instances are referenced by rows and
     * itemsByIdentifier, so setting enabled on one is seen everywhere.
     */
    private val items: MutableList<DlcServerItem> = ArrayList()
    /**
     * Keyed by normalizeIdentifier (trimmed, lowercased). If two items normalize to the same key,
     * the later one in the server list wins. Items with blank identifiers are left out, so they
     * can never be found as dependency or conflict targets.
     */
    private val itemsByIdentifier: MutableMap<String, DlcServerItem> = LinkedHashMap()
    /**
     * Item id mapped to the enabled state last confirmed by the server. An id that is absent
     * counts as false in every comparison, and an item counts as dirty when its current enabled
     * state differs from this value.
     */
    private val baseline: MutableMap<String, Boolean> = HashMap()

    private var serverBaseVersion: String = ""

    private var serverDlcVersion: String = ""

    /**
     * Enabled preset ids recorded once per screen (see capturePresetSnapshot). Back compares
     * against it, so preset changes made without applying can be rolled back.
     */
    private val presetSnapshot: MutableSet<String> = LinkedHashSet()
    private var presetSnapshotCaptured: Boolean = false
    /**
     * Normalized identifiers whose state the last applyPresetOverrides run forced. Identifiers
     * that drop out of this set on a later run are reset to their baseline value.
     */
    private val presetAppliedIdentifiers: MutableSet<String> = LinkedHashSet()
    /**
     * Rebuilt from scratch by updatePresetStatusFromItems on each call, so it never holds stale
     * entries.
     */
    private val presetStatusById: MutableMap<String, DlcPresetStatus> = LinkedHashMap()

    /**
     * The offset, savedScrollFilter and restoreScrollPending are written together by
     * rememberListScroll. The offset is only restored under the same filter, because under a
     * different filter it would point into a different row list.
     */
    private var savedScrollOffset: Int = 0

    private var savedScrollFilter: DlcType? = null

    private var restoreScrollPending: Boolean = false

    private var applyButton: ButtonGeneric? = null

    private var backButton: ButtonGeneric? = null

    private var presetButton: ButtonGeneric? = null

    private var enableAllButton: ButtonGeneric? = null

    private var disableAllButton: ButtonGeneric? = null

    private var configButton: ButtonGeneric? = null

    private var serverToolsButton: ButtonGeneric? = null

    private var dlcTabButton: ButtonGeneric? = null

    private var requiredButton: ButtonGeneric? = null

    private var missingButton: ButtonGeneric? = null

    private var allFilterButton: ButtonGeneric? = null

    private var modsFilterButton: ButtonGeneric? = null

    private var taczFilterButton: ButtonGeneric? = null

    private var resourceFilterButton: ButtonGeneric? = null

    private var dataFilterButton: ButtonGeneric? = null

    private var otherFilterButton: ButtonGeneric? = null

    /**
     * Holds only the five typed filter buttons. The "all" button has no enum key and is updated on
     * its own.
     */
    private val filterButtons: MutableMap<DlcType, ButtonGeneric> = EnumMap(DlcType::class.java)

    /**
     * Null means every type is listed under group headers. Otherwise only that type is listed,
     * without a type header.
     */
    private var activeFilter: DlcType? = null

    /**
     * True while an apply request is in flight. Both Apply and Back stay disabled during that
     * time, and a second applyChanges call returns at once.
     */
    private var applying: Boolean = false

    /**
     * A value above zero triggers the automatic download screen in initGui and adds the
     * missing-items header button.
     */
    private var remoteMissingCount: Int = 0

    /**
     * While this is above zero, updateApplyState keeps Back disabled even when nothing is pending.
     */
    private var requiredMissingCount: Int = 0

    private var hasRequiredEntries: Boolean = false

    /**
     * Per-instance guard. REMOTE_PROMPTED in the companion is the guard shared across instances
     * for the same server.
     */
    private var promptedRemoteDownload: Boolean = false

    /**
     * Infers the in-game case from the parent: opening from the pause screen counts as in-game.
     */
    constructor(parent: Screen?, entry: DlcServerEntry?, info: DlcServerInfo?) :
        this(parent, entry, info, parent is PauseScreen)

    /**
     * setInfo runs here so that items, the baseline and preset overrides already exist when
     * initGui first builds rows.
     */
    init {
        setTitle("")
        setParent(parent)
        setListPosition(18, 34)
        setInfo(info)
    }

    /**
     * The widget gets the live rows list plus this screen, so later rebuilds only need
     * reCreateListWidget to take effect.
     */
    override fun createListWidget(x: Int, y: Int): DlcServerListWidget {
        val browserWidth = getBrowserWidth()
        val browserHeight = getBrowserHeight()
        return DlcServerItemListWidget(x, y, this, browserWidth, browserHeight, rows)
    }

    protected fun getBrowserWidth(): Int {
        return f_96543_ - 36
    }

    /**
     * The list spans from its top down to the footer, with a floor of 80. Example: with the footer
     * at height minus 36 and the top at 34, a height of 200 gives 130, while a height of 140 gives
     * 70 and is raised to 80.
     */
    protected fun getBrowserHeight(): Int {
        val top = getListTop()
        val bottom = getFooterTop()
        return max(80, bottom - top)
    }

    /**
     * Order matters. The download prompt may switch screens first. Rows are rebuilt before the
     * widget is recreated so it sees current data. The preset snapshot is taken only on the first
     * call. Header, filter and footer buttons are added after the base init. updateListLayout runs
     * last so a pending scroll restore finds the finished widget.
     */
    override fun initGui() {
        promptRemoteDownloadIfMissing()
        rebuildRows()
        capturePresetSnapshot()
        reCreateListWidget()
        super.initGui()
        addHeaderButtons()
        addFilterButtons()
        addFooterButtons()
        updateListLayout()
    }

    /**
     * The tooltip context is cleared before drawing so rows can register this frame's tooltip
     * during the base render. The tooltip is drawn last, which puts it above the title and the
     * buttons.
     */
    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcTooltipContext.clear()
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick)
        renderTitle(guiGraphics)
        val tooltipFont = Minecraft.m_91087_().f_91062_
        DlcTooltipContext.render(guiGraphics, tooltipFont)
    }

    /**
     * A null info leaves the screen empty, with zero counts and blank versions. Everything is
     * rebuilt from the new info, so any unapplied toggles are dropped.
     */
    private fun setInfo(info: DlcServerInfo?) {
        items.clear()
        itemsByIdentifier.clear()
        baseline.clear()
        remoteMissingCount = info?.remoteMissing ?: 0
        requiredMissingCount = info?.requiredMissing ?: 0
        hasRequiredEntries = info?.hasRequired ?: false
        serverBaseVersion = info?.baseVersion ?: ""
        serverDlcVersion = info?.dlcVersion ?: ""
        val source = info?.items ?: emptyList()
        for (item in source) {
            items.add(item)
            // The baseline is recorded before preset overrides run, so items that presets change
            // show up as pending.
            baseline[item.id] = item.enabled
            val identifier = item.identifier
            if (!identifier.isNullOrBlank()) {
                val key = normalizeIdentifier(identifier)
                if (key.isNotBlank()) {
                    itemsByIdentifier[key] = item
                }
            }
        }
        // Preset overrides are applied on top of the fresh server state, which can mark items
        // dirty straight away.
        applyPresetOverrides()
    }

    /**
     * Items are grouped by mapped type, and a null or unrecognized type falls back to UNKNOWN.
     * Without a filter, groups follow DlcType declaration order, each with a header, and empty
     * groups are skipped. With a filter and no items of that type, the list stays empty.
     */
    private fun rebuildRows() {
        rows.clear()
        val grouped: MutableMap<DlcType, MutableList<DlcServerItem>> = EnumMap(DlcType::class.java)
        for (item in items) {
            val type = mapType(item.type) ?: DlcType.UNKNOWN
            grouped.getOrPut(type) { ArrayList() }.add(item)
        }
        if (activeFilter == null) {
            for (type in DlcType.values()) {
                val group = grouped[type]
                if (group == null || group.isEmpty()) continue
                rows.add(DlcServerListRow.groupHeader(type))
                addGroupedRows(group)
            }
        } else {
            val group = grouped[activeFilter] ?: return
            addGroupedRows(group)
        }
    }

    /**
     * A folder header is added for each subfolder. The root bucket only gets a header when at
     * least one subfolder exists, so a group whose items all have blank paths shows only item
     * rows. The last pathHeader flag is true only for the first header added in this group.
     */
    private fun addGroupedRows(group: List<DlcServerItem>) {
        val byPath = groupByRelativeFolder(group)
        val hasSubDir = byPath.keys.any { it != "__root__" }
        var firstPathHeader = true
        for ((path, pathItems) in byPath) {
            if ("__root__" == path) {
                if (hasSubDir) {
                    rows.add(DlcServerListRow.pathHeader(resolvePathLabel(path), pathItems, true, firstPathHeader))
                    firstPathHeader = false
                }
            } else {
                rows.add(DlcServerListRow.pathHeader(resolvePathLabel(path), pathItems, false, firstPathHeader))
                firstPathHeader = false
            }
            for (item in pathItems) {
                rows.add(DlcServerListRow.item(item))
            }
        }
    }

    /**
     * Builds the top bar from right to left: config at the right edge, the servers tab to its
     * left, then the DLC tab, each max(minimum, text width + 12) wide with 6 between them. The DLC
     * tab is disabled as the current tab. The required and missing buttons start at (8,2) and are
     * placed next to the title by renderTitle on every frame.
     */
    private fun addHeaderButtons() {
        val right = f_96543_ - 2
        val y = 0
        val h = 14
        val gap = 6
        val configLabel = StringUtils.translate("dlc_manager.server.config")
        val configWidth = max(60, StringUtils.getStringWidth(configLabel) + 12)
        val configX = right - configWidth
        configButton = ButtonGeneric(configX, y, configWidth, h, configLabel)
        addButton(configButton as ButtonBase, SimpleButtonListener { openConfig() })

        val serverLabel = StringUtils.translate("dlc_manager.server.tab.servers")
        val serverWidth = max(60, StringUtils.getStringWidth(serverLabel) + 12)
        val serverX = configX - gap - serverWidth
        serverToolsButton = ButtonGeneric(serverX, y, serverWidth, h, serverLabel)
        addButton(serverToolsButton as ButtonBase, SimpleButtonListener { openServerTools() })

        val dlcLabel = StringUtils.translate("dlc_manager.server.tab.dlc")
        val dlcWidth = max(48, StringUtils.getStringWidth(dlcLabel) + 12)
        val dlcX = serverX - gap - dlcWidth
        dlcTabButton = ButtonGeneric(dlcX, y, dlcWidth, h, dlcLabel)
        dlcTabButton?.setEnabled(false)
        addButton(dlcTabButton as ButtonBase, SimpleButtonListener {})
        val requiredLabel = StringUtils.translate("dlc_manager.required.manage_title")
        val requiredWidth = max(60, StringUtils.getStringWidth(requiredLabel) + 12)
        requiredButton = ButtonGeneric(8, 2, requiredWidth, h, requiredLabel)
        addButton(requiredButton as ButtonBase, SimpleButtonListener { openRequiredManager() })
        // The button is hidden by disabling it and moving it off screen rather than leaving it
        // out. renderTitle re-evaluates this each frame, so it can reappear when new info reports
        // required entries.
        if (!shouldShowRequiredButton()) {
            requiredButton?.setEnabled(false)
            requiredButton?.setX(-9999)
            requiredButton?.setY(-9999)
        }
        if (remoteMissingCount > 0) {
            val missingLabel = StringUtils.translate("dlc_manager.server.remote_missing_button")
            val missingWidth = max(60, StringUtils.getStringWidth(missingLabel) + 12)
            missingButton = ButtonGeneric(8, 2, missingWidth, h, missingLabel)
            addButton(missingButton as ButtonBase, SimpleButtonListener { startRemoteDownload() })
        } else {
            missingButton = null
        }
    }

    /**
     * Lays six equal buttons between x=20 and the right edge minus 20. Example: with a right edge
     * of 260 the available span is 220; a gap of 4 gives w=max(40,33)=40, and 6*40+20=260 does not
     * fit, so the gap drops to 2 and w=max(32,35)=35.
     */
    private fun addFilterButtons() {
        val panelLeft = 20
        val panelRight = f_96543_ - 20
        val y = 17 + 2
        val h = 18
        var gap = if (f_96543_ < 420) 4 else 6
        val count = 6
        val available = panelRight - panelLeft
        var totalGap = gap * (count - 1)
        var w = max(40, (available - totalGap) / count)
        if (w * count + totalGap > available) {
            gap = 2
            totalGap = gap * (count - 1)
            w = max(32, (available - totalGap) / count)
        }
        var x = panelLeft
        allFilterButton = ButtonGeneric(x, y, w, h, getFilterLabel(null))
        addButton(allFilterButton as ButtonBase, FilterButtonListener(null))
        x += w + gap
        modsFilterButton = ButtonGeneric(x, y, w, h, getFilterLabel(DlcType.MOD))
        addButton(modsFilterButton as ButtonBase, FilterButtonListener(DlcType.MOD))
        x += w + gap
        taczFilterButton = ButtonGeneric(x, y, w, h, getFilterLabel(DlcType.TACZ_PACK))
        addButton(taczFilterButton as ButtonBase, FilterButtonListener(DlcType.TACZ_PACK))
        x += w + gap
        resourceFilterButton = ButtonGeneric(x, y, w, h, getFilterLabel(DlcType.RESOURCE_PACK))
        addButton(resourceFilterButton as ButtonBase, FilterButtonListener(DlcType.RESOURCE_PACK))
        x += w + gap
        dataFilterButton = ButtonGeneric(x, y, w, h, getFilterLabel(DlcType.DATA_PACK))
        addButton(dataFilterButton as ButtonBase, FilterButtonListener(DlcType.DATA_PACK))
        x += w + gap
        otherFilterButton = ButtonGeneric(x, y, w, h, getFilterLabel(DlcType.UNKNOWN))
        addButton(otherFilterButton as ButtonBase, FilterButtonListener(DlcType.UNKNOWN))

        // The map is filled after all buttons exist so updateFilterButtons can loop over it.
        // activeFilter survives initGui, so labels and enabled states are set straight from it.
        filterButtons[DlcType.MOD] = modsFilterButton!!
        filterButtons[DlcType.TACZ_PACK] = taczFilterButton!!
        filterButtons[DlcType.RESOURCE_PACK] = resourceFilterButton!!
        filterButtons[DlcType.DATA_PACK] = dataFilterButton!!
        filterButtons[DlcType.UNKNOWN] = otherFilterButton!!
        updateFilterButtons()
    }

    /**
     * Button width is min(80, (width − 16 − 16) / 5); for example, a right edge of 300 gives 53.
     * Enable/Disable sit at the left. Back is at the right edge, Apply is 2 to its left, and
     * Presets is 2 to the left of Apply.
     */
    private fun addFooterButtons() {
        val gap = 4
        val rightGap = 2
        val totalButtons = 5
        val buttonWidth = minOf(80, (f_96543_ - 16 - gap * (totalButtons - 1)) / totalButtons)
        val buttonHeight = 20
        val buttonY = f_96544_ - 28
        val leftX = 6
        val rightX = f_96543_ - 6

        enableAllButton = ButtonGeneric(
            leftX,
            buttonY,
            buttonWidth,
            buttonHeight,
            StringUtils.translate("dlc_manager.enable_all")
        )
        disableAllButton = ButtonGeneric(
            leftX + buttonWidth + gap,
            buttonY,
            buttonWidth,
            buttonHeight,
            StringUtils.translate("dlc_manager.disable_all")
        )
        addButton(enableAllButton as ButtonBase, SimpleButtonListener { setAllEnabled(true) })
        addButton(disableAllButton as ButtonBase, SimpleButtonListener { setAllEnabled(false) })

        backButton = ButtonGeneric(
            rightX - buttonWidth,
            buttonY,
            buttonWidth,
            buttonHeight,
            StringUtils.translate("gui.back")
        )

        applyButton = ButtonGeneric(
            rightX - buttonWidth * 2 - rightGap,
            buttonY,
            buttonWidth,
            buttonHeight,
            StringUtils.translate("dlc_manager.apply")
        )
        presetButton = ButtonGeneric(
            applyButton!!.getX() - rightGap - buttonWidth,
            buttonY,
            buttonWidth,
            buttonHeight,
            StringUtils.translate("dlc_manager.preset.manager")
        )
        addButton(presetButton as ButtonBase, SimpleButtonListener { openPreset() })
        addButton(applyButton as ButtonBase, SimpleButtonListener { applyChanges() })
        addButton(backButton as ButtonBase, SimpleButtonListener { openServerList() })
        // Sets the initial Apply/Back enabled state from the current dirty state. Preset overrides
        // may already have changed items.
        updateApplyState()
    }

    /**
     * The active filter's button is disabled and getFilterLabel wraps its label in brackets. The
     * "all" button is disabled only when no filter is set.
     */
    private fun updateFilterButtons() {
        allFilterButton?.setDisplayString(getFilterLabel(null))
        allFilterButton?.setEnabled(activeFilter != null)
        modsFilterButton?.setDisplayString(getFilterLabel(DlcType.MOD))
        taczFilterButton?.setDisplayString(getFilterLabel(DlcType.TACZ_PACK))
        resourceFilterButton?.setDisplayString(getFilterLabel(DlcType.RESOURCE_PACK))
        dataFilterButton?.setDisplayString(getFilterLabel(DlcType.DATA_PACK))
        otherFilterButton?.setDisplayString(getFilterLabel(DlcType.UNKNOWN))
        for ((type, button) in filterButtons) {
            button.setEnabled(activeFilter != type)
        }
    }

    /**
     * Does nothing when the screen has no server entry.
     */
    private fun openConfig() {
        val serverEntry = entry ?: return
        Minecraft.m_91087_().m_91152_(DlcServerConfigMaLiLibScreen(this, serverEntry))
    }

    private fun openServerTools() {
        // Passes a snapshot whose item list is a new ArrayList holding the same item objects, so
        // the other screen sees the current enabled states.
        Minecraft.m_91087_().m_91152_(DlcServerManagerScreen(this, entry, buildInfoSnapshot(), DlcServerManagerScreen.Tab.SERVERS, openedFromIngame))
    }

    private fun openRequiredManager() {
        Minecraft.m_91087_().m_91152_(DlcServerRequiredManagerScreen(this, entry))
    }

    /**
     * If the enabled presets differ from the snapshot, the runtime preset state is restored and
     * overrides are re-run. That resets items forced only by the discarded presets to baseline.
     * Navigation then goes to the parent, otherwise closes the GUI when opened in-game, otherwise
     * opens a new server list.
     */
    private fun openServerList() {
        if (hasPresetChanges()) {
            DlcPresetRuntimeState.restoreEnabledPresets(presetSnapshot)
            presetAppliedIdentifiers.clear()
            applyPresetOverrides()
        }
        if (parent != null) {
            Minecraft.m_91087_().m_91152_(parent)
            return
        }
        if (openedFromIngame) {
            Minecraft.m_91087_().m_91152_(null)
            return
        }
        Minecraft.m_91087_().m_91152_(DlcServerListScreen(null))
    }

    fun getRootParent(): Screen? {
        return parent
    }

    /**
     * Lookup uses the same normalization as the index, so "  Foo " finds the item stored under
     * "foo". Null or blank input returns null.
     */
    fun getItemByIdentifier(identifier: String?): DlcServerItem? {
        if (identifier == null || identifier.isBlank()) return null
        return itemsByIdentifier[normalizeIdentifier(identifier)]
    }

    /**
     * A new list over the same item objects; changing an element's enabled state still affects
     * this screen.
     */
    fun getItemsSnapshot(): List<DlcServerItem> {
        return ArrayList(items)
    }

    private fun buildInfoSnapshot(): DlcServerInfo {
        val info = DlcServerInfo()
        info.items = ArrayList(items)
        info.remoteMissing = remoteMissingCount
        info.requiredMissing = requiredMissingCount
        info.hasRequired = hasRequiredEntries
        info.baseVersion = serverBaseVersion
        info.dlcVersion = serverDlcVersion
        return info
    }

    /**
     * Makes sure a snapshot exists before the preset screen can change which presets are enabled.
     */
    private fun openPreset() {
        capturePresetSnapshot()
        Minecraft.m_91087_().m_91152_(DlcServerPresetScreen(this))
    }

    /**
     * Only items of the active filter's type are changed. No dependency cascade or conflict check
     * runs here.
     */
    private fun setAllEnabled(enabled: Boolean) {
        for (item in items) {
            if (activeFilter != null && (mapType(item.type) ?: DlcType.UNKNOWN) != activeFilter) continue
            item.enabled = enabled
        }
        updateApplyState()
    }

    /**
     * Turning an item off takes effect at once and cascades to everything that depends on it.
     * Turning it on may first go through the alarm confirmation, then through the conflict and
     * dependency prompts in continueEnableWithChecks. The scroll position is saved before each
     * screen switch so the list comes back where it was.
     */
    fun handleToggle(item: DlcServerItem?, button: ButtonGeneric?) {
        if (item == null) return
        if (item.enabled) {
            disableWithDependents(item)
            updateApplyState()
            return
        }
        if (item.alarm) {
            val tip = getTooltipText(item)
            rememberListScroll()
            Minecraft.m_91087_().m_91152_(DlcAlarmConfirmScreen(
                this,
                tip
            ) { continueEnableWithChecks(item) })
            return
        }
        continueEnableWithChecks(item)
    }

    /**
     * Conflicts are checked before dependencies. Each confirm callback reopens this screen before
     * acting, and cancel leaves the item unchanged. When no prompt is needed, the item is simply
     * turned on.
     */
    private fun continueEnableWithChecks(item: DlcServerItem?) {
        if (item == null) return
        val conflicts = checkConflicts(item)
        if (conflicts.getConflicts().isNotEmpty()) {
            val message = DlcConfirmUtil.buildConflictPromptMessage(conflicts.getConflictNames())
            rememberListScroll()
            Minecraft.m_91087_().m_91152_(ConfirmScreen(
                { result: Boolean ->
                    Minecraft.m_91087_().m_91152_(this)
                    if (result) {
                        continueEnableAfterConflictResolution(item)
                    }
                },
                Component.m_237115_("dlc_manager.conflict.word"),
                message,
                Component.m_237115_("dlc_manager.conflict.resolve"),
                Component.m_237115_("gui.cancel")
            ))
            return
        }
        val check = checkDependencies(item)
        if (check.getMissing().isNotEmpty()) {
            val message = DlcConfirmUtil.buildDependencyPromptMessage(check.getMissingNames())

            rememberListScroll()
            Minecraft.m_91087_().m_91152_(ConfirmScreen(
                { ok: Boolean ->
                    Minecraft.m_91087_().m_91152_(this)
                    if (ok) {
                        // Only the dependencies reported as missing are turned on. They are not
                        // checked for conflicts of their own here.
                        for (dep in check.getMissingItems()) {
                            dep.enabled = true
                        }
                        item.enabled = true
                        updateApplyState()
                    }
                },
                Component.m_237115_("dlc_manager.dependency.enable"),
                message,
                Component.m_237115_("dlc_manager.dependency.enable"),
                Component.m_237115_("gui.cancel")
            ))
            return
        }
        item.enabled = true
        updateApplyState()
    }

    /**
     * Disables the conflicting items and their dependents, then checks again, because turning
     * items off can change what conflicts. The guard caps this at 64 rounds in case a round never
     * clears the conflicts.
     */
    private fun continueEnableAfterConflictResolution(item: DlcServerItem) {
        var guard = 0
        while (guard++ < 64) {
            val conflicts = checkConflicts(item)
            if (conflicts.getConflicts().isEmpty() || conflicts.getConflictItems().isEmpty()) break
            disableItemsWithDependents(conflicts.getConflictItems())
        }

        val check = checkDependencies(item)
        if (check.getMissing().isNotEmpty()) {
            val message = DlcConfirmUtil.buildDependencyPromptMessage(check.getMissingNames())

            rememberListScroll()
            Minecraft.m_91087_().m_91152_(ConfirmScreen(
                { result: Boolean ->
                    Minecraft.m_91087_().m_91152_(this)
                    if (result) {
                        for (dep in check.getMissingItems()) {
                            dep.enabled = true
                        }
                        item.enabled = true
                        updateApplyState()
                    }
                },
                Component.m_237115_("dlc_manager.dependency.enable"),
                message,
                Component.m_237115_("dlc_manager.dependency.enable"),
                Component.m_237115_("gui.cancel")
            ))
            return
        }
        item.enabled = true
        updateApplyState()
    }

    private fun disableWithDependents(item: DlcServerItem?) {
        if (item == null) return
        disableItemsWithDependents(listOf(item))
    }

    /**
     * Each root is expanded to itself plus every item that depends on it, directly or indirectly,
     * and all of them are turned off. Example: if B depends on A and C depends on B, disabling A
     * also disables B and C. The LinkedHashSet turns an item into a single entry even when several
     * roots reach it.
     */
    fun disableItemsWithDependents(itemsToDisable: Collection<DlcServerItem>?) {
        if (itemsToDisable == null || itemsToDisable.isEmpty()) return
        val toDisable: MutableSet<DlcServerItem> = LinkedHashSet()
        for (item in itemsToDisable) {
            toDisable.addAll(collectDependentsRecursive(item))
        }
        for (target in toDisable) {
            target.enabled = false
        }
    }

    /**
     * A breadth-first walk over reverse dependency edges that scans every item for each node
     * visited. The result includes the root. An item with a blank identifier is still added but
     * not expanded, because nothing can name it. The result set stops cycles.
     */
    private fun collectDependentsRecursive(root: DlcServerItem?): Set<DlcServerItem> {
        val result: MutableSet<DlcServerItem> = LinkedHashSet()
        if (root == null) return result
        val stack = ArrayDeque<DlcServerItem>()
        stack.add(root)
        while (!stack.isEmpty()) {
            val current = stack.removeFirst()
            if (!result.add(current)) continue

            val currentId = normalizeIdentifier(current.identifier)
            if (currentId.isBlank()) continue

            for (item in items) {
                val deps = item.dependencies ?: continue
                if (deps.isEmpty()) continue
                for (dep in deps) {
                    // A dependency matches on its normalized identifier, so "Foo" in a dependency
                    // list matches an item whose identifier is "foo".
                    if (!dep.isNullOrBlank() && normalizeIdentifier(dep) == currentId) {
                        stack.add(item)
                        break
                    }
                }
            }
        }
        return result
    }

    /**
     * Returns early until the footer exists. Apply needs at least one pending change and no
     * request in flight. Back also needs no pending change and no missing required items.
     */
    fun updateApplyState() {
        val apply = applyButton ?: return
        var dirty = false
        for (item in items) {
            val baselineValue = baseline[item.id] ?: false
            if (baselineValue != item.enabled) {
                dirty = true
                break
            }
        }
        apply.setEnabled(dirty && !applying)
        backButton?.setEnabled(!dirty && !applying && requiredMissingCount <= 0)
    }

    fun isDirty(item: DlcServerItem?): Boolean {
        if (item == null) return false
        val baselineValue = baseline[item.id] ?: false
        return baselineValue != item.enabled
    }

    /**
     * Returns an empty string for unchanged items. Changed mods get the restart wording and every
     * other type gets the reload wording.
     */
    fun getPendingSuffix(item: DlcServerItem?): String {
        if (!isDirty(item)) return ""
        return if (mapType(item?.type) == DlcType.MOD) {
            StringUtils.translate("dlc_manager.pending.restart")
        } else {
            StringUtils.translate("dlc_manager.pending.reload")
        }
    }

    /**
     * Uses the localized display names in this order: the client language code, then "en_us", then
     * the first value, then the identifier. Without localized names it uses a non-blank name, then
     * the identifier, then "".
     */
    fun resolveDisplayName(item: DlcServerItem?): String {
        if (item == null) return ""
        val displayNames = item.displayNames
        if (displayNames != null && !displayNames.isEmpty()) {
            val lang = Minecraft.m_91087_().f_91066_.f_92075_
            if (displayNames.containsKey(lang)) {
                return displayNames[lang] ?: ""
            }
            if (displayNames.containsKey("en_us")) {
                return displayNames["en_us"] ?: ""
            }
            return displayNames.values.firstOrNull() ?: item.identifier ?: ""
        }
        item.name?.let { if (!it.isBlank()) return it }
        return item.identifier ?: ""
    }

    /**
     * Sections appear in this order: tip text, preset blockers, missing direct dependencies, all
     * transitive dependencies, declared conflicts. An empty line is added before a section only
     * when something came before it, so a tooltip never starts with a blank line.
     */
    fun buildTooltipLines(font: Font, item: DlcServerItem?, maxWidth: Int): List<FormattedCharSequence> {
        val lines: MutableList<FormattedCharSequence> = ArrayList()
        val tooltip = getTooltipText(item)
        if (tooltip != null && !tooltip.isBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, tooltip, maxWidth))
        }
        val deps = collectDependencyNamesRecursive(item)
        val conflicts = item?.conflicts ?: emptyList()
        val missing = collectMissingDependencyIdentifiers(item)
        val presetBlockers = DlcPresetRuntimeState.getDlcBlockerNames(
            item?.identifier,
            Minecraft.m_91087_().f_91066_.f_92075_
        )
        if (presetBlockers.isNotEmpty()) {
            if (lines.isNotEmpty()) {
                lines.add(FormattedCharSequence.f_13691_)
            }
            for (blocker in presetBlockers) {
                val line = Component.m_237110_("dlc_manager.preset.conflict", blocker)
                    .m_130940_(ChatFormatting.DARK_RED)
                lines.addAll(font.m_92923_(line, maxWidth))
            }
        }
        if (missing.isNotEmpty()) {
            if (lines.isNotEmpty()) {
                lines.add(FormattedCharSequence.f_13691_)
            }
            val missingLabel = Component.m_237119_()
                .m_7220_(Component.m_237115_("dlc_manager.tooltip.missing_dependencies").m_130940_(ChatFormatting.RED))
                .m_130946_(":")
            lines.addAll(font.m_92923_(missingLabel, maxWidth))
            for (dep in missing) {
                lines.addAll(font.m_92923_(DlcTextFormatter.parse(resolveDisplayName(resolveDependencyItem(dep))), maxWidth))
            }
        }
        if (deps.isNotEmpty()) {
            if (lines.isNotEmpty()) {
                lines.add(FormattedCharSequence.f_13691_)
            }
            val depLabel = Component.m_237119_()
                .m_7220_(Component.m_237115_("dlc_manager.tooltip.dependencies").m_130940_(ChatFormatting.GOLD))
                .m_130946_(":")
            lines.addAll(font.m_92923_(depLabel, maxWidth))
            for (dep in deps) {
                lines.addAll(font.m_92923_(DlcTextFormatter.parse(resolveDisplayName(resolveDependencyItem(dep))), maxWidth))
            }
        }
        if (conflicts.isNotEmpty()) {
            if (lines.isNotEmpty()) {
                lines.add(FormattedCharSequence.f_13691_)
            }
            val conflictLabel = Component.m_237119_()
                .m_7220_(Component.m_237115_("dlc_manager.tooltip.conflicts").m_130940_(ChatFormatting.DARK_RED))
                .m_130946_(":")
            lines.addAll(font.m_92923_(conflictLabel, maxWidth))
            for (conflict in conflicts) {
                lines.addAll(font.m_92923_(DlcTextFormatter.parse(resolveDisplayName(resolveDependencyItem(conflict))), maxWidth))
            }
        }
        return lines
    }

    /**
     * Same language fallback as display names. Returns null when the item has no tips.
     */
    private fun getTooltipText(item: DlcServerItem?): String? {
        val tips = item?.tips
        if (tips == null || tips.isEmpty()) return null
        val lang = Minecraft.m_91087_().f_91066_.f_92075_
        if (tips.containsKey(lang)) return tips[lang]
        if (tips.containsKey("en_us")) return tips["en_us"]
        return tips.values.firstOrNull()
    }

    /**
     * A breadth-first walk over the raw dependency strings. Duplicates are detected on the string
     * as written, not normalized. Identifiers that resolve to no item are still listed but not
     * expanded. The result keeps discovery order.
     */
    private fun collectDependencyNamesRecursive(item: DlcServerItem?): List<String> {
        val deps = item?.dependencies ?: return emptyList()
        val result: MutableSet<String> = LinkedHashSet()
        val queue = ArrayDeque(deps)
        while (!queue.isEmpty()) {
            val id = queue.poll() ?: continue
            if (id.isBlank()) continue
            if (!result.add(id)) continue
            val dep = resolveDependencyItem(id)
            dep?.dependencies?.let { queue.addAll(it) }
        }
        return ArrayList(result)
    }

    /**
     * Looks only at direct dependencies and collects those that match no known item. Dependencies
     * that are known but disabled do not count here.
     */
    private fun collectMissingDependencyIdentifiers(item: DlcServerItem?): Set<String> {
        val deps = item?.dependencies ?: return emptySet()
        if (deps.isEmpty()) return emptySet()
        val missing: MutableSet<String> = LinkedHashSet()
        for (depId in deps) {
            if (depId.isNullOrBlank()) continue
            if (resolveDependencyItem(depId) == null) {
                missing.add(depId)
            }
        }
        return missing
    }

    /**
     * A breadth-first walk from the item through resolved dependencies. Every unknown or disabled
     * dependency is recorded once by normalized key. The walk goes on through enabled
     * dependencies, so a disabled dependency two levels down is also found. Visiting by normalized
     * identifier stops cycles.
     */
    private fun checkDependencies(item: DlcServerItem?): DependencyCheck {
        val check = DependencyCheck()
        if (item == null || item.dependencies == null) return check
        val visited: MutableSet<String> = LinkedHashSet()
        val queue = ArrayDeque<DlcServerItem>()
        queue.add(item)
        while (!queue.isEmpty()) {
            val current = queue.poll()
            val identifier = current?.identifier
            if (identifier.isNullOrBlank()) continue
            val currentId = normalizeIdentifier(identifier)
            if (currentId.isBlank() || !visited.add(currentId)) continue

            val deps = current.dependencies ?: continue
            for (depId in deps) {
                if (depId.isNullOrBlank()) continue
                val dep = resolveDependencyItem(depId)
                if (dep == null || !dep.enabled) {
                    val depKey = normalizeIdentifier(depId)
                    if (!check.getMissing().contains(depKey)) {
                        check.getMissing().add(depKey)
                        // For an unknown dependency, resolveDisplayName(null) gives "", so the
                        // name list keeps its position in step with the keys.
                        check.getMissingNames().add(resolveDisplayName(dep))
                    }
                    // Unknown dependencies add a key and a name but no item, so missingItems can
                    // be shorter than missing.
                    if (dep != null && !check.getMissingItems().contains(dep)) {
                        check.getMissingItems().add(dep)
                    }
                }
                if (dep != null) {
                    queue.add(dep)
                }
            }
        }
        return check
    }

    /**
     * The first pass collects the item plus all resolvable transitive dependencies as the planned
     * set. The second finds enabled items that planned items name as conflicts. The third finds
     * enabled, unplanned items that name a planned item as a conflict. Example: enabling X pulls
     * in Y, and an enabled Z declares a conflict with Y, so Z is reported.
     */
    private fun checkConflicts(item: DlcServerItem?): ConflictCheck {
        val check = ConflictCheck()
        if (item == null) return check

        val plannedIds: MutableSet<String> = LinkedHashSet()
        val visited: MutableSet<String> = LinkedHashSet()
        val queue = ArrayDeque<DlcServerItem>()
        queue.add(item)
        while (!queue.isEmpty()) {
            val current = queue.poll()
            val identifier = current?.identifier
            if (identifier.isNullOrBlank()) continue
            val currentId = normalizeIdentifier(identifier)
            if (currentId.isBlank() || !visited.add(currentId)) continue
            plannedIds.add(currentId)
            val deps = current.dependencies ?: continue
            for (depId in deps) {
                if (depId.isNullOrBlank()) continue
                val dep = resolveDependencyItem(depId)
                if (dep != null) {
                    queue.add(dep)
                }
            }
        }

        for (plannedId in plannedIds) {
            val planned = itemsByIdentifier[plannedId] ?: continue
            val conflicts = planned.conflicts ?: continue
            for (conflictId in conflicts) {
                if (conflictId.isNullOrBlank()) continue
                val conflictKey = normalizeIdentifier(conflictId)
                // A conflict that names something in the planned set is ignored, because that item
                // is being turned on anyway.
                if (conflictKey.isBlank() || plannedIds.contains(conflictKey)) continue
                val conflict = resolveDependencyItem(conflictId)
                // Only conflicts that are currently enabled are reported; disabled ones need no
                // action.
                if (conflict != null && conflict.enabled && !check.getConflicts().contains(conflictKey)) {
                    check.getConflicts().add(conflictKey)
                    check.getConflictItems().add(conflict)
                    check.getConflictNames().add(resolveDisplayName(conflict))
                }
            }
        }

        for (existing in items) {
            val identifier = existing.identifier
            if (identifier.isNullOrBlank() || !existing.enabled) continue
            val existingKey = normalizeIdentifier(identifier)
            if (existingKey.isBlank() || plannedIds.contains(existingKey)) continue
            val conflicts = existing.conflicts ?: continue
            var hit = false
            for (conflictId in conflicts) {
                if (conflictId.isNullOrBlank()) continue
                val conflictKey = normalizeIdentifier(conflictId)
                if (conflictKey.isBlank()) continue
                if (plannedIds.contains(conflictKey)) {
                    hit = true
                    break
                }
            }
            // Keyed by normalized identifier, so an item found in both directions is reported only
            // once.
            if (hit && !check.getConflicts().contains(existingKey)) {
                check.getConflicts().add(existingKey)
                check.getConflictItems().add(existing)
                check.getConflictNames().add(resolveDisplayName(existing))
            }
        }
        return check
    }

    /**
     * Null, blank and unknown identifiers all give null, which callers treat as "missing".
     */
    private fun resolveDependencyItem(depId: String?): DlcServerItem? {
        if (depId == null || depId.isBlank()) return null
        val key = normalizeIdentifier(depId)
        if (key.isBlank()) return null
        return itemsByIdentifier[key]
    }

    /**
     * Sends only the items whose state differs from baseline, as new objects carrying just the id
     * and enabled state. The request runs off the client thread, and its result is handled back on
     * the client thread through execute. If the request fails or is refused, the baseline stays as
     * it was, so the items remain pending and Apply is enabled again.
     */
    private fun applyChanges() {
        if (applying) return
        applying = true
        updateApplyState()
        val changed: MutableList<DlcServerItem> = ArrayList()
        for (item in items) {
            val baselineValue = baseline[item.id] ?: false
            if (baselineValue != item.enabled) {
                val copy = DlcServerItem()
                copy.id = item.id
                copy.enabled = item.enabled
                changed.add(copy)
            }
        }
        val future = java.util.concurrent.CompletableFuture.supplyAsync { applyRemoteChanges(changed) }
        future.whenComplete { response, _ ->
            Minecraft.m_91087_().execute {
                applying = false
                // Only on success does the current state become the new baseline. With presets on,
                // their statuses are pushed to the runtime and the snapshot is replaced, so Back
                // no longer rolls them back.
                if (response != null && response.ok) {
                    for (item in items) {
                        baseline[item.id] = item.enabled
                    }
                    if (DlcConfig.isPresetFuncOn()) {
                        syncPresetStatusFromItems()
                        updatePresetSnapshot()
                    }
                }
                updateApplyState()
                if (response != null && response.ok && response.requiresRestart) {
                    promptServerRestart()
                }
            }
        }
    }

    /**
     * Any exception is turned into null, which applyChanges handles the same way as a refused
     * request.
     */
    private fun applyRemoteChanges(changes: List<DlcServerItem>): DlcServerConnection.ApplyResponse? {
        return try {
            DlcServerConnection.applyChangesWithResponse(entry, 8000, changes)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Yes starts the restart in the background. A false result or an exception posts a
     * notification on the client thread. Both buttons return to this screen at once without
     * waiting for the restart.
     */
    private fun promptServerRestart() {
        Minecraft.m_91087_().m_91152_(ConfirmScreen(
            { result: Boolean ->
                if (result) {
                    java.util.concurrent.CompletableFuture.runAsync {
                        val restarted = try {
                            DlcServerConnection.restartServer(entry, 8000)
                        } catch (e: Exception) {
                            false
                        }
                        if (!restarted) {
                            Minecraft.m_91087_().execute {
                                DlcScreenCompat.addOrUpdatePeriodicNotification(
                                    Minecraft.m_91087_().m_91300_(),
                                    Component.m_237115_("dlc_manager.server.restart_failed"),
                                    Component.m_237119_()
                                )
                            }
                        }
                    }
                }
                Minecraft.m_91087_().m_91152_(this)
            },
            Component.m_237115_("dlc_manager.server.restart_title"),
            Component.m_237115_("dlc_manager.server.restart_prompt")
        ))
    }

    /**
     * Feature off: runtime preset state and local tracking are cleared, and item states are left
     * alone. Otherwise, enabled presets build a set to enable and a set to disable, the disable
     * set is widened with conflicts and dependents, disable wins over enable, and items forced
     * before but not now are reset to baseline. Example: preset P enables {a,b} and conflicts with
     * {c}, and d depends on c, so a and b go on while c and d go off.
     */
    private fun applyPresetOverrides() {
        if (!DlcConfig.isPresetFuncOn()) {
            DlcPresetRuntimeState.clearAll()
            presetAppliedIdentifiers.clear()
            presetStatusById.clear()
            return
        }
        // Presets are loaded lazily the first time the runtime state is empty.
        if (DlcPresetRuntimeState.getPresets().isEmpty()) {
            DlcPresetRuntimeState.reload()
        }
        val entries = DlcPresetRuntimeState.getPresets()
        val enabledPresets = DlcPresetRuntimeState.getEnabledPresetIds()
        // Statuses are worked out from item states before this run changes them; the PART check
        // below relies on that.
        updatePresetStatusFromItems()
        // With no active presets, anything a preset set earlier returns to the state the server
        // reported, as in the fallback at the end of this method.
        if (enabledPresets.isEmpty() || entries.isEmpty()) {
            // Items a preset forced earlier are reset to the server state when no preset is active
            // any more.
            if (presetAppliedIdentifiers.isNotEmpty()) {
                for (identifier in presetAppliedIdentifiers) {
                    getItemByIdentifier(identifier)?.let { it.enabled = baseline[it.id] ?: false }
                }
                presetAppliedIdentifiers.clear()
            }
            return
        }
        val byId: MutableMap<String, DlcPresetEntry> = HashMap()
        for (presetEntry in entries) {
            val id = presetEntry.getId()
            if (id != null) {
                byId[id] = presetEntry
            }
        }
        val desiredEnable: MutableSet<String> = LinkedHashSet()
        var desiredDisable: MutableSet<String> = LinkedHashSet()
        val enableCache: MutableMap<String, Set<String>> = LinkedHashMap()
        val conflictCache: MutableMap<String, Set<String>> = LinkedHashMap()
        for (id in enabledPresets) {
            val preset = byId[id] ?: continue
            // For a PART preset only identifiers that are already enabled are kept, so a partly
            // active preset holds what is on without turning on the rest.
            val partial = preset.getStatus() == DlcPresetStatus.PART
            val enables = resolvePresetEnableIdentifiers(preset.getId(), byId, enableCache, LinkedHashSet())
            for (enable in enables) {
                val key = normalizeIdentifier(enable)
                if (key.isBlank()) continue
                if (partial) {
                    val item = getItemByIdentifier(key)
                    if (item != null && item.enabled) {
                        desiredEnable.add(key)
                    }
                } else {
                    desiredEnable.add(key)
                }
            }
            val conflicts = resolvePresetConflictIdentifiers(
                preset.getId(),
                byId,
                enableCache,
                conflictCache,
                LinkedHashSet(),
                LinkedHashSet()
            )
            for (conflict in conflicts) {
                val key = normalizeIdentifier(conflict)
                if (key.isBlank()) continue
                desiredDisable.add(key)
            }
        }
        // Conflicts declared by the items to be enabled are added to the disable set.
        desiredDisable.addAll(collectInfoConflicts(desiredEnable))
        // Dependents of every disabled identifier are disabled too, so nothing stays on without a
        // dependency it needs.
        desiredDisable = expandDisabledByDependents(desiredDisable).toMutableSet()
        // When one identifier is both wanted and in conflict, it stays off.
        desiredEnable.removeAll(desiredDisable)
        val desiredAll: MutableSet<String> = LinkedHashSet(desiredEnable)
        desiredAll.addAll(desiredDisable)
        // Despite the name, these identifiers are reset to their baseline value rather than forced
        // off.
        val toDisable: MutableSet<String> = LinkedHashSet(presetAppliedIdentifiers)
        toDisable.removeAll(desiredAll)
        for (identifier in desiredEnable) {
            val item = getItemByIdentifier(identifier)
            if (item != null) {
                item.enabled = true
            }
        }
        for (identifier in desiredDisable) {
            val item = getItemByIdentifier(identifier)
            if (item != null) {
                item.enabled = false
            }
        }
        for (identifier in toDisable) {
            val item = getItemByIdentifier(identifier)
            if (item != null) {
                item.enabled = baseline[item.id] ?: false
            }
        }
        presetAppliedIdentifiers.clear()
        presetAppliedIdentifiers.addAll(desiredAll)
    }

    /**
     * Collects only the conflicts that items in the set declare, leaving out targets that are also
     * in the set. Items that themselves declare a conflict with the set are not checked here.
     */
    private fun collectInfoConflicts(enabledIdentifiers: Set<String>): Set<String> {
        val result: MutableSet<String> = LinkedHashSet()
        if (enabledIdentifiers.isEmpty()) return result
        for (identifier in enabledIdentifiers) {
            if (identifier.isBlank()) continue
            val item = getItemByIdentifier(identifier) ?: continue
            val conflicts = item.conflicts ?: continue
            if (conflicts.isEmpty()) continue
            for (conflict in conflicts) {
                val key = normalizeIdentifier(conflict)
                if (key.isBlank()) continue
                if (enabledIdentifiers.contains(key)) continue
                result.add(key)
            }
        }
        return result
    }

    /**
     * Returns the input identifiers as given plus the normalized identifiers of all their
     * transitive dependents. An identifier that matches no item is kept but adds no dependents.
     */
    private fun expandDisabledByDependents(disabledIdentifiers: Set<String>): Set<String> {
        val expanded: MutableSet<String> = LinkedHashSet()
        if (disabledIdentifiers.isEmpty()) return expanded
        val queue = ArrayDeque<DlcServerItem>()
        for (identifier in disabledIdentifiers) {
            if (identifier.isBlank()) continue
            expanded.add(identifier)
            getItemByIdentifier(identifier)?.let(queue::add)
        }
        while (!queue.isEmpty()) {
            val current = queue.poll()
            val currentIdentifier = current?.identifier
            if (currentIdentifier.isNullOrBlank()) continue
            for (dependent in collectDependentsRecursive(current)) {
                val dependentIdentifier = dependent.identifier
                if (dependentIdentifier.isNullOrBlank()) continue
                val key = normalizeIdentifier(dependentIdentifier)
                if (key.isBlank()) continue
                if (expanded.add(key)) {
                    queue.add(dependent)
                }
            }
        }
        return expanded
    }

    /**
     * Re-runs overrides and then rebuilds the whole view in the same order initGui uses, finishing
     * with the Apply/Back state.
     */
    fun refreshAfterPresetChange() {
        applyPresetOverrides()
        rebuildRows()
        reCreateListWidget()
        updateListLayout()
        updateApplyState()
    }

    /**
     * Recomputes all statuses on every call. Blank or unknown preset ids report OFF.
     */
    fun getPresetStatus(presetId: String?): DlcPresetStatus {
        if (presetId.isNullOrBlank()) return DlcPresetStatus.OFF
        updatePresetStatusFromItems()
        return presetStatusById.getOrDefault(presetId, DlcPresetStatus.OFF)
    }

    /**
     * A preset that is not enabled is OFF. An enabled preset whose resolved identifiers all map to
     * enabled items is ON, otherwise PART; an enabled preset with an empty list is ON. The shared
     * map is returned, not a copy.
     */
    private fun updatePresetStatusFromItems(): Map<String, DlcPresetStatus> {
        presetStatusById.clear()
        if (!DlcConfig.isPresetFuncOn()) {
            return presetStatusById
        }
        val entries = DlcPresetRuntimeState.getPresets()
        val enabledPresets = DlcPresetRuntimeState.getEnabledPresetIds()
        val byId: MutableMap<String, DlcPresetEntry> = LinkedHashMap()
        for (entry in entries) {
            val id = entry.getId()
            if (!id.isNullOrBlank()) {
                byId[id] = entry
            }
        }
        val enableCache: MutableMap<String, Set<String>> = LinkedHashMap()
        for (entry in entries) {
            val status = if (enabledPresets.contains(entry.getId())) {
                var allEnabled = true
                for (identifier in resolvePresetEnableIdentifiers(entry.getId(), byId, enableCache, LinkedHashSet())) {
                    if (identifier.isNullOrBlank()) continue
                    val item = resolveDependencyItem(identifier)
                    if (item == null || !item.enabled) {
                        allEnabled = false
                        break
                    }
                }
                if (allEnabled) DlcPresetStatus.ON else DlcPresetStatus.PART
            } else {
                DlcPresetStatus.OFF
            }
            entry.getId()?.let { presetStatusById[it] = status }
        }
        return presetStatusById
    }

    /**
     * Expands preset references recursively and memoizes each result by preset id. The stack
     * catches cycles: a reference back to a preset still being resolved adds nothing. Plain tokens
     * are kept trimmed but not normalized. Example: P enables "x" and "preset:Q", and Q enables
     * "y", so P gives {x, y}.
     */
    private fun resolvePresetEnableIdentifiers(
        presetId: String?,
        byId: Map<String, DlcPresetEntry>,
        cache: MutableMap<String, Set<String>>,
        stack: MutableSet<String>
    ): Set<String> {
        if (presetId.isNullOrBlank()) return emptySet()
        cache[presetId]?.let { return it }
        if (!stack.add(presetId)) return emptySet()
        val preset = byId[presetId] ?: run {
            stack.remove(presetId)
            return emptySet()
        }

        val result: MutableSet<String> = LinkedHashSet()
        for (token in preset.getEnable()) {
            val value = token.trim()
            if (value.isBlank()) continue
            val refPresetId = resolvePresetReference(value, byId)
            if (refPresetId != null) {
                result.addAll(resolvePresetEnableIdentifiers(refPresetId, byId, cache, stack))
            } else {
                result.add(value)
            }
        }
        stack.remove(presetId)
        val unmodifiable = Collections.unmodifiableSet(LinkedHashSet(result))
        cache[presetId] = unmodifiable
        return unmodifiable
    }

    /**
     * Plain tokens are kept as conflicts. A referenced preset adds its enable list, not its own
     * conflicts. Example: P conflicts with "preset:Q", and Q enables {y}, so P's conflicts are
     * {y}. The two stacks guard this method and the enable expansion separately.
     */
    private fun resolvePresetConflictIdentifiers(
        presetId: String?,
        byId: Map<String, DlcPresetEntry>,
        enableCache: MutableMap<String, Set<String>>,
        conflictCache: MutableMap<String, Set<String>>,
        stack: MutableSet<String>,
        enableStack: MutableSet<String>
    ): Set<String> {
        if (presetId.isNullOrBlank()) return emptySet()
        conflictCache[presetId]?.let { return it }
        if (!stack.add(presetId)) return emptySet()
        val preset = byId[presetId] ?: run {
            stack.remove(presetId)
            return emptySet()
        }

        val result: MutableSet<String> = LinkedHashSet()
        for (token in preset.getConflicts()) {
            val value = token.trim()
            if (value.isBlank()) continue
            val refPresetId = resolvePresetReference(value, byId)
            if (refPresetId != null) {
                result.addAll(resolvePresetEnableIdentifiers(refPresetId, byId, enableCache, enableStack))
            } else {
                result.add(value)
            }
        }
        stack.remove(presetId)
        val unmodifiable = Collections.unmodifiableSet(LinkedHashSet(result))
        conflictCache[presetId] = unmodifiable
        return unmodifiable
    }

    /**
     * The "preset:" prefix, matched without regard to case, forces a preset lookup. A bare token
     * counts as a preset only when it names one and matches no DLC identifier. Example: if "foo"
     * is both a preset and an item, "foo" means the item and "preset:foo" means the preset.
     */
    private fun resolvePresetReference(token: String?, byId: Map<String, DlcPresetEntry>): String? {
        if (token.isNullOrBlank()) return null
        var value = token.trim()
        var forcedPreset = false
        if (value.regionMatches(0, PRESET_REF_PREFIX, 0, PRESET_REF_PREFIX.length, ignoreCase = true)) {
            forcedPreset = true
            value = value.substring(PRESET_REF_PREFIX.length).trim()
            if (value.isBlank()) return null
        }
        val presetId = findPresetId(value, byId) ?: return null
        if (!forcedPreset) {
            val isDlcId = getItemByIdentifier(value) != null
            if (isDlcId) return null
        }
        return presetId
    }

    /**
     * An exact id key wins. After that, the first entry whose id or file name matches without
     * regard to case is used, in map iteration order.
     */
    private fun findPresetId(value: String, byId: Map<String, DlcPresetEntry>): String? {
        val exact = byId[value]
        if (exact?.getId().isNullOrBlank().not()) {
            return exact?.getId()
        }
        for (entry in byId.values) {
            val id = entry.getId()
            if (id.isNullOrBlank()) continue
            if (id.equals(value, ignoreCase = true)) {
                return id
            }
            val fileName = entry.getFileName()
            if (!fileName.isNullOrBlank() && fileName.equals(value, ignoreCase = true)) {
                return id
            }
        }
        return null
    }

    /**
     * Pushes the statuses worked out from current item states into the shared runtime preset
     * state.
     */
    private fun syncPresetStatusFromItems() {
        val statuses = updatePresetStatusFromItems()
        DlcPresetRuntimeState.syncStatusFromExternal(statuses)
    }

    /**
     * Only the first call takes a snapshot. After that it is replaced only by a successful apply.
     */
    private fun capturePresetSnapshot() {
        if (presetSnapshotCaptured) return
        updatePresetSnapshot()
    }

    private fun updatePresetSnapshot() {
        presetSnapshot.clear()
        if (DlcConfig.isPresetFuncOn()) {
            presetSnapshot.addAll(DlcPresetRuntimeState.getEnabledPresetIds())
        }
        presetSnapshotCaptured = true
    }

    /**
     * Compares the two sets of enabled preset ids, so any preset turned on or off counts as a
     * change.
     */
    private fun hasPresetChanges(): Boolean {
        if (!DlcConfig.isPresetFuncOn()) return false
        if (!presetSnapshotCaptured) return false
        return DlcPresetRuntimeState.getEnabledPresetIds() != presetSnapshot
    }

    /**
     * REMOTE_PROMPTED is shared by all instances and keyed by the server entry key. Once a server
     * has been prompted, later screens for it skip the automatic prompt until it reports zero
     * missing items, which clears the key.
     */
    private fun promptRemoteDownloadIfMissing() {
        if (remoteMissingCount <= 0) {
            REMOTE_PROMPTED.remove(getPromptKey())
            return
        }
        if (promptedRemoteDownload || REMOTE_PROMPTED.contains(getPromptKey())) return
        promptedRemoteDownload = true
        REMOTE_PROMPTED.add(getPromptKey())
        startRemoteDownload()
    }

    private fun getPromptKey(): String {
        // Without an entry the key is "", so every screen that has no entry shares one prompt
        // flag.
        return entry?.getKey() ?: ""
    }

    private fun startRemoteDownload() {
        Minecraft.m_91087_().m_91152_(DlcServerRemoteDownloadScreen(this, entry))
    }

    /**
     * Fetches in the background and applies the result on the client thread. A null result keeps
     * the current data. Otherwise setInfo resets items and baseline, which drops unapplied
     * toggles, and the list is rebuilt.
     */
    fun refreshServerInfo() {
        val future = java.util.concurrent.CompletableFuture.supplyAsync { fetchInfo(entry) }
        future.whenComplete { info, _ ->
            Minecraft.m_91087_().execute {
                if (info != null) {
                    setInfo(info)
                    rebuildRows()
                    reCreateListWidget()
                    updateListLayout()
                }
            }
        }
    }

    /**
     * Exceptions become null, so a failed fetch leaves the screen as it was.
     */
    private fun fetchInfo(entry: DlcServerEntry?): DlcServerInfo? {
        return try {
            DlcServerConnection.fetchServerInfo(entry, 5000)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The widget is resized and re-initialized before the scroll restore, so the scrollbar's
     * maximum matches the new rows.
     */
    private fun updateListLayout() {
        setListPosition(18, getListTop())
        getListWidget()?.let {
            it.setSize(getBrowserWidth(), getBrowserHeight())
            it.initGui()
        }
        restoreListScroll()
    }

    private fun getListTop(): Int {
        return 34
    }

    private fun getFooterTop(): Int {
        return f_96544_ - 36
    }

    override fun rememberReturnPosition() {
        rememberListScroll()
    }

    /**
     * A return inside the lambda leaves the method, so nothing is saved when the widget has no
     * scrollbar.
     */
    private fun rememberListScroll() {
        getListWidget()?.let {
            if (it.getScrollbar() == null) return
            savedScrollOffset = it.getScrollbar()!!.getValue()
            savedScrollFilter = activeFilter
            restoreScrollPending = true
        }
    }

    /**
     * Restores at most once per save. If the filter changed in between, the save is dropped. The
     * offset is clamped to the current maximum, because the rebuilt list may be shorter.
     */
    private fun restoreListScroll() {
        if (!restoreScrollPending) {
            return
        }
        getListWidget()?.let {
            if (it.getScrollbar() == null) return
            if (savedScrollFilter != activeFilter) {
                restoreScrollPending = false
                return
            }
            val scrollBar: GuiScrollBar = it.getScrollbar()!!
            scrollBar.setValue(min(savedScrollOffset, scrollBar.getMaxValue()))
            restoreScrollPending = false
        }
    }

    /**
     * Draws the title followed by a version that is "base+dlc", either part alone, or nothing. For
     * example, base "1.2" with dlc "3" shows "1.2+3". It also repositions the required and missing
     * buttons each frame: they start 8 past the text and are clamped so both fit left of the right
     * edge minus 10.
     */
    private fun renderTitle(guiGraphics: GuiGraphics) {
        val title = StringUtils.translate("dlc_manager.server.title")
        val base = serverBaseVersion
        val dlc = serverDlcVersion
        var version = ""
        if (!base.isNullOrBlank() || !dlc.isNullOrBlank()) {
            version = when {
                dlc.isNullOrBlank() -> base ?: ""
                base.isNullOrBlank() -> dlc ?: ""
                else -> "$base+$dlc"
            }
        }
        val titleX = 8
        val titleY = 6
        guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, title, titleX, titleY, 0xFFFFFF, false)
        if (!version.isBlank()) {
            val titleWidth: Int = Minecraft.m_91087_().f_91062_.m_92895_(title)
            guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, version, titleX + titleWidth + 6, titleY, 0xC8C8C8, false)
        }
        val textWidth = Minecraft.m_91087_().f_91062_.m_92895_(title) +
            (if (version.isBlank()) 0 else 6 + Minecraft.m_91087_().f_91062_.m_92895_(version))
        val nextX = titleX + textWidth + 8
        val showRequired = shouldShowRequiredButton()
        requiredButton?.let {
            if (!showRequired) {
                it.setEnabled(false)
                it.setX(-9999)
                it.setY(-9999)
            } else {
                it.setEnabled(true)
                // Space for the missing button and its 6-pixel gap is reserved. Example: with a
                // right edge of 400, required width 80 and missing width 70, maxX is
                // 400−10−80−76=234, so a nextX of 120 stays at 120.
                val maxX = f_96543_ - 10 - it.getWidth() - (missingButton?.let { btn -> btn.getWidth() + 6 } ?: 0)
                it.setX(min(nextX, max(titleX, maxX)))
                it.setY(2)
            }
        }
        missingButton?.let {
            // The missing button follows the required button when that button is shown; otherwise
            // it takes the spot right after the title.
            val baseX = if (showRequired && requiredButton != null) requiredButton!!.getX() + requiredButton!!.getWidth() + 6 else nextX
            val missMax = f_96543_ - 10 - it.getWidth()
            it.setX(min(baseX, max(titleX, missMax)))
            it.setY(2)
        }
    }

    /**
     * The required button is shown when the server has required entries or reports missing
     * required items.
     */
    private fun shouldShowRequiredButton(): Boolean {
        return hasRequiredEntries || requiredMissingCount > 0
    }

    /**
     * The active choice is shown in brackets; the "all" entry counts as active only when no filter
     * is set.
     */
    private fun getFilterLabel(type: DlcType?): String {
        val active = (type == null && activeFilter == null) || (type != null && type == activeFilter)
        val base = if (type == null) StringUtils.translate("dlc_manager.filter.all") else StringUtils.translate(type.getDisplayKey())
        return if (active) "[$base]" else base
    }

    /**
     * The TreeMap keeps folder keys in natural String order. A null or blank path goes into the
     * "__root__" bucket.
     */
    private fun groupByRelativeFolder(items: List<DlcServerItem>): Map<String, MutableList<DlcServerItem>> {
        val grouped: MutableMap<String, MutableList<DlcServerItem>> = TreeMap()
        for (item in items) {
            val rel = if (item.path.isNullOrBlank()) "__root__" else item.path
            grouped.getOrPut(rel) { ArrayList() }.add(item)
        }
        return grouped
    }

    private fun resolvePathLabel(raw: String): String {
        if ("__root__" == raw) {
            return StringUtils.translate("dlc_manager.group.root")
        }
        return raw
    }

    /**
     * Parallel lists for the missing dependencies: normalized keys, display names, and the known
     * items only.
     */
    private class DependencyCheck {
        private val missing: MutableList<String> = ArrayList()

        private val missingNames: MutableList<String> = ArrayList()

        private val missingItems: MutableList<DlcServerItem> = ArrayList()
        fun getMissing(): MutableList<String> { return missing }
        fun getMissingNames(): MutableList<String> { return missingNames }
        fun getMissingItems(): MutableList<DlcServerItem> { return missingItems }
    }

    /**
     * All three lists are always added to together, so each index refers to the same conflict.
     */
    private class ConflictCheck {
        private val conflicts: MutableList<String> = ArrayList()

        private val conflictNames: MutableList<String> = ArrayList()

        private val conflictItems: MutableList<DlcServerItem> = ArrayList()
        fun getConflicts(): MutableList<String> { return conflicts }
        fun getConflictNames(): MutableList<String> { return conflictNames }
        fun getConflictItems(): MutableList<DlcServerItem> { return conflictItems }
    }

    /**
     * Switching the filter rebuilds the rows and the widget, updates the labels and then the
     * layout. The scroll is then forced to the top, which replaces any saved position restored
     * during layout.
     */
    private inner class FilterButtonListener(private val filter: DlcType?) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            activeFilter = filter
            rebuildRows()
            reCreateListWidget()
            updateFilterButtons()
            updateListLayout()
            getListWidget()?.getScrollbar()?.setValue(0)
        }
    }

    private class SimpleButtonListener(private val action: Runnable) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            action.run()
        }
    }

    companion object {
        /**
         * Lives in the companion, so it outlasts individual screens and is shared by every
         * instance.
         */
        private val REMOTE_PROMPTED = HashSet<String>()

        private const val PRESET_REF_PREFIX = "preset:"

        /**
         * Null becomes "" and other values are trimmed and lowercased with the root locale.
         * Callers treat a blank result as "no identifier".
         */
        private fun normalizeIdentifier(identifier: String?): String {
            if (identifier == null) return ""
            return identifier.trim().lowercase(Locale.ROOT)
        }

        /**
         * Substring checks run first, so any type text containing "datapack", "resourcepack" or
         * "tacz" maps directly. After that, short ids or enum names are matched without regard to
         * case. Null gives null, and callers turn it into UNKNOWN. Examples: "Resource_Pack"
         * becomes RESOURCE_PACK, "other" becomes UNKNOWN, and "dlcpack" also becomes UNKNOWN,
         * because DLC_PACK is skipped in the loop.
         */
        private fun mapType(type: String?): DlcType? {
            if (type == null) return null
            val lower = type.lowercase(Locale.ROOT)
            if (lower.contains("datapack") || lower == "data_pack" || lower == "data") return DlcType.DATA_PACK
            if (lower.contains("resourcepack") || lower == "resource_pack" || lower == "resource") return DlcType.RESOURCE_PACK
            if (lower.contains("tacz")) return DlcType.TACZ_PACK
            if (lower == "mods" || lower == "mod") return DlcType.MOD
            for (dlcType in DlcType.values()) {
                if (dlcType == DlcType.DLC_PACK) continue
                val id = when (dlcType) {
                    DlcType.MOD -> "mod"
                    DlcType.RESOURCE_PACK -> "resource"
                    DlcType.DATA_PACK -> "data"
                    DlcType.TACZ_PACK -> "tacz"
                    DlcType.DLC_PACK -> "dlcpack"
                    DlcType.UNKNOWN -> "other"
                }
                if (id.equals(type, ignoreCase = true) || dlcType.name.equals(type, ignoreCase = true)) {
                    return dlcType
                }
            }
            return DlcType.UNKNOWN
        }
    }
}
