/*
 * Implements a MaLiLib list screen for switching scanned DLC items on or off, filtering them by
 * type, and applying the result. initGui may hand off to the remote or notice manager first;
 * otherwise rebuildRows scans items, replays DlcRuntimeState overrides and fills rows, items and
 * allItems, which the list widget and every change check read. Header, notice, remote, required,
 * filter and footer buttons are positioned from f_96543_ and f_96544_, and are rebuilt on resize
 * through refreshLayoutForResize. applyChanges compares items against DlcStateConfig and the
 * runtime baseline, calls DlcApplier, then asks for a restart or a resource reload. Sub-screens
 * are opened only after rememberListScroll, so that updateListLayout can restore the scroll offset
 * when this screen is shown again.
 */
package com.selladex.dlc_manager.client.screen

import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.client.notice.DlcNoticeManager
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry
import com.selladex.dlc_manager.client.remote.DlcRedirectLoader
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredLoader
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState
import com.selladex.dlc_manager.client.update.DlcUpdateClient
import com.selladex.dlc_manager.core.DlcApplier
import com.selladex.dlc_manager.core.DlcApplyMode
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcConfigTypeSupport
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcStateConfig
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import fi.dy.masa.malilib.gui.button.ButtonBase
import fi.dy.masa.malilib.gui.button.ButtonGeneric
import fi.dy.masa.malilib.gui.button.IButtonActionListener
import fi.dy.masa.malilib.util.StringUtils
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.network.chat.Component
import net.minecraft.server.packs.repository.PackRepository
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.concurrent.CompletableFuture
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

/**
 * The list position passed to the superclass is replaced by setListPosition in init and again in
 * updateListLayout. rememberReturnPosition, from DlcReturnPositionHost, only records the scroll
 * offset.
 */
class DlcMaLiLibScreen(private val parent: Screen?) : DlcMaLiLibCompat<DlcListRow, DlcListEntry, DlcListWidget>(10, 34), DlcReturnPositionHost {
    /**
     * createListWidget hands this same list instance to DlcListWidget, so rebuildRows must be
     * followed by reCreateListWidget before the widget shows the new rows.
     */
    private val rows = ArrayList<DlcListRow>()
    /**
     * Holds only the items shown under the current filter, excluding hidden ones.
     * syncVisibleItemOverrides and the dirty-flag refresh in refreshAfterStateChange walk this
     * list.
     */
    private val items = ArrayList<DlcItem>()
    /**
     * Holds every scanned item, whatever the filter or hidden flag. Apply, mod/non-mod change
     * detection, batch targets and resource-pack selection all read this list, so changes outside
     * the current view still count.
     */
    private val allItems = ArrayList<DlcItem>()

    /**
     * updateModeAvailability forces this back to RESTART_ONLY whenever mod or config-type items
     * differ from their baseline.
     */
    private var applyMode: DlcApplyMode = DlcApplyMode.RESTART_ONLY
    private var hasModItems = false
    private var hasModChanges = false
    /**
     * Set only by toggleDlcApplyMode. While it is set, updateModeAvailability keeps the user's
     * mode for non-mod changes. It is cleared when mod changes appear and on every rebuildRows, so
     * a filter switch also drops the choice.
     */
    private var userSelectedDlcApplyMode = false
    /**
     * The offset is restored only when savedScrollFilter still equals activeFilter.
     * restoreScrollPending stays true until a restore attempt finds a scrollbar.
     */
    private var savedScrollOffset = 0
    private var savedScrollFilter: DlcType? = null
    private var restoreScrollPending = false

    private var applyButton: ButtonGeneric? = null
    private var backButton: ButtonGeneric? = null
    private var modeButton: ButtonGeneric? = null
    private var configButton: ButtonGeneric? = null
    private var updateButton: ButtonGeneric? = null
    private var presetButton: ButtonGeneric? = null
    private var packButton: ButtonGeneric? = null
    private var serverButton: ButtonGeneric? = null
    private var enableAllButton: ButtonGeneric? = null
    private var disableAllButton: ButtonGeneric? = null
    private var noticeButton: ButtonGeneric? = null
    private var remoteButton: ButtonGeneric? = null
    private var requiredButton: ButtonGeneric? = null
    /**
     * Makes the notice auto-show attempt happen only on the first initGui call of this instance,
     * not on every re-init.
     */
    private var noticeChecked = false

    private var allFilterButton: ButtonGeneric? = null
    private var modsFilterButton: ButtonGeneric? = null
    private var taczFilterButton: ButtonGeneric? = null
    private var resourceFilterButton: ButtonGeneric? = null
    private var dataFilterButton: ButtonGeneric? = null
    private var otherFilterButton: ButtonGeneric? = null
    /**
     * Null means the "All" view. This adds redirect rows and type group headers to the list, and
     * makes the batch buttons act on every item.
     */
    private var activeFilter: DlcType? = null
    /**
     * Read by getFooterTop. Set by addFooterButtons and ensureFooterNoOverlap when the left and
     * right footer groups cannot share one row.
     */
    private var footerTwoRows = false
    /**
     * Evaluated once at construction. It decides both whether a TACZ filter button exists and
     * whether TACZ_PACK items are taken from the scan at all.
     */
    private val hasTaczMod = CrossPlatformRuntime.isModLoaded("tacz")
    /**
     * Preset ids enabled when the screen was first built. hasPresetChanges compares against this
     * set, and leaving via back or closeGui restores it.
     */
    private val presetSnapshot = LinkedHashSet<String>()
    private var presetSnapshotCaptured = false
    /**
     * Starting at -1 makes the first render's comparison differ, so the layout is rebuilt once
     * unless m_6574_ has already recorded the values.
     */
    private var lastWidth = -1
    private var lastHeight = -1

    init {
        setTitle(StringUtils.translate("dlc_manager.title"))
        setParent(parent)
        setListPosition(18, 42)
    }

    /**
     * The widget receives the shared rows list and a size taken from getBrowserWidth and
     * getBrowserHeight at creation time; updateListLayout resizes it later.
     */
    override fun createListWidget(listX: Int, listY: Int): DlcListWidget {
        return DlcListWidget(listX, listY, getBrowserWidth(), getBrowserHeight(), rows)
    }

    /**
     * Subtracts 36 from f_96543_, mirroring the x of 18 used by setListPosition on the other side.
     */
    override fun getBrowserWidth(): Int {
        return f_96543_ - 36
    }

    /**
     * The list runs from listTop down to the footer top, but never shorter than 80. For example, a
     * footer top of 100 with listTop 42 gives 58, which is raised to 80.
     */
    override fun getBrowserHeight(): Int {
        val footerTop = getFooterTop()
        return max(80, footerTop - listTop)
    }

    /**
     * Order matters here. Rows are rebuilt before the widget is recreated so it sees fresh rows,
     * and header buttons come before notice, remote and required because those read the header
     * buttons' x. The list layout runs last because getFooterTop reads footer button positions.
     */
    override fun initGui() {
        // When the remote manager takes over, nothing on this screen is built during this call.
        if (DlcRemoteManager.tryShowFromManager(this)) {
            return
        }
        // The flag is set before the attempt, so a notice shown now is not auto-shown again when
        // this screen re-inits after it.
        if (!noticeChecked) {
            noticeChecked = true
            if (DlcNoticeManager.tryShowFromManager(this)) {
                return
            }
        }
        // Rebuilding also reloads or clears DlcPresetRuntimeState, so the preset snapshot taken
        // next reflects the reloaded presets.
        rebuildRows()
        // Runs only once per instance, so later re-inits after sub-screens do not overwrite the
        // starting preset set.
        capturePresetSnapshot()
        reCreateListWidget()
        super.initGui()

        // addNoticeButton, addRemoteButton and addRequiredButton compute their right limit from
        // the header buttons, so those buttons must exist first.
        addHeaderButtons()
        addNoticeButton()
        addRemoteButton()
        addRequiredButton()
        addFilterButtons()
        addFooterButtons()
        // Must follow addFooterButtons, because getBrowserHeight depends on the footer buttons' y
        // and on footerTwoRows.
        updateListLayout()
    }

