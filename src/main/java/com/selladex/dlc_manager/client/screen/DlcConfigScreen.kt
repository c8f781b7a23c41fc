/*
 * Builds a tabbed settings screen for this mod on top of malilib's GuiModConfigs, with one tab per
 * config group supplied by DlcConfigClient. Switching tabs creates a new screen instance that
 * shares one ConfigSession, so the record of edits survives the switch. Before a switch or a save,
 * pending list edits are flushed into the config objects. Nested list and option widgets cap label
 * width, replace anchor and notice-mode text fields with cycling buttons, and route their reset
 * buttons through a confirmation dialog. Save applies and writes the backing config; cancel asks
 * first when edits exist and, if confirmed, reloads from disk.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.config.DlcConfigClient
import com.selladex.dlc_manager.core.DlcConfig
import fi.dy.masa.malilib.config.IConfigBase
import fi.dy.masa.malilib.config.IConfigDouble
import fi.dy.masa.malilib.config.IConfigInteger
import fi.dy.masa.malilib.config.IConfigResettable
import fi.dy.masa.malilib.config.IConfigSlider
import fi.dy.masa.malilib.config.IConfigValue
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerButton
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerTextField
import fi.dy.masa.malilib.config.gui.ConfigOptionListenerResetConfig
import fi.dy.masa.malilib.config.gui.GuiModConfigs
import fi.dy.masa.malilib.config.gui.SliderCallbackDouble
import fi.dy.masa.malilib.config.gui.SliderCallbackInteger
import fi.dy.masa.malilib.gui.GuiConfigsBase
import fi.dy.masa.malilib.gui.GuiConfigsBase.ConfigOptionWrapper
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric
import fi.dy.masa.malilib.gui.button.ButtonBase
import fi.dy.masa.malilib.gui.button.ButtonGeneric
import fi.dy.masa.malilib.gui.button.IButtonActionListener
import fi.dy.masa.malilib.gui.widgets.WidgetConfigOption
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptionsBase
import fi.dy.masa.malilib.gui.widgets.WidgetSlider
import fi.dy.masa.malilib.util.StringUtils
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import java.util.Locale

/**
 * The primary constructor is private so that every instance either starts a new session (public
 * constructor) or continues one (openTab). buildOptions is evaluated as a superclass constructor
 * argument, so any sync from the backing config happens before the option list is built.
 */
