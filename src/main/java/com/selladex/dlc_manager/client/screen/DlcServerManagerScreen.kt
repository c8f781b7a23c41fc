/*
 * Shows and edits the DLC items of one remote server. The constructor passes the given info to
 * setInfo, which copies the items and records each one's enabled state as the baseline. It then
 * builds the version header and the grouped row list, and lets enabled presets override the items.
 * Initialising and resizing both call rebuildUi, which lays out the top tab row and the server
 * tab's action buttons; rendering draws the panel, the title, the header line and the active tab.
 * Edits are measured against the baseline: applyChanges sends only the differing items, and a
 * successful reply moves the baseline to the current state. Server calls run through
 * CompletableFuture, and their results are handed back with Minecraft.execute, so flags, items and
 * baseline are updated from results on the client thread.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.preset.DlcPresetEntry
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.server.DlcServerCache
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerItem
import com.selladex.dlc_manager.client.server.DlcServerList
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

import java.util.ArrayDeque
import java.util.EnumMap
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.CompletableFuture

import kotlin.math.roundToInt

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * parent is what the back button returns to. entry may be null, and then openConfig and
 * connectSelected return without acting. A null info gives an empty item list and no header line.
 * startTab defaults to SERVERS. openedFromIngame adds a return-to-game button and is passed on to
 * the manager screen that connectSelected opens.
 */