    /**
     * Compares f_96543_ and f_96544_ with the values recorded last time and rebuilds the layout
     * when either differs, before drawing.
     */
    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Tooltips are collected fresh during each frame's draw, then rendered after super so they
        // appear over the list and the buttons.
        DlcTooltipContext.clear()
        if (f_96543_ != lastWidth || f_96544_ != lastHeight) {
            lastWidth = f_96543_
            lastHeight = f_96544_
            refreshLayoutForResize()
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick)
        val textRenderer = Minecraft.m_91087_().f_91062_
        DlcTooltipContext.render(guiGraphics, textRenderer)
    }

    /**
     * A scroll over any listed button is swallowed by returning true, so the list does not scroll
     * under the cursor. Every other scroll goes to DlcScreenCompat.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (isOverAnyButton(mouseX, mouseY)) {
            return true
        }
        return DlcScreenCompat.invokeCompatibleMouseScroll(this, mouseX.toInt(), mouseY.toInt(), horizontalAmount, verticalAmount)
    }

    /**
     * Null buttons count as not hovered, so buttons that are absent under the current config need
     * no special handling.
     */
    private fun isOverAnyButton(mouseX: Double, mouseY: Double): Boolean {
        return isOverButton(enableAllButton, mouseX, mouseY)
                || isOverButton(disableAllButton, mouseX, mouseY)
                || isOverButton(noticeButton, mouseX, mouseY)
                || isOverButton(remoteButton, mouseX, mouseY)
                || isOverButton(requiredButton, mouseX, mouseY)
                || isOverButton(allFilterButton, mouseX, mouseY)
                || isOverButton(modsFilterButton, mouseX, mouseY)
                || isOverButton(taczFilterButton, mouseX, mouseY)
                || isOverButton(resourceFilterButton, mouseX, mouseY)
                || isOverButton(dataFilterButton, mouseX, mouseY)
                || isOverButton(otherFilterButton, mouseX, mouseY)
                || isOverButton(modeButton, mouseX, mouseY)
                || isOverButton(updateButton, mouseX, mouseY)
                || isOverButton(configButton, mouseX, mouseY)
                || isOverButton(packButton, mouseX, mouseY)
                || isOverButton(serverButton, mouseX, mouseY)
                || isOverButton(applyButton, mouseX, mouseY)
                || isOverButton(backButton, mouseX, mouseY)
    }

    /**
     * Uses a half-open box: with x 10 and width 60, mouse x 10 through 69.99 is inside and 70 is
     * not.
     */
    private fun isOverButton(button: ButtonGeneric?, mouseX: Double, mouseY: Double): Boolean {
        if (button == null) {
            return false
        }
        val x = button.x
        val y = button.y
        return mouseX >= x && mouseX < x + button.width && mouseY >= y && mouseY < y + button.height
    }

    private fun canShowServerButton(): Boolean {
        return DlcConfig.isServerSupportOn()
    }

    /**
     * Loads the required list of every DLC root again on each call and stops at the first
     * non-empty one; with no roots the result is false.
     */
    private fun hasRequiredEntries(): Boolean {
        for (root in DlcConfig.getDlcRoots()) {
            val required = DlcRequiredLoader.load(root)
            if (required.isNotEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * The disable button is right-aligned at f_96543_ minus 18 and the enable button sits 6 px to
     * its left. Each width covers the wider of its normal and "done" labels, so swapping labels
     * never resizes a button.
     */
    private fun addHeaderButtons() {
        val labels = headerLabels
        val showEnableAll = DlcConfig.isEnableAllButtonShown()
        val rightX = f_96543_ - 18
        val y = 0
        val buttonHeight = 12
        val buttonGap = 6

        // For example, if the label measures 70 and the done label 50, the width is max(60, 74),
        // which is 74.
        val enableWidth = max(60, maxTextWidth(labels.enableLabel, labels.enableDone) + 4)
        val disableWidth = max(60, maxTextWidth(labels.disableLabel, labels.disableDone) + 4)
        var disableX = rightX - disableWidth
        var enableX = disableX - buttonGap - enableWidth
        // If the enable button would start left of 18, it is pinned at 18 and the disable button
        // is pushed right after it. For example, with f_96543_ 200 and both widths 80, enableX is
        // 16, so it becomes 18 and disableX becomes 104.
        if (showEnableAll) {
            if (enableX < 18) {
                enableX = 18
                disableX = enableX + enableWidth + buttonGap
            }
        } else {
            enableX = -1000
        }

        // Cleared first so a button from an earlier layout pass is not kept when enable-all is now
        // hidden; later positioning code tests this field for null.
        enableAllButton = null
        if (showEnableAll) {
            enableAllButton = ButtonGeneric(enableX, y, enableWidth, buttonHeight, labels.enableLabel)
            addButton(enableAllButton, HeaderButtonListener(true))
        }

        disableAllButton = ButtonGeneric(disableX, y, disableWidth, buttonHeight, labels.disableLabel)
        addButton(disableAllButton, HeaderButtonListener(false))

        updateHeaderButtonsState()
    }

    /**
     * Placed right after the title text, then pulled left so it ends 6 px before the enable-all
     * button (or the disable-all button when enable-all is absent), and finally floored at 18.
     */
    private fun addNoticeButton() {
        if (!DlcConfig.isNoticeDisplayModeManagerButton() || !DlcNoticeManager.isNoticeEnabled()) {
            noticeButton = null
            return
        }
        val label = StringUtils.translate("dlc_manager.notice")
        val width = max(36, textRenderer.m_92895_(label) + 8)
        val height = 12
        val titleWidth = textRenderer.m_92895_(getTitleString())
        val labelX = 18 + titleWidth + 6
        val y = 1
        // For example, with f_96543_ 300, an enable-all button at x 150 and width 40, maxX is 144.
        // A label x of 120 would end at 160, so x becomes 104.
        var maxX = f_96543_ - 18
        if (enableAllButton != null) {
            maxX = min(maxX, enableAllButton!!.x - 6)
        } else if (disableAllButton != null) {
            maxX = min(maxX, disableAllButton!!.x - 6)
        }
        var x = labelX
        if (x + width > maxX) {
            x = maxX - width
        }
        // The floor is applied last, so on a narrow screen the button can still reach past maxX
        // and overlap the header buttons.
        if (x < 18) {
            x = 18
        }
        noticeButton = ButtonGeneric(x, y, width, height, label)
        addButton(noticeButton, NoticeButtonListener())
    }

    /**
     * The button exists only while DlcRemoteManager reports missing entries. Otherwise the field
     * is nulled, so addRequiredButton falls back to the notice button or the title for its start.
     */
    private fun addRemoteButton() {
        if (!DlcRemoteManager.hasMissing()) {
            remoteButton = null
            return
        }

        val label = StringUtils.translate("dlc_manager.remote.complete")
        val width = max(50, textRenderer.m_92895_(label) + 8)
        val height = 12
        val titleWidth = textRenderer.m_92895_(getTitleString())
        val labelX = 18 + titleWidth + 6
        val y = 1
        // Starts 4 px after the notice button when there is one; the same clamp as the notice
        // button then applies.
        val startX = if (noticeButton != null) {
            noticeButton!!.x + noticeButton!!.width + 4
        } else {
            labelX
        }

        var maxX = f_96543_ - 18
        if (enableAllButton != null) {
            maxX = min(maxX, enableAllButton!!.x - 6)
        } else if (disableAllButton != null) {
            maxX = min(maxX, disableAllButton!!.x - 6)
        }

        var x = startX
        if (x + width > maxX) {
            x = maxX - width
        }
        if (x < 18) {
            x = 18
        }

        remoteButton = ButtonGeneric(x, y, width, height, label)
        addButton(remoteButton, RemoteButtonListener())
    }

    /**
     * Unlike its neighbours, this button is not clamped. When it cannot fit before maxX, it is
     * parked at -9999 with zero size and disabled, but still registered so
     * updateRequiredButtonLayout can bring it back.
     */
    private fun addRequiredButton() {
        if (!hasRequiredEntries()) {
            requiredButton = null
            return
        }

        val label = StringUtils.translate("dlc_manager.required.manage_button")
        val width = max(50, textRenderer.m_92895_(label) + 8)
        val height = 12
        val titleWidth = textRenderer.m_92895_(getTitleString())
        val labelX = 18 + titleWidth + 6
        val y = 1
        // The chain tries remote first, then notice, then the title, so the button always follows
        // whichever of those header items exists.
        val startX = remoteButton?.let { it.x + it.width + 4 }
            ?: (noticeButton?.let { it.x + it.width + 4 } ?: labelX)

        var maxX = f_96543_ - 18
        if (enableAllButton != null) {
            maxX = min(maxX, enableAllButton!!.x - 6)
        } else if (disableAllButton != null) {
            maxX = min(maxX, disableAllButton!!.x - 6)
        }

        // For example, with startX 200, maxX 240 and width 50, only 40 px remain, so the hidden
        // placement is used.
        if (maxX - startX < width) {
            requiredButton = ButtonGeneric(-9999, -9999, 0, 0, label)
            requiredButton?.setEnabled(false)
            addButton(requiredButton, RequiredButtonListener())
            return
        }

        requiredButton = ButtonGeneric(startX, y, width, height, label)
        addButton(requiredButton, RequiredButtonListener())
    }

    /**
     * Splits the space between margins of 20 into 5 or 6 equal buttons, depending on hasTaczMod.
     * The active filter's label is shown in brackets by getFilterLabel.
     */
    private fun addFilterButtons() {
        val marginX = 20
        val rightX = f_96543_ - marginX
        val y = 19
        val buttonHeight = 18
        // Screens narrower than 420 start with a 4 px gap instead of 6.
        var buttonGap = if (f_96543_ < 420) 4 else 6
        val count = if (hasTaczMod) 6 else 5
        val totalWidth = rightX - marginX
        var gapTotal = buttonGap * (count - 1)
        var width = max(40, (totalWidth - gapTotal) / count)
        // When the 40 px minimum overflows the row, the gap drops to 2 and the minimum to 32. For
        // example, f_96543_ 280 with 6 buttons: totalWidth 240, 220/6 gives 36, raised to 40, so
        // 260 is over 240; the retry gives width 38 and a total of 238.
        if (width * count + gapTotal > totalWidth) {
            buttonGap = 2
            gapTotal = buttonGap * (count - 1)
            width = max(32, (totalWidth - gapTotal) / count)
        }
        var x = marginX

        allFilterButton = ButtonGeneric(x, y, width, buttonHeight, getFilterLabel(null))
        addButton(allFilterButton, FilterButtonListener(null))
        x += width + buttonGap

        modsFilterButton = ButtonGeneric(x, y, width, buttonHeight, getFilterLabel(DlcType.MOD))
        addButton(modsFilterButton, FilterButtonListener(DlcType.MOD))
        x += width + buttonGap

        if (hasTaczMod) {
            taczFilterButton = ButtonGeneric(x, y, width, buttonHeight, getFilterLabel(DlcType.TACZ_PACK))
            addButton(taczFilterButton, FilterButtonListener(DlcType.TACZ_PACK))
            x += width + buttonGap
        }

        resourceFilterButton = ButtonGeneric(x, y, width, buttonHeight, getFilterLabel(DlcType.RESOURCE_PACK))
        addButton(resourceFilterButton, FilterButtonListener(DlcType.RESOURCE_PACK))
        x += width + buttonGap

        dataFilterButton = ButtonGeneric(x, y, width, buttonHeight, getFilterLabel(DlcType.DATA_PACK))
        addButton(dataFilterButton, FilterButtonListener(DlcType.DATA_PACK))
        x += width + buttonGap

        otherFilterButton = ButtonGeneric(x, y, width, buttonHeight, getFilterLabel(DlcType.UNKNOWN))
        addButton(otherFilterButton, FilterButtonListener(DlcType.UNKNOWN))
    }

    /**
     * The left group chains mode, update, preset, pack and config from x 8. The right group places
     * back at the right edge, apply before it, and server before apply. When the groups collide,
     * they are split into two rows: the left group at f_96544_ minus 52 and the right group at
     * f_96544_ minus 30.
     */
    private fun addFooterButtons() {
        val footerY = f_96544_ - 30
        val leftX = 8
        val rightX = f_96543_ - 8
        val gap = 2
        val labelPadding = 12

        val modeLabel = getDlcApplyModeLabel()
        modeButton = ButtonGeneric(leftX, footerY, max(90, StringUtils.getStringWidth(modeLabel) + labelPadding), 20, modeLabel)
        addButton(modeButton, FooterButtonListener())

        updateButton = null
        // The footer update button appears only when the update manager is on and
        // DlcConfig.isUButtonShown is false; the pack button uses the same pattern with
        // isPButtonShown.
        if (DlcConfig.isUpdateManagerOn() && !DlcConfig.isUButtonShown()) {
            val updateLabel = StringUtils.translate("dlc_manager.update.manager")
            val updateWidth = max(80, StringUtils.getStringWidth(updateLabel) + labelPadding)
            updateButton = ButtonGeneric(leftX + modeButton!!.width + gap, footerY, updateWidth, 20, updateLabel)
            addButton(updateButton, FooterButtonListener())
        }

        presetButton = null
        if (DlcConfig.isPresetFuncOn()) {
            val presetLabel = StringUtils.translate("dlc_manager.preset.manager")
            val presetWidth = max(70, StringUtils.getStringWidth(presetLabel) + 8)
            presetButton = ButtonGeneric(leftX + modeButton!!.width + gap, footerY, presetWidth, 20, presetLabel)
            // Each optional button first takes the slot after mode, then moves past update (and,
            // for pack, past preset), so it always follows the last button present.
            if (updateButton != null) {
                presetButton!!.x = updateButton!!.x + updateButton!!.width + gap
            }
            addButton(presetButton, FooterButtonListener())
        }

        packButton = null
        if (DlcConfig.isPackFuncOn() && !DlcConfig.isPButtonShown()) {
            val packLabel = StringUtils.translate("dlc_manager.pack.manager")
            val packWidth = max(70, StringUtils.getStringWidth(packLabel) + 8)
            packButton = ButtonGeneric(leftX + modeButton!!.width + gap, footerY, packWidth, 20, packLabel)
            if (updateButton != null) {
                packButton!!.x = updateButton!!.x + updateButton!!.width + gap
            }
            if (presetButton != null) {
                packButton!!.x = presetButton!!.x + presetButton!!.width + gap
            }
            addButton(packButton, FooterButtonListener())
        }

        configButton = null
        if (DlcConfig.isConfigButtonShown()) {
            val configLabel = StringUtils.translate("dlc_manager.config")
            val configWidth = max(60, StringUtils.getStringWidth(configLabel) + labelPadding)
            // Adds the widths plus gaps of every earlier button present, which ends at the same
            // spot the chained x values reach.
            var configX = leftX + modeButton!!.width + gap
            if (updateButton != null) {
                configX += updateButton!!.width + gap
            }
            if (presetButton != null) {
                configX += presetButton!!.width + gap
            }
            if (packButton != null) {
                configX += packButton!!.width + gap
            }
            configButton = ButtonGeneric(configX, footerY, configWidth, 20, configLabel)
            addButton(configButton, FooterButtonListener())
        }

        val applyLabel = StringUtils.translate("dlc_manager.apply")
        val applyWidth = max(70, StringUtils.getStringWidth(applyLabel) + labelPadding)
        // backButtonLabel depends on pending item and preset changes, so the back width is
        // measured from whichever wording applies right now.
        val backWidth = max(70, StringUtils.getStringWidth(backButtonLabel) + labelPadding)
        backButton = ButtonGeneric(rightX - backWidth, footerY, backWidth, 20, backButtonLabel)
        addButton(backButton, FooterButtonListener())
        applyButton = ButtonGeneric(backButton!!.x - gap - applyWidth, footerY, applyWidth, 20, applyLabel)
        addButton(applyButton, FooterButtonListener())

        serverButton = null
        if (canShowServerButton()) {
            val serverLabel = StringUtils.translate("dlc_manager.server.manage")
            val serverWidth = max(80, StringUtils.getStringWidth(serverLabel) + labelPadding)
            // The server button sits to the left of apply, so rightMin below takes whichever of
            // the two starts further left.
            val serverX = applyButton!!.x - gap - serverWidth
            serverButton = ButtonGeneric(serverX, footerY, serverWidth, 20, serverLabel)
            addButton(serverButton, FooterButtonListener())
        }

        var leftMax = modeButton!!.x + modeButton!!.width
        updateButton?.let { leftMax = max(leftMax, it.x + it.width) }
        presetButton?.let { leftMax = max(leftMax, it.x + it.width) }
        packButton?.let { leftMax = max(leftMax, it.x + it.width) }
        configButton?.let { leftMax = max(leftMax, it.x + it.width) }

        var rightMin = applyButton!!.x
        if (serverButton != null) {
            rightMin = min(rightMin, serverButton!!.x)
        }

        // Requires at least 2 px between the groups. For example, leftMax 250 and rightMin 251
        // gives 252 > 251, so the footer uses two rows; ensureFooterNoOverlap later applies a
        // stricter 6 px check.
        footerTwoRows = leftMax + 2 > rightMin
        if (footerTwoRows) {
            val row1 = f_96544_ - 52
            val row2 = f_96544_ - 30
            modeButton!!.y = row1
            updateButton?.y = row1
            presetButton?.y = row1
            packButton?.y = row1
            configButton?.y = row1
            serverButton?.y = row2
            applyButton!!.y = row2
            backButton!!.y = row2
        }
        // Sets the mode label and enabled state, and the back label, now that the buttons exist.
        updateModeAvailability()
        ensureFooterNoOverlap()
    }

    /**
     * Discards all rows and items and rescans from disk on every call. The scanned on/off value
     * becomes the runtime baseline, and any override recorded in DlcRuntimeState is then laid over
     * the fresh item objects, so toggles survive a rescan.
     */
    private fun rebuildRows() {
        rows.clear()
        items.clear()
        allItems.clear()
        hasModItems = false
        hasModChanges = false
        // Also resets the user's apply-mode choice, so changing the filter returns the mode to
        // what updateModeAvailability picks.
        userSelectedDlcApplyMode = false
        if (DlcConfig.isPresetFuncOn()) {
            DlcPresetRuntimeState.reload()
        } else {
            DlcPresetRuntimeState.clearAll()
        }

        // Redirect rows appear only in the "All" view, above every type group.
        if (activeFilter == null) {
            appendRedirectRows()
        }

        val grouped = DlcScanner().scan()
        val enabledMap = HashMap<String, Boolean>()

        for (type in DlcType.values()) {
            if (type == DlcType.TACZ_PACK && !hasTaczMod) {
                continue
            }
            // Null entries from the scanner are dropped. Types with no items, and TACZ_PACK
            // without the tacz mod, add nothing to allItems or the rows.
            val list = grouped[type]?.filterNotNull() ?: emptyList()
            if (list.isEmpty()) {
                continue
            }
            if (type == DlcType.MOD) {
                hasModItems = true
            }

            // Every item of the type enters allItems before the filter and hidden checks below, so
            // change checks and batch actions still see items that are not listed.
            for (item in list) {
                val enabled = item.isEnabled
                enabledMap[item.id] = enabled
                // The scanned value is passed to ensureBaseline before the override replaces
                // item.isEnabled, and enabledMap keeps that scanned value for the second pass.
                DlcRuntimeState.ensureBaseline(item.id, enabled)
                val override = DlcRuntimeState.getOverride(item.id)
                if (override != null) {
                    item.isEnabled = override
                }
                allItems.add(item)
            }

            // Filtered-out types stop here, after their items were registered in allItems but
            // before any rows are added.
            if (activeFilter != null && type != activeFilter) {
                continue
            }

            // Hidden items never get a row and never enter items, but stay in allItems.
            val visibleItems = list.filter { !it.isHidden }
            if (visibleItems.isEmpty()) {
                continue
            }

            // In a single-type view the type header is left out, since the filter button already
            // names the type.
            if (activeFilter == null) {
                rows.add(DlcListRow.groupHeader(type))
            }

            // Groups come back in TreeMap key order. A root group header is shown only when at
            // least one sub-folder group exists, so a type whose items all sit directly in the
            // root lists them without a path header.
            val groupByPath = groupByRelativeFolder(visibleItems)
            // For example, keys {ROOT_GROUP, "packs/hd"} give true, while {ROOT_GROUP} alone gives
            // false.
            val hasSubPath = groupByPath.keys.any { it != ROOT_GROUP }
            var firstHeader = true

            for ((path, groupItems) in groupByPath) {
                if (path == ROOT_GROUP) {
                    if (hasSubPath) {
                        rows.add(DlcListRow.pathHeader(resolvePathLabel(path), groupItems, true, firstHeader))
                        firstHeader = false
                    }
                } else {
                    rows.add(DlcListRow.pathHeader(resolvePathLabel(path), groupItems, false, firstHeader))
                    firstHeader = false
                }
                for (item in groupItems) {
                    // Uses the scanned value from enabledMap rather than item.isEnabled, which the
                    // first pass may already have replaced with an override, so the baseline is
                    // never seeded from a pending toggle.
                    val baseline = enabledMap[item.id] ?: item.isEnabled
                    DlcRuntimeState.ensureBaseline(item.id, baseline)
                    val override = DlcRuntimeState.getOverride(item.id)
                    if (override != null) {
                        item.isEnabled = override
                    }
                    // The dirty flag compares against the applied state in DlcStateConfig, not
                    // against the runtime baseline.
                    item.setDirty(isItemModified(item))
                    rows.add(DlcListRow.item(item))
                    items.add(item)
                }
            }
        }

        // The index is built from allItems, so lookups in DlcRuntimeState also cover hidden and
        // filtered-out items.
        DlcRuntimeState.updateItemIndex(allItems)
        DlcPresetRuntimeState.applyOverridesToRuntime()
        // Recomputed after the overrides, because mod changes decide whether the mode button is
        // usable.
        hasModChanges = computeModReloadChanges()
        updateHeaderButtonsState()
    }

    /**
     * Collects redirect entries from every DLC root. Only entries that are not hidden and that
     * accept currentLang are shown, under one translated header.
     */
    private fun appendRedirectRows() {
        val redirectEntries = ArrayList<DlcRedirectEntry>()
        for (root in DlcConfig.getDlcRoots()) {
            redirectEntries.addAll(DlcRedirectLoader.load(root))
        }
        if (redirectEntries.isEmpty()) {
            return
        }

        val currentLang = Minecraft.m_91087_().f_91066_.f_92075_
        // With no visible entries the header is also skipped, so no empty redirect section
        // appears.
        val visibleEntries = redirectEntries.filter { !it.isHidden && it.isAvailableFor(currentLang) }
        if (visibleEntries.isEmpty()) {
            return
        }

        rows.add(DlcListRow.redirectHeader(StringUtils.translate("dlc_manager.redirect.header")))
        for (entry in visibleEntries) {
            rows.add(DlcListRow.redirectItem(entry))
        }
    }

    /**
     * TreeMap orders keys by String comparison, so ROOT_GROUP falls after keys starting with a
     * digit or an upper-case letter and before keys starting with a lower-case letter; for example
     * "Mods" comes before it and "mods" after it.
     */
    private fun groupByRelativeFolder(items: List<DlcItem>): Map<String, MutableList<DlcItem>> {
        val grouped = TreeMap<String, MutableList<DlcItem>>()
        for (item in items) {
            val key = resolveGroupLabel(item)
            grouped.computeIfAbsent(key) { ArrayList() }.add(item)
        }
        return grouped
    }

    /**
     * Takes the folder part of the item's path, relative to the first DLC root that contains it,
     * or else to DlcPaths.gameDir(). For example, <root>/packs/hd/a.zip gives "packs/hd", and
     * <root>/a.zip has no slash and gives ROOT_GROUP. An item without a sourcePath, or any
     * exception such as relativize failing, also gives ROOT_GROUP.
     */
    private fun resolveGroupLabel(item: DlcItem): String {
        return try {
            val source = item.sourcePath ?: return ROOT_GROUP
            var relativePath: String? = null
            for (root in DlcConfig.getDlcRoots()) {
                // Roots are checked in getDlcRoots order, and the first root that is a prefix
                // wins.
                if (source.startsWith(root)) {
                    relativePath = root.relativize(source).toString().replace('\\', '/')
                    break
                }
            }
            if (relativePath == null) {
                // 回退为 game/ 目录相对路径（例如 mods）。
                relativePath = DlcPaths.gameDir().relativize(source).toString().replace('\\', '/')
            }
            // Backslashes were turned into slashes above, so Windows paths split the same way; an
            // index of 0 (a leading slash only) also counts as root.
            val slashIndex = relativePath.lastIndexOf('/')
            if (slashIndex <= 0) ROOT_GROUP else relativePath.substring(0, slashIndex)
        } catch (ignored: Exception) {
            ROOT_GROUP
        }
    }

    private fun resolvePathLabel(raw: String): String {
        return if (raw == ROOT_GROUP) StringUtils.translate("dlc_manager.group.root") else raw
    }

    private fun getDlcApplyModeLabel(): String {
        val label = StringUtils.translate(applyMode.labelKey)
        return StringUtils.translate("dlc_manager.apply_mode_label", label)
    }

    /**
     * For example, while activeFilter is MOD, the MOD button reads "[<MOD display name>]" and the
     * "All" button reads plain; with a null filter only "All" is bracketed.
     */
    private fun getFilterLabel(type: DlcType?): String {
        val active = (type == null && activeFilter == null) || (type != null && type == activeFilter)
        val base = if (type == null) StringUtils.translate("dlc_manager.filter.all") else StringUtils.translate(type.displayKey)
        return if (active) "[$base]" else base
    }

    /**
     * While mod changes are pending, a click only forces RESTART_ONLY again without recording a
     * choice. Otherwise it flips between the two modes and marks the choice as the user's.
     */
    private fun toggleDlcApplyMode() {
        if (hasModChanges) {
            applyMode = DlcApplyMode.RESTART_ONLY
            updateModeAvailability()
            return
        }
        applyMode = if (applyMode == DlcApplyMode.RESTART_ONLY) DlcApplyMode.TRY_HOT_RELOAD else DlcApplyMode.RESTART_ONLY
        userSelectedDlcApplyMode = true
        modeButton?.setDisplayString(getDlcApplyModeLabel())
    }

    /**
     * Must save the visible toggles first, because rebuildRows throws away the current item
     * objects and rebuilds them from overrides.
     */
    private fun setFilter(type: DlcType?) {
        // Every visible item's current state, changed or not, becomes an override, so the rebuild
        // and the new filter view show the same on/off values.
        syncVisibleItemOverrides()
        activeFilter = type
        allFilterButton?.setDisplayString(getFilterLabel(null))
        modsFilterButton?.setDisplayString(getFilterLabel(DlcType.MOD))
        taczFilterButton?.setDisplayString(getFilterLabel(DlcType.TACZ_PACK))
        resourceFilterButton?.setDisplayString(getFilterLabel(DlcType.RESOURCE_PACK))
        dataFilterButton?.setDisplayString(getFilterLabel(DlcType.DATA_PACK))
        otherFilterButton?.setDisplayString(getFilterLabel(DlcType.UNKNOWN))
        // Rebuilding also clears userSelectedDlcApplyMode, and updateModeAvailability at the end
        // picks the mode again from the pending changes.
        rebuildRows()
        reCreateListWidget()
        updateListLayout()
        // The header labels include the type name under a filter, so their widths change, and the
        // notice, remote and required buttons are placed relative to them; that is why all four
        // are repositioned in this order.
        updateHeaderButtonsLayout()
        updateNoticeButtonLayout()
        updateRemoteButtonLayout()
        updateRequiredButtonLayout()
        updateModeAvailability()
    }

    /**
     * Items with a null or blank id are skipped, since the override map is keyed by id.
     */
    private fun syncVisibleItemOverrides() {
        for (item in items) {
            val id = item.id
            if (id.isNullOrBlank()) {
                continue
            }
            DlcRuntimeState.setOverride(id, item.isEnabled)
        }
    }

    /**
     * Three kinds of change are checked: items that differ from DlcStateConfig (apply), and mod or
     * non-mod items that differ from the runtime baseline (reload). Preset and required changes
     * alone never call DlcApplier; they only sync preset status and show a restart prompt or
     * return to the parent.
     */
    private fun applyChanges() {
        val hasApplyChanges = computeApplyChanges()
        var hasModReloadChanges = computeModReloadChanges()
        var hasNonModReloadChanges = computeNonModReloadChanges()
        val hasRequiredChanges = DlcRequiredRuntimeState.hasPendingChanges()

        val hasPresetChanges = DlcConfig.isPresetFuncOn() && hasPresetChanges()
        // Reached when nothing needs applying or reloading, for example when a toggle was switched
        // back to its applied state.
        if (!hasApplyChanges && !hasModReloadChanges && !hasNonModReloadChanges) {
            if (hasPresetChanges) {
                DlcPresetRuntimeState.syncStatusFromRuntime()
            }
            if (hasRequiredChanges) {
                showRequiredRestartPrompt()
            } else {
                Minecraft.m_91087_().m_91152_(parent)
            }
            return
        }

        var applyResult: DlcApplier.ApplyResult? = null
        // Apply can be skipped while reload changes remain, for example when the applied state
        // already matches but the running baseline does not; the code then goes straight to the
        // prompt.
        if (hasApplyChanges) {
            applyResult = DlcApplier.apply(allItems, applyMode)
            // A result that needs a restart, or a scheduled helper, upgrades the outcome to a
            // restart even when only non-mod items changed.
            if (applyResult.requiresRestart()) {
                hasModReloadChanges = true
                applyMode = DlcApplyMode.RESTART_ONLY
            }
            if (applyResult.helperScheduled()) {
                hasModReloadChanges = true
                // helper 路径始终是完整重启语义。
                hasNonModReloadChanges = false
                applyMode = DlcApplyMode.RESTART_ONLY
            }
            // Runs before the failure check, so the pack selection follows the items even when
            // some files failed.
            updateResourcePackSelection()

            // Any message starting with "Failed to " sends the user to the failure screen; the
            // restart or reload prompt is then not shown.
            if (shouldShowApplyFailureScreen(applyResult)) {
                showApplyFailureScreen(applyResult)
                return
            }
        }

        // Preset status is synced after a real apply too, since applying items can change which
        // presets count as active.
        if (DlcConfig.isPresetFuncOn() && (hasPresetChanges || hasApplyChanges)) {
            DlcPresetRuntimeState.syncStatusFromRuntime()
        }

        // Apply went through but nothing needs a reload, so the flow ends here, with the
        // required-restart prompt taking priority over returning to the parent.
        if (!hasModReloadChanges && !hasNonModReloadChanges) {
            if (hasRequiredChanges) {
                showRequiredRestartPrompt()
            } else {
                Minecraft.m_91087_().m_91152_(parent)
            }
            return
        }

        // Priority order: a scheduled helper, then mod changes, then non-mod changes in hot-reload
        // mode, then the reopen-world text. For example, a resource pack toggle in TRY_HOT_RELOAD
        // picks the reload_prompt key.
        val reloadPrompt = when {
            applyResult?.helperScheduled() == true -> "dlc_manager.apply.deferred_restart"
            hasModReloadChanges -> "dlc_manager.message.restart"
            hasNonModReloadChanges && applyMode == DlcApplyMode.TRY_HOT_RELOAD -> "dlc_manager.message.reload_prompt"
            else -> "dlc_manager.message.reopen_world"
        }

        val minecraft = Minecraft.m_91087_()
        // RESTART_ONLY offers restart now (m_91395_) or later (back to parent). TRY_HOT_RELOAD
        // offers a resource reload. Any other mode shows a single-choice screen that always
        // returns to the parent.
        if (applyMode == DlcApplyMode.RESTART_ONLY) {
            val prompt = Component.m_237115_(reloadPrompt)
            val confirm = Component.m_237115_("dlc_manager.restart_now")
            val cancel = Component.m_237115_("dlc_manager.restart_later")
            minecraft.m_91152_(ConfirmScreen({ restartNow ->
                if (restartNow) {
                    minecraft.m_91395_()
                } else {
                    minecraft.m_91152_(parent)
                }
            }, Component.m_237115_("dlc_manager.title"), prompt, confirm, cancel))
        } else if (applyMode == DlcApplyMode.TRY_HOT_RELOAD) {
            val prompt = Component.m_237115_(reloadPrompt)
            val confirm = Component.m_237115_("dlc_manager.reload_now")
            val cancel = Component.m_237115_("dlc_manager.reload_later")
            minecraft.m_91152_(ConfirmScreen({ reloadNow ->
                if (reloadNow) {
                    // After the reload future completes, the baseline update and the return to the
                    // parent are queued through minecraft.execute, because thenRun may run on
                    // whichever thread completes the future.
                    val future = tryReloadResources()
                    // This also runs when tryReloadResources failed and returned a completed
                    // future, so the baselines move forward even then.
                    future.thenRun {
                        minecraft.execute {
                            updateBaselineAfterReload()
                            minecraft.m_91152_(parent)
                        }
                    }
                } else {
                    minecraft.m_91152_(parent)
                }
            }, Component.m_237115_("dlc_manager.title"), prompt, confirm, cancel))
        } else {
            val prompt = Component.m_237115_(reloadPrompt)
            minecraft.m_91152_(ConfirmScreen({ minecraft.m_91152_(parent) }, Component.m_237115_("dlc_manager.title"), prompt))
        }
    }

    /**
     * Shown when required entries have pending changes but no item change needs a reload;
     * declining returns to the parent.
     */
    private fun showRequiredRestartPrompt() {
        val minecraft = Minecraft.m_91087_()
        val prompt = Component.m_237115_("dlc_manager.required.restart_prompt")
        val confirm = Component.m_237115_("dlc_manager.restart_now")
        val cancel = Component.m_237115_("dlc_manager.restart_later")
        minecraft.m_91152_(ConfirmScreen({ restartNow ->
            if (restartNow) {
                minecraft.m_91395_()
            } else {
                minecraft.m_91152_(parent)
            }
        }, Component.m_237115_("dlc_manager.title"), prompt, confirm, cancel))
    }

    private fun shouldShowApplyFailureScreen(result: DlcApplier.ApplyResult): Boolean {
        return hasFailureMessage(result)
    }

    /**
     * A null result, or one with no messages, counts as no failure.
     */
    private fun hasFailureMessage(result: DlcApplier.ApplyResult?): Boolean {
        return result?.messages()?.any { it.startsWith("Failed to ") } == true
    }

    private fun showApplyFailureScreen(result: DlcApplier.ApplyResult) {
        val minecraft = Minecraft.m_91087_()
        val title = Component.m_237115_("dlc_manager.server.apply_failed")
        val message = Component.m_237113_(joinFailureMessages(result))
        val back = Component.m_237115_("dlc_manager.back")
        minecraft.m_91152_(DlcSingleButtonScreen(parent, title, message, back))
    }

    /**
     * Keeps only the "Failed to " lines, one per line, so other apply messages are not shown on
     * the failure screen.
     */
    private fun joinFailureMessages(result: DlcApplier.ApplyResult?): String {
        val messages = result?.messages() ?: return ""
        return messages.filter { it.startsWith("Failed to ") }.joinToString("\n")
    }

    /**
     * One listener class drives both batch buttons; enable chooses the branch. The scroll offset
     * is saved before the ConfirmScreen opens, and the callback hands this screen back to m_91152_
     * before acting, whichever answer was chosen.
     */
    private inner class HeaderButtonListener(private val enable: Boolean) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val scopeLabel = activeFilter?.let { Component.m_237115_(it.displayKey) }
            val message = DlcConfirmUtil.buildHeaderConfirmMessage(enable, scopeLabel)
            // Saved here because the confirm callback brings this screen back, and
            // updateListLayout restores the offset from these fields.
            rememberListScroll()
            val minecraft = Minecraft.m_91087_()
            minecraft.m_91152_(ConfirmScreen({ confirmed ->
                minecraft.m_91152_(this@DlcMaLiLibScreen)
                // Targets come from actionItems: every item in the "All" view, otherwise every
                // item of the filter's type, including hidden ones.
                if (confirmed) {
                    // The same checks decide whether updateHeaderButtonsState enables the
                    // enable-all button.
                    val targets = actionItems
                    if (enable) {
                        // Only items that allow enable-all, have no missing dependencies and are
                        // currently off are sent on. When none qualify, nothing happens and no
                        // prompt appears.
                        val enableAllTargets = targets.filter {
                            it.isAllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(it) && !it.isEnabled
                        }
                        if (enableAllTargets.isNotEmpty()) {
                            val scope = if (activeFilter == null) {
                                Component.m_237115_("dlc_manager.scope.all")
                            } else {
                                Component.m_237115_("dlc_manager.scope.group")
                            }
                            handleBatchEnable(enableAllTargets, scope)
                        }
                    } else {
                        // Disabling has no conflict or alarm prompts; every target and its
                        // dependents are turned off at once.
                        disableItemsWithDependents(targets)
                        updateModeAvailability()
                    }
                }
            }, Component.m_237115_("dlc_manager.title"), message, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
        }
    }

    /**
     * Draws the header panel and borders first so the list drawn by super appears above them, then
     * the title. The mode and header button states are recomputed on every frame, which keeps them
     * in step with toggles made inside the list rows.
     */
    override fun drawContents(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
        val bgLeft = 16
        val bgRight = f_96543_ - 16
        val bgTop = 16
        val bgHeight = 22
        val bgBottom = getFooterTop()
        // The panel spans from y 16 down to getFooterTop(), so it grows and shrinks with the
        // one-row or two-row footer.
        guiGraphics.m_280509_(bgLeft, bgTop, bgRight, bgBottom, -871427820)
        guiGraphics.m_280509_(bgLeft, bgTop, bgRight, bgTop + 2, -14012618)
        guiGraphics.m_280509_(bgLeft, bgBottom - 1, bgRight, bgBottom, -14012618)
        guiGraphics.m_280509_(bgLeft, bgTop, bgLeft + 2, bgBottom, -14012618)
        guiGraphics.m_280509_(bgRight - 1, bgTop, bgRight, bgBottom, -14012618)
            guiGraphics.m_280509_(bgLeft, bgTop + bgHeight, bgRight, bgTop + bgHeight + 1, -14867927)
        guiGraphics.m_280509_(bgLeft, bgBottom, bgRight, bgBottom + 1, -14867927)
        guiGraphics.m_280509_(bgLeft, bgTop, bgLeft + 120, bgTop + 2, -11762433)
        // The list and buttons are drawn here, between the background and the title.
        super.drawContents(guiGraphics, mouseX, mouseY, partialTicks)
        drawTitle(guiGraphics, mouseX, mouseY, partialTicks)
        // computeModReloadChanges and computeNonModReloadChanges walk allItems on every frame
        // through this call.
        updateModeAvailability()
        updateHeaderButtonsState()
    }

    /**
     * One listener is shared by all footer buttons and tells them apart by identity (===), so it
     * relies on the fields holding the instances that were registered.
     */
    private inner class FooterButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            // Back leads to a new TitleScreen rather than parent, after any preset restore and the
            // clearing of overrides in returnToMainMenu.
            if (button === backButton) {
                // Apply and mode act on this screen directly. Every other branch saves the scroll
                // offset and opens a sub-screen with this screen as its parent.
                returnToMainMenu()
            } else if (button === applyButton) {
                applyChanges()
            } else if (button === updateButton) {
                rememberListScroll()
                DlcUpdateClient.openUpdateManager(this@DlcMaLiLibScreen)
            } else if (button === presetButton) {
                rememberListScroll()
                Minecraft.m_91087_().m_91152_(DlcPresetManagerScreen(this@DlcMaLiLibScreen))
            } else if (button === packButton) {
                rememberListScroll()
                Minecraft.m_91087_().m_91152_(DlcPackManagerScreen(this@DlcMaLiLibScreen))
            } else if (button === configButton) {
                rememberListScroll()
                Minecraft.m_91087_().m_91152_(DlcConfigScreen(this@DlcMaLiLibScreen))
            } else if (button === serverButton) {
                rememberListScroll()
                Minecraft.m_91087_().m_91152_(DlcServerListScreen(this@DlcMaLiLibScreen))
            } else if (button === modeButton) {
                toggleDlcApplyMode()
            }
        }
    }

    /**
     * Each filter button holds its own type, null meaning "All".
     */
    private inner class FilterButtonListener(private val filter: DlcType?) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            setFilter(filter)
        }
    }

    private inner class NoticeButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            rememberListScroll()
            DlcNoticeManager.forceShow(this@DlcMaLiLibScreen)
        }
    }

    /**
     * The missing list is collected again at click time; if it is now empty, the click does
     * nothing and no scroll position is saved.
     */
    private inner class RemoteButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val missing = DlcRemoteManager.collectMissing()
            if (missing.isEmpty()) {
                return
            }
            rememberListScroll()
            Minecraft.m_91087_().m_91152_(DlcRemoteDownloadScreen(this@DlcMaLiLibScreen, missing))
        }
    }

    private inner class RequiredButtonListener : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            rememberListScroll()
            Minecraft.m_91087_().m_91152_(DlcRequiredManagerScreen(this@DlcMaLiLibScreen))
        }
    }

    /**
     * Drawn at x 18, y 6; the notice, remote and required buttons start after this title's
     * measured width.
     */
    protected open fun drawTitle(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
        guiGraphics.m_280056_(textRenderer, getTitleString(), 18, 6, 0xFFFFFF, false)
    }

    /**
     * Starts from a fixed offset above the bottom, 16 px for one footer row and 38 px for two,
     * then moves up to 2 px above the highest footer button found. For example, f_96544_ 240 on
     * one row gives 208, and buttons at 210 give 208 as well.
     */
    private fun getFooterTop(): Int {
        var top = f_96544_ - 16 - (if (footerTwoRows) 38 else 16)
        var minButtonTop = Int.MAX_VALUE
        modeButton?.let { minButtonTop = min(minButtonTop, it.y) }
        updateButton?.let { minButtonTop = min(minButtonTop, it.y) }
        configButton?.let { minButtonTop = min(minButtonTop, it.y) }
        serverButton?.let { minButtonTop = min(minButtonTop, it.y) }
        presetButton?.let { minButtonTop = min(minButtonTop, it.y) }
        packButton?.let { minButtonTop = min(minButtonTop, it.y) }
        applyButton?.let { minButtonTop = min(minButtonTop, it.y) }
        backButton?.let { minButtonTop = min(minButtonTop, it.y) }
        // When no footer button exists yet, as during the first initGui pass before
        // addFooterButtons, the fixed offset is used alone.
        if (minButtonTop != Int.MAX_VALUE) {
            top = min(top, minButtonTop - 2)
        }
        return top
    }

    /**
     * Always 42: 16 + 22 + 20 - 8 - 8.
     */
    private val listTop: Int
        get() {
            val y = 16
            val headerHeight = 22
            val filterGap = 20
            var top = y + headerHeight + filterGap - 8
            top -= 8
            return top
        }

    /**
     * Shows the discard wording whenever an item differs from its applied state, a preset file
     * conflict is pending, or the enabled presets differ from the snapshot.
     */
    private val backButtonLabel: String
        get() {
            val hasChanges = computeApplyChanges() || hasPresetChanges()
            return if (hasChanges) {
                StringUtils.translate("dlc_manager.back_discard")
            } else {
                StringUtils.translate("dlc_manager.back")
            }
        }

    /**
     * Chooses the apply mode from pending baseline changes. Mod or config-type changes force
     * RESTART_ONLY, clear the user's choice and lock the mode button. With no changes, the mode
     * falls back to RESTART_ONLY unless the user picked one. With only non-mod changes, the
     * default is TRY_HOT_RELOAD unless the user picked one.
     */
    private fun updateModeAvailability() {
        val modChanges = computeModReloadChanges()
        val nonModChanges = computeNonModReloadChanges()
        hasModChanges = modChanges
        // Clearing the choice means that once the mod change is undone, the mode follows the
        // defaults again instead of a choice made earlier.
        if (modChanges) {
            applyMode = DlcApplyMode.RESTART_ONLY
            userSelectedDlcApplyMode = false
        } else if (!nonModChanges) {
            if (!userSelectedDlcApplyMode) {
                applyMode = DlcApplyMode.RESTART_ONLY
            }
        } else if (!userSelectedDlcApplyMode) {
            // For example, toggling only a data pack with no user choice switches the label to
            // TRY_HOT_RELOAD.
            applyMode = DlcApplyMode.TRY_HOT_RELOAD
        }
        modeButton?.setEnabled(!modChanges)
        modeButton?.setDisplayString(getDlcApplyModeLabel())
        updateBackButtonLabel()
    }

    /**
     * The back button is re-enabled every time, and its label switches between back and discard.
     */
    private fun updateBackButtonLabel() {
        backButton?.setDisplayString(backButtonLabel)
        backButton?.setEnabled(true)
    }

    /**
     * Mod and config-type items count as restart changes. Both checks compare against the runtime
     * baseline, not the applied state in DlcStateConfig, and stop at the first difference.
     */
    private fun computeModReloadChanges(): Boolean {
        for (item in allItems) {
            // An item of type MOD and an item that DlcConfigTypeSupport.isConfigType accepts are
            // handled alike.
            if (item.type != DlcType.MOD && !DlcConfigTypeSupport.isConfigType(item)) {
                continue
            }
            if (DlcRuntimeState.isBaselineDifferent(item.id, item.isEnabled)) {
                return true
            }
        }
        return false
    }

    /**
     * This is the exact complement of computeModReloadChanges, so each item is counted by exactly
     * one of the two.
     */
    private fun computeNonModReloadChanges(): Boolean {
        for (item in allItems) {
            if (item.type == DlcType.MOD || DlcConfigTypeSupport.isConfigType(item)) {
                continue
            }
            if (DlcRuntimeState.isBaselineDifferent(item.id, item.isEnabled)) {
                return true
            }
        }
        return false
    }

    /**
     * An item is dirty when its current on/off state differs from what DlcStateConfig records as
     * applied.
     */
    private fun isItemModified(item: DlcItem): Boolean {
            return hasPendingApplyChange(item)
    }

    /**
     * Pending preset file-conflict changes count as apply changes on their own, even when no item
     * state differs.
     */
    private fun computeApplyChanges(): Boolean {
        if (DlcPresetRuntimeState.hasPendingFileConflictChanges()) {
            return true
        }
        for (item in allItems) {
            if (hasPendingApplyChange(item)) {
                return true
            }
        }
        return false
    }

    /**
     * A null item or a null or blank id is never pending. A missing state counts as disabled, so
     * an enabled item with no recorded state is pending and a disabled one is not.
     */
    private fun hasPendingApplyChange(item: DlcItem?): Boolean {
        if (item == null) {
            return false
        }
        val id = item.id
        if (id == null || id.isBlank()) {
            return false
        }
        val state = DlcStateConfig.getState(item.id)
        val appliedEnabled = state != null && state.enabled
        return appliedEnabled != item.isEnabled
    }

    /**
     * The widget is resized and re-initialised before the scroll restore, so the scrollbar's
     * maxValue matches the current rows.
     */
    private fun updateListLayout() {
        setListPosition(18, listTop)
        listWidget?.setSize(getBrowserWidth(), getBrowserHeight())
        listWidget?.initGui()
        restoreListScroll()
    }

    /**
     * Built from allItems, so batch actions also reach hidden items. In the "All" view a copy of
     * the whole list is returned.
     */
    private val actionItems: List<DlcItem>
        get() {
            if (activeFilter == null) {
                return ArrayList(allItems)
            }
            return allItems.filter { it.type == activeFilter }
        }

    /**
     * Conflicts are handled first: the user must agree to skip the conflicting targets, and only
     * the rest go on to the dependency and alarm steps. Without conflicts the targets go straight
     * to continueBatchEnable.
     */
    private fun handleBatchEnable(targets: List<DlcItem>, scopeLabel: Component) {
        val conflicts = DlcRuntimeState.collectConflicts(targets)
        // Declining the conflict prompt enables nothing; when confirming leaves no targets, only
        // the mode state is refreshed.
        if (conflicts.lines.isNotEmpty()) {
            val filteredTargets = filterConflictTargets(targets, conflicts)
            showBatchConflictSkipPrompt(conflicts.lines) {
                if (filteredTargets.isEmpty()) {
                    updateModeAvailability()
                    return@showBatchConflictSkipPrompt
                }
                continueBatchEnable(filteredTargets, scopeLabel)
            }
            return
        }
        continueBatchEnable(targets, scopeLabel)
    }

    /**
     * After conflicts come missing dependencies, which hand the rest of the flow to
     * showBatchDependencyPrompt, and then alarm items, which wait for DlcAlarmConfirmScreen before
     * anything is enabled.
     */
    private fun continueBatchEnable(targets: List<DlcItem>, scopeLabel: Component) {
        if (targets.isEmpty()) {
            updateModeAvailability()
            return
        }
        // The dependency prompt takes over the whole flow, including the alarm check, so this call
        // returns without enabling anything.
        val missing = DlcRuntimeState.collectMissingDependencies(targets)
        if (missing.lines.isNotEmpty()) {
            showBatchDependencyPrompt(missing.lines, missing.itemsToEnable, targets, scopeLabel)
            return
        }
        // If any target is an alarm item, the whole batch waits on one confirmation; otherwise the
        // targets are enabled immediately.
        val alarmItems = targets.filter { it.isAlarm() }
        if (alarmItems.isNotEmpty()) {
            rememberListScroll()
            val tip = DlcConfirmUtil.buildBatchAlarmTip(alarmItems)
            Minecraft.m_91087_().m_91152_(DlcAlarmConfirmScreen(this, tip) {
                enableItems(targets, true)
                refreshAfterStateChange()
            })
            return
        }
        enableItems(targets, true)
        updateModeAvailability()
    }

    /**
     * Matches on identifier, not id. Every target named on either side of a conflict line is
     * dropped, so for targets A, B and C with a conflict between A and B, only C remains. Targets
     * without an identifier are kept.
     */
    private fun filterConflictTargets(
        targets: List<DlcItem>,
        conflicts: DlcRuntimeState.ConflictBatchResult?
    ): List<DlcItem> {
        if (targets.isEmpty()) {
            return emptyList()
        }

        // If no target has a non-blank identifier, the result is empty even when there are no
        // conflicts.
        val targetIds = targets.mapNotNull { item ->
            val id = item.identifier
            if (id.isNullOrBlank()) null else id
        }.toSet()
        if (targetIds.isEmpty()) {
            return emptyList()
        }

        if (conflicts == null || conflicts.lines.isEmpty()) {
            return targets
        }

        val skippedIds = HashSet<String>()
        // Names in a conflict line that are not among the targets, such as an item that is already
        // on, leave the targets untouched.
        for (line in conflicts.lines) {
            val left = line.leftName
            val right = line.rightName
            if (targetIds.contains(left)) {
                skippedIds.add(left)
            }
            if (targetIds.contains(right)) {
                skippedIds.add(right)
            }
        }

        if (skippedIds.isEmpty()) {
            return targets
        }

        // Keeps the original order of the targets.
        return targets.filter { item ->
            val id = item.identifier
            id == null || !skippedIds.contains(id)
        }
    }

    /**
     * The confirm button reads as skip-and-enable. The callback first hands this screen back to
     * m_91152_ and only then runs onSkipConfirm, so further screens opened from it replace this
     * one.
     */
    private fun showBatchConflictSkipPrompt(lines: List<DlcRuntimeState.ConflictLine>, onSkipConfirm: Runnable?) {
        val message = DlcConfirmUtil.buildConflictMessage(lines)
        val title = Component.m_237115_("dlc_manager.batch.conflicts_title").m_130940_(ChatFormatting.DARK_RED)
        rememberListScroll()
        Minecraft.m_91087_().m_91152_(ConfirmScreen({ skipEnable ->
            Minecraft.m_91087_().m_91152_(this@DlcMaLiLibScreen)
            // Declining enables nothing; the screen is shown again with no state changes.
            if (!skipEnable) {
                return@ConfirmScreen
            }
            onSkipConfirm?.run()
        }, title, message, Component.m_237115_("dlc_manager.batch.conflicts_skip_enable"), DlcConfirmUtil.confirmNo()))
    }

    /**
     * Writes both the item object and the override map, so the change survives the next
     * rebuildRows, which replays overrides onto fresh items.
     */
    private fun enableItems(items: Collection<DlcItem>, enabled: Boolean) {
        if (items.isEmpty()) {
            return
        }
        for (item in items) {
            item.isEnabled = enabled
            // Runs for every listed item, whether or not its state was already equal to enabled.
            DlcRuntimeState.setOverride(item.id, enabled)
        }
    }

    /**
     * Collects what DlcRuntimeState.collectDependentsRecursive returns for each target into one
     * LinkedHashSet, so shared dependents are turned off once. The items
     * collectHiddenDependenciesToDisable returns for that set are then turned off as well.
     */
    private fun disableItemsWithDependents(items: Collection<DlcItem>) {
        if (items.isEmpty()) {
            return
        }
        val toDisable = LinkedHashSet<DlcItem>()
        for (item in items) {
            toDisable.addAll(DlcRuntimeState.collectDependentsRecursive(item))
        }
        enableItems(toDisable, false)
        // The hidden set is computed after the first pass, so it sees the set that was just
        // disabled.
        val hiddenDeps = DlcRuntimeState.collectHiddenDependenciesToDisable(toDisable)
        enableItems(hiddenDeps, false)
    }

    /**
     * Dependencies go into the planned list ahead of the targets. The combined list is checked for
     * conflicts again, because a dependency can conflict with a target. The alarm confirmation
     * then covers everything that will actually be enabled.
     */
    private fun showBatchDependencyPrompt(
        missing: List<DlcRuntimeState.DependencyLine>,
        depsToEnable: List<DlcItem>?,
        targets: List<DlcItem>,
        scopeLabel: Component
    ) {
        val message = DlcConfirmUtil.buildDependencyMessage(missing)
        val title = Component.m_237115_("dlc_manager.batch.dependencies_title")
        val enableLabel = Component.m_237110_("dlc_manager.batch.enable_deps", scopeLabel)
        rememberListScroll()
        Minecraft.m_91087_().m_91152_(ConfirmScreen({ enableDeps ->
            Minecraft.m_91087_().m_91152_(this@DlcMaLiLibScreen)
            if (!enableDeps) {
                return@ConfirmScreen
            }
            // For example, target T needing D gives the planned list [D, T]; if D conflicts with
            // T, both are filtered out and only the other targets remain.
            val planned = ArrayList<DlcItem>()
            if (depsToEnable != null) {
                planned.addAll(depsToEnable)
            }
            planned.addAll(targets)
            // Alarm items still need their own confirmation before any of the list is enabled, as
            // in continueBatchEnable.
            val enablePlanned = { toEnable: List<DlcItem> ->
                val alarmItems = toEnable.filter { it.isAlarm() }
                if (alarmItems.isNotEmpty()) {
                    rememberListScroll()
                    Minecraft.m_91087_().m_91152_(DlcAlarmConfirmScreen(this, DlcConfirmUtil.buildBatchAlarmTip(alarmItems)) {
                        enableItems(toEnable, true)
                        refreshAfterStateChange()
                    })
                } else {
                    enableItems(toEnable, true)
                    refreshAfterStateChange()
                }
            }
            // If filtering leaves nothing, the screen is refreshed without enabling anything.
            // Otherwise the user must still confirm skipping before the remaining items are
            // enabled.
            val conflicts = DlcRuntimeState.collectConflicts(planned)
            if (conflicts.lines.isNotEmpty()) {
                val filteredTargets = filterConflictTargets(planned, conflicts)
                // refreshAfterStateChange is used rather than updateModeAvailability, so the list
                // layout and the dirty flags are refreshed too.
                if (filteredTargets.isEmpty()) {
                    refreshAfterStateChange()
                    return@ConfirmScreen
                }
                showBatchConflictSkipPrompt(conflicts.lines) {
                    enablePlanned(filteredTargets)
                }
                return@ConfirmScreen
            }
            // No conflicts: the whole planned list, dependencies included, goes through the alarm
            // check and is enabled.
            enablePlanned(planned)
        }, title, message, enableLabel, DlcConfirmUtil.confirmNo()))
    }

    /**
     * Under a filter, each of the four labels is a translated template with the type's display
     * name inserted.
     */
    private val headerLabels: HeaderLabels
        get() {
            if (activeFilter == null) {
                return HeaderLabels(
                    StringUtils.translate("dlc_manager.enable_all"),
                    StringUtils.translate("dlc_manager.disable_all"),
                    StringUtils.translate("dlc_manager.all_enabled"),
                    StringUtils.translate("dlc_manager.all_disabled")
                )
            }
            val typeName = StringUtils.translate(activeFilter!!.displayKey)
            return HeaderLabels(
                StringUtils.translate("dlc_manager.enable_all_type", typeName),
                StringUtils.translate("dlc_manager.disable_all_type", typeName),
                StringUtils.translate("dlc_manager.all_enabled_type", typeName),
                StringUtils.translate("dlc_manager.all_disabled_type", typeName)
            )
        }

    /**
     * Records the new size before relaying out, so the next render's size check finds nothing new
     * and does not rebuild the buttons a second time.
     */
    override fun m_6574_(minecraft: Minecraft, width: Int, height: Int) {
        super.m_6574_(minecraft, width, height)
        lastWidth = width
        lastHeight = height
        refreshLayoutForResize()
    }

    /**
     * Rebuilds every button in the same order as initGui, but keeps the current rows and list
     * widget; only the widget's position, size and scroll are refreshed.
     */
    private fun refreshLayoutForResize() {
        clearButtons()
        addHeaderButtons()
        addNoticeButton()
        addRemoteButton()
        addRequiredButton()
        addFilterButtons()
        addFooterButtons()
        updateListLayout()
    }

    /**
     * A second, stricter check after addFooterButtons: it splits the footer into two rows when the
     * groups are less than 6 px apart. For example, leftMax 200 and rightMin 204 stays on one row
     * there, but 4 < 6 splits it here.
     */
    private fun ensureFooterNoOverlap() {
        val mode = modeButton ?: return
        val apply = applyButton ?: return
        val back = backButton ?: return
        val minGap = 6
        var leftMax = mode.x + mode.width
        updateButton?.let { leftMax = max(leftMax, it.x + it.width) }
        presetButton?.let { leftMax = max(leftMax, it.x + it.width) }
        packButton?.let { leftMax = max(leftMax, it.x + it.width) }
        configButton?.let { leftMax = max(leftMax, it.x + it.width) }

        var rightMin = apply.x
        if (serverButton != null) {
            rightMin = min(rightMin, serverButton!!.x)
        }

        // It never joins the rows back together; addFooterButtons resets the y values and
        // footerTwoRows on the next layout.
        if (rightMin - leftMax < minGap) {
            val row1 = f_96544_ - 52
            val row2 = f_96544_ - 30
            mode.y = row1
            updateButton?.y = row1
            presetButton?.y = row1
            packButton?.y = row1
            configButton?.y = row1
            serverButton?.y = row2
            apply.y = row2
            back.y = row2
            footerTwoRows = true
        }
    }

    /**
     * Shows a start toast, starts the reload with m_91391_, and updates the toast through
     * minecraft.execute when the future completes. Any throwable gives an already completed
     * future, so the caller's follow-up still runs.
     */
    private fun tryReloadResources(): CompletableFuture<Void?> {
        val minecraft = Minecraft.m_91087_()
        return try {
            val toast = minecraft.m_91300_()
            val title = Component.m_237115_("dlc_manager.toast.reload_title")
            val reloading = Component.m_237115_("dlc_manager.toast.reload_start")
            DlcScreenCompat.addOrUpdatePeriodicNotification(toast, title, reloading)
            // The caller chains its own thenRun on the same future, so the done-toast and the
            // caller's follow-up are both queued after completion.
            val future = minecraft.m_91391_()
            future.thenRun {
                minecraft.execute {
                    val toast = minecraft.m_91300_()
                    val title = Component.m_237115_("dlc_manager.toast.reload_title")
                    val done = Component.m_237115_("dlc_manager.toast.reload_done")
                    DlcScreenCompat.addOrUpdatePeriodicNotification(toast, title, done)
                }
            }
            future
        } catch (ignored: Throwable) {
            // The start toast may already be showing when this fallback is returned.
            CompletableFuture.completedFuture(null)
        }
    }

    /**
     * Moves the baseline of every item except MOD to its current state, so after a reload those
     * items no longer count as pending. Config-type items are not skipped here.
     */
    private fun updateBaselineAfterReload() {
        for (item in allItems) {
            if (item.type == DlcType.MOD) {
                continue
            }
            DlcRuntimeState.updateBaseline(item.id, item.isEnabled)
        }
    }

    /**
     * Works out the pack selection again from scratch. Each enabled resource pack item gets its
     * pack id added and each disabled one gets it removed. An enabled pack with no id is first
     * copied into the folder from m_245161_ so it can be found. The result is written back and
     * saved; any throwable is logged, and the apply flow continues.
     */
    private fun updateResourcePackSelection() {
        val minecraft = Minecraft.m_91087_()
        val repo = minecraft.m_91099_()
        try {
            // Called before reading the selection, and again after each copy, so pack ids reflect
            // the files now present.
            repo.m_10506_()
            val selected = LinkedHashSet(repo.m_10523_())
            for (item in allItems) {
                if (item.type != DlcType.RESOURCE_PACK) {
                    continue
                }
                val source = item.sourcePath ?: continue
                val fileName = source.fileName.toString()
                var packId = resolvePackId(repo, fileName)
                // Copying happens only for enabled items. A disabled item without an id is
                // skipped, because there is nothing to remove.
                if (item.isEnabled && packId == null) {
                    val target = minecraft.m_245161_().resolve(fileName)
                    copyRecursive(source, target)
                    repo.m_10506_()
                    packId = resolvePackId(repo, fileName)
                }
                // If the copy still yields no id, the item is left out of the selection.
                if (packId == null) {
                    continue
                }
                if (item.isEnabled) {
                    selected.add(packId)
                } else {
                    selected.remove(packId)
                }
            }
            // The same order of ids is written to the repository and, as a new list, to f_92117_
            // before m_92169_ is called.
            repo.m_10509_(selected)
            minecraft.f_91066_.f_92117_ = ArrayList(selected)
            minecraft.f_91066_.m_92169_()
        } catch (ex: Throwable) {
            // A failure here leaves the selection as it was, but the item apply before it has
            // already happened.
            LogUtils.getLogger().warn("[dlc-manager] failed to update the resource pack selection", ex)
        }
    }

    /**
     * The lookup tries "file/<name>" first, then the bare name, then any id ending with "/<name>".
     * For example, a.zip matches "file/a.zip" before "a.zip".
     */
    private fun resolvePackId(repo: PackRepository, fileName: String): String? {
        val prefixed = "file/$fileName"
        if (repo.m_10515_(prefixed)) {
            return prefixed
        }
        if (repo.m_10515_(fileName)) {
            return fileName
        }
        // The suffix scan returns the first match in the order m_10514_ yields.
        for (id in repo.m_10514_()) {
            if (id.endsWith("/$fileName")) {
                return id
            }
        }
        return null
    }

    /**
     * A directory is copied by walking its tree, creating each folder under target at the same
     * relative path and copying files with REPLACE_EXISTING. For example, packs/hd/textures/a.png
     * lands at target/textures/a.png. A single file only needs its parent folder created first.
     */
    @Throws(IOException::class)
    private fun copyRecursive(source: Path, target: Path) {
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, object : SimpleFileVisitor<Path?>() {
                @Throws(IOException::class)
                override fun preVisitDirectory(dir: Path?, attrs: BasicFileAttributes?): FileVisitResult? {
                    // Folders are created before their files are visited, so each copy has a
                    // parent to write into.
                    Files.createDirectories(target.resolve(source.relativize(dir)))
                    return FileVisitResult.CONTINUE
                }

                @Throws(IOException::class)
                override fun visitFile(file: Path?, attrs: BasicFileAttributes?): FileVisitResult? {
                    Files.copy(file, target.resolve(source.relativize(file)), StandardCopyOption.REPLACE_EXISTING)
                    return FileVisitResult.CONTINUE
                }
            })
        } else {
            // Files.createDirectories does nothing when the folder already exists, so copying into
            // an existing folder is fine.
            Files.createDirectories(target.parent)
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * The done labels replace the normal ones when nothing is left to enable or disable; button
     * widths are sized for the longer of each pair.
     */
    private data class HeaderLabels(
        val enableLabel: String,
        val disableLabel: String,
        val enableDone: String,
        val disableDone: String
    )

    /**
     * Public so other screens can call it, for example through refreshCurrentOpenScreen. It
     * replays overrides onto the current item objects and refreshes dirty flags and button states
     * without rescanning, so the rows are not rebuilt.
     */
    fun refreshAfterStateChange() {
        /**
         * Covers allItems, so overrides set elsewhere for hidden or filtered-out items still reach
         * the change checks.
         */
        for (item in allItems) {
            val override = DlcRuntimeState.getOverride(item.id)
            if (override != null) {
                item.isEnabled = override
            }
        }
        /**
         * Only listed items carry a dirty flag that the list shows, so only those are recomputed.
         */
        for (item in items) {
            item.setDirty(isItemModified(item))
        }
        updateHeaderButtonsState()
        updateModeAvailability()
        updateListLayout()
    }

    /**
     * Leaving through closeGui drops every pending toggle, and restores the starting preset set if
     * it changed.
     */
    override fun closeGui(closeParent: Boolean) {
        if (hasPresetChanges()) {
            DlcPresetRuntimeState.restoreEnabledPresets(presetSnapshot)
        }
        // Overrides are cleared after the preset restore, so any overrides that the restore itself
        // sets are cleared too.
        DlcRuntimeState.clearOverrides()
        super.closeGui(closeParent)
    }

    /**
     * Does the same discard as closeGui, then opens a new TitleScreen instead of going back to the
     * parent.
     */
    private fun returnToMainMenu() {
        if (hasPresetChanges()) {
            DlcPresetRuntimeState.restoreEnabledPresets(presetSnapshot)
        }
        DlcRuntimeState.clearOverrides()
        Minecraft.m_91087_().m_91152_(TitleScreen())
    }

    /**
     * Runs only once per instance. With presets off, the snapshot stays empty but is still marked
     * captured, and hasPresetChanges then returns false anyway.
     */
    private fun capturePresetSnapshot() {
        if (presetSnapshotCaptured) {
            return
        }
        // The flag is set in both branches, so switching presets on later in the same session does
        // not trigger a fresh capture.
        if (!DlcConfig.isPresetFuncOn()) {
            presetSnapshot.clear()
            presetSnapshotCaptured = true
            return
        }
        presetSnapshot.clear()
        presetSnapshot.addAll(DlcPresetRuntimeState.getEnabledPresetIds())
        presetSnapshotCaptured = true
    }

    /**
     * False while presets are off or before the snapshot exists; otherwise any difference found by
     * equals counts as a change.
     */
    private fun hasPresetChanges(): Boolean {
        if (!DlcConfig.isPresetFuncOn() || !presetSnapshotCaptured) {
            return false
        }
        // Reads the enabled preset ids again on every call, so this runs each time the back label
        // is refreshed.
        return DlcPresetRuntimeState.getEnabledPresetIds() != presetSnapshot
    }

    override fun rememberReturnPosition() {
        rememberListScroll()
    }

    /**
     * Does nothing when there is no list widget or scrollbar. The filter is stored with the
     * offset, so the offset is only reused in the same view.
     */
    fun rememberListScroll() {
        val scrollbar = listWidget?.getScrollbar()
        if (scrollbar != null) {
            savedScrollOffset = scrollbar.value
            savedScrollFilter = activeFilter
            restoreScrollPending = true
        }
    }

    /**
     * Clamps the saved offset to the current maximum; for example, a saved 300 with maxValue 120
     * becomes 120. A filter change drops the pending restore, while a missing scrollbar keeps it
     * for the next call.
     */
    private fun restoreListScroll() {
        if (!restoreScrollPending) {
            return
        }
        val scrollbar = listWidget?.getScrollbar()
        if (scrollbar != null) {
            // An offset saved under a different filter would point at unrelated rows, so it is
            // discarded rather than applied.
            if (savedScrollFilter != activeFilter) {
                restoreScrollPending = false
                return
            }
            // After this the flag is cleared, so only the first updateListLayout after a remember
            // restores the offset.
            scrollbar.value = min(savedScrollOffset, scrollbar.maxValue)
            restoreScrollPending = false
        }
    }

    /**
     * Uses one pass over actionItems to find out whether any item is on and whether every item
     * eligible for enable-all is already on. It returns early when the disable-all button does not
     * exist, which also skips the enable-all button.
     */
    private fun updateHeaderButtonsState() {
        val disableButton = disableAllButton ?: return
        val items = actionItems
        val hasItems = !items.isEmpty()
        var hasEligible = false
        var allEligibleEnabled = true
        var allDisabled = true
        // Only eligible items affect the enable-all outcome; every item affects disable-all.
        for (item in items) {
            if (item.isEnabled) {
                allDisabled = false
            }
            if (item.isAllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(item)) {
                hasEligible = true
                if (!item.isEnabled) {
                    allEligibleEnabled = false
                }
            }
            // Stops once both buttons are known to be usable, that is, something is on and an
            // eligible item is off.
            if (!allDisabled && !allEligibleEnabled && hasEligible) {
                break
            }
        }

        val labels = headerLabels
        val enableButton = enableAllButton
        // With no items in scope, both buttons are disabled and show their normal labels.
        if (!hasItems) {
            enableButton?.setEnabled(false)
            enableButton?.setDisplayString(labels.enableLabel)
            disableButton.setEnabled(false)
            disableButton.setDisplayString(labels.disableLabel)
            return
        }

        // For example, two eligible items both on gives a disabled button with the done label,
        // while one eligible item off enables it; with no eligible items it is disabled with the
        // normal label.
        if (enableButton != null) {
            if (!hasEligible) {
                enableButton.setEnabled(false)
                enableButton.setDisplayString(labels.enableLabel)
            } else if (allEligibleEnabled) {
                enableButton.setEnabled(false)
                enableButton.setDisplayString(labels.enableDone)
            } else {
                enableButton.setEnabled(true)
                enableButton.setDisplayString(labels.enableLabel)
            }
        }

        // Disable-all is greyed out with the done label only when every item in scope is off,
        // hidden or ineligible ones included.
        if (allDisabled) {
            disableButton.setEnabled(false)
            disableButton.setDisplayString(labels.disableDone)
        } else {
            disableButton.setEnabled(true)
            disableButton.setDisplayString(labels.disableLabel)
        }
    }

    /**
     * Repeats the calculation from addHeaderButtons but moves the existing buttons instead of
     * creating new ones; used after a filter change, when the label widths change.
     */
    private fun updateHeaderButtonsLayout() {
        val disableButton = disableAllButton ?: return
        val labels = headerLabels
        val showEnableAll = DlcConfig.isEnableAllButtonShown()
        val rightX = f_96543_ - 18
        val y = 0
        val buttonHeight = 12
        val buttonGap = 6

        val enableWidth = max(60, maxTextWidth(labels.enableLabel, labels.enableDone) + 4)
        val disableWidth = max(60, maxTextWidth(labels.disableLabel, labels.disableDone) + 4)
        var disableX = rightX - disableWidth
        var enableX = disableX - buttonGap - enableWidth
        if (showEnableAll) {
            if (enableX < 18) {
                enableX = 18
                disableX = enableX + enableWidth + buttonGap
            }
        } else {
            enableX = -1000
        }

        enableAllButton?.x = enableX
        enableAllButton?.y = y
        enableAllButton?.setWidth(enableWidth)
        enableAllButton?.setHeight(buttonHeight)

        disableButton.x = disableX
        disableButton.y = y
        disableButton.setWidth(disableWidth)
        disableButton.setHeight(buttonHeight)
    }

    /**
     * Same placement as addNoticeButton, applied to the existing button after the header buttons
     * have moved.
     */
    private fun updateNoticeButtonLayout() {
        val button = noticeButton ?: return
        val label = StringUtils.translate("dlc_manager.notice")
        val width = max(36, textRenderer.m_92895_(label) + 8)
        val height = 12
        val titleWidth = textRenderer.m_92895_(getTitleString())
        val labelX = 18 + titleWidth + 6
        val y = 1
        var maxX = f_96543_ - 18
        if (enableAllButton != null) {
            maxX = min(maxX, enableAllButton!!.x - 6)
        } else if (disableAllButton != null) {
            maxX = min(maxX, disableAllButton!!.x - 6)
        }
        var x = labelX
        if (x + width > maxX) {
            x = maxX - width
        }
        if (x < 18) {
            x = 18
        }
        button.x = x
        button.y = y
        button.setWidth(width)
        button.setHeight(height)
    }

    /**
     * Same placement as addRemoteButton; it starts after the notice button's updated position, so
     * updateNoticeButtonLayout must run first.
     */
    private fun updateRemoteButtonLayout() {
        val button = remoteButton ?: return
        val label = StringUtils.translate("dlc_manager.remote.complete")
        val width = max(50, textRenderer.m_92895_(label) + 8)
        val height = 12
        val titleWidth = textRenderer.m_92895_(getTitleString())
        val labelX = 18 + titleWidth + 6
        val y = 1
        val startX = if (noticeButton != null) {
            noticeButton!!.x + noticeButton!!.width + 4
        } else {
            labelX
        }

        var maxX = f_96543_ - 18
        if (enableAllButton != null) {
            maxX = min(maxX, enableAllButton!!.x - 6)
        } else if (disableAllButton != null) {
            maxX = min(maxX, disableAllButton!!.x - 6)
        }

        var x = startX
        if (x + width > maxX) {
            x = maxX - width
        }
        if (x < 18) {
            x = 18
        }

        button.x = x
        button.y = y
        button.setWidth(width)
        button.setHeight(height)
    }

    /**
     * Same rule as addRequiredButton, and it also reverses it: a button parked at -9999 gets its
     * label, size and enabled state back once it fits again.
     */
    private fun updateRequiredButtonLayout() {
        val button = requiredButton ?: return
        val label = StringUtils.translate("dlc_manager.required.manage_button")
        val width = max(50, textRenderer.m_92895_(label) + 8)
        val height = 12
        val titleWidth = textRenderer.m_92895_(getTitleString())
        val labelX = 18 + titleWidth + 6
        val y = 1
        val startX = remoteButton?.let { it.x + it.width + 4 }
            ?: (noticeButton?.let { it.x + it.width + 4 } ?: labelX)

        var maxX = f_96543_ - 18
        if (enableAllButton != null) {
            maxX = min(maxX, enableAllButton!!.x - 6)
        } else if (disableAllButton != null) {
            maxX = min(maxX, disableAllButton!!.x - 6)
        }

        // For example, startX 200, maxX 260 and width 50 leaves 60 px, so the button is placed at
        // 200.
        if (maxX - startX < width) {
            button.setEnabled(false)
            button.x = -9999
            button.y = -9999
            button.setWidth(0)
            button.setHeight(0)
            return
        }

        button.setEnabled(true)
        button.setDisplayString(label)
        button.x = startX
        button.y = y
        button.setWidth(width)
        button.setHeight(height)
    }

    /**
     * Measures both strings with textRenderer and returns the larger width.
     */
    private fun maxTextWidth(a: String, b: String): Int {
        return max(textRenderer.m_92895_(a), textRenderer.m_92895_(b))
    }

    /**
     * Static helpers for code outside this screen.
     */
    companion object {
        /**
         * Key for items that sit directly in a root folder; resolvePathLabel replaces it with a
         * translated label before display.
         */
        private const val ROOT_GROUP = "__root__"

        /**
         * Refreshes only when the screen currently shown is this type; any other screen is left as
         * it is.
         */
        @JvmStatic
        fun refreshCurrentOpenScreen() {
            val minecraft = Minecraft.m_91087_()
            // The safe call means a null from Minecraft.m_91087_() leads to no refresh.
            val current: Screen? = minecraft?.f_91080_
            if (current is DlcMaLiLibScreen) {
                current.refreshAfterStateChange()
            }
        }

        /**
         * Returns "" when the item matches its runtime baseline. Otherwise mod and config-type
         * items get the restart suffix and all other items the reload suffix, the same split used
         * by computeModReloadChanges.
         */
        @JvmStatic
        fun getPendingSuffix(item: DlcItem): String {
            if (!DlcRuntimeState.isBaselineDifferent(item.id, item.isEnabled)) {
                return ""
            }
            return if (item.type == DlcType.MOD || DlcConfigTypeSupport.isConfigType(item)) {
                StringUtils.translate("dlc_manager.pending.restart")
            } else {
                StringUtils.translate("dlc_manager.pending.reload")
            }
        }
    }

}