class DlcConfigScreen private constructor(
    parent: Screen?,
    initialTab: Tab?,
    private val session: ConfigSession,
    syncFromBacking: Boolean
) : GuiModConfigs(
    "dlc_manager",
    buildOptions(resolveTab(initialTab), syncFromBacking),
    false,
    "dlc_manager.config.menu.title"
) {
    /**
     * Resolved again here because the superclass call cannot read class properties; both
     * resolutions map null to PATHS, so they always agree.
     */
    private val currentTab: Tab = resolveTab(initialTab)
    /**
     * The 220 default is replaced in initGui before super.initGui runs, so createListWidget passes
     * the recomputed cap to the list.
     */
    private var maxLabelWidth: Int = 220
    /**
     * Stays null until createListWidget runs; the modification checks treat null as "no pending
     * edits".
     */
    private var listWidget: WidgetListConfigOptionsBase<*, *>? = null
    private var saveButton: ButtonGeneric? = null
    private var cancelButton: ButtonGeneric? = null
    private var checkUpdateButton: ButtonGeneric? = null

    @JvmOverloads
    constructor(parent: Screen?, tab: Tab = Tab.PATHS) : this(parent, tab, ConfigSession(), true)

    init {
        this.setParent(parent)
        this.setTitle(StringUtils.translate("dlc_manager.config.menu.title"))
    }

    /**
     * Order matters: list position, label width and config width are set before super.initGui so
     * the layout it builds uses them. Tab and action buttons are added afterwards.
     */
    override fun initGui() {
        var x = 10
        val y = 28
        val h = 20
        val gap = 4

        setListPosition(10, y + h + 10)

        val dynamicMax = computeDynamicLabelWidth(currentTab, browserWidth)
        maxLabelWidth = dynamicMax

        // Worked example: with browserWidth 500 and a label width of 200, available is 220, so the
        // config width is 220. With browserWidth 300 and a label width of 180, available is 40 and
        // the width is raised to the floor of 110.
        val available = browserWidth - dynamicMax - 80
        val computedCfgWidth = min(320, available).coerceAtLeast(110)
        setConfigWidth(computedCfgWidth)

        super.initGui()

        // Each addTabButton call returns the right edge of the button it placed, so the tabs run
        // left to right with a 4-pixel gap. Their order on screen is not the declaration order of
        // the Tab enum.
        x = addTabButton(Tab.PATHS, x, y, h)
        x += gap
        x = addTabButton(Tab.SERVER, x, y, h)
        x += gap
        x = addTabButton(Tab.UI, x, y, h)
        x += gap
        x = addTabButton(Tab.MODPACK, x, y, h)
        x += gap
        addTabButton(Tab.DOWNLOADS, x, y, h)

        // Bottom action buttons (left: Check Update, right: Save / Cancel).
        val checkLabel = StringUtils.translate("dlc_manager.config.check_update")
        val saveLabel = StringUtils.translate("dlc_manager.config.save")
        val cancelLabel = StringUtils.translate("dlc_manager.config.cancel")
        val checkW = max(110, getStringWidth(checkLabel) + 16)
        val saveW = max(80, getStringWidth(saveLabel) + 16)
        val cancelW = max(80, getStringWidth(cancelLabel) + 16)
        val bh = 20
        // Worked example: with button widths 110, 80 and 80 and gaps of 10, totalW is 290. If
        // f_96543_ is 400, centerX is 200, so check starts at 55, save at 175 and cancel at 265.
        val by = f_96544_ - 28
        val centerX = f_96543_ / 2
        val buttonGap = 10
        val totalW = checkW + saveW + cancelW + buttonGap * 2
        val sx = centerX - totalW / 2
        val checkX = sx
        val saveX = sx + checkW + buttonGap
        val cancelX = saveX + saveW + buttonGap

        checkUpdateButton = ButtonGeneric(checkX, by, checkW, bh, checkLabel)
        saveButton = ButtonGeneric(saveX, by, saveW, bh, saveLabel)
        cancelButton = ButtonGeneric(cancelX, by, cancelW, bh, cancelLabel)

        addButton(checkUpdateButton, CheckUpdateButtonListener())
        addButton(saveButton, SaveButtonListener())
        addButton(cancelButton, CancelButtonListener())

        // Has to run after saveButton is assigned, because updateSaveButtonState returns early
        // while saveButton is null.
        updateSaveButtonState()
    }

    /**
     * Refreshes the Save button state on each call, so edits made in the list since initGui enable
     * it.
     */
    override fun m_86600_() {
        super.m_86600_()
        updateSaveButtonState()
    }

    /**
     * Replaces the base title drawing with the translated title, drawn in white at (10, 10).
     */
    protected override fun drawTitle(
        guiGraphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        partialTicks: Float
    ) {
        drawString(
            guiGraphics,
            StringUtils.translate("dlc_manager.config.menu.title"),
            10,
            10,
            0xFFFFFF
        )
    }

    /**
     * The list starts at y 58 (tabs at 28, plus 20 height, plus 10). Subtracting 90 makes the list
     * end 32 above the bottom edge, which leaves 4 pixels above the action buttons placed at
     * f_96544_ - 28.
     */
    override fun getBrowserHeight(): Int {
        return f_96544_ - 90
    }

    /**
     * The created widget is kept in listWidget so the screen can query and flush its edits later.
     * maxLabelWidth is handed over as the label-width cap.
     */
    override fun createListWidget(x: Int, y: Int): WidgetListConfigOptions {
        val created = DlcConfigListWidget(
            x, y,
            getBrowserWidth(),
            getBrowserHeight(),
            getConfigWidth(),
            0f,
            useKeybindSearch(),
            this,
            maxLabelWidth
        )
        listWidget = created
        return created
    }

    /**
     * Save is enabled if an earlier tab already recorded edits in the shared session or if the
     * current list still reports unsaved changes.
     */
    private fun updateSaveButtonState() {
        val button = saveButton ?: return
        val modified = session.modified || listWidget?.wereConfigsModified() == true
        button.setEnabled(modified)
    }

    /**
     * Width is the larger of 60 and the text width plus 10. The button for the tab already shown
     * is disabled, so it cannot reopen itself.
     */
    private fun addTabButton(tab: Tab, x: Int, y: Int, h: Int): Int {
        val label = StringUtils.translate(tab.labelKey)
        val w = max(60, getStringWidth(label) + 10)
        val button = ButtonGeneric(x, y, w, h, label)
        button.setEnabled(tab != currentTab)
        addButton(button, TabButtonListener(tab))
        return x + w
    }

    /**
     * Uses each config's display name, or its name when the display name is blank. Example: a
     * longest label of 150 px gives 164; with browserWidth 400 the layout cap is max(60, 210) =
     * 210, so the result is 164. With browserWidth 200 the cap drops to 60, and so does the
     * result.
     */
    private fun computeDynamicLabelWidth(tab: Tab, browserWidth: Int): Int {
        var maxName = 0
        for (config in getConfigsForTab(tab)) {
            val display = config.configGuiDisplayName
            val label = if (display.isNullOrBlank()) config.name else display
            maxName = max(maxName, getStringWidth(label))
        }
        val desired = maxName + 14
        val maxLabelByLayout = max(60, browserWidth - 80 - 110)
        return max(60, min(desired, maxLabelByLayout))
    }

    private inner class TabButtonListener(private val target: Tab) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            // A second guard next to the disabled button, so the listener never rebuilds the tab
            // that is already open.
            if (target == currentTab) {
                return
            }
            openTab(target)
        }
    }

    /**
     * The flush comes first, so list edits are written into the config objects and recorded in the
     * session. The new screen is built with syncFromBacking false so those edits are not
     * overwritten. The original parent is passed on, so Save and Cancel return to it from any tab.
     */
    private fun openTab(tab: Tab) {
        flushCurrentModifications()
        mc.m_91152_(DlcConfigScreen(parent, tab, session, false))
    }

    /**
     * Edits are flushed, then applyToConfig runs before DlcConfig.save, so the write happens after
     * the client values are applied. The session flag is then cleared and the parent screen
     * reopened.
     */
    private fun saveAndClose() {
        flushCurrentModifications()
        DlcConfigClient.applyToConfig()
        DlcConfig.save()
        session.modified = false
        mc.m_91152_(parent)
    }

    /**
     * With nothing recorded in the session and nothing pending in the list, the screen closes
     * without a prompt.
     */
    private fun cancelAndClose() {
        if (!session.modified && listWidget?.wereConfigsModified() != true) {
            mc.m_91152_(parent)
            return
        }
        // This local mc shadows the screen's mc property inside this method and the callback.
        val mc = Minecraft.m_91087_()
        val returnScreen = mc.f_91080_
        val title = Component.m_237115_("dlc_manager.config.cancel_title")
        val message = Component.m_237115_("dlc_manager.config.cancel_prompt")
        val yes = Component.m_237115_("dlc_manager.config.cancel_yes")
        val no = Component.m_237115_("dlc_manager.config.cancel_no")
        // The callback first restores the screen that was current when the prompt opened. On "no"
        // it stays there. On "yes" it reloads the backing config, resyncs the client values,
        // clears the flag and goes to the parent.
        mc.m_91152_(ConfirmScreen({ confirmed ->
            mc.m_91152_(returnScreen)
            if (!confirmed) {
                return@ConfirmScreen
            }
            DlcConfig.load()
            DlcConfigClient.syncFromConfig()
            session.modified = false
            mc.m_91152_(parent)
        }, title, message, yes, no))
    }

    /**
     * The modified state is read before applying and clearing, because clearConfigsModifiedFlag
     * resets it. Without this first step, the session would lose the record of edits made on this
     * tab.
     */
    private fun flushCurrentModifications() {
        val widget = listWidget ?: return
        if (widget.wereConfigsModified()) {
            session.modified = true
        }
        widget.applyPendingModifications()
        widget.clearConfigsModifiedFlag()
    }

    /**
     * One instance is shared by every tab screen of a single editing session; only Save and a
     * confirmed Cancel reset it.
     */
    private class ConfigSession {
        var modified: Boolean = false
    }

    private inner class SaveButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            saveAndClose()
        }
    }

    private inner class CheckUpdateButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            mc.m_91152_(DlcSelfUpdateScreen(this@DlcConfigScreen, null))
        }
    }

    private inner class CancelButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            cancelAndClose()
        }
    }

    /**
     * Builds its rows with DlcConfigOptionWidget and limits label width to labelWidthCap.
     */
    private class DlcConfigListWidget(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        configWidth: Int,
        zLevel: Float,
        useKeybindSearch: Boolean,
        parent: DlcConfigScreen,
        private val labelWidthCap: Int
    ) : WidgetListConfigOptions(x, y, width, height, configWidth, zLevel, useKeybindSearch, parent) {

        /**
         * Worked example: if the superclass measures 260 and the cap is 164, labels get 164.
         */
        override fun getMaxNameLengthWrapped(list: MutableList<out ConfigOptionWrapper>): Int {
            return min(super.getMaxNameLengthWrapped(list), labelWidthCap)
        }

        override fun createListEntryWidget(
            x: Int,
            y: Int,
            listIndex: Int,
            isOdd: Boolean,
            entry: ConfigOptionWrapper
        ): WidgetConfigOption {
            return DlcConfigOptionWidget(
                x,
                y,
                this.browserEntryWidth,
                this.browserEntryHeight,
                this.maxLabelWidth,
                this.configWidth,
                entry,
                listIndex,
                this.parent,
                this
            )
        }
    }

    /**
     * Overrides the button, text-field and slider entry builders. Reset buttons created here go
     * through confirmReset instead of resetting at once.
     */
    private class DlcConfigOptionWidget(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        maxLabelWidth: Int,
        configWidth: Int,
        wrapper: ConfigOptionWrapper,
        listIndex: Int,
        parent: GuiConfigsBase,
        list: WidgetListConfigOptionsBase<*, *>
    ) : WidgetConfigOption(
        x,
        y,
        width,
        height,
        maxLabelWidth,
        configWidth,
        wrapper,
        listIndex,
        parent,
        list
    ) {

        /**
         * The change listener updates the reset button when the value changes. The reset listener
         * is wrapped so it only runs after the user confirms.
         */
        override fun addConfigButtonEntry(x: Int, y: Int, config: IConfigResettable, configButton: ButtonBase) {
            val resetButton = createResetButtonLocal(x, y, config)
            val changeListener = ConfigOptionChangeListenerButton(config, resetButton, null)
            val resetListener = ConfigOptionListenerResetConfig(
                config,
                ConfigOptionListenerResetConfig.ConfigResetterButton(configButton),
                resetButton,
                null
            )

            addButton(configButton, changeListener)
            addButton(resetButton, ConfirmResetListener(resetListener))
        }

        /**
         * Three cases: noticeDisplayMode and the four anchor configs get cycling buttons with
         * their own reset listeners, and every other value gets a text field.
         */
        override fun addConfigTextFieldEntry(
            x: Int,
            y: Int,
            resetButtonX: Int,
            width: Int,
            height: Int,
            config: IConfigValue
        ) {
            // The mode button shows a translated label and advances through
            // NOTICE_DISPLAY_MODE_VALUES on each click, instead of taking free text.
            if (isNoticeDisplayModeConfig(config)) {
                val modeButton = ButtonGeneric(x, y, width, height, noticeDisplayModeLabel(config.stringValue))
                val resetButton = createResetButtonLocal(resetButtonX, y, config)

                addButton(modeButton, NoticeDisplayModeCycleListener(config, modeButton, resetButton))
                addButton(resetButton, ConfirmResetListenerGeneric(NoticeDisplayModeResetListener(config, modeButton, resetButton)))
                return
            }

            // Anchor configs cycle through the value list returned by anchorValuesForConfig for
            // their name.
            if (isAnchorConfig(config)) {
                val anchorButton = ButtonGeneric(x, y, width, height, anchorDisplay(config.name, config.stringValue))
                val resetButton = createResetButtonLocal(resetButtonX, y, config)

                addButton(anchorButton, AnchorCycleListener(config, anchorButton, resetButton))
                addButton(resetButton, ConfirmResetListenerGeneric(AnchorResetListener(config, anchorButton, resetButton)))
                return
            }

            // Default path: a DlcSafeTextField is inset by 1 pixel at the top and shrunk by 4 in
            // width and 3 in height. It is set up with maxTextfieldTextLength and the config's
            // current string value.
            val font = Minecraft.m_91087_().f_91062_
            val textField: GuiTextFieldGeneric = DlcSafeTextField(x, y + 1, width - 4, height - 3, font)
            textField.m_94199_(maxTextfieldTextLength)
            textField.m_94144_(config.stringValue)
            val resetButton = createResetButtonLocal(resetButtonX, y, config)
            val changeListener = ConfigOptionChangeListenerTextField(config, textField, resetButton)
            val resetListener = ConfigOptionListenerResetConfig(
                config,
                ConfigOptionListenerResetConfig.ConfigResetterTextField(config, textField),
                resetButton,
                null
            )

            addTextField(textField, changeListener)
            addButton(resetButton, ConfirmResetListener(resetListener))
        }

        /**
         * Slider configs that are neither IConfigDouble nor IConfigInteger return early, so their
         * row gets no slider and no reset button.
         */
        override fun addConfigSliderEntry(
            x: Int,
            y: Int,
            resetButtonX: Int,
            width: Int,
            height: Int,
            config: IConfigSlider
        ) {
            val resetButton = createResetButtonLocal(resetButtonX, y, config)

            val callback = when (config) {
                is IConfigDouble -> SliderCallbackDouble(config, resetButton)
                is IConfigInteger -> SliderCallbackInteger(config, resetButton)
                else -> return
            }

            val slider = WidgetSlider(x, y, width, height, callback)
            // No resetter widget is given here. After a confirmed reset, confirmReset reruns the
            // screen's initGui.
            val resetListener = ConfigOptionListenerResetConfig(config, null, resetButton, null)

            addWidget(slider)
            addButton(resetButton, ConfirmResetListener(resetListener))
        }

        /**
         * Width is the larger of 36 and the label width plus 10. The button starts enabled only
         * when config.isModified is true.
         */
        private fun createResetButtonLocal(x: Int, y: Int, config: IConfigResettable): ButtonGeneric {
            val label = StringUtils.translate("dlc_manager.config.reset")
            val w = max(36, StringUtils.getStringWidth(label) + 10)
            val resetButton = ButtonGeneric(x, y, w, 20, label)
            resetButton.setEnabled(config.isModified)
            return resetButton
        }

        /**
         * Passes the click to confirmReset so the wrapped reset listener only runs after a "yes".
         */
        private class ConfirmResetListener(
            private val delegate: ConfigOptionListenerResetConfig
        ) : IButtonActionListener {
            override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
                confirmReset(button, mouseButton, delegate)
            }
        }

        /**
         * Same confirmation wrapper, for the custom reset listeners of the anchor and notice-mode
         * buttons.
         */
        private class ConfirmResetListenerGeneric(
            private val delegate: IButtonActionListener
        ) : IButtonActionListener {
            override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
                confirmReset(button, mouseButton, delegate)
            }
        }

        /**
         * Each click stores the next mode, relabels the button and re-enables reset whenever the
         * value differs from the default.
         */
        private class NoticeDisplayModeCycleListener(
            private val config: IConfigValue,
            private val modeButton: ButtonGeneric,
            private val resetButton: ButtonGeneric
        ) : IButtonActionListener {
            override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
                val next = nextNoticeDisplayMode(config.stringValue)
                config.setValueFromString(next)
                modeButton.setDisplayString(noticeDisplayModeLabel(next))
                resetButton.setEnabled(config.isModified)
            }
        }

        /**
         * Resets to the default, then relabels from the stored value so the button shows the
         * normalized default.
         */
        private class NoticeDisplayModeResetListener(
            private val config: IConfigValue,
            private val modeButton: ButtonGeneric,
            private val resetButton: ButtonGeneric
        ) : IButtonActionListener {
            override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
                config.resetToDefault()
                modeButton.setDisplayString(noticeDisplayModeLabel(config.stringValue))
                resetButton.setEnabled(config.isModified)
            }
        }

        /**
         * Each click advances to the next anchor value for this config's name and keeps the label
         * and reset state in step.
         */
        private class AnchorCycleListener(
            private val config: IConfigValue,
            private val anchorButton: ButtonGeneric,
            private val resetButton: ButtonGeneric
        ) : IButtonActionListener {
            override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
                val next = nextAnchorValue(config.name, config.stringValue)
                config.setValueFromString(next)
                anchorButton.setDisplayString(anchorDisplay(config.name, next))
                resetButton.setEnabled(config.isModified)
            }
        }

        /**
         * Resets the anchor to its default, then refreshes the label and the reset state from the
         * config.
         */
        private class AnchorResetListener(
            private val config: IConfigValue,
            private val anchorButton: ButtonGeneric,
            private val resetButton: ButtonGeneric
        ) : IButtonActionListener {
            override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
                config.resetToDefault()
                anchorButton.setDisplayString(anchorDisplay(config.name, config.stringValue))
                resetButton.setEnabled(config.isModified)
            }
        }
    }

    /**
     * labelKey is a translation key. The screen lays tabs out as PATHS, SERVER, UI, MODPACK,
     * DOWNLOADS, whatever this declaration order is.
     */
    enum class Tab(val labelKey: String) {
        SERVER("dlc_manager.config.tab.server"),
        PATHS("dlc_manager.config.tab.paths"),
        UI("dlc_manager.config.tab.ui"),
        MODPACK("dlc_manager.config.tab.modpack"),
        DOWNLOADS("dlc_manager.config.tab.download")
    }

    companion object {
        /**
         * The list with "auto" is used only for titleAnchor and titleUpdateAnchor. In both lists
         * the order sets the cycling order, and the last value wraps to the first.
         */
        private val ANCHOR_VALUES_WITH_AUTO = arrayOf(
            "auto",
            "top_left", "top", "top_right",
            "left", "center", "right",
            "bottom_left", "bottom", "bottom_right"
        )
        private val ANCHOR_VALUES = arrayOf(
            "top_left", "top", "top_right",
            "left", "center", "right",
            "bottom_left", "bottom", "bottom_right"
        )
        /**
         * The first entry doubles as the fallback for blank or unknown stored values.
         */
        private val NOTICE_DISPLAY_MODE_VALUES = arrayOf(
            "manager_button",
            "main_menu_button",
            "main_menu_panel"
        )

        @JvmStatic
        private fun resolveTab(tab: Tab?): Tab {
            return tab ?: Tab.PATHS
        }

        /**
         * Runs inside the superclass constructor call. It only syncs when a new session is
         * starting, and it copies the wrappers into a fresh ArrayList.
         */
        @JvmStatic
        private fun buildOptions(tab: Tab, syncFromBacking: Boolean): List<ConfigOptionWrapper> {
            if (syncFromBacking) {
                DlcConfigClient.syncFromConfig()
            }
            return ArrayList(ConfigOptionWrapper.createFor(getConfigsForTab(tab)))
        }

        /**
         * The when covers every Tab, so each tab maps to exactly one config group.
         */
        @JvmStatic
        private fun getConfigsForTab(tab: Tab): List<IConfigBase> {
            return when (tab) {
                Tab.SERVER -> DlcConfigClient.getServerConfigs()
                Tab.UI -> DlcConfigClient.getUiConfigs()
                Tab.MODPACK -> DlcConfigClient.getModpackConfigs()
                Tab.DOWNLOADS -> DlcConfigClient.getDownloadConfigs()
                Tab.PATHS -> DlcConfigClient.getPathConfigs()
            }
        }

        /**
         * Only these four names get the cycling anchor button. Any other config, and null, uses
         * the other entry paths.
         */
        @JvmStatic
        private fun isAnchorConfig(config: IConfigBase?): Boolean {
            if (config == null) {
                return false
            }
            return when (config.name) {
                "noticePanelAnchor", "titleUpdateAnchor", "titleAnchor", "noticeButtonAnchor" -> true
                else -> false
            }
        }

        @JvmStatic
        private fun anchorValuesForConfig(configName: String?): Array<String> {
            if (configName == "titleAnchor" || configName == "titleUpdateAnchor") {
                return ANCHOR_VALUES_WITH_AUTO
            }
            return ANCHOR_VALUES
        }

        @JvmStatic
        private fun isNoticeDisplayModeConfig(config: IConfigBase?): Boolean {
            return config != null && config.name == "noticeDisplayMode"
        }

        /**
         * Trims, lowercases and turns spaces and hyphens into underscores. Example: " Main
         * Menu-Button " becomes "main_menu_button". Blank or unmatched input becomes
         * "manager_button".
         */
        @JvmStatic
        private fun normalizeNoticeDisplayMode(value: String?): String {
            if (value.isNullOrBlank()) {
                return NOTICE_DISPLAY_MODE_VALUES[0]
            }
            val normalized = value.trim().lowercase(Locale.ROOT)
                .replace(' ', '_')
                .replace('-', '_')
            for (option in NOTICE_DISPLAY_MODE_VALUES) {
                if (option == normalized) {
                    return option
                }
            }
            return NOTICE_DISPLAY_MODE_VALUES[0]
        }

        /**
         * Worked example: "main_menu_panel" is at index 2, and (2 + 1) % 3 = 0, so the next mode
         * is "manager_button".
         */
        @JvmStatic
        private fun nextNoticeDisplayMode(value: String?): String {
            val normalized = normalizeNoticeDisplayMode(value)
            for (index in NOTICE_DISPLAY_MODE_VALUES.indices) {
                if (NOTICE_DISPLAY_MODE_VALUES[index] == normalized) {
                    return NOTICE_DISPLAY_MODE_VALUES[(index + 1) % NOTICE_DISPLAY_MODE_VALUES.size]
                }
            }
            return NOTICE_DISPLAY_MODE_VALUES[0]
        }

        /**
         * When translating the key gives back the key itself, the normalized value is shown as is.
         */
        @JvmStatic
        private fun noticeDisplayModeLabel(value: String?): String {
            val normalized = normalizeNoticeDisplayMode(value)
            val key = "dlc_manager.config.ui.noticeDisplayMode.$normalized"
            val translated = StringUtils.translate(key)
            return if (translated == key) normalized else translated
        }

        /**
         * Only spaces become underscores, which is why the hyphenated spellings are listed
         * literally. Example: "Top Right" becomes "top_right" and "center_left" becomes "left".
         * Unknown values pass through, and blank input becomes "auto" even for configs whose list
         * has no "auto".
         */
        @JvmStatic
        private fun normalizeAnchorValue(value: String?): String {
            if (value.isNullOrBlank()) {
                return "auto"
            }
            val normalized = value.trim().lowercase(Locale.ROOT).replace(' ', '_')
            return when (normalized) {
                "top-left", "topleft", "top_left" -> "top_left"
                "topcenter", "top_center" -> "top"
                "top-right", "topright", "top_right" -> "top_right"
                "centerleft", "center_left" -> "left"
                "centerright", "center_right" -> "right"
                "bottom-left", "bottomleft", "bottom_left" -> "bottom_left"
                "bottomcenter", "bottom_center" -> "bottom"
                "bottom-right", "bottomright", "bottom_right" -> "bottom_right"
                else -> normalized
            }
        }

        /**
         * A value not in the list yields index 0. Example: "auto" checked against ANCHOR_VALUES
         * gives 0, so the next value is "top".
         */
        @JvmStatic
        private fun indexOfAnchorValue(value: String?, values: Array<String>): Int {
            val normalized = normalizeAnchorValue(value)
            for (index in values.indices) {
                if (values[index] == normalized) {
                    return index
                }
            }
            return 0
        }

        /**
         * Worked example: "bottom_right" is at index 9 of the ten-entry list with "auto", and 10 %
         * 10 = 0, so the next value is "auto".
         */
        @JvmStatic
        private fun nextAnchorValue(configName: String?, value: String?): String {
            val values = anchorValuesForConfig(configName)
            val index = indexOfAnchorValue(value, values)
            return values[(index + 1) % values.size]
        }

        /**
         * Any name other than the three listed, including null, falls back to the titleAnchor
         * prefix.
         */
        @JvmStatic
        private fun anchorTranslationPrefix(configName: String?): String {
            return when (configName) {
                "noticeButtonAnchor" -> "dlc_manager.config.ui.noticeButtonAnchor."
                "noticePanelAnchor" -> "dlc_manager.config.ui.noticePanelAnchor."
                "titleUpdateAnchor" -> "dlc_manager.config.ui.titleUpdateAnchor."
                else -> "dlc_manager.config.ui.titleAnchor."
            }
        }

        /**
         * Builds the key from the name's prefix and the normalized value. If no translation
         * exists, the normalized value is shown.
         */
        @JvmStatic
        private fun anchorDisplay(configName: String?, value: String?): String {
            val normalized = normalizeAnchorValue(value)
            val key = anchorTranslationPrefix(configName) + normalized
            val translated = StringUtils.translate(key)
            return if (translated == key) normalized else translated
        }

        /**
         * Remembers the current screen and opens a confirmation. Any answer restores that screen
         * first. Only "yes" runs the delegate, and the restored screen's initGui then reruns when
         * it is a DlcConfigScreen, so widgets are rebuilt from the reset values.
         */
        @JvmStatic
        private fun confirmReset(button: ButtonBase, mouseButton: Int, delegate: IButtonActionListener) {
            val mc = Minecraft.m_91087_()
            val returnScreen = mc.f_91080_
            val title = Component.m_237115_("dlc_manager.config.reset_title")
            val message = Component.m_237115_("dlc_manager.config.reset_prompt")
            val yes = Component.m_237115_("dlc_manager.config.reset_yes")
            val no = Component.m_237115_("dlc_manager.config.reset_no")
            mc.m_91152_(ConfirmScreen({ confirmed ->
                mc.m_91152_(returnScreen)
                if (!confirmed) {
                    return@ConfirmScreen
                }
                delegate.actionPerformedWithButton(button, mouseButton)
                if (returnScreen is DlcConfigScreen) {
                    returnScreen.initGui()
                }
            }, title, message, yes, no))
        }
    }
}