class DlcServerManagerScreen @JvmOverloads constructor(
    private val parent: Screen?,
    private val entry: DlcServerEntry?,
    info: DlcServerInfo?,
    startTab: Tab? = null,
    private val openedFromIngame: Boolean = false
) : DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.server.title")) {
    /**
     * The live item list: toggles, presets and enable/disable-all change the enabled flags here,
     * and each setInfo call replaces its contents.
     */
    private var items: MutableList<DlcServerItem> = ArrayList()
    /**
     * Item id to enabled state as last confirmed by the server. An id with no entry counts as
     * false when updateApplyState and applyChanges compare against it.
     */
    private val baseline: MutableMap<String, Boolean> = HashMap()
    /**
     * Flattened rows: a header row followed by that type's items, or, under a filter, the items
     * only. scrollIndex counts positions in this list.
     */
    private val displayEntries: MutableList<DisplayEntry> = ArrayList()
    private var scrollIndex = 0

    private var applyButton: Button? = null
    private var backButton: Button? = null
    private var presetButton: Button? = null
    private var packButton: Button? = null
    private var enableAllButton: Button? = null
    private var disableAllButton: Button? = null
    /**
     * Set when an apply starts and cleared in the completion callback; while set, a second apply
     * returns at once and Apply and Back stay off. It is volatile, so every thread reads the
     * latest write.
     */
    @Volatile
    private var applying = false
    /**
     * Null when both versions are blank; otherwise the non-blank one, or "base+dlc" when both are
     * present, e.g. "1.2" and "3" give "1.2+3".
     */
    private var headerLine: String? = null
    /**
     * Null shows every type under its own header; a type shows only that type's items, with no
     * header.
     */
    private var activeFilter: DlcType? = null
    private var filterAllButton: Button? = null
    private val filterButtons: MutableMap<DlcType, Button> = EnumMap(
        DlcType::class.java)

    private var servers: MutableList<DlcServerEntry> = ArrayList()
    private var serverScrollIndex = 0
    /**
     * Index into servers of the entry remembered as last selected, or -1 when no key was stored or
     * none matched.
     */
    private var serverSelectedIndex = -1
    private var pushButton: Button? = null
    private var rconButton: Button? = null
    private var filesButton: Button? = null
    private var updateManagerButton: Button? = null
    private var returnToGameButton: Button? = null
    @Volatile
    private var connecting = false
    /**
     * Saved on each frame before anything is drawn, so row hover tests during drawing can use it.
     */
    private var lastMouseY = 0
    private var activeTab: Tab = startTab ?: Tab.SERVERS
    private var tabDlc: Button? = null
    private var tabServers: Button? = null
    private var configButton: Button? = null
    private var draggingDlcScroll = false
    /**
     * Distance in pixels from the top of the scroll thumb to the point where it was grabbed, so
     * that dragging does not make the thumb jump.
     */
    private var dlcScrollDragOffset = 0
    private var remoteMissingCount = 0
    /**
     * Any value above zero keeps the back button off, whatever else updateApplyState finds.
     */
    private var requiredMissingCount = 0
    /**
     * Makes the remote-download prompt appear at most once for each instance of this screen.
     */
    private var promptedRemoteDownload = false
    /**
     * The raw version strings are kept, besides headerLine, so that buildInfoSnapshot can pass
     * them on unchanged.
     */
    private var serverBaseVersion = ""
    private var serverDlcVersion = ""

    /**
     * SERVERS is the only constant, so activeTab always holds SERVERS.
     */
    enum class Tab {
        SERVERS
    }

    /**
     * A row is either a header, with a label and no item, or an item row, with an item and no
     * label. The private constructor makes the two factories the only way to build one.
     */
    private class DisplayEntry private constructor(
        val header: Boolean,
        val label: Component?,
        val item: DlcServerItem?
    ) {
        companion object {
            fun header(label: Component): DisplayEntry {
                return DisplayEntry(true, label, null)
            }

            fun item(item: DlcServerItem): DisplayEntry {
                return DisplayEntry(false, null, item)
            }
        }
    }

    init {
        setInfo(info)
    }

    /**
     * The order matters: items and baseline are filled first, and only then does
     * applyPresetOverrides change enabled flags. So preset changes differ from the baseline and
     * show up as pending changes that Apply can send. Null fields fall back to an empty list,
     * empty strings and zero counts.
     */
    private fun setInfo(info: DlcServerInfo?) {
        items.clear()
        baseline.clear()
        items.addAll(info?.items ?: emptyList())
        for (item in items) {
            baseline[item.id] = item.enabled
        }
        val base = info?.baseVersion
        val dlc = info?.dlcVersion
        serverBaseVersion = base ?: ""
        serverDlcVersion = dlc ?: ""
        remoteMissingCount = info?.remoteMissing ?: 0
        requiredMissingCount = info?.requiredMissing ?: 0
        val baseBlank = base.isNullOrBlank()
        val dlcBlank = dlc.isNullOrBlank()
        headerLine =
            if (baseBlank && dlcBlank) {
                null
            } else if (dlcBlank) {
                base
            } else if (baseBlank) {
                dlc
            } else {
                "$base+$dlc"
            }
        rebuildDisplayEntries()
        applyPresetOverrides()
    }

    /**
     * Builds every widget through rebuildUi, the same path a resize takes.
     */
    override fun m_7856_() {
        rebuildUi()
    }

    /**
     * Does nothing after the first prompt or when nothing is missing. Both answers reopen this
     * screen first; accepting then opens the download screen on top, with this screen as its
     * parent.
     */
    private fun promptRemoteDownloadIfMissing() {
        if (promptedRemoteDownload || remoteMissingCount <= 0) {
            return
        }
        promptedRemoteDownload = true
        val title = Component.m_237110_(
            "dlc_manager.server.remote_missing_title",
            remoteMissingCount
        )
        val desc = Component.m_237115_("dlc_manager.server.remote_missing_desc")
        Minecraft.m_91087_().m_91152_(
            ConfirmScreen(
                { accepted: Boolean ->
                    Minecraft.m_91087_().m_91152_(this)
                    if (accepted) {
                        startRemoteDownload()
                    }
                },
                title,
                desc,
                Component.m_237115_("dlc_manager.server.remote_missing_confirm"),
                Component.m_237115_("gui.cancel")
            )
        )
    }

    /**
     * Builds the tab row first, then the server tab buttons, on every init and resize.
     */
    private fun rebuildUi() {
        m_169413_()
        initTabs()
        initServerTab()
    }

    /**
     * Lays out the buttons from right to left, starting 2 px inside the right edge with gaps of 6.
     * Each width is the text width plus 12, with a minimum of 60, 60 or 48. Example with a screen
     * width of 400: right = 398; a 40 px config label gives a width of 60 and x = 338; servers
     * then sits at x = 272, and a 30 px DLC label gives a width of 48 and x = 218.
     */
    private fun initTabs() {
        val right = f_96543_ - 2
        val y = 0
        val tabHeight = 14
        val gap = 6

        val configWidth = Math.max(60, f_96547_.m_92852_(Component.m_237115_("dlc_manager.server.config")) + 12)
        val configX = right - configWidth
        configButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.server.config")
        ) { openConfig() }
            .m_252987_(configX, y, configWidth, tabHeight)
            .m_253136_()
        val serverWidth = Math.max(60, f_96547_.m_92852_(Component.m_237115_("dlc_manager.server.tab.servers")) + 12)
        val serverX = configX - gap - serverWidth
        tabServers = Button.m_253074_(
            Component.m_237115_("dlc_manager.server.tab.servers")
        ) { openTab(Tab.SERVERS) }
            .m_252987_(serverX, y, serverWidth, tabHeight)
            .m_253136_()
        val dlcWidth = Math.max(48, f_96547_.m_92852_(Component.m_237115_("dlc_manager.server.tab.dlc")) + 12)
        val dlcX = serverX - gap - dlcWidth
        tabDlc = Button.m_253074_(
            Component.m_237115_("dlc_manager.server.tab.dlc")
        ) { openDlcPage() }
            .m_252987_(dlcX, y, dlcWidth, tabHeight)
            .m_253136_()
        m_142416_(tabDlc)
        m_142416_(tabServers)
        m_142416_(configButton)
        updateTabStates()
    }

    /**
     * The DLC tab's f_93623_ is always true. The servers tab's f_93623_ is false while SERVERS is
     * active, which with a single tab is every time.
     */
    private fun updateTabStates() {
        if (tabDlc != null) {
            tabDlc!!.f_93623_ = true
        }
        if (tabServers != null) {
            tabServers!!.f_93623_ = activeTab != Tab.SERVERS
        }
    }

    /**
     * Does nothing when the tab is already active; switching to SERVERS reloads the stored server
     * list before the widgets are rebuilt.
     */
    private fun openTab(tab: Tab) {
        if (activeTab == tab) {
            return
        }
        activeTab = tab
        if (activeTab == Tab.SERVERS) {
            loadServers()
        }
        rebuildUi()
    }

    /**
     * When the parent is itself a DlcServerMaLiLibScreen, its root parent is used instead, so
     * moving between the two screens does not lengthen the parent chain. The new screen receives a
     * snapshot of the current state.
     */
    private fun openDlcPage() {
        var rootParent: Screen? = parent
        if (parent is DlcServerMaLiLibScreen) {
            val root = parent.getRootParent()
            if (root != null) {
                rootParent = root
            }
        }
        Minecraft.m_91087_().m_91152_(
            DlcServerMaLiLibScreen(rootParent, entry, buildInfoSnapshot(), openedFromIngame)
        )
    }

    /**
     * The list is new, but it holds the same DlcServerItem objects, so changes made to those items
     * elsewhere also show here.
     */
    private fun buildInfoSnapshot(): DlcServerInfo {
        val info = DlcServerInfo()
        info.items = ArrayList(items)
        info.remoteMissing = remoteMissingCount
        info.requiredMissing = requiredMissingCount
        info.baseVersion = serverBaseVersion
        info.dlcVersion = serverDlcVersion
        return info
    }

    private fun openConfig() {
        val target = entry ?: return
        Minecraft.m_91087_().m_91152_(DlcServerConfigMaLiLibScreen(this, target))
    }

    /**
     * The anonymous subclass runs applyPresetOverrides before the preset screen's own m_7379_.
     * Preset changes made there therefore reach this screen's items and apply state.
     */
    private fun openPreset() {
        Minecraft.m_91087_().m_91152_(
            object : DlcPresetManagerScreen(this@DlcServerManagerScreen) {
                override fun m_7379_() {
                    applyPresetOverrides()
                    super.m_7379_()
                }
            }
        )
    }

    private fun openPackManager() {
        Minecraft.m_91087_().m_91152_(DlcPackManagerScreen(this))
    }

    /**
     * There are six buttons when the pack button is shown, otherwise five. Each width is min(90,
     * (panelWidth − 16 − 8·(n−1)) / n), with a floor of 70. Example with a width of 480:
     * panelWidth = 448, five buttons give 80 each, and six would give 65, raised to 70. Enable and
     * disable all start at the left; back sits at the right, with apply, preset and pack each
     * placed further left.
     */
    private fun initDlcTab() {
        val gap = 8
        val panelLeft = panelLeft()
        val panelRight = panelRight()
        val panelWidth = panelRight - panelLeft
        // The pack button is always built, but it is only added when pack functions are on and the
        // separate P button is not shown.
        val showPackButton: Boolean = DlcConfig.isPackFuncOn() && !DlcConfig.isPButtonShown()
        val buttonCount = if (showPackButton) 6 else 5
        var buttonWidth = Math.min(90, (panelWidth - 16 - gap * (buttonCount - 1)) / buttonCount)
        if (buttonWidth < 70) {
            buttonWidth = 70
        }
        val buttonHeight = 20
        val y = f_96544_ - 22

        val rightX = panelRight - 8
        val leftX = panelLeft + 8
        enableAllButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.enable_all")
        ) { setAllEnabled(true) }
            .m_252987_(leftX, y, buttonWidth, buttonHeight)
            .m_253136_()
        disableAllButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.disable_all")
        ) { setAllEnabled(false) }
            .m_252987_(leftX + buttonWidth + gap, y, buttonWidth, buttonHeight)
            .m_253136_()
        applyButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.apply")
        ) { applyChanges() }
            .m_252987_(rightX - buttonWidth * 2 - gap, y, buttonWidth, buttonHeight)
            .m_253136_()
        presetButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.preset.manager")
        ) { openPreset() }
            .m_252987_(applyButton!!.m_252754_() - gap - buttonWidth, y, buttonWidth, buttonHeight)
            .m_253136_()
        packButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.pack.manager")
        ) { openPackManager() }
            .m_252987_(presetButton!!.m_252754_() - gap - buttonWidth, y, buttonWidth, buttonHeight)
            .m_253136_()
        backButton = Button.m_253074_(
            Component.m_237115_("gui.back")
        ) { Minecraft.m_91087_().m_91152_(parent) }
            .m_252987_(rightX - buttonWidth, y, buttonWidth, buttonHeight)
            .m_253136_()
        m_142416_(enableAllButton)
        m_142416_(disableAllButton)
        // Leaving the pack button unadded hides it, while the preset button keeps its place.
        if (showPackButton) {
            m_142416_(packButton)
        }
        m_142416_(presetButton)
        m_142416_(applyButton)
        m_142416_(backButton)
        initDlcFilters()
        updateApplyState()
    }

    /**
     * Four 120 px buttons are centred and stacked 28 px apart, starting at height/2 − 28. Example
     * with a height of 240: y = 92, 120, 148 and 176. The return-to-game button is added near the
     * bottom edge only when the screen was opened in game.
     */
    private fun initServerTab() {
        val buttonWidth = 120
        val buttonHeight = 20
        val centerX = f_96543_ / 2
        val startY = f_96544_ / 2 - buttonHeight - 8
        pushButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.server.push")
        ) { openPush() }
            .m_252987_(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight)
            .m_253136_()
        rconButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.server.rcon")
        ) { openRcon() }
            .m_252987_(centerX - buttonWidth / 2, startY + buttonHeight + 8, buttonWidth, buttonHeight)
            .m_253136_()
        filesButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.server.files")
        ) { openFiles() }
            .m_252987_(centerX - buttonWidth / 2, startY + (buttonHeight + 8) * 2, buttonWidth, buttonHeight)
            .m_253136_()
        updateManagerButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.update.manager")
        ) { Minecraft.m_91087_().m_91152_(DlcServerUpdateManagerScreen(this, entry)) }
            .m_252987_(centerX - buttonWidth / 2, startY + (buttonHeight + 8) * 3, buttonWidth, buttonHeight)
            .m_253136_()
        m_142416_(pushButton)
        m_142416_(rconButton)
        m_142416_(filesButton)
        m_142416_(updateManagerButton)
        if (openedFromIngame) {
            returnToGameButton = Button.m_253074_(
                Component.m_237115_("menu.returnToGame")
            ) { Minecraft.m_91087_().m_91152_(null) }
                .m_252987_(centerX - buttonWidth / 2, f_96544_ - 22, buttonWidth, buttonHeight)
                .m_253136_()
            m_142416_(returnToGameButton)
        }
    }

    /**
     * Draws the mouse Y first, then the background, panel, title at (8, 6), header line at (8, 16)
     * and tab content. Widgets are drawn last, so they sit on top of everything else.
     */
    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        lastMouseY = mouseY
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        drawPanel(guiGraphics)

        guiGraphics.m_280614_(f_96547_, f_96539_, 8, 6, 0xFFFFFF, false)
        if (headerLine != null) {
            guiGraphics.m_280056_(f_96547_, headerLine, 8, 16, 0xC8C8C8, false)
        }
        when (activeTab) {
            Tab.SERVERS -> renderServerTab(guiGraphics)
            else -> {}
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Fills the panel, then draws a 2 px top border, 1 px bottom and right borders, a 2 px left
     * border, and an accent strip 120 px wide over the left part of the top border.
     */
    private fun drawPanel(guiGraphics: GuiGraphics) {
        val panelLeft = panelLeft()
        val panelRight = panelRight()
        val panelTop = panelTop()
        val panelBottom = panelBottom()
        val panelColor = -871427820
        val panelBorder = -14012618
        val accent = -11762433
        guiGraphics.m_280509_(panelLeft, panelTop, panelRight, panelBottom, panelColor)
        guiGraphics.m_280509_(panelLeft, panelTop, panelRight, panelTop + 2, panelBorder)
        guiGraphics.m_280509_(panelLeft, panelBottom - 1, panelRight, panelBottom, panelBorder)
        guiGraphics.m_280509_(panelLeft, panelTop, panelLeft + 2, panelBottom, panelBorder)
        guiGraphics.m_280509_(panelRight - 1, panelTop, panelRight, panelBottom, panelBorder)
        guiGraphics.m_280509_(panelLeft, panelTop, panelLeft + 120, panelTop + 2, accent)
    }

    /**
     * The scroll index is clamped each frame, because the row list can shrink after a filter
     * change or resize. At least one row is always visible. Example with a height of 240: rows run
     * from 34 to 186, so 152 / 22 = 6 rows fit; 10 entries give a maxScroll of 4. rowY only
     * advances for rows that are drawn, and only item rows can be hovered. The tooltip is drawn
     * last, above the scroll bar.
     */
    private fun renderDlcTab(guiGraphics: GuiGraphics) {
        val listTop = listTop()
        val listBottom = listBottom()
        val maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT)
        val totalLines = displayEntries.size
        val maxScroll = Math.max(0, totalLines - maxVisible)
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        var rowY = listTop
        var hovered: DisplayEntry? = null
        for (i in displayEntries.indices) {
            val entry = displayEntries[i]
            if (i < scrollIndex || i >= scrollIndex + maxVisible) {
                continue
            }
            val labelY = rowY + 6
            if (entry.header) {
                val label = if (entry.label != null) entry.label else Component.m_237119_()
                guiGraphics.m_280614_(f_96547_, label, 36, labelY, 0x8CB3FF, false)
            } else if (entry.item != null) {
                val item = entry.item
                val name = resolveDisplayName(item)
                guiGraphics.m_280614_(f_96547_, DlcTextFormatter.parse(name), 48, labelY, 0xE6E6E6, false)
                drawToggle(guiGraphics, rowY, item.enabled)
            }
            if (!entry.header && entry.item != null && isRowHovered(rowY)) {
                hovered = entry
            }
            rowY += ROW_HEIGHT
        }
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll, scrollIndex)
        if (applying) {
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("dlc_manager.server.applying"), f_96543_ / 2, listBottom + 4, 0xC8C8C8)
        }
        if (hovered != null) {
            renderItemTooltip(guiGraphics, hovered.item)
        }
    }

    private fun renderServerTab(guiGraphics: GuiGraphics) {

    }

    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        return super.m_6375_(mouseX, mouseY, button)
    }

    override fun m_7979_(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY)
    }

    override fun m_6348_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        return super.m_6348_(mouseX, mouseY, button)
    }

    /**
     * Reports scroll events as not handled, so the list on this screen does not move with the
     * wheel.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return false
    }

    /**
     * A list is made for every DlcType first, so the !! used while grouping always finds one.
     * Without a filter, the types are walked in enum order and empty types are skipped, so no bare
     * header appears. With a filter, only that group is added, without a header.
     */
    private fun rebuildDisplayEntries() {
        displayEntries.clear()
        val grouped = EnumMap<DlcType, MutableList<DlcServerItem>>(DlcType::class.java)
        for (type in DlcType.values()) {
            grouped[type] = ArrayList()
        }
        for (item in items) {
            grouped[mapType(item.type)]!!.add(item)
        }
        if (activeFilter == null) {
            for (type in DlcType.values()) {
                val group: List<DlcServerItem>? = grouped[type]
                if (group == null || group.isEmpty()) {
                    continue
                }
                displayEntries.add(
                    DisplayEntry.header(
                        Component.m_237115_(type.displayKey)
                    )
                )
                for (item in group) {
                    displayEntries.add(DisplayEntry.item(item))
                }
            }
        } else {
            val group = grouped[activeFilter]
            if (group != null) {
                for (item in group) {
                    displayEntries.add(DisplayEntry.item(item))
                }
            }
        }
    }

    /**
     * Trims and lowercases with Locale.ROOT, so that " Mods " maps to MOD. Null and unrecognised
     * spellings both map to UNKNOWN.
     */
    private fun mapType(raw: String?): DlcType {
        if (raw == null) {
            return DlcType.UNKNOWN
        }
        val value = raw.trim().lowercase(Locale.ROOT)
        if ("mod" == value || "mods" == value) {
            return DlcType.MOD
        }
        return when (value) {
            "resourcepack", "resource_pack", "resourcepacks" -> DlcType.RESOURCE_PACK
            "data_pack", "datapacks", "datapack" -> DlcType.DATA_PACK
            "taczpack", "tacz_pack", "tacz_packs", "tacz" -> DlcType.TACZ_PACK
            else -> DlcType.UNKNOWN
        }
    }

    /**
     * count adds one for the All tab, and gap always comes out as 6. Example with a width of 480
     * and five types: available = 428, count = 6, width = (428 − 30) / 6 = 66, total = 426, and
     * startX = 16 + 1 + 10 = 27. If the 48 px minimum makes the row wider than the space
     * available, the width shrinks again, down to no less than 32. startX never goes left of
     * panelLeft + 6.
     */
    private fun initDlcFilters() {
        filterButtons.clear()
        val panelLeft = panelLeft()
        val panelRight = panelRight()
        val available = panelRight - panelLeft - 20
        val count = DlcType.values().size + 1
        var gap = Math.max(4, Math.min(6, 8))
        var tabWidth = (available - gap * (count - 1)) / count
        if (tabWidth < 48) {
            tabWidth = 48
        }
        var totalWidth = tabWidth * count + gap * (count - 1)
        if (totalWidth > available) {
            tabWidth = Math.max(32, (available - gap * (count - 1)) / count)
            totalWidth = tabWidth * count + gap * (count - 1)
        }
        var startX: Int = panelLeft + (available - totalWidth) / 2 + 10
        if (startX < panelLeft + 6) {
            startX = panelLeft + 6
        }
        val y = filterTabsY()
        filterAllButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.filter_all")
        ) { setFilter(null) }
            .m_252987_(startX, y, tabWidth, FILTER_TAB_HEIGHT)
            .m_253136_()
        m_142416_(filterAllButton)
        var index = 1
        for (type in DlcType.values()) {
            val button = Button.m_253074_(
                Component.m_237115_(type.displayKey)
            ) { setFilter(type) }
                .m_252987_(
                    startX + index * (tabWidth + gap),
                    y,
                    tabWidth,
                    FILTER_TAB_HEIGHT
                )
                .m_253136_()
            filterButtons[type] = button
            m_142416_(button)
            index++
        }
        updateFilterButtons()
    }

    /**
     * Picking the current filter again does nothing. A new filter resets the scroll to the top,
     * because the old index may lie past the new list.
     */
    private fun setFilter(type: DlcType?) {
        if (activeFilter === type) {
            return
        }
        activeFilter = type
        scrollIndex = 0
        rebuildDisplayEntries()
        updateFilterButtons()
    }

    /**
     * All's f_93623_ is true only while a type filter is set, and each type's flag is false only
     * for the selected type.
     */
    private fun updateFilterButtons() {
        if (filterAllButton != null) {
            filterAllButton!!.f_93623_ = activeFilter != null
        }
        for (entry in filterButtons.entries) {
            val type = entry.key
            val button = entry.value
            button.f_93623_ = activeFilter !== type
        }
    }

    /**
     * The panel keeps 16 px margins at the sides, starts at 28, below the 14 px tab row drawn at y
     * = 0, and ends 24 px above the bottom.
     */
    private fun panelLeft(): Int {
        return 16
    }

    private fun panelRight(): Int {
        return f_96543_ - 16
    }

    private fun panelTop(): Int {
        return 28
    }

    private fun panelBottom(): Int {
        return f_96544_ - 24
    }

    private fun filterTabsY(): Int {
        return panelTop() + 6
    }

    private fun listTop(): Int {
        return panelTop() + 6
    }

    /**
     * Leaves space under the list for the applying message at listBottom + 4 and for the button
     * row at height − 22.
     */
    private fun listBottom(): Int {
        return f_96544_ - 54
    }

    /**
     * The toggle is aligned 12 px inside the panel's right edge and centred in its row: (22 − 16)
     * / 2 = 3 px down. The label is centred using its measured width.
     */
    private fun drawToggle(guiGraphics: GuiGraphics, rowY: Int, enabled: Boolean) {
        val toggleWidth = 54
        val toggleHeight = 16
        val toggleX = panelRight() - 12 - toggleWidth
        val toggleY = rowY + (ROW_HEIGHT - toggleHeight) / 2
        val bg = if (enabled) -13734951 else -12961222
        val border = -10855846
        guiGraphics.m_280509_(toggleX, toggleY, toggleX + toggleWidth, toggleY + toggleHeight, bg)
        guiGraphics.m_280509_(toggleX, toggleY, toggleX + toggleWidth, toggleY + 1, border)
        guiGraphics.m_280509_(toggleX, toggleY + toggleHeight - 1, toggleX + toggleWidth, toggleY + toggleHeight, border)
        guiGraphics.m_280509_(toggleX, toggleY, toggleX + 1, toggleY + toggleHeight, border)
        guiGraphics.m_280509_(toggleX + toggleWidth - 1, toggleY, toggleX + toggleWidth, toggleY + toggleHeight, border)
        val label = if (enabled) Component.m_237115_("dlc_manager.server.toggle_on").string else Component.m_237115_("dlc_manager.server.toggle_off").string
        val textX = toggleX + (toggleWidth - f_96547_.m_92895_(label)) / 2
        val textY = toggleY + 4
        guiGraphics.m_280056_(f_96547_, label, textX, textY, 0xFFFFFF, false)
    }

    /**
     * Must use the same geometry as drawToggle, or clicks will miss the drawn box. All edges count
     * as inside.
     */
    private fun isToggleClick(mouseX: Double, mouseY: Double, rowY: Int): Boolean {
        val toggleWidth = 54
        val toggleHeight = 16
        val toggleX = panelRight() - 12 - toggleWidth
        val toggleY = rowY + (ROW_HEIGHT - toggleHeight) / 2
        return mouseX >= toggleX.toDouble() && mouseX <= (toggleX + toggleWidth).toDouble() && mouseY >= toggleY.toDouble() && mouseY <= (toggleY + toggleHeight).toDouble()
    }

    /**
     * Example: with scrollIndex 3, index 5 lands at listTop + 44; rows above the window get a y
     * above listTop.
     */
    private fun rowYForIndex(index: Int, listTop: Int): Int {
        return listTop + (index - scrollIndex) * ROW_HEIGHT
    }

    /**
     * super runs first, then rebuildUi, so the layout uses the new f_96543_ and f_96544_.
     */
    override fun m_6574_(minecraft: Minecraft, width: Int, height: Int) {
        super.m_6574_(minecraft, width, height)
        rebuildUi()
    }

    /**
     * Returns early while no apply button exists, which also leaves the back button as it is.
     * Dirty means any item's enabled differs from its baseline. Apply needs changes and no apply
     * in progress. Back needs no changes, no apply in progress and no required item missing.
     */
    private fun updateApplyState() {
        val apply = applyButton ?: return
        var dirty = false
        for (item in items) {
            val baselineValue = baseline[item.id] ?: false
            if (baselineValue != item.enabled) {
                dirty = true
                break
            }
        }
        apply.f_93623_ = dirty && !applying
        if (backButton != null) {
            backButton!!.f_93623_ = !dirty && !applying && requiredMissingCount <= 0
        }
    }

    /**
     * Only items in the current filter change. The rows need no rebuild, because they point to the
     * same item objects.
     */
    private fun setAllEnabled(enabled: Boolean) {

        for (item in items) {
            if (!matchesActiveFilter(item)) {
                continue
            }
            item.enabled = enabled
        }
        updateApplyState()
    }

    /**
     * Uses mapType, so the filter groups items the same way rebuildDisplayEntries does.
     */
    private fun matchesActiveFilter(item: DlcServerItem): Boolean {
        if (activeFilter == null) {
            return true
        }
        return mapType(item.type) === activeFilter
    }

    /**
     * Reloads the preset state on every call, and returns at once when no preset is defined or
     * none is enabled. Presets with a null id are not indexed, and enabled ids with no preset are
     * skipped. Enables are applied before conflicts, so an item named in both ends disabled. Items
     * without an identifier are left alone. Example: one preset enables "a" and conflicts with
     * "b", and "c" depends on "b"; then a is set on, and b and c are set off.
     */
    internal fun applyPresetOverrides() {
        DlcPresetRuntimeState.reload()
        val entries = DlcPresetRuntimeState.getPresets()
        val enabledPresets = DlcPresetRuntimeState.getEnabledPresetIds()
        if (enabledPresets.isEmpty() || entries.isEmpty()) {
            return
        }
        val byId: MutableMap<String?, DlcPresetEntry?> = HashMap()
        for (entry in entries) {
            if (entry.id != null) {
                byId[entry.id] = entry
            }
        }
        val enableIds: MutableSet<String?> = HashSet()
        val conflictIds: MutableSet<String?> = LinkedHashSet()
        for (id in enabledPresets) {
            val entry = byId[id] ?: continue
            for (enable in entry.enable) {
                val normalized: String = normalizeServerIdentifier(enable)
                if (!normalized.isBlank()) {
                    enableIds.add(normalized)
                }
            }
            for (conflict in entry.conflicts) {
                val normalized: String = normalizeServerIdentifier(conflict)
                if (!normalized.isBlank()) {
                    conflictIds.add(normalized)
                }
            }
        }
        val expandedConflictIds: MutableSet<String?> = expandConflictIdentifiers(conflictIds)
        for (item in items) {
            val identifier = item.identifier ?: continue
            val key: String = normalizeServerIdentifier(identifier)
            if (enableIds.contains(key)) {
                item.enabled = true
            }
            if (expandedConflictIds.contains(key)) {
                item.enabled = false
            }
        }
        rebuildDisplayEntries()
        updateApplyState()
    }

    // Conflicts also cover every item that depends on a conflicting one, transitively.
    private fun expandConflictIdentifiers(conflictIds: MutableSet<String?>): MutableSet<String?> {
        // A breadth-first walk: the seeds are normalised, and blanks and duplicates are dropped.
        // expanded.add returns false for an id already seen, so each id is queued at most once,
        // and dependency cycles still end. Example: A conflicts, B depends on A and C depends on
        // B, giving {a, b, c}.
        val expanded = LinkedHashSet<String?>()
        if (conflictIds.isEmpty()) {
            return expanded
        }
        val queue: ArrayDeque<String> = ArrayDeque<String>()
        for (id in conflictIds) {
            val normalized: String = normalizeServerIdentifier(id)
            if (normalized.isBlank() || !expanded.add(normalized)) {
                continue
            }
            queue.add(normalized)
        }
        while (!queue.isEmpty()) {
            val current = queue.poll()
            for (dependent in collectDependentIdentifiers(current)) {
                if (dependent.isBlank()) {
                    continue
                }
                if (expanded.add(dependent)) {
                    queue.add(dependent)
                }
            }
        }
        return expanded
    }

    /**
     * Scans every item on each call. The target must already be normalised, because only the
     * dependency side is normalised here. The break stops after the first matching dependency, so
     * each dependent is added once.
     */
    private fun collectDependentIdentifiers(targetIdentifier: String?): MutableSet<String> {
        val dependents = LinkedHashSet<String>()
        if (targetIdentifier.isNullOrBlank()) {
            return dependents
        }
        for (item in items) {
            val identifier = item.identifier ?: continue
            val dependencies = item.dependencies
            if (dependencies == null || dependencies.isEmpty()) {
                continue
            }
            for (dep in dependencies) {
                if (normalizeServerIdentifier(dep) == targetIdentifier) {
                    val normalized: String = normalizeServerIdentifier(identifier)
                    if (!normalized.isBlank()) {
                        dependents.add(normalized)
                    }
                    break
                }
            }
        }
        return dependents
    }

    /**
     * applying is set, and the buttons updated, before anything else, so Apply goes inactive
     * straight away. Each copy carries only the id and enabled state. An exception reaches the
     * callback as a null response, because applyRemoteChanges catches it. On success, the baseline
     * takes every item's current state. The restart prompt comes only after success with
     * requiresRestart, once the buttons have been updated.
     */
    private fun applyChanges() {
        if (applying) {
            return
        }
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
        val future = CompletableFuture.supplyAsync { applyRemoteChanges(changed) }
        future.whenComplete { response: DlcServerConnection.ApplyResponse?, _: Throwable? ->
            Minecraft.m_91087_().execute {
                applying = false
                if (response != null && response.ok) {
                    for (item in items) {
                        baseline[item.id] = item.enabled
                    }
                } else {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(), Component.m_237115_("dlc_manager.server.apply_failed"), Component.m_237119_()
                    )
                }
                updateApplyState()
                if (response != null && response.ok && response.requiresRestart) {
                    promptServerRestart()
                }
            }
        }
    }

    /**
     * Turns any exception into null, which applyChanges treats as a failed apply.
     */
    private fun applyRemoteChanges(changes: MutableList<DlcServerItem>): DlcServerConnection.ApplyResponse? {
        return try {
            DlcServerConnection.applyChangesWithResponse(entry, 8000, changes)
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Either answer returns to this screen; the restart only starts when the user confirms.
     */
    private fun promptServerRestart() {
        val screen = ConfirmScreen(
            { result: Boolean ->
                if (result) {
                    // Restart runs off the render thread; a failure is shown as a toast, and the
                    // screen returns either way.
                    CompletableFuture.runAsync {
                        val restarted = try {
                            DlcServerConnection.restartServer(entry, 8000)
                        } catch (ex: Exception) {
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
        )
        Minecraft.m_91087_().m_91152_(screen)
    }

    /**
     * Opens the download screen with this screen as its parent, for the same entry.
     */
    private fun startRemoteDownload() {
        Minecraft.m_91087_().m_91152_(DlcServerRemoteDownloadScreen(this, entry))
    }

    /**
     * Fetches off the render thread. A null result leaves the screen as it is. A non-null result
     * replaces items and baseline through setInfo, so local toggles not yet applied are lost, and
     * then the widgets are rebuilt.
     */
    fun refreshServerInfo() {
        val future = CompletableFuture.supplyAsync { fetchInfo(entry) }
        future.whenComplete { info: DlcServerInfo?, _: Throwable? ->
            Minecraft.m_91087_().execute {
                if (info != null) {
                    setInfo(info)
                    rebuildUi()
                }
            }
        }
    }

    /**
     * Reloads the list from storage and works on a copy. The selection is the index of the entry
     * whose key matches the stored last key, else -1.
     */
    private fun loadServers() {
        DlcServerList.load()
        servers = ArrayList(DlcServerList.getEntries())
        val lastKey = DlcServerList.getLastSelectedKey()
        serverSelectedIndex = -1
        if (lastKey != null) {
            for (i in servers.indices) {
                if (lastKey == servers[i].key) {
                    serverSelectedIndex = i
                    break
                }
            }
        }
    }

    /**
     * The callback appends the new entry, writes the whole list back and saves it.
     */
    private fun openAdd() {
        Minecraft.m_91087_().m_91152_(
            DlcServerEditScreen(
                this,
                null
            ) { entry: DlcServerEntry? ->
                servers.add(entry!!)
                DlcServerList.setEntries(servers)
                DlcServerList.save()
            }
        )
    }

    /**
     * Fetches info for this screen's entry. On failure it shows a notification and stays here. On
     * success it caches the info under the entry's key and opens a new manager screen, with this
     * screen as its parent.
     */
    private fun connectSelected() {
        if (connecting) {
            return
        }
        val target = this.entry ?: return
        connecting = true
        val future = CompletableFuture.supplyAsync { fetchInfo(target) }
        future.whenComplete { info: DlcServerInfo?, _: Throwable? ->
            Minecraft.m_91087_().execute {
                connecting = false
                if (info == null) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        Minecraft.m_91087_().m_91300_(), Component.m_237115_("dlc_manager.server.connect_failed"), Component.m_237119_()
                    )
                    return@execute
                }
                DlcServerCache.put(target.key, info)
                Minecraft.m_91087_().m_91152_(
                    DlcServerManagerScreen(
                        this,
                        target,
                        info,
                        null,
                        openedFromIngame
                    )
                )
            }
        }
    }

    /**
     * Turns any exception into null, which its callers treat as no info.
     */
    private fun fetchInfo(entry: DlcServerEntry?): DlcServerInfo? {
        return try {
            DlcServerConnection.fetchServerInfo(entry, 5000)
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Returns null for -1 or for any index past the end of the list.
     */
    private fun getSelectedEntry(): DlcServerEntry? {
        if (serverSelectedIndex >= 0 && serverSelectedIndex < servers.size) {
            return servers[serverSelectedIndex]
        }
        return null
    }

    /**
     * Like openRcon and openFiles, opens a sub-screen for the same entry, with this screen as its
     * parent.
     */
    private fun openPush() {
        Minecraft.m_91087_().m_91152_(
            DlcServerPushScreen(
                this,
                entry
            )
        )
    }

    private fun openRcon() {
        Minecraft.m_91087_().m_91152_(
            DlcServerRconScreen(
                this,
                entry
            )
        )
    }

    private fun openFiles() {
        Minecraft.m_91087_().m_91152_(
            DlcServerFileManagerScreen(
                this,
                entry
            )
        )
    }

    /**
     * Looks for the current language first, then "en_us", then the first value the map yields,
     * then item.name, then "". Example: language "de_de" with names {en_us: "X"} gives "X". A key
     * present with a null value gives "".
     */
    private fun resolveDisplayName(item: DlcServerItem?): String {
        if (item == null) {
            return ""
        }
        val displayNames = item.displayNames
        if (displayNames != null && !displayNames.isEmpty()) {
            val lang: String = CrossPlatformRuntime.languageCode()
            if (displayNames.containsKey(lang)) {
                return displayNames[lang] ?: ""
            }
            if (displayNames.containsKey(DEFAULT_LANGUAGE)) {
                return displayNames[DEFAULT_LANGUAGE] ?: ""
            }
            val optional = displayNames.values.stream().findFirst()
            return optional.orElse(if (item.name != null) item.name else "")
        }
        return if (item.name != null) item.name else ""
    }

    /**
     * Uses the tip in the current language; a missing or blank tip falls back to "en_us", and if
     * that is blank too, nothing is drawn. Text is wrapped at 240 px and passed to m_280245_ at
     * position 0, 0.
     */
    private fun renderItemTooltip(guiGraphics: GuiGraphics, item: DlcServerItem?) {
        if (item == null || item.tips == null) {
            return
        }
        val tips = item.tips
        if (tips.isEmpty()) {
            return
        }
        val lang: String = CrossPlatformRuntime.languageCode()
        var tip = tips[lang]
        if (tip == null || tip.isBlank()) {
            tip = tips.getOrDefault(DEFAULT_LANGUAGE, "")
        }
        if (tip.isNullOrBlank()) {
            return
        }
        val lines = DlcTextFormatter.splitMultiline(f_96547_, tip, 240)
        guiGraphics.m_280245_(f_96547_, lines, 0, 0)
    }

    /**
     * Only Y is checked, so the whole row width counts. Both edges are inclusive.
     */
    private fun isRowHovered(rowY: Int): Boolean {
        return lastMouseY >= rowY && lastMouseY <= rowY + ROW_HEIGHT
    }

    /**
     * Draws nothing when every row fits. The thumb height is proportional, with a minimum of 20,
     * and its y travels the track minus the thumb height. Example: track 152, 6 visible of 10
     * gives a height of 91; with maxScroll 4 and index 2, y = top + 61·2/4 = top + 30.
     */
    private fun drawScrollBar(
        guiGraphics: GuiGraphics,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int,
        index: Int
    ) {
        if (totalLines <= maxVisible) {
            return
        }
        val barX = f_96543_ - 20
        val barWidth = 6
        val barHeight = Math.max(20, (bottom - top) * maxVisible / Math.max(1, totalLines))
        val trackHeight = bottom - top
        val barY = top + (trackHeight - barHeight) * index / Math.max(1, maxScroll)
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, -12895429)
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, -6579301)
    }

    /**
     * Repeats the thumb geometry of drawScrollBar, but reads scrollIndex directly. A hit inside
     * the thumb starts a drag and records where it was grabbed.
     */
    private fun startDlcScrollDrag(
        mouseX: Double,
        mouseY: Double,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ): Boolean {
        if (totalLines <= maxVisible) {
            return false
        }
        val barX = f_96543_ - 20
        val barWidth = 6
        val trackHeight = bottom - top
        val barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines))
        val barY = top + (trackHeight - barHeight) * scrollIndex / Math.max(1, maxScroll)
        if (mouseX >= barX && mouseX <= (barX + barWidth).toDouble() && mouseY >= barY && mouseY <= (barY + barHeight).toDouble()) {
            draggingDlcScroll = true
            dlcScrollDragOffset = (mouseY - barY).toInt()
            return true
        }
        return false
    }

    /**
     * Keeps the thumb top between the track ends, then turns its position into an index and rounds
     * it. Example: range 61 with the thumb 30 px down gives 0.49 × 4 = 1.97, which rounds to 2. If
     * nothing can scroll, the index is reset to 0.
     */
    private fun updateDlcScrollFromDrag(
        mouseY: Double,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        if (totalLines <= maxVisible || maxScroll <= 0) {
            scrollIndex = 0
            return
        }
        val trackHeight = bottom - top
        val barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines))
        val minY = top
        val maxY = bottom - barHeight
        val barY =
            Math.max(minY.toDouble(), Math.min(maxY.toDouble(), mouseY - dlcScrollDragOffset))
                .toInt()
        val range = Math.max(1, maxY - minY)
        val ratio = (barY - minY).toDouble() / range.toDouble()
        scrollIndex = Math.max(0, Math.min(maxScroll, (ratio * maxScroll).roundToInt()))
    }

    companion object {
        /**
         * Row height used by drawing, hover tests, toggle hits and all scroll maths.
         */
        private const val ROW_HEIGHT = 22
        private const val FILTER_TAB_HEIGHT = 18
        /**
         * Fallback key for display names and tips when the current language has no entry.
         */
        private const val DEFAULT_LANGUAGE = "en_us"

        /**
         * Null becomes "". Both sides of every identifier comparison pass through here, so "Foo "
         * and "foo" match.
         */
        private fun normalizeServerIdentifier(identifier: String?): String {
            if (identifier == null) {
                return ""
            }
            return identifier.trim().lowercase(Locale.ROOT)
        }
    }
}
