/*
 * Shows one server entry's configuration in a tabbed MaLiLib option list. It fetches the values
 * from the server on first display and sends them back on save. Each tab is its own screen
 * instance, built from one DlcServerConfigClient config group. Switching tabs flushes pending
 * edits into the shared config objects and opens a new instance that carries the same
 * ConfigSession, so the loaded and modified flags survive across tabs. initGui lays out the tab
 * row, the option list and a bottom row of self-update, save and cancel buttons. Option resets and
 * cancelling with edits both go through a ConfirmScreen first.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.config.DlcServerConfigClient
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry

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
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric
import fi.dy.masa.malilib.gui.button.ButtonBase
import fi.dy.masa.malilib.gui.button.ButtonGeneric
import fi.dy.masa.malilib.gui.button.IButtonActionListener
import fi.dy.masa.malilib.gui.widgets.WidgetConfigOption
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptionsBase
import fi.dy.masa.malilib.gui.widgets.WidgetSlider
import fi.dy.masa.malilib.util.StringUtils

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * 服务端配置屏幕（MaLiLib 版本）
 * 负责加载配置、标签切换及保存流程，各标签共享同一配置会话。
 */
class DlcServerConfigMaLiLibScreen private constructor(
    private val parentScreen: Screen?,
    private val entry: DlcServerEntry,
    tab: Tab,
    private val session: DlcServerConfigMaLiLibScreen.ConfigSession
) : GuiModConfigs(
    "dlc_manager",
    buildOptions(resolveTab(tab)),
    false,
    "dlc_manager.server.config_title"
) {

    /**
     * Each labelKey is the translation key for that tab's button, and getConfigsForTab maps each
     * constant to its own config group.
     */
    enum class Tab(val labelKey: String) {
        SERVER("dlc_manager.config.tab.server"),
        UI("dlc_manager.config.tab.ui"),
        PATHS("dlc_manager.config.tab.paths"),
        MODPACK("dlc_manager.config.tab.modpack"),
        DOWNLOADS("dlc_manager.config.tab.download")
    }

    /**
     * The same resolved tab feeds the option list passed to the superclass and the enabling of the
     * tab buttons, so the two always agree on which tab is shown.
     */
    private val currentTab: Tab = resolveTab(tab)
    /**
     * The initial 220 is replaced in initGui before super.initGui creates the list widget, and
     * that widget reads this value as its label cap.
     */
    private var maxLabelWidth: Int = 220
    /**
     * Stays null until createListWidget runs. While it is null, updateSaveButtonState,
     * cancelAndClose and flushCurrentModifications all treat the list as having no pending edits.
     */
    private var listWidget: WidgetListConfigOptionsBase<*, *>? = null
    private var selfUpdateCheckButton: ButtonGeneric? = null
    private var saveButton: ButtonGeneric? = null
    private var cancelButton: ButtonGeneric? = null

    /**
     * One instance is handed from tab to tab by openTab. configLoaded stops later tabs from
     * fetching again, and modified remembers edits flushed from tabs the user has already left.
     */
    private class ConfigSession {
        var modified: Boolean = false
        var configLoaded: Boolean = false
    }

    /**
     * Each call through this constructor starts a fresh ConfigSession, so a screen opened this way
     * always fetches the server's values again.
     */
    @JvmOverloads
    constructor(parent: Screen?, entry: DlcServerEntry, tab: Tab = Tab.SERVER) : this(
        parent,
        entry,
        tab,
        DlcServerConfigMaLiLibScreen.ConfigSession()
    )

    init {
        setParent(parentScreen)
        setTitle(StringUtils.translate("dlc_manager.server.config_title"))
    }

    override fun initGui() {
        // The first initGui of a session fetches from the server. Later tabs and re-inits reuse
        // the values already loaded, so unsaved edits made on other tabs are not overwritten. A
        // failed fetch is tried again on the next initGui.
        if (!session.configLoaded) {
            session.configLoaded = loadFromServer()
        }

        val sidePadding = 10
        val topRowY = 28
        val buttonHeight = 20
        val buttonPadding = 4
        // With the constants above, listTopOffset is 28 + 20 + 10 = 58, which leaves the tab row
        // clear above the list.
        val listTopOffset = topRowY + buttonHeight + 10
        setListPosition(sidePadding, listTopOffset)

        val scaledWidth = getBrowserWidth()
        // This must come before super.initGui, because the list widget is created there and takes
        // maxLabelWidth as its cap.
        maxLabelWidth = computeDynamicLabelWidth(currentTab, scaledWidth)
        // 计算可用的配置控件宽度，并限制在 110 到 320 之间
        val availableConfigWidth = scaledWidth - maxLabelWidth - sidePadding * 8
        // Example: a browser width of 500 with a label width of 150 gives 500 - 150 - 80 = 270,
        // which is in range and kept. A width of 300 gives 70, which is raised to 110.
        val computedConfigWidth = availableConfigWidth.coerceAtLeast(110)
        val resolvedConfigWidth = computedConfigWidth.coerceAtMost(320)
        setConfigWidth(resolvedConfigWidth)

        // This builds the list through createListWidget, so listWidget is set only after this
        // call.
        super.initGui()

        // 上部标签按钮
        var buttonX = sidePadding
        // addTabButton returns the new button's right edge, so adding buttonPadding starts the
        // next tab 4 pixels after it.
        buttonX = addTabButton(Tab.SERVER, buttonX, topRowY, buttonHeight) + buttonPadding
        buttonX = addTabButton(Tab.UI, buttonX, topRowY, buttonHeight) + buttonPadding
        buttonX = addTabButton(Tab.PATHS, buttonX, topRowY, buttonHeight) + buttonPadding
        buttonX = addTabButton(Tab.MODPACK, buttonX, topRowY, buttonHeight) + buttonPadding
        addTabButton(Tab.DOWNLOADS, buttonX, topRowY, buttonHeight)

        // 底部居中按钮行
        val bottomY = this.f_96544_ - 28
        val bottomButtonWidth = 80
        val bottomButtonHeight = 20
        val centerX = this.f_96543_ / 2
        val bottomGap = 10

        val checkLabel = StringUtils.translate("dlc_manager.self_update.button")
        // The button is the label width plus 12 pixels, but never narrower than 110.
        val checkButtonWidth = (StringUtils.getStringWidth(checkLabel) + 12).coerceAtLeast(110)
        val totalWidth = checkButtonWidth + bottomGap + bottomButtonWidth + bottomGap + bottomButtonWidth
        // Example: with a 110 wide check button, totalWidth is 110 + 10 + 80 + 10 + 80 = 290, so
        // the row starts 145 pixels left of centerX.
        val startX = centerX - totalWidth / 2

        val checkX = startX
        val saveX = startX + checkButtonWidth + bottomGap
        val cancelX = saveX + bottomButtonWidth + bottomGap

        selfUpdateCheckButton = ButtonGeneric(
            checkX,
            bottomY,
            checkButtonWidth,
            bottomButtonHeight,
            checkLabel
        )
        saveButton = ButtonGeneric(
            saveX,
            bottomY,
            bottomButtonWidth,
            bottomButtonHeight,
            StringUtils.translate("dlc_manager.config.save")
        )
        cancelButton = ButtonGeneric(
            cancelX,
            bottomY,
            bottomButtonWidth,
            bottomButtonHeight,
            StringUtils.translate("dlc_manager.config.cancel")
        )

        // The non-null assertions hold because all three fields were assigned just above.
        addButton(selfUpdateCheckButton!!, SelfUpdateButtonListener())
        addButton(saveButton!!, SaveButtonListener())
        addButton(cancelButton!!, CancelButtonListener())

        // Sets the correct enabled state at once instead of waiting for the next m_86600_ call.
        updateSaveButtonState()
    }

    /**
     * Recomputes the save button on every call, so typing in the list enables it without a
     * listener on each field.
     */
    override fun m_86600_() {
        super.m_86600_()
        updateSaveButtonState()
    }

    override fun drawTitle(ms: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
        // Replaces the superclass title drawing with the translated title at a fixed (10, 10) in
        // white.
        drawString(ms, StringUtils.translate("dlc_manager.server.config_title"), 10, 10, 0xFFFFFF)
    }

    protected override fun getBrowserHeight(): Int {
        val safetyMargin = 90
        // Keeps 90 pixels of the f_96544_ value free for the tab row above the list and the button
        // row below it.
        return this.f_96544_ - safetyMargin
    }

    protected override fun createListWidget(listX: Int, listY: Int): WidgetListConfigOptions {
        val browserWidth = getBrowserWidth()
        val browserHeight = getBrowserHeight()
        val widget = DlcServerConfigListWidget(
            listX,
            listY,
            browserWidth,
            browserHeight,
            getConfigWidth(),
            0.0f,
            useKeybindSearch(),
            this,
            maxLabelWidth
        )

        // Kept so that the save, cancel and flush logic can ask this widget whether it holds
        // unapplied edits.
        listWidget = widget
        return widget
    }

    private fun updateSaveButtonState() {
        // Returns without action when initGui has not yet created the button.
        val button = saveButton ?: return
        // The button is enabled for edits still pending in the visible list as well as for edits
        // already flushed from other tabs, but never before the server's values were loaded.
        val modified = session.modified || listWidget?.wereConfigsModified() == true
        button.setEnabled(session.configLoaded && modified)
    }

    private fun addTabButton(tab: Tab, x: Int, y: Int, height: Int): Int {
        val label = StringUtils.translate(tab.labelKey)
        // Each tab button is at least 60 wide, or the label width plus 10 if that is larger.
        val width = maxOf(60, getStringWidth(label) + 10)
        val button = ButtonGeneric(x, y, width, height, label)
        // The current tab's button is disabled, so a tab cannot reopen itself.
        button.setEnabled(tab != currentTab)
        addButton(button, TabButtonListener(tab))
        return x + width
    }

    /**
     * 根据当前标签中最长的配置名称计算标签列的像素宽度，
     * 并受布局允许的最大宽度约束。
     */
    private fun computeDynamicLabelWidth(tab: Tab, browserWidth: Int): Int {
        var longest = 0
        for (config in getConfigsForTab(tab)) {
            val label = config.configGuiDisplayName
            // Falls back to the config's name when its display name is null or blank, matching the
            // label the list shows.
            val text = if (label.isNullOrBlank()) {
                config.name
            } else {
                label
            }
            longest = maxOf(longest, getStringWidth(text))
        }

        val basePadding = 14
        val desired = longest + basePadding
        // Example: a browser width of 400 gives maxPermitted = 210, so a longest label of 250
        // (desired 264) becomes 210. A width of 200 gives 10, which is raised to 60, so the result
        // is never below 60.
        val maxPermitted = maxOf(60, browserWidth - 80 - 110)
        return maxOf(60, minOf(desired, maxPermitted))
    }

    private class DlcServerConfigListWidget(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        configWidth: Int,
        zLevel: Float,
        useKeybindSearch: Boolean,
        parent: DlcServerConfigMaLiLibScreen,
        private val labelWidthCap: Int
    ) : WidgetListConfigOptions(
        x,
        y,
        width,
        height,
        configWidth,
        zLevel,
        useKeybindSearch,
        parent
    ) {
        override fun getMaxNameLengthWrapped(configs: List<GuiConfigsBase.ConfigOptionWrapper>): Int {
            val base = super.getMaxNameLengthWrapped(configs)
            // Example: if the superclass measures 300 but labelWidthCap is 180, the name column is
            // 180 wide.
            return minOf(base, labelWidthCap)
        }

        /**
         * Every row uses DlcServerConfigOptionWidget, so each option's reset button goes through
         * the confirmation dialog.
         */
        override fun createListEntryWidget(
            x: Int,
            y: Int,
            listIndex: Int,
            isOdd: Boolean,
            config: GuiConfigsBase.ConfigOptionWrapper
        ): WidgetConfigOption = DlcServerConfigOptionWidget(
            x,
            y,
            browserEntryWidth,
            browserEntryHeight,
            maxLabelWidth,
            configWidth,
            config,
            listIndex,
            parent,
            this
        )
    }

    private class DlcServerConfigOptionWidget(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        maxLabelWidth: Int,
        configWidth: Int,
        wrapper: GuiConfigsBase.ConfigOptionWrapper,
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
         * The reset button is given to the change listener, and ConfigResetterButton lets the
         * reset listener refresh configButton after a reset. Only the reset click is wrapped in
         * ConfirmResetListener.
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

        override fun addConfigTextFieldEntry(
            x: Int,
            y: Int,
            resetButtonX: Int,
            width: Int,
            height: Int,
            config: IConfigValue
        ) {
            val mc = Minecraft.m_91087_()
            // The field is placed one pixel lower than the slot and made 4 narrower and 3 shorter
            // than it.
            val textField: GuiTextFieldGeneric = DlcSafeTextField(x, y + 1, width - 4, height - 3, mc.f_91062_)
            // The length limit is applied before the config's current string is filled in.
            textField.m_94199_(maxTextfieldTextLength)
            textField.m_94144_(config.stringValue)

            val resetButton = createResetButtonLocal(resetButtonX, y, config)
            val changeListener = ConfigOptionChangeListenerTextField(
                config,
                textField,
                resetButton
            )
            val resetListener = ConfigOptionListenerResetConfig(
                config,
                ConfigOptionListenerResetConfig.ConfigResetterTextField(
                    config,
                    textField
                ),
                resetButton,
                null
            )

            this.addTextField(textField, changeListener)
            this.addButton(resetButton, ConfirmResetListener(resetListener))
        }

        override fun addConfigSliderEntry(
            x: Int,
            y: Int,
            resetButtonX: Int,
            width: Int,
            height: Int,
            config: IConfigSlider
        ) {
            // The cast is needed because createResetButtonLocal takes an IConfigResettable. Only
            // double and integer sliders get a callback; any other slider type returns before any
            // widget is added.
            val resetButton = createResetButtonLocal(resetButtonX, y, config as IConfigResettable)
            val callback = when (config) {
                is IConfigDouble -> SliderCallbackDouble(config, resetButton)
                is IConfigInteger -> SliderCallbackInteger(config, resetButton)
                else -> return
            }
            val slider = WidgetSlider(x, y, width, height, callback)
            val resetListener = ConfigOptionListenerResetConfig(
                config,
                null,
                resetButton,
                null
            )

            this.addWidget(slider)
            this.addButton(resetButton, ConfirmResetListener(resetListener))
        }

        private fun createResetButtonLocal(x: Int, y: Int, config: IConfigResettable): ButtonGeneric {
            val label = StringUtils.translate("dlc_manager.config.reset")
            // The reset button is at least 36 wide and always 20 high. It starts enabled only when
            // config.isModified is true.
            val width = maxOf(36, StringUtils.getStringWidth(label) + 10)
            val button = ButtonGeneric(x, y, width, 20, label)
            button.setEnabled(config.isModified)
            return button
        }
    }

    /**
     * These helpers live in the companion because they run inside the superclass constructor call,
     * before any instance field exists.
     */
    companion object {
        @JvmStatic
        private fun resolveTab(tab: Tab?): Tab = tab ?: Tab.SERVER

        @JvmStatic
        private fun buildOptions(tab: Tab): MutableList<GuiConfigsBase.ConfigOptionWrapper> {
            val configs = getConfigsForTab(tab)
            // The wrappers are copied into an ArrayList to give the MutableList this function's
            // signature declares.
            return ArrayList(GuiConfigsBase.ConfigOptionWrapper.createFor(configs))
        }

        @JvmStatic
        private fun getConfigsForTab(tab: Tab): List<IConfigBase> = when (tab) {
            Tab.SERVER -> DlcServerConfigClient.getServerConfigs()
            Tab.UI -> DlcServerConfigClient.getUiConfigs()
            Tab.PATHS -> DlcServerConfigClient.getPathConfigs()
            Tab.MODPACK -> DlcServerConfigClient.getModpackConfigs()
            Tab.DOWNLOADS -> DlcServerConfigClient.getDownloadConfigs()
        }
    }

    private fun loadFromServer(): Boolean {
        try {
            // The 5000 is passed straight to fetchServerConfig as its limit. A null result leaves
            // the client configs untouched.
            val json = DlcServerConnection.fetchServerConfig(entry, 5000)
            if (json != null) {
                DlcServerConfigClient.loadFromJson(json)
            }
            // The result becomes session.configLoaded. A null response returns false without a
            // toast, so initGui tries again next time.
            return json != null
        } catch (ex: Exception) {
            // 网络或解析异常时保持当前配置，避免界面崩溃。
            // The toast tells the user that the values shown are not the server's.
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                Minecraft.m_91087_().m_91300_(),
                Component.m_237115_("dlc_manager.server.config_load_failed"),
                Component.m_237113_(ex.message ?: "")
            )
            // Exceptions thrown by loadFromJson also land here, and they too leave configLoaded
            // false.
            return false
        }
    }

    private fun saveAndClose() {
        // Flushing first makes sure edits still pending in the visible list reach the config
        // objects before toJson serializes them.
        flushCurrentModifications()

        val json = DlcServerConfigClient.toJson()
        val mc = Minecraft.m_91087_()
        var saved = false

        try {
            saved = DlcServerConnection.saveServerConfig(entry, 5000, json)
        } catch (ex: Exception) {
            // A thrown exception is treated the same as the server returning false.
            saved = false
        }

        if (!saved) {
            // 保存失败时弹出提示，关闭提示后回到当前屏幕。
            val title = Component.m_237115_("dlc_manager.server.config_save_failed")
            val message = Component.m_237115_("dlc_manager.server.config_save_failed")
            val ok = Component.m_237115_("gui.ok")
            val cancel = Component.m_237115_("gui.back")
            // Either choice in the dialog reopens this same instance, so the user's edits are kept
            // for another save attempt.
            mc.m_91152_(ConfirmScreen({ _ -> mc.m_91152_(this) }, title, message, ok, cancel))
            return
        }

        // The session is cleared only after a successful save, so a failed save still counts as
        // unsaved.
        session.modified = false
        mc.m_91152_(parent)
    }

    // 取消时若检测到改动则弹窗确认。
    private fun cancelAndClose() {
        // Edits flushed from other tabs and edits pending in this list both count. With neither,
        // the screen leaves at once without asking.
        if (!session.modified && listWidget?.wereConfigsModified() != true) {
            mc.m_91152_(parent)
            return
        }

        val mc = Minecraft.m_91087_()
        // Captures the screen shown before the dialog, so the callback can restore it first.
        val returnScreen = mc.f_91080_

        val title = Component.m_237115_("dlc_manager.config.cancel_title")
        val message = Component.m_237115_("dlc_manager.config.cancel_prompt")
        val ok = Component.m_237115_("dlc_manager.config.cancel_yes")
        val cancel = Component.m_237115_("dlc_manager.config.cancel_no")

        // The callback always restores returnScreen and moves on to parent only when confirmed.
        // Nothing is sent to the server on this path.
        mc.m_91152_(ConfirmScreen({ confirmed ->
            mc.m_91152_(returnScreen)

            if (!confirmed) {
                return@ConfirmScreen
            }

            mc.m_91152_(parent)
        }, title, message, ok, cancel))
    }

    private fun openTab(tab: Tab) {
        flushCurrentModifications()
        // The new instance builds its list from the config objects and reuses session, so it
        // neither refetches nor forgets the flushed edits.
        mc.m_91152_(DlcServerConfigMaLiLibScreen(parent, entry, tab, session))
    }

    private fun flushCurrentModifications() {
        val widget = listWidget ?: return
        // The modified state must be recorded before clearClearsModifiedFlag runs below, or the
        // edit would be lost from the session.
        if (widget.wereConfigsModified()) {
            session.modified = true
        }
        widget.applyPendingModifications()
        // Clearing the flag after applying the edits prevents the same edits from being counted as
        // pending again.
        widget.clearConfigsModifiedFlag()
    }

    private inner class TabButtonListener(
        private val target: Tab
    ) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            // This duplicates the disabled state of the current tab's button.
            if (target == currentTab) {
                return
            }
            openTab(target)
        }
    }

    private inner class SaveButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            saveAndClose()
        }
    }

    private inner class CancelButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            cancelAndClose()
        }
    }

    private inner class SelfUpdateButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            // Passes this instance and null to DlcSelfUpdateScreen.
            Minecraft.m_91087_().m_91152_(DlcSelfUpdateScreen(this@DlcServerConfigMaLiLibScreen, null))
        }
    }

    /**
     * Wraps a ConfigOptionListenerResetConfig so a reset runs only after the user confirms in a
     * ConfirmScreen.
     */
    private class ConfirmResetListener(
        private val delegate: ConfigOptionListenerResetConfig
    ) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val mc = Minecraft.m_91087_()
            val returnScreen = mc.f_91080_

            val title = Component.m_237115_("dlc_manager.config.reset_title")
            val message = Component.m_237115_("dlc_manager.config.reset_prompt")
            val ok = Component.m_237115_("dlc_manager.config.reset_yes")
            val cancel = Component.m_237115_("dlc_manager.config.reset_no")

            mc.m_91152_(ConfirmScreen({ confirmed ->
                mc.m_91152_(returnScreen)

                if (!confirmed) {
                    return@ConfirmScreen
                }

                // The wrapped reset runs only after the previous screen has been restored.
                delegate.actionPerformedWithButton(button, mouseButton)

                // Rebuilding the layout makes every row show the reset value. Because configLoaded
                // is already true, this rebuild does not fetch from the server again.
                if (returnScreen is DlcServerConfigMaLiLibScreen) {
                    returnScreen.initGui()
                }
            }, title, message, ok, cancel))
        }
    }
}
