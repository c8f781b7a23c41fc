/*
 * Shows a pack update prompt with the current and target base and DLC versions, a scrollable
 * changelog built from the check result's release steps, a status area and a row of buttons. The
 * changelog is rebuilt by relayoutChangelog, which runs on setup and on every render, whenever the
 * panel geometry or language changes. Rendering, clicks, scroll and drag all share one set of
 * layout fields and scrollOffset. A download runs on a worker thread that writes progress and
 * status into volatile fields. Its outcome is handed back through Minecraft.execute to
 * finishDownload, which either shows an error or leaves the screen.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateClient
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.Util
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.util.FormattedCharSequence

/**
 * When serverEntry is given, side becomes SERVER and downloads go through the server package path;
 * otherwise side is CLIENT.
 */
class DlcModpackUpdateScreen @JvmOverloads constructor(
    private val parent: Screen?,
    checkResult: DlcPackReleaseUpdateService.CheckResult?,
    private val serverEntry: DlcServerEntry? = null,
    private val allowSkipThisUpdate: Boolean = false
) : DlcScreenCompat.MouseScroll(Component.m_237115_("dlc_manager.pack_update.title")) {

    /**
     * Lets callers pass the skip flag without a server entry, so this form always yields a
     * CLIENT-side screen.
     */
    constructor(
        parent: Screen?,
        checkResult: DlcPackReleaseUpdateService.CheckResult?,
        allowSkipThisUpdate: Boolean
    ) : this(parent, checkResult, null, allowSkipThisUpdate)

    /**
     * A null result is replaced by a default CheckResult, so later code never null-checks
     * checkResult itself.
     */
    private val checkResult = checkResult ?: DlcPackReleaseUpdateService.CheckResult()
    private val side = if (serverEntry == null) DlcPackReleaseUpdateService.Side.CLIENT else DlcPackReleaseUpdateService.Side.SERVER

    /**
     * Button references are kept so that updateButtons can toggle them each frame; they stay null
     * until m_7856_ runs.
     */
    private var openButton: Button? = null
    private var downloadButton: Button? = null
    private var skipThisUpdateButton: Button? = null
    private var skipButton: Button? = null

    /**
     * The flag is set and cleared on the client thread but read during render and input; it gates
     * closing, input routing and every button's state.
     */
    @Volatile
    private var downloading = false

    /**
     * Written from the download thread through onProgress and read by render; it is clamped only
     * when drawn.
     */
    @Volatile
    private var progress = 0f

    /**
     * Replaced wholesale by onProgress on the worker thread, so render always sees a complete
     * string.
     */
    @Volatile
    private var statusText = ""

    @Volatile
    private var errorText = ""

    /**
     * Polled by the CancelChecker passed to the download service; it is reset to false at the
     * start of every download.
     */
    private val cancelRequested = AtomicBoolean(false)
    /**
     * Flat list of pre-wrapped rows; each row's height adds to totalContentHeight, and render,
     * click hit-testing and scrolling all walk it in the same order.
     */
    private val changelogLines = ArrayList<ChangelogLine>()
    private var changelogLeft = 0
    private var changelogRight = 0
    private var changelogTop = 0
    private var changelogBottom = 0
    private var changelogWidth = 0
    /**
     * Pixels scrolled from the top of the content, kept within 0..maxScroll by every writer.
     */
    private var scrollOffset = 0
    private var maxScroll = 0
    private var visibleHeight = 0
    private var totalContentHeight = 0
    private var scrollbarX = 0
    private var scrollbarTop = 0
    private var scrollbarBottom = 0
    /**
     * Knob height computed in drawScrollBar; drag and click math use the value from the last draw,
     * which is 0 before the first one.
     */
    private var scrollbarHeight = 0
    private var draggingScrollbar = false
    private var dragStartY = 0
    private var dragStartScroll = 0
    /**
     * Language the current changelogLines were built for, compared against the live language code
     * on every relayout.
     */
    private var changelogLang = ""

    /**
     * Forces a changelog rebuild and then lays out a centred row of buttons. With f_96543_ at 400
     * and four buttons, the row is 4*100+3*6=418 wide and starts at x=-9. With three buttons it is
     * 3*120+2*6=372 wide and starts at x=14. The slots run left to right as download, open, then
     * skip-this (if shown) and skip.
     */
    override fun m_7856_() {
        relayoutChangelog(true)
        // Skipping this specific update is offered only on the client side, even if the caller
        // asked for it on a server screen.
        val showSkipThis = allowSkipThisUpdate && side == DlcPackReleaseUpdateService.Side.CLIENT
        val buttonWidth = if (showSkipThis) 100 else 120
        val buttonHeight = 20
        val spacing = 6
        val buttonCount = if (showSkipThis) 4 else 3
        val totalWidth = buttonWidth * buttonCount + spacing * (buttonCount - 1)
        val startX = f_96543_ / 2 - totalWidth / 2
        val y = f_96544_ - 40

        val open = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.open_modpack")) { this.openModpackUrl() }
            .m_252987_(startX + buttonWidth + spacing, y, buttonWidth, buttonHeight)
            .m_253136_()
        val download = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.download")) { this.onDownloadButton() }
            .m_252987_(startX, y, buttonWidth, buttonHeight)
            .m_253136_()

        // The third slot holds skip-this when it is shown and skip otherwise, so skip always ends
        // up rightmost.
        val thirdX = startX + (buttonWidth + spacing) * 2
        if (showSkipThis) {
            val skipThis = Button.m_253074_(Component.m_237115_("dlc_manager.self_update.skip_this_update")) { this.skipThisUpdate() }
                .m_252987_(thirdX, y, buttonWidth, buttonHeight)
                .m_253136_()
            val skip = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.skip")) { Minecraft.m_91087_().m_91152_(this.parent) }
                .m_252987_(startX + (buttonWidth + spacing) * 3, y, buttonWidth, buttonHeight)
                .m_253136_()
            skipThisUpdateButton = skipThis
            skipButton = skip
        } else {
            skipThisUpdateButton = null
            skipButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.skip")) { Minecraft.m_91087_().m_91152_(this.parent) }
                .m_252987_(thirdX, y, buttonWidth, buttonHeight)
                .m_253136_()
        }

        openButton = open
        downloadButton = download

        m_142416_(open)
        m_142416_(download)
        // Optional buttons are added only when present, and updateButtons then sets their initial
        // active state.
        skipThisUpdateButton?.also { m_142416_(it) }
        skipButton?.also { m_142416_(it) }
        updateButtons()
    }

    /**
     * Records the skip for this check result and side before returning to the parent screen.
     */
    private fun skipThisUpdate() {
        DlcPackReleaseUpdateService.skipPromptForUpdate(checkResult, side)
        Minecraft.m_91087_().m_91152_(parent)
    }

    /**
     * Button state and changelog layout are refreshed on every frame, so a resize or language
     * change takes effect without re-running m_7856_. The status area shows one branch, in
     * priority order: download progress, then error text, then a latest-gap warning, then the
     * missing-asset notice.
     */
    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        updateButtons()
        relayoutChangelog(false)
        val centerX = f_96543_ / 2
        // Header starts 108px above the vertical centre.
        var y = f_96544_ / 2 - 78 + CONTENT_Y_OFFSET

        guiGraphics.m_280653_(f_96547_, f_96539_, centerX, y, 16777215)
        // drawCenteredVersionLine returns the y it was given, so all vertical spacing comes from
        // these increments.
        y += 20

        val baseLabel = Component.m_237115_("dlc_manager.pack_update.base").string
        y = this.drawCenteredVersionLine(guiGraphics, centerX, y, baseLabel, checkResult.currentBase, checkResult.targetBase)
        y += 14

        val dlcLabel = Component.m_237115_("dlc_manager.pack_update.dlc").string
        y = this.drawCenteredVersionLine(guiGraphics, centerX, y, dlcLabel, checkResult.currentDlc, checkResult.targetDlc)
        y += 16

        y = this.renderChangelog(guiGraphics, y)

        if (this.downloading) {
            guiGraphics.m_280137_(f_96547_, this.statusText, centerX, y, 15132390)
            y += 14

            this.drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, this.progress)

            // Progress is clamped before rounding so that an out-of-range value never shows more
            // than 100% or less than 0%.
            val percent = (Math.max(0.0f, Math.min(1.0f, this.progress)) * 100.0f).roundToInt()
            guiGraphics.m_280137_(f_96547_, "$percent%", centerX, y + 12, 13158600)
        } else if (this.errorText.isNotBlank()) {
            guiGraphics.m_280137_(f_96547_, this.errorText, centerX, y, 16742263)
        } else if (checkResult.hasLatestGap()) {
            // With a gap, the reachable target is shown using the download versions, with blanks
            // shown as 1.0.0. If nothing can be downloaded, a generic message is shown instead.
            val warning = if (checkResult.canDownload()) {
                Component.m_237110_("dlc_manager.pack_update.latest_unreachable", this.normalizeVersion(checkResult.downloadBase), this.normalizeVersion(checkResult.downloadDlc))
            } else {
                Component.m_237115_("dlc_manager.pack_update.latest_unreachable_no_download")
            }
            guiGraphics.m_280653_(f_96547_, warning, centerX, y, WARNING_COLOR)
            y += 12
            if (checkResult.canDownload()) {
                guiGraphics.m_280653_(f_96547_, Component.m_237115_("dlc_manager.pack_update.partial_download_hint"), centerX, y, WARNING_COLOR)
            } else {
                guiGraphics.m_280653_(f_96547_, Component.m_237115_("dlc_manager.pack_update.asset_missing"), centerX, y, WARNING_COLOR)
            }
        } else if (!checkResult.canDownload()) {
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("dlc_manager.pack_update.asset_missing"), centerX, y, WARNING_COLOR)
        }

        // Widgets are drawn last so the buttons sit above the changelog panel and text.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Draws the changelog title at the given y, but the panel itself is placed at changelogTop
     * from relayout. The method returns 8 pixels below the panel bottom; when there are no lines
     * it draws nothing and returns y unchanged.
     */
    private fun renderChangelog(guiGraphics: GuiGraphics, y: Int): Int {
        if (this.changelogLines.isEmpty()) {
            return y
        }

        guiGraphics.m_280614_(
            this.f_96547_,
            Component.m_237115_("dlc_manager.update.changelog_tooltip_title"),
            this.changelogLeft,
            y,
            15132390,
            false
        )
        this.drawChangelogPanel(guiGraphics)
        return this.changelogBottom + 8
    }

    private fun drawChangelogPanel(guiGraphics: GuiGraphics) {
        // Fills the background 6 pixels outside the content box, then draws four 1-pixel border
        // strips along its outer edge.
        guiGraphics.m_280509_(this.changelogLeft - 6, this.changelogTop - 6, this.changelogRight + 6, this.changelogBottom + 6, PANEL_BG)
        guiGraphics.m_280509_(this.changelogLeft - 6, this.changelogTop - 6, this.changelogRight + 6, this.changelogTop - 5, PANEL_BORDER)
        guiGraphics.m_280509_(this.changelogLeft - 6, this.changelogBottom + 5, this.changelogRight + 6, this.changelogBottom + 6, PANEL_BORDER)
        guiGraphics.m_280509_(this.changelogLeft - 6, this.changelogTop - 6, this.changelogLeft - 5, this.changelogBottom + 6, PANEL_BORDER)
        guiGraphics.m_280509_(this.changelogRight + 5, this.changelogTop - 6, this.changelogRight + 6, this.changelogBottom + 6, PANEL_BORDER)

        // Rows start at changelogTop shifted up by scrollOffset. Drawing is clipped to the content
        // box, and the finally block keeps the m_280618_ call paired with m_280588_ even if a row
        // throws.
        var textY = this.changelogTop - this.scrollOffset
        guiGraphics.m_280588_(this.changelogLeft, this.changelogTop, this.changelogRight, this.changelogBottom)
        try {
            for (line in this.changelogLines) {
                when {
                    line.hr -> {
                        // A divider is drawn at the middle of its row, and only when that y is
                        // inside the box.
                        val hrY = textY + line.height / 2
                        if (hrY >= this.changelogTop && hrY <= this.changelogBottom - 1) {
                            guiGraphics.m_280509_(this.changelogLeft, hrY, this.changelogRight, hrY + 1, -10855846)
                        }
                        textY += line.height
                    }

                    line.empty -> {
                        textY += line.height
                    }

                    else -> {
                        // A text row is drawn only if it fits above the bottom edge and is not
                        // wholly above the top edge. Skipped rows still advance textY so that
                        // later rows keep their positions.
                        if (textY <= this.changelogBottom - line.height && textY + line.height >= this.changelogTop) {
                            if (line.scale > 1.0f) {
                                guiGraphics.m_280168_().m_85836_()
                                guiGraphics.m_280168_().m_85841_(line.scale, line.scale, 1.0f)
                                // Coordinates are divided by the scale so that after the scale is
                                // applied the text lands at changelogLeft, textY. For example, at
                                // scale 1.5 a textY of 150 is passed as 100, and 100 times 1.5 is
                                // 150.
                                guiGraphics.m_280649_(
                                    this.f_96547_,
                                    line.sequence,
                                    (this.changelogLeft.toFloat() / line.scale).toInt(),
                                    (textY.toFloat() / line.scale).toInt(),
                                    line.color,
                                    false
                                )
                                guiGraphics.m_280168_().m_85849_()
                            } else {
                                guiGraphics.m_280649_(this.f_96547_, line.sequence, this.changelogLeft, textY, line.color, false)
                            }
                        }
                        textY += line.height
                    }
                }
            }
        } finally {
            guiGraphics.m_280618_()
        }
        // The scrollbar is drawn after the clip is removed, so it is never clipped.
        this.drawScrollBar(guiGraphics)
    }

    /**
     * Returns false while a download runs, the same gate that m_7379_ applies.
     */
    override fun m_6913_(): Boolean {
        return !this.downloading
    }

    override fun m_7379_() {
        if (!this.downloading) {
            super.m_7379_()
        }
    }

    /**
     * Does nothing when the URL is null or blank after trimming; updateButtons also keeps the open
     * button inactive in that case.
     */
    private fun openModpackUrl() {
        val url = checkResult.modpackUrl?.trim().orEmpty()
        if (url.isBlank()) {
            return
        }
        Util.m_137581_().m_137646_(url)
    }

    /**
     * Null or blank versions display as 1.0.0, and this normalized form is also what transitions
     * are compared by.
     */
    private fun normalizeVersion(value: String?): String {
        return if (value.isNullOrBlank()) "1.0.0" else value
    }

    /**
     * The prefix and version are measured together so the pair is centred as one string. The
     * prefix uses LABEL_COLOR and the version uses VERSION_COLOR.
     */
    private fun drawCenteredVersionLine(
        guiGraphics: GuiGraphics,
        centerX: Int,
        y: Int,
        prefix: String,
        current: String?,
        target: String?
    ): Int {
        val prefixText = "$prefix "
        val versionText = this.formatVersionLineValue(current, target)
        val totalWidth = this.f_96547_.m_92895_(prefixText) + this.f_96547_.m_92895_(versionText)
        val x = centerX - totalWidth / 2
        guiGraphics.m_280056_(this.f_96547_, prefixText, x, y, LABEL_COLOR, false)
        guiGraphics.m_280056_(this.f_96547_, versionText, x + this.f_96547_.m_92895_(prefixText), y, VERSION_COLOR, false)
        return y
    }

    /**
     * Shows "from -> to" only when the normalized values differ. For example, 1.2 and 1.3 give
     * "1.2 -> 1.3", while null and blank both give "1.0.0".
     */
    private fun formatVersionLineValue(current: String?, target: String?): String {
        val from = this.normalizeVersion(current)
        val to = this.normalizeVersion(target)
        return if (from != to) "$from -> $to" else from
    }

    /**
     * Geometry and scrollbar fields are always updated, but lines are rebuilt only when forced or
     * when a bound, the width or the language changed. With f_96543_ 400 and f_96544_ 300, this
     * gives left 40, right 360, top 116, bottom max(176, 210)=210, wrap width 300, visibleHeight
     * 94 and scrollbarX 356.
     */
    private fun relayoutChangelog(force: Boolean) {
        val language = CrossPlatformRuntime.languageCode()
        val nextLeft = 40
        val nextRight = max(nextLeft + 120, f_96543_ - 40)
        val nextTop = f_96544_ / 2 - 4 + CONTENT_Y_OFFSET
        val nextBottom = max(nextTop + 60, f_96544_ - 60 + CONTENT_Y_OFFSET)
        // Wrapping is 20 pixels narrower than the box, which leaves room for the scrollbar at its
        // right edge. It is never below 120.
        val nextWidth = max(120, nextRight - nextLeft - 20)

        val changed = force ||
            language != this.changelogLang ||
            nextLeft != this.changelogLeft ||
            nextRight != this.changelogRight ||
            nextTop != this.changelogTop ||
            nextBottom != this.changelogBottom ||
            nextWidth != this.changelogWidth

        this.changelogLeft = nextLeft
        this.changelogRight = nextRight
        this.changelogTop = nextTop
        this.changelogBottom = nextBottom
        this.changelogWidth = nextWidth
        this.scrollbarX = this.changelogRight - 4
        this.scrollbarTop = this.changelogTop
        this.scrollbarBottom = this.changelogBottom
        this.visibleHeight = max(10, this.changelogBottom - this.changelogTop)

        if (!changed) {
            return
        }

        this.changelogLang = language
        this.rebuildChangelogLines(language)
    }

    /**
     * Lists the downloadable steps first. If any unreachable steps remain, it adds a blank row
     * (only when something precedes it), the wrapped warning heading, another blank row, and then
     * those steps. It then recomputes totalContentHeight and maxScroll and pulls scrollOffset back
     * into range. For example, 200 pixels of rows in a 94-pixel view give maxScroll 106.
     */
    private fun rebuildChangelogLines(language: String) {
        this.changelogLines.clear()
        // Plain rows are the f_92710_ value plus 2 pixels tall, the same step used for mouse-wheel
        // scrolling.
        val lineStep = this.f_96547_.f_92710_ + 2
        val downloadableSteps = checkResult.steps ?: emptyList()
        appendChangelogSteps(downloadableSteps, language, lineStep)
        val unreachableSteps = resolveUnreachableSteps(downloadableSteps)
        if (unreachableSteps.isNotEmpty()) {
            if (this.changelogLines.isNotEmpty()) {
                this.changelogLines.add(ChangelogLine.empty(lineStep))
            }
            for (line in this.f_96547_.m_92923_(Component.m_237115_("dlc_manager.pack_update.unreachable_changelog"), this.changelogWidth)) {
                this.changelogLines.add(ChangelogLine.text(line, WARNING_COLOR, 1.0f, lineStep))
            }
            this.changelogLines.add(ChangelogLine.empty(lineStep))
            appendChangelogSteps(unreachableSteps, language, lineStep)
        }

        this.totalContentHeight = 0
        for (line in this.changelogLines) {
            this.totalContentHeight += line.height
        }
        this.maxScroll = Math.max(0, this.totalContentHeight - this.visibleHeight)
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll
        }
        if (this.maxScroll <= 0) {
            this.scrollOffset = 0
        }
    }

    /**
     * Each step gets its version transition in SECTION_COLOR, followed by its changelog body for
     * the given language, wrapped as markdown. Null steps are skipped. A blank row separates steps
     * by index, so none follows the last index.
     */
    private fun appendChangelogSteps(
        steps: List<DlcPackReleaseUpdateService.ReleaseStep>,
        language: String,
        lineStep: Int
    ) {
        if (steps.isEmpty()) {
            return
        }

        for (stepIndex in steps.indices) {
            val step = steps[stepIndex] ?: continue
            val transition = this.formatTransition(step)
            for (line in this.f_96547_.m_92923_(Component.m_237113_(transition), this.changelogWidth)) {
                this.changelogLines.add(ChangelogLine.text(line, SECTION_COLOR, 1.0f, lineStep))
            }
            val body = step.resolveChangelog(language)
            if (!body.isNullOrBlank()) {
                for (line in DlcMarkdownRenderer.wrapMarkdown(this.f_96547_, body.trim(), this.changelogWidth)) {
                    // Divider lines from the markdown become hr rows of plain height. Other lines
                    // take their scale and height from the renderer, so headings can be taller
                    // than lineStep.
                    if (DlcMarkdownRenderer.isHrLine(line)) {
                        this.changelogLines.add(ChangelogLine.hr(lineStep))
                    } else {
                        val scale = DlcMarkdownRenderer.getHeadingScale(this.f_96547_, line, this.changelogWidth)
                        val height = DlcMarkdownRenderer.getLineHeight(this.f_96547_, line, lineStep, this.changelogWidth)
                        this.changelogLines.add(ChangelogLine.text(line, TEXT_COLOR, scale, height))
                    }
                }
            }
            if (stepIndex < steps.size - 1) {
                this.changelogLines.add(ChangelogLine.empty(lineStep))
            }
        }
    }

    /**
     * Returns the tail of fullSteps left after the longest common prefix with the downloadable
     * steps. For example, full [A, B, C] against downloadable [A, B] yields [C]. The result is
     * empty when there is no latest gap, when fullSteps is empty, or when every full step matched.
     */
    private fun resolveUnreachableSteps(
        downloadableSteps: List<DlcPackReleaseUpdateService.ReleaseStep>?
    ): List<DlcPackReleaseUpdateService.ReleaseStep> {
        val fullSteps = checkResult.fullSteps ?: emptyList()
        if (fullSteps.isEmpty() || !checkResult.hasLatestGap()) {
            return emptyList()
        }

        var index = 0
        while (index < fullSteps.size && downloadableSteps != null && index < downloadableSteps.size) {
            if (!this.sameTransition(fullSteps[index], downloadableSteps[index])) {
                break
            }
            index += 1
        }
        if (index >= fullSteps.size) {
            return emptyList()
        }
        return fullSteps.subList(index, fullSteps.size)
    }

    /**
     * Two steps match only if both are non-null and all four normalized versions are equal. A null
     * on either side therefore ends the matching prefix.
     */
    private fun sameTransition(
        left: DlcPackReleaseUpdateService.ReleaseStep?,
        right: DlcPackReleaseUpdateService.ReleaseStep?
    ): Boolean {
        if (left == null || right == null) {
            return false
        }
        return this.normalizeVersion(left.oldBase) == this.normalizeVersion(right.oldBase) &&
            this.normalizeVersion(left.oldDlc) == this.normalizeVersion(right.oldDlc) &&
            this.normalizeVersion(left.newBase) == this.normalizeVersion(right.newBase) &&
            this.normalizeVersion(left.newDlc) == this.normalizeVersion(right.newDlc)
    }

    /**
     * For example, a step from base 1.2 with DLC 3 to base 1.3 with DLC 4 becomes "1.2+3 ->
     * 1.3+4".
     */
    private fun formatTransition(step: DlcPackReleaseUpdateService.ReleaseStep): String {
        return "${this.normalizeVersion(step.oldBase)}+${this.normalizeVersion(step.oldDlc)} -> ${this.normalizeVersion(step.newBase)}+${this.normalizeVersion(step.newDlc)}"
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * Returns false when there is nothing to scroll, which leaves the event unconsumed. A positive
     * delta moves the content toward the top by delta times the step; with f_92710_ at 9, one
     * notch moves 11 pixels.
     */
    private fun handleMouseScrolled(delta: Double): Boolean {
        if (this.maxScroll <= 0) {
            return false
        }

        val step = this.f_96547_.f_92710_ + 2
        this.scrollOffset -= (delta * step).roundToInt()
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0
        } else if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll
        }
        return true
    }

    /**
     * A left click inside the box first looks for the text row under the cursor. It stops at the
     * first row whose band holds mouseY, so at most one row is tested. The click is consumed only
     * if a style is found there and m_5561_ accepts it.
     */
    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && this.isOverChangelogContent(mouseX, mouseY)) {
            var textY = this.changelogTop - this.scrollOffset
            for (line in this.changelogLines) {
                if (line.hr || line.empty) {
                    textY += line.height
                    continue
                }
                if (mouseY >= textY && mouseY < (textY + line.height)) {
                    val relX = (mouseX - this.changelogLeft).toInt()
                    val maxWidth = (this.f_96547_.m_92724_(line.sequence) * line.scale).roundToInt()
                    if (relX >= 0 && relX <= maxWidth) {
                        // The hit x is divided by the row scale to match the unscaled sequence.
                        // For example, a click 30 pixels in on a 1.5-scaled row tests offset 20.
                        val styleX = if (line.scale > 1.0f) (relX.toFloat() / line.scale).toInt() else relX
                        val style = this.findStyleAt(line.sequence, styleX)
                        if (style != null && this.m_5561_(style)) {
                            return true
                        }
                    }
                    break
                }
                textY += line.height
            }
        }

        // A click on the scrollbar first jumps the knob to the cursor. The drag start is recorded
        // after that jump, so the drag continues from the new offset.
        if (button == 0 && this.isOverScrollbar(mouseX, mouseY)) {
            this.updateScrollFromDrag(mouseY)
            this.draggingScrollbar = true
            this.dragStartY = mouseY.toInt()
            this.dragStartScroll = this.scrollOffset
            return true
        }
        return super.m_6375_(mouseX, mouseY, button)
    }

    /**
     * Maps pointer travel to scroll by maxScroll over the free track. For example, a 94-pixel
     * track with an 18-pixel knob leaves 76 pixels; with maxScroll 106, a 38-pixel drag moves the
     * content by 53.
     */
    override fun m_7979_(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (this.draggingScrollbar && button == 0) {
            val trackHeight = max(1, this.scrollbarBottom - this.scrollbarTop - this.scrollbarHeight)
            val delta = mouseY.toInt() - this.dragStartY
            val next = this.dragStartScroll + (delta.toDouble() * (this.maxScroll.toDouble() / trackHeight.toDouble())).roundToInt()
            this.scrollOffset = max(0, min(this.maxScroll, next))
            return true
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY)
    }

    /**
     * Ends only a drag that this screen started; any other release goes to the superclass.
     */
    override fun m_6348_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (this.draggingScrollbar && button == 0) {
            this.draggingScrollbar = false
            return true
        }
        return super.m_6348_(mouseX, mouseY, button)
    }

    private fun isOverChangelogContent(mouseX: Double, mouseY: Double): Boolean {
        return mouseX >= this.changelogLeft &&
            mouseX <= this.changelogRight &&
            mouseY >= this.changelogTop &&
            mouseY <= this.changelogBottom
    }

    /**
     * A null sequence or a negative x returns null without querying the font.
     */
    private fun findStyleAt(sequence: FormattedCharSequence?, x: Int): Style? {
        if (sequence == null || x < 0) {
            return null
        }
        return this.f_96547_.m_92865_().m_92338_(sequence, x)
    }

    /**
     * The hit zone extends 2 pixels left and 2 pixels right of the 4-pixel bar, and it is absent
     * when there is nothing to scroll.
     */
    private fun isOverScrollbar(mouseX: Double, mouseY: Double): Boolean {
        return this.maxScroll > 0 &&
            mouseX >= this.scrollbarX - 2 &&
            mouseX <= this.scrollbarX + 6 &&
            mouseY >= this.scrollbarTop &&
            mouseY <= this.scrollbarBottom
    }

    /**
     * Centres the knob on the cursor and clamps it to the free track. For example, with the track
     * at 116, a knob of 18, mouseY 150, 76 pixels of travel and maxScroll 106, the offset becomes
     * round(25 * 106 / 76) = 35.
     */
    private fun updateScrollFromDrag(mouseY: Double) {
        if (this.maxScroll <= 0) {
            this.scrollOffset = 0
            return
        }

        val trackHeight = max(1, this.scrollbarBottom - this.scrollbarTop - this.scrollbarHeight)
        val knobTop = mouseY.toInt() - this.scrollbarHeight / 2
        var rel = knobTop - this.scrollbarTop
        rel = max(0, min(trackHeight, rel))
        this.scrollOffset = (rel.toDouble() * (this.maxScroll.toDouble() / trackHeight.toDouble())).roundToInt()
    }

    /**
     * The knob's share of the track equals visibleHeight over totalContentHeight, with a minimum
     * of 18 and a maximum of the whole track. For example, a 94-pixel view of 200 pixels of
     * content gives a 44-pixel knob. At offset 53 of 106, that knob sits 25 pixels down its 50
     * pixels of travel.
     */
    private fun drawScrollBar(guiGraphics: GuiGraphics) {
        if (this.maxScroll <= 0) {
            return
        }

        val trackHeight = max(1, this.scrollbarBottom - this.scrollbarTop)
        this.scrollbarHeight = max(18, (trackHeight.toDouble() * (this.visibleHeight.toDouble() / max(this.visibleHeight, this.totalContentHeight).toDouble())).toInt())
        if (this.scrollbarHeight > trackHeight) {
            this.scrollbarHeight = trackHeight
        }

        val travel = max(1, trackHeight - this.scrollbarHeight)
        val knobTop = this.scrollbarTop + ((this.scrollOffset.toDouble() / this.maxScroll.toDouble()) * travel).roundToInt()
        guiGraphics.m_280509_(this.scrollbarX, this.scrollbarTop, this.scrollbarX + 4, this.scrollbarBottom, 1715093320)
        guiGraphics.m_280509_(this.scrollbarX, knobTop, this.scrollbarX + 4, knobTop + this.scrollbarHeight, -7694936)
    }

    /**
     * The same button starts a download or, while one runs, only flags a cancel for the worker to
     * notice.
     */
    private fun onDownloadButton() {
        if (this.downloading) {
            this.cancelRequested.set(true)
            return
        }

        this.startDownload()
    }

    /**
     * Refuses when the check result cannot download. Otherwise it resets progress, error and
     * cancel state before the thread starts, so render never shows stale values from an earlier
     * attempt.
     */
    private fun startDownload() {
        if (!checkResult.canDownload()) {
            return
        }

        this.downloading = true
        this.progress = 0.0f
        this.errorText = ""
        this.cancelRequested.set(false)
        this.statusText = Component.m_237115_("dlc_manager.pack_update.downloading").string
        this.updateButtons()

        Thread(
            {
                // Only the server path receives the server entry and the 600000 argument. Both
                // paths report through onProgress and poll cancelRequested.
                val result = if (side == DlcPackReleaseUpdateService.Side.SERVER) {
                    DlcPackReleaseUpdateService.downloadServerPackages(
                        checkResult,
                        serverEntry,
                        600000,
                        DlcPackReleaseUpdateService.ProgressListener(::onProgress),
                        DlcPackReleaseUpdateService.CancelChecker { cancelRequested.get() }
                    )
                } else {
                    DlcPackReleaseUpdateService.downloadClientPackages(
                        checkResult,
                        DlcPackReleaseUpdateService.ProgressListener(::onProgress),
                        DlcPackReleaseUpdateService.CancelChecker { cancelRequested.get() }
                    )
                }
                // The result is handed back to the client thread, so finishDownload and the screen
                // changes it makes never run on the worker thread.
                Minecraft.m_91087_().execute {
                    this.finishDownload(result)
                }
            },
            "dlc-pack-release-download"
        ).start()
    }

    /**
     * Runs on the worker thread. stepIndex is shown one-based, so index 0 of 3 reads as 1 of 3,
     * and a blank file name shows as package.zip.
     */
    private fun onProgress(stepIndex: Int, stepCount: Int, fileName: String?, downloaded: Long, total: Long, overallProgress: Float) {
        this.progress = overallProgress
        val safeFile = if (fileName.isNullOrBlank()) "package.zip" else fileName
        this.statusText = Component.m_237110_(
            "dlc_manager.pack_update.downloading_file",
            stepIndex + 1,
            stepCount,
            safeFile
        ).string
    }

    /**
     * Clears the downloading flag first so the buttons unlock whatever the outcome. A null result
     * reports "unknown", a cancel reports the canceled text, and a failure with no message reports
     * "failed". In each of those cases the screen stays open.
     */
    private fun finishDownload(result: DlcPackReleaseUpdateService.DownloadResult?) {
        this.downloading = false
        this.updateButtons()
        if (result == null) {
            this.errorText = DlcPackReleaseUpdateService.toDownloadFailureComponent("unknown").string
            return
        }

        if (result.canceled) {
            this.statusText = ""
            this.errorText = Component.m_237115_("dlc_manager.pack_update.canceled").string
            return
        }
        if (!result.success) {
            val reason = if (result.message.isNullOrBlank()) "failed" else result.message
            this.errorText = DlcPackReleaseUpdateService.toDownloadFailureComponent(reason).string
            return
        }

        // On a server-side success, an update manager parent is refreshed before it is shown
        // again.
        if (side == DlcPackReleaseUpdateService.Side.SERVER) {
            if (parent is DlcServerUpdateManagerScreen) {
                parent.refreshData()
            }
            Minecraft.m_91087_().m_91152_(this.parent)
            return
        }

        // On a client-side success, it checks for updates again. If more updates exist, the new
        // prompt replaces this screen instead of returning to the parent.
        val check = DlcUpdateService.checkForUpdates(true)
        if (check.hasUpdates()) {
            DlcUpdateClient.showPrompt(this.parent, check)
            return
        }

        DlcScreenCompat.addOrUpdatePeriodicNotification(
            Minecraft.m_91087_().m_91300_(),
            Component.m_237115_("dlc_manager.update.manager_title"),
            Component.m_237115_("dlc_manager.pack_update.download_success")
        )
        Minecraft.m_91087_().m_91152_(this.parent)
    }

    /**
     * Runs every frame as well as at state changes. During a download only the download button
     * stays active, relabelled as cancel. Otherwise its label depends on the latest gap and its
     * state on canDownload, and the open button also needs a non-blank URL.
     */
    private fun updateButtons() {
        this.openButton?.let { it.f_93623_ = !(checkResult.modpackUrl.isNullOrBlank()) && !this.downloading }
        this.downloadButton?.let {
            if (this.downloading) {
                it.f_93623_ = true
                it.m_93666_(Component.m_237115_("dlc_manager.pack_update.cancel_download"))
            } else {
                it.m_93666_(
                    if (checkResult.hasLatestGap()) {
                        Component.m_237115_("dlc_manager.pack_update.download_reachable")
                    } else {
                        Component.m_237115_("dlc_manager.pack_update.download")
                    }
                )
                it.f_93623_ = checkResult.canDownload()
            }
        }
        this.skipButton?.let { it.f_93623_ = !this.downloading }
        this.skipThisUpdateButton?.let { it.f_93623_ = !this.downloading }
    }

    /**
     * Clamps the value and rounds the filled width. For example, a width of 240 at 0.5 fills 120
     * pixels. A 1-pixel line is drawn above and another below the bar.
     */
    private fun drawProgressBar(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, value: Float) {
        val clamped = Math.max(0.0f, Math.min(1.0f, value))
        val filled = Math.max(0, Math.min(width, (width.toFloat() * clamped).roundToInt()))
        guiGraphics.m_280509_(x, y, x + width, y + height, -13948117)
        if (filled > 0) {
            guiGraphics.m_280509_(x, y, x + filled, y + height, -11751600)
        }
        guiGraphics.m_280509_(x, y - 1, x + width, y, -11908534)
        guiGraphics.m_280509_(x, y + height, x + width, y + height + 1, -15066598)
    }

    /**
     * Each factory sets at most one of hr and empty, and spacer rows carry an empty sequence, so
     * drawing and hit tests can skip them by flag alone.
     */
    private class ChangelogLine private constructor(
        val sequence: FormattedCharSequence,
        val color: Int,
        val scale: Float,
        val height: Int,
        val hr: Boolean,
        val empty: Boolean
    ) {
        companion object {
            fun text(sequence: FormattedCharSequence, color: Int, scale: Float, height: Int): ChangelogLine {
                return ChangelogLine(sequence, color, scale, height, false, false)
            }

            fun hr(height: Int): ChangelogLine {
                return ChangelogLine(FormattedCharSequence.f_13691_, TEXT_COLOR, 1.0f, height, true, false)
            }

            fun empty(height: Int): ChangelogLine {
                return ChangelogLine(FormattedCharSequence.f_13691_, TEXT_COLOR, 1.0f, height, false, true)
            }
        }
    }

    companion object {
        private const val TEXT_COLOR = 13158600
        private const val LABEL_COLOR = 14474460
        private const val VERSION_COLOR = 8376575
        private const val SECTION_COLOR = 9689599
        private const val WARNING_COLOR = 14136685

        /**
         * Shifts the header and the changelog box up by 30 pixels together, so the two stay
         * aligned.
         */
        private const val CONTENT_Y_OFFSET = -30
        private const val PANEL_BG = -1441655527
        private const val PANEL_BORDER = -14012618
    }
}
