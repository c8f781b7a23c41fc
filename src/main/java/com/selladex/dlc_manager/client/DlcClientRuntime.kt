/*
 * Drives the client side of the DLC manager from one shared object: a scrollable markdown notice
 * panel on the title screen, screens opened from commands, a one-time startup check, resource-pack
 * syncing and a first-run launch of the manager screen. The notice panel keeps its text, scroll
 * offset and drag state in private fields. Every render, click, scroll and drag call rebuilds a
 * TitleNoticePanelLayout from the current screen size and config, so input handlers use the same
 * geometry the renderer drew. runStartupChecksAsync does setup on the caller's thread, runs its
 * checks on a worker thread, then returns to the client thread through execute and chains prompt
 * screens through placeholder continuation screens. Changelog markers of the form base+dlc are
 * walked backwards through update metadata to collect the versions whose notes have not been
 * shown.
 */
package com.selladex.dlc_manager.client

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.notice.DlcNoticeConfig
import com.selladex.dlc_manager.client.notice.DlcNoticeManager
import com.selladex.dlc_manager.client.pack.DlcPackRecovery
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen
import com.selladex.dlc_manager.client.screen.DlcModpackUpdateScreen
import com.selladex.dlc_manager.client.screen.DlcPackManagerScreen
import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen
import com.selladex.dlc_manager.client.screen.DlcScreenCompat
import com.selladex.dlc_manager.client.screen.DlcSelfUpdateScreen
import com.selladex.dlc_manager.client.screen.DlcServerListScreen
import com.selladex.dlc_manager.client.screen.DlcServerManagerScreen
import com.selladex.dlc_manager.client.screen.DlcServerPasswordScreen
import com.selladex.dlc_manager.client.screen.DlcUpdateChangelogScreen
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.client.server.DlcServerCache
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerInfo
import com.selladex.dlc_manager.client.server.DlcServerList
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateClient
import com.selladex.dlc_manager.client.update.DlcUpdateMeta
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.selladex.dlc_manager.server.DlcServerApi
import com.mojang.logging.LogUtils
import net.minecraft.Util
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.network.chat.contents.TranslatableContents
import net.minecraft.server.packs.repository.PackRepository
import net.minecraft.util.FormattedCharSequence
import net.minecraft.util.FormattedCharSink
import org.slf4j.Logger
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object DlcClientRuntime {
    private val LOGGER: Logger = LogUtils.getLogger()

    /**
     * Set true just before the worker thread starts and cleared on the client thread once its
     * results arrive; together with startupChecksCompleted it stops a second concurrent run.
     */
    @Volatile
    private var startupCheckRunning = false

    /**
     * Set at the same moment as startupCheckRunning and never cleared in this private scope, so
     * the startup checks run at most once per process.
     */
    @Volatile
    private var startupChecksCompleted = false

    /**
     * Set when the self-update prompt is actually shown; the worker skips the self-update check
     * while it is true, and the client thread re-checks it before queuing the prompt.
     */
    @Volatile
    private var selfUpdatePrompted = false

    /**
     * Language key the cached title, subhead and body were resolved for; updateTitleNoticeText
     * reloads all of them whenever the current language key differs from this value.
     */
    private var titleNoticeLang: String = ""
    private var titleNoticeTitle: String = ""
    private var titleNoticeSubhead: String = ""
    private var titleNoticeSubheadEnabled: Boolean = false
    private var titleNoticeText: String = ""
    /**
     * True while a remote body fetch is pending; buildTitleNoticePanelLayout then shows the
     * loading translation instead of the body.
     */
    private var titleNoticeLoading: Boolean = false
    /**
     * Pixel offset of the body inside the panel, kept within 0..maxScroll by
     * clampTitleNoticeScroll and by each drag and track update, and reset to 0 on a language
     * change.
     */
    private var titleNoticeScrollOffset: Int = 0
    private var titleNoticeDraggingScrollbar: Boolean = false
    /**
     * Mouse y and scroll offset captured when a scrollbar press starts; drag updates are computed
     * relative to these two values rather than from the previous frame.
     */
    private var titleNoticeDragStartY: Int = 0
    private var titleNoticeDragStartScroll: Int = 0
    /**
     * Pending remote fetch of the body, polled (not awaited) on each layout build and dropped once
     * read or when the language changes.
     */
    private var titleNoticeFuture: CompletableFuture<String>? = null

    @JvmStatic
    fun shouldShowMainMenuNoticeButton(): Boolean {
        // Button mode needs only the display mode and the enabled flag, unlike the panel mode
        // below, which also needs positive panel dimensions.
        return DlcConfig.isNoticeDisplayModeMainMenuButton() && DlcNoticeManager.isNoticeEnabled()
    }

    @JvmStatic
    fun shouldShowMainMenuNoticePanel(): Boolean {
        // A zero or negative configured width or height disables the panel even when the panel
        // display mode is selected.
        return DlcConfig.isNoticeDisplayModeMainMenuPanel()
            && DlcNoticeManager.isNoticeEnabled()
            && DlcConfig.getNoticePanelWidth() > 0
            && DlcConfig.getNoticePanelHeight() > 0
    }

    @JvmStatic
    fun openNoticeFromTitle(parent: Screen?) {
        DlcNoticeManager.forceShow(parent)
    }

    @JvmStatic
    fun openPackManagerFromTitle(parent: Screen?) {
        // With the pack function turned off this call does nothing, so the title-screen button has
        // no effect rather than opening the pack manager screen.
        if (!DlcConfig.isPackFuncOn()) {
            return
        }
        Minecraft.m_91087_().m_91152_(DlcPackManagerScreen(parent))
    }

    @JvmStatic
    fun renderTitleNoticePanel(screen: Screen?, guiGraphics: GuiGraphics?) {
        // Int.MIN_VALUE stands for an unknown mouse position; the overload below then skips its
        // in-render drag update.
        renderTitleNoticePanel(screen, guiGraphics, Int.MIN_VALUE, Int.MIN_VALUE)
    }

    @JvmStatic
    fun renderTitleNoticePanel(screen: Screen?, guiGraphics: GuiGraphics?, mouseX: Int, mouseY: Int) {
        // Every early exit clears the drag flag, so a scrollbar drag cannot outlive a hidden or
        // disabled panel and resume when it reappears.
        if (!shouldShowMainMenuNoticePanel() || screen == null || guiGraphics == null) {
            titleNoticeDraggingScrollbar = false
            return
        }
        // The notice config is loaded on every frame, so an enabled flag change takes effect on
        // the next render.
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled) {
            titleNoticeDraggingScrollbar = false
            return
        }
        val layout = buildTitleNoticePanelLayout(screen, config)
        if (layout == null) {
            titleNoticeDraggingScrollbar = false
            return
        }
        // Clamping first matters because the layout can shrink between frames (window resize,
        // remote text arriving), which would leave the old offset past the new maxScroll.
        clampTitleNoticeScroll(layout.maxScroll)
        // Drag is also applied while rendering so the thumb follows the mouse even between drag
        // events. Example: track 100 px, thumb 20 px gives trackHeight 80; with maxScroll 240 each
        // pixel moves 3 px of content, so dragging 10 px down adds 30 to the start offset.
        if (titleNoticeDraggingScrollbar && mouseY != Int.MIN_VALUE && layout.maxScroll > 0) {
            val trackHeight = max(1, layout.scrollbarBottom - layout.scrollbarTop - layout.scrollbarHeight)
            val delta = mouseY - titleNoticeDragStartY
            val next = titleNoticeDragStartScroll + (delta * (layout.maxScroll.toDouble() / trackHeight)).roundToInt()
            titleNoticeScrollOffset = max(0, min(layout.maxScroll, next))
        }
        // One filled rectangle for the background, then four one-pixel strips for the top, bottom,
        // left and right edges.
        guiGraphics.m_280509_(layout.x, layout.y, layout.right, layout.bottom, -871362027)
        guiGraphics.m_280509_(layout.x, layout.y, layout.right, layout.y + 1, -14012618)
        guiGraphics.m_280509_(layout.x, layout.bottom - 1, layout.right, layout.bottom, -14012618)
        guiGraphics.m_280509_(layout.x, layout.y, layout.x + 1, layout.bottom, -14012618)
        guiGraphics.m_280509_(layout.right - 1, layout.y, layout.right, layout.bottom, -14012618)
        val font = Minecraft.m_91087_().f_91062_
        val titleY = layout.y + layout.padding
        // The title is centred on the horizontal midpoint of the panel and drawn one padding below
        // its top.
        guiGraphics.m_280653_(font, DlcTextFormatter.parse(layout.title), layout.x + (layout.right - layout.x) / 2, titleY, 0xFFFFFF)
        if (layout.subheadLines.isNotEmpty()) {
            // Subhead lines start one font line plus 2 below the title and are each centred, but a
            // line wider than the panel is clamped to textX so it starts at the left padding
            // instead of left of the panel.
            var subheadY = titleY + font.f_92710_ + 2
            for (subheadLine in layout.subheadLines) {
                val subheadWidth = font.m_92724_(subheadLine)
                var subheadX = layout.x + (layout.right - layout.x - subheadWidth) / 2
                if (subheadX < layout.textX) {
                    subheadX = layout.textX
                }
                guiGraphics.m_280649_(font, subheadLine, subheadX, subheadY, 12568533, false)
                subheadY += layout.lineStep
            }
        }
        // Lines are laid out from textTop shifted up by the scroll offset, so lines scrolled above
        // the top get negative positions and are skipped below.
        var drawY = layout.textTop - titleNoticeScrollOffset
        // The body is drawn between m_280588_ and the m_280618_ in the finally block, so the
        // matching call runs even when drawing a line throws.
        guiGraphics.m_280588_(layout.x + 1, layout.textTop, layout.right - 1, layout.textBottom)
        try {
            for (line in layout.bodyLines) {
                // Horizontal-rule lines take one lineStep and draw a one-pixel rule across the
                // text width at its middle, only when that rule lies inside the text area.
                if (DlcMarkdownRenderer.isHrLine(line)) {
                    val hrY = drawY + layout.lineStep / 2
                    if (hrY >= layout.textTop && hrY <= layout.textBottom - 1) {
                        guiGraphics.m_280509_(layout.textX, hrY, layout.textRight, hrY + 1, -10855846)
                    }
                    drawY += layout.lineStep
                    continue
                }
                // Height comes from the renderer rather than lineStep so scaled headings take more
                // room; computeTotalLineHeight uses the same calls so maxScroll matches what is
                // drawn here.
                val scale = DlcMarkdownRenderer.getHeadingScale(font, line, layout.textWidth)
                val lineHeight = DlcMarkdownRenderer.getLineHeight(font, line, layout.lineStep, layout.textWidth)
                // Drawing stops at the first line that would not fit entirely above textBottom, so
                // the bottom line is never cut off but left out instead.
                if (drawY > layout.textBottom - lineHeight) {
                    break
                }
                // Lines wholly above textTop are skipped but still advance drawY, keeping later
                // lines at the right position.
                if (drawY + lineHeight > layout.textTop) {
                    // Headings are drawn white at textX and drawY divided by scale; for example
                    // scale 1.5 with drawY 90 passes 60. Ordinary lines use the body colour at the
                    // unscaled position.
                    if (scale > 1.0f) {
                        guiGraphics.m_280168_().m_85836_()
                        guiGraphics.m_280168_().m_85841_(scale, scale, 1.0f)
                        guiGraphics.m_280649_(font, line, (layout.textX / scale).toInt(), (drawY / scale).toInt(), 0xFFFFFF, false)
                        guiGraphics.m_280168_().m_85849_()
                    } else {
                        guiGraphics.m_280649_(font, line, layout.textX, drawY, 15132390, false)
                    }
                }
                // Advancing by the same height used in the fit test keeps this loop in step with
                // the hit test in handleTitleNoticePanelClick.
                drawY += lineHeight
            }
        } finally {
            guiGraphics.m_280618_()
        }
        // The scrollbar is drawn after the body so it is not covered by the body's lines.
        drawTitleNoticeScrollbar(guiGraphics, layout)
    }

    @JvmStatic
    fun handleTitleNoticePanelClick(screen: Screen?, mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0 || !shouldShowMainMenuNoticePanel() || screen == null) {
            return false
        }
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled) {
            return false
        }
        val layout = buildTitleNoticePanelLayout(screen, config) ?: return false
        // Clamped before hit testing so line positions match the frame that was last drawn with
        // the same rule.
        clampTitleNoticeScroll(layout.maxScroll)
        if (!layout.contains(mouseX, mouseY)) {
            return false
        }
        // A press on the scrollbar first jumps the thumb centre to the mouse, then records the
        // post-jump offset as the drag start, so later drag deltas move from where the thumb
        // landed.
        if (layout.isOverScrollbar(mouseX, mouseY)) {
            updateTitleNoticeScrollFromTrack(layout, mouseY)
            titleNoticeDraggingScrollbar = true
            titleNoticeDragStartY = mouseY.toInt()
            titleNoticeDragStartScroll = titleNoticeScrollOffset
            return true
        }
        // This loop repeats the render loop's line placement (rules, heading heights, the fit
        // cut-off) so the line found here is the one the user sees under the mouse; both loops
        // must change together.
        if (layout.isOverContent(mouseX, mouseY)) {
            var drawY = layout.textTop - titleNoticeScrollOffset
            val font = Minecraft.m_91087_().f_91062_
            for (line in layout.bodyLines) {
                if (DlcMarkdownRenderer.isHrLine(line)) {
                    drawY += layout.lineStep
                    continue
                }
                val scale = DlcMarkdownRenderer.getHeadingScale(font, line, layout.textWidth)
                val lineHeight = DlcMarkdownRenderer.getLineHeight(font, line, layout.lineStep, layout.textWidth)
                if (drawY > layout.textBottom - lineHeight) {
                    break
                }
                if (mouseY >= drawY && mouseY < drawY + lineHeight) {
                    val relX = mouseX.toInt() - layout.textX
                    // maxWidth is the scaled width of the line; relX is mapped back to unscaled
                    // units for findStyleAt. Example: scale 2 and relX 50 give styleX 25.
                    val maxWidth = (font.m_92724_(line) * scale).roundToInt()
                    if (relX in 0..maxWidth) {
                        val styleX = if (scale > 1.0f) (relX / scale).toInt() else relX
                        val style = findStyleAt(line, styleX)
                        val click = style?.m_131182_()
                        // Only OPEN_URL click events are acted on, and a null or blank URL is
                        // ignored; other click actions in the notice text do nothing here.
                        if (click != null && click.m_130622_() == ClickEvent.Action.OPEN_URL) {
                            val url = click.m_130623_()
                            if (!url.isNullOrBlank()) {
                                Util.m_137581_().m_137646_(click.m_130623_())
                            }
                        }
                    }
                    // Hitting a line consumes the click whether or not a link was under the mouse.
                    return true
                }
                drawY += lineHeight
            }
        }
        return true
    }

    @JvmStatic
    fun handleTitleNoticePanelScroll(screen: Screen?, mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (!shouldShowMainMenuNoticePanel() || screen == null) {
            return false
        }
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled) {
            return false
        }
        val layout = buildTitleNoticePanelLayout(screen, config)
        if (layout == null || !layout.contains(mouseX, mouseY)) {
            return false
        }
        clampTitleNoticeScroll(layout.maxScroll)
        if (layout.maxScroll > 0 && verticalAmount != 0.0) {
            titleNoticeScrollOffset -= (verticalAmount * layout.lineStep).roundToInt()
            clampTitleNoticeScroll(layout.maxScroll)
        }
        return true
    }

    @JvmStatic
    fun handleTitleNoticePanelDrag(screen: Screen?, mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (button != 0 || !titleNoticeDraggingScrollbar || !shouldShowMainMenuNoticePanel() || screen == null) {
            return false
        }
        val config = DlcNoticeConfig.load()
        if (!config.isNoticeEnabled) {
            titleNoticeDraggingScrollbar = false
            return false
        }
        val layout = buildTitleNoticePanelLayout(screen, config)
        // If the text no longer overflows, the drag is ended rather than applied.
        if (layout == null || layout.maxScroll <= 0) {
            titleNoticeDraggingScrollbar = false
            return false
        }
        val trackHeight = max(1, layout.scrollbarBottom - layout.scrollbarTop - layout.scrollbarHeight)
        val delta = mouseY.toInt() - titleNoticeDragStartY
        val next = titleNoticeDragStartScroll + (delta * (layout.maxScroll.toDouble() / trackHeight)).roundToInt()
        titleNoticeScrollOffset = max(0, min(layout.maxScroll, next))
        return true
    }

    @JvmStatic
    fun handleTitleNoticePanelRelease(screen: Screen?, mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) {
            return false
        }
        return if (titleNoticeDraggingScrollbar) {
            titleNoticeDraggingScrollbar = false
            true
        } else {
            false
        }
    }

    /**
     * Builds the whole panel geometry from scratch on each call, wrapping the markdown body once
     * or twice. It also advances the async body load through updateTitleNoticeText, so the layout
     * reflects text that arrived since the last frame.
     */
    private fun buildTitleNoticePanelLayout(screen: Screen, config: DlcNoticeConfig): TitleNoticePanelLayout? {
        val lang = Minecraft.m_91087_().f_91066_.f_92075_
        updateTitleNoticeText(config, lang)
        var title = titleNoticeTitle
        // A blank configured title falls back to the dlc_manager.notice_title translation.
        if (title.isBlank()) {
            title = Component.m_237115_("dlc_manager.notice_title").string
        }
        // Body priority: the cached text, then the loading message while a fetch is pending, then
        // the config contents for the current language.
        val body = if (titleNoticeText.isNotBlank()) {
            titleNoticeText
        } else if (titleNoticeLoading) {
            Component.m_237115_("dlc_manager.notice.loading").string
        } else {
            config.contents.resolve(lang)
        }
        val subhead = titleNoticeSubhead
        val subheadEnabled = titleNoticeSubheadEnabled

        // Width is at least 120 and height at least 60, then capped at the screen size minus 8
        // without going under those floors. Example: width 400 on a 300-wide screen gives 292; on
        // a 100-wide screen it gives 120, wider than the screen.
        var panelWidth = max(120, DlcConfig.getNoticePanelWidth())
        var panelHeight = max(60, DlcConfig.getNoticePanelHeight())
        panelWidth = min(panelWidth, max(120, screen.f_96543_ - 8))
        panelHeight = min(panelHeight, max(60, screen.f_96544_ - 8))

        val pos = DlcConfig.computeNoticePanelPosition(screen.f_96543_, screen.f_96544_, panelWidth, panelHeight, 0, 0)
        var x = pos[0]
        var y = pos[1]
        // The configured position is clamped into 0..screen size minus panel size; when the panel
        // is wider or taller than the screen the limit is 0, pinning it to the left or top edge.
        val maxX = max(0, screen.f_96543_ - panelWidth)
        val maxY = max(0, screen.f_96544_ - panelHeight)
        x = when {
            x < 0 -> 0
            x > maxX -> maxX
            else -> x
        }
        y = when {
            y < 0 -> 0
            y > maxY -> maxY
            else -> y
        }
        val right = x + panelWidth
        val bottom = y + panelHeight
        val padding = 6
        val font = Minecraft.m_91087_().f_91062_
        val lineStep = font.f_92710_ + 2
        val titleY = y + padding
        // Body content starts 4 px below the title line; enabled, non-blank subhead lines push it
        // down by one lineStep each plus 2.
        var contentTop = titleY + font.f_92710_ + 4
        var subheadLines: List<FormattedCharSequence> = emptyList()
        if (subheadEnabled && subhead.isNotBlank()) {
            // Subhead lines are wrapped to the panel width minus both paddings, never narrower
            // than 40.
            subheadLines = wrapMultiline(subhead, max(40, panelWidth - padding * 2))
            if (subheadLines.isNotEmpty()) {
                contentTop += subheadLines.size * lineStep + 2
            }
        }
        val contentBottom = bottom - padding
        // visibleHeight is floored at 10, so the scroll maths below never divides by a zero or
        // negative visible height.
        val visibleHeight = max(10, contentBottom - contentTop)

        val textX = x + padding
        val scrollbarGap = 4
        val scrollbarWidth = 4
        val textRightNoBar = right - padding
        // The first wrap uses the full width without a scrollbar column; width is floored at 20.
        val textWidthNoBar = max(20, textRightNoBar - textX)
        var bodyLines = DlcMarkdownRenderer.wrapMarkdown(font, body, textWidthNoBar)
        var totalContentHeight = computeTotalLineHeight(bodyLines, lineStep, textWidthNoBar)
        var maxScroll = max(0, totalContentHeight - visibleHeight)

        // Re-wrap narrower when the text overflows so the scrollbar gets its own column.
        var textRight = textRightNoBar
        var textWidth = textWidthNoBar
        var scrollbarX = textRight - scrollbarWidth
        // Narrowing can add more wrapped lines, so height and maxScroll are recomputed from the
        // narrower wrap. Example: right 300, padding 6 gives textRight 294 without a bar and 300 -
        // 6 - 4 - 4 = 286 with it.
        if (maxScroll > 0) {
            textRight = max(textX + 20, right - padding - scrollbarWidth - scrollbarGap)
            textWidth = max(20, textRight - textX)
            bodyLines = DlcMarkdownRenderer.wrapMarkdown(font, body, textWidth)
            totalContentHeight = computeTotalLineHeight(bodyLines, lineStep, textWidth)
            maxScroll = max(0, totalContentHeight - visibleHeight)
            // With overflow the bar sits scrollbarGap to the right of the narrowed text area.
            // Example: right 300 gives textRight 286 and scrollbarX 290, leaving the bar at
            // 290..294 inside the 6 px padding.
            scrollbarX = textRight + scrollbarGap
        }
        val scrollbarTop = contentTop
        val scrollbarBottom = contentBottom
        // Thumb height is visible squared over total, at least 12 and at most visibleHeight.
        // Example: visible 100 and total 400 give 25; total 2000 gives 5, which is raised to 12.
        var scrollbarHeight = maxOf(12, (visibleHeight * visibleHeight) / max(1, totalContentHeight))
        if (scrollbarHeight > visibleHeight) {
            scrollbarHeight = visibleHeight
        }
        return TitleNoticePanelLayout(
            x = x,
            y = y,
            right = right,
            bottom = bottom,
            padding = padding,
            textX = textX,
            textRight = textRight,
            textTop = contentTop,
            textBottom = contentBottom,
            textWidth = textWidth,
            lineStep = lineStep,
            visibleHeight = visibleHeight,
            totalContentHeight = totalContentHeight,
            maxScroll = maxScroll,
            scrollbarX = scrollbarX,
            scrollbarTop = scrollbarTop,
            scrollbarBottom = scrollbarBottom,
            scrollbarWidth = scrollbarWidth,
            scrollbarHeight = scrollbarHeight,
            title = title,
            subheadLines = subheadLines,
            bodyLines = bodyLines
        )
    }

    private fun drawTitleNoticeScrollbar(guiGraphics: GuiGraphics, layout: TitleNoticePanelLayout) {
        // Nothing is drawn when the content fits; otherwise the full track is drawn first and the
        // thumb over it at the position for the current offset.
        if (layout.maxScroll <= 0 || layout.visibleHeight <= 0) {
            return
        }
        val thumbY = layout.scrollbarYForScroll(titleNoticeScrollOffset)
        guiGraphics.m_280509_(layout.scrollbarX, layout.scrollbarTop, layout.scrollbarX + layout.scrollbarWidth, layout.scrollbarBottom, -13948117)
        guiGraphics.m_280509_(layout.scrollbarX, thumbY, layout.scrollbarX + layout.scrollbarWidth, thumbY + layout.scrollbarHeight, -9737365)
    }

    /**
     * Maps a press on the track to an offset that puts the thumb centre under the mouse. Example:
     * visible 100, thumb 25 give maxTrack 75; a press 50 px below the track top gives 50 - 12 =
     * 38, and 38/75 of maxScroll 300 rounds to 152.
     */
    private fun updateTitleNoticeScrollFromTrack(layout: TitleNoticePanelLayout, mouseY: Double) {
        if (layout.maxScroll <= 0 || layout.visibleHeight <= 0) {
            titleNoticeScrollOffset = 0
            return
        }
        val maxTrack = max(1, layout.visibleHeight - layout.scrollbarHeight)
        val barCenter = mouseY.toInt() - layout.scrollbarTop - layout.scrollbarHeight / 2
        val next = ((barCenter.toDouble() / maxTrack) * layout.maxScroll).roundToInt()
        titleNoticeScrollOffset = max(0, min(layout.maxScroll, next))
    }

    /**
     * Keeps the offset within 0..maxScroll; since every layout floors maxScroll at 0, content that
     * fits always ends at offset 0.
     */
    private fun clampTitleNoticeScroll(maxScroll: Int) {
        if (titleNoticeScrollOffset < 0) {
            titleNoticeScrollOffset = 0
        } else if (titleNoticeScrollOffset > maxScroll) {
            titleNoticeScrollOffset = maxScroll
        }
    }

    /**
     * Sums heights with the same rules as the render loop (one lineStep per rule, renderer height
     * otherwise), so maxScroll equals the drawn height minus the visible height.
     */
    private fun computeTotalLineHeight(lines: List<FormattedCharSequence>, lineStep: Int, textWidth: Int): Int {
        var total = 0
        for (line in lines) {
            total += if (DlcMarkdownRenderer.isHrLine(line)) {
                lineStep
            } else {
                DlcMarkdownRenderer.getLineHeight(Minecraft.m_91087_().f_91062_, line, lineStep, textWidth)
            }
        }
        return total
    }

    private fun wrapMultiline(text: String, maxWidth: Int): List<FormattedCharSequence> {
        return DlcTextFormatter.splitMultiline(Minecraft.m_91087_().f_91062_, text, maxWidth)
    }

    /**
     * Walks the line one code point at a time, adding each character's width from m_92895_, and
     * returns the style of the first character whose right edge passes x. Example: three 6-px
     * characters and x 13 give edges 6, 12, 18, so the third character's style is returned. An x
     * past the end returns null. The guard at the top keeps the first match even if the walk
     * continues after returning false.
     */
    private fun findStyleAt(sequence: FormattedCharSequence, x: Int): Style? {
        var width = 0
        var result: Style? = null
        sequence.m_13731_(FormattedCharSink { _, style, codePoint ->
            if (result != null) {
                return@FormattedCharSink false
            }
            val text = String(Character.toChars(codePoint))
            val charWidth = Minecraft.m_91087_().f_91062_.m_92895_(text)
            if (width + charWidth > x) {
                result = style
                return@FormattedCharSink false
            }
            width += charWidth
            true
        })
        return result
    }

    @JvmStatic
    fun canOpenServerManager(): Boolean {
        if (!DlcConfig.isServerSupportOn()) {
            return false
        }
        val minecraft = Minecraft.m_91087_()
        if (minecraft.f_91074_ == null) {
            return false
        }
        if (minecraft.m_91091_()) {
            return false
        }
        return minecraft.f_91074_!!.m_20310_(2)
    }

    @JvmStatic
    fun openManagerFromCommand() {
        val minecraft = Minecraft.m_91087_()
        val parent = minecraft.f_91080_
        // DlcRemoteManager gets the first chance to handle the new manager screen; only when it
        // returns false is the screen handed to m_91152_ directly.
        val managerScreen = DlcMaLiLibScreen(parent)
        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
            return
        }
        minecraft.m_91152_(managerScreen)
    }

    @JvmStatic
    fun openSelfUpdateFromCommand() {
        val minecraft = Minecraft.m_91087_()
        minecraft.m_91152_(DlcSelfUpdateScreen(minecraft.f_91080_, null))
    }

    @JvmStatic
    fun openUpdateManagerFromCommand() {
        val minecraft = Minecraft.m_91087_()
        DlcUpdateClient.openUpdateManager(minecraft.f_91080_)
    }

    @JvmStatic
    fun openUpdatePromptFromCommand() {
        val minecraft = Minecraft.m_91087_()
        val result = DlcUpdateService.checkForUpdates()
        if (!result.hasUpdates()) {
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                minecraft.m_91300_(),
                Component.m_237115_("dlc_manager.update.no_updates"),
                Component.m_237119_()
            )
            return
        }
        DlcUpdateClient.showPrompt(minecraft.f_91080_, result)
    }

    @JvmStatic
    fun openServerManagerFromCommand() {
        // The permission check happens here, so openServerManagerFromIngame itself does no check
        // and can be called directly from UI code.
        if (!canOpenServerManager()) {
            return
        }
        openServerManagerFromIngame(null)
    }

    @JvmStatic
    fun openServerManagerFromIngame(parent: Screen?) {
        val minecraft = Minecraft.m_91087_()
        val data = minecraft.m_91089_()
        if (data == null) {
            minecraft.m_91152_(DlcServerListScreen(parent))
            return
        }
        var entry = createEntryFromServer(data)
        if (entry == null) {
            minecraft.m_91152_(DlcServerListScreen(parent))
            return
        }
        DlcServerList.load()
        val existing = findEntryByKey(entry.key)
        if (existing != null) {
            entry = existing
        }
        if (entry.password.isNullOrBlank()) {
            minecraft.m_91152_(DlcServerPasswordScreen(parent, entry, false, true))
            return
        }
        val finalEntry = entry
        // fetchServerInfo turns exceptions into null, so whenComplete only needs the result; the
        // screen change is posted back with execute. Success saves the entry, caches the info and
        // opens the SERVERS tab; failure falls back to the password screen.
        CompletableFuture.supplyAsync { fetchServerInfo(finalEntry) }
            .whenComplete { info, _ ->
                minecraft.execute {
                    if (info != null) {
                        saveEntryToList(finalEntry)
                        DlcServerCache.put(finalEntry.key, info)
                        minecraft.m_91152_(
                            DlcServerManagerScreen(
                                parent,
                                finalEntry,
                                info,
                                DlcServerManagerScreen.Tab.SERVERS,
                                true
                            )
                        )
                    } else {
                        minecraft.m_91152_(DlcServerPasswordScreen(parent, finalEntry, false, true))
                    }
                }
            }
    }

    @JvmStatic
    fun runStartupChecksAsync(screen: Screen?) {
        if (startupCheckRunning || startupChecksCompleted) {
            return
        }
        DlcServerApi.start(null)
        // The listener may be called from any thread, so it posts the refresh of the open manager
        // screen to the client thread through execute.
        DlcServerApi.setClientStateChangedListener {
            val minecraft = Minecraft.m_91087_()
            minecraft.execute { DlcMaLiLibScreen.refreshCurrentOpenScreen() }
        }
        ensurePackArchiveRoot(DlcPaths.dlcRoot())
        DlcPackRecovery.recover(DlcPaths.gameDir(), DlcPaths.dlcRoot())
        uninstallIncompatiblePacksForCurrentVersion()
        DlcStartupStateSync.syncOnStartup()
        startupCheckRunning = true
        startupChecksCompleted = true
        Thread(
            {
                // The worker runs the checks in a fixed order (pack release, changelog, regular
                // update, self update, required downloads) and only collects results; all screen
                // work happens later on the client thread.
                LOGGER.info("[dlc-manager] startup check begin")
                val startAt = System.currentTimeMillis()
                var hasUpdate = false
                var updateResult: DlcUpdateService.UpdateCheckResult? = null
                var hasPackUpdate = false
                var packUpdateResult: DlcPackReleaseUpdateService.CheckResult? = null
                var hasSelfUpdate = false
                var selfUpdateResult: DlcSelfUpdateService.SelfUpdateResult? = null
                var hasRequired = false
                var missing: List<DlcRequiredEntry> = emptyList()
                val updateManagerOn = DlcConfig.isUpdateManagerOn()
                val selfUpdateAutoCheckOn = DlcConfig.isSelfUpdateAutoCheckOn()
                var changelogText = ""
                var changelogVersion: String? = null
                // Both versions default to 1.0.0 when the version file has no base or DLC value,
                // matching safeVersion's fallback.
                var currentBaseVersion = "1.0.0"
                var currentDlcVersion = "1.0.0"
                val dlcRoot = DlcPaths.dlcRoot()
                val version = DlcUpdateVersion.load(dlcRoot)
                val base = version.base
                if (!base.isNullOrBlank()) {
                    currentBaseVersion = base
                }
                val dlc = version.dlc
                if (!dlc.isNullOrBlank()) {
                    currentDlcVersion = dlc
                }
                // The pack release check runs only when a repository URL is configured; an update
                // already downloaded or whose prompt was skipped does not count as pending.
                val repoUrl = DlcConfig.getUpdateGitRepoUrl()
                if (!repoUrl.isNullOrBlank()) {
                    val packAt = System.currentTimeMillis()
                    val packResult = DlcPackReleaseUpdateService.checkForUpdates(
                        DlcConfig.getModpackUrl(),
                        repoUrl,
                        currentBaseVersion,
                        currentDlcVersion,
                        DlcPackReleaseUpdateService.Side.CLIENT
                    )
                    packUpdateResult = packResult
                    val promptSkipped = packResult.hasUpdate()
                        && DlcPackReleaseUpdateService.isPromptSkippedForUpdate(packResult, DlcPackReleaseUpdateService.Side.CLIENT)
                    val alreadyDownloaded = packResult.hasUpdate()
                        && DlcPackReleaseUpdateService.hasDownloadedClientPackages(packResult)
                    hasPackUpdate = packResult.hasUpdate() && !alreadyDownloaded && !promptSkipped
                    LOGGER.info(
                        "[dlc-manager] pack update check done: hasUpdate={}, alreadyDownloaded={}, promptSkipped={}, took={}ms",
                        hasPackUpdate,
                        alreadyDownloaded,
                        promptSkipped,
                        System.currentTimeMillis() - packAt
                    )
                }

                // Markers have the form base+dlc. No changelog is produced when no marker was ever
                // stored or when the stored marker already matches the current version.
                if (updateManagerOn) {
                    val currentVersion = DlcUpdateVersion.load(dlcRoot)
                    val currentBase = currentVersion.base
                    val currentDlc = currentVersion.dlc
                    val currentMarker = composeChangelogMarker(currentBase, currentDlc)
                    var shown = currentVersion.changelogShown
                    // Older markers only stored the DLC version; upgrade them to "base+dlc".
                    if (!shown.isNullOrBlank() && !isPairMarker(shown)) {
                        // Example: a stored 1.2.0 with current base 2.0.0 becomes 2.0.0+1.2.0 and
                        // is saved back, so this migration happens once; it assumes the base has
                        // not changed.
                        val migratedShown = composeChangelogMarker(currentBase, shown)
                        currentVersion.changelogShown = migratedShown
                        currentVersion.save(dlcRoot)
                        shown = migratedShown
                    }
                    if (!currentDlc.isNullOrBlank()) {
                        // Pending notes are built only when the DLC version is known and the
                        // stored marker differs from the current one; changelogVersion is set only
                        // when the text is non-blank, so an empty result shows no screen.
                        if (!shown.isNullOrBlank() && !isSameChangelogMarker(shown, currentMarker, currentDlc)) {
                            val pending = collectPendingChangelogMeta(shown, currentMarker, currentBase, currentDlc)
                            if (pending.isNotEmpty()) {
                                changelogText = buildPendingChangelogText(pending, CrossPlatformRuntime.languageCode())
                                if (changelogText.isNotBlank()) {
                                    changelogVersion = currentMarker
                                }
                            }
                        }
                    }
                }

                // The regular update check is skipped once DlcUpdateClient reports a prompt was
                // shown, so it is not repeated in the same session.
                if (updateManagerOn && !DlcUpdateClient.isPrompted()) {
                    val updateAt = System.currentTimeMillis()
                    val result = DlcUpdateService.checkForUpdates()
                    updateResult = result
                    val promptSkipped = result.hasUpdates() && DlcUpdateService.isPromptSkippedForUpdate(result)
                    hasUpdate = result.hasUpdates() && !promptSkipped
                    val updateCount = result.updates?.size ?: 0
                    LOGGER.info(
                        "[dlc-manager] update check done: hasUpdate={}, count={}, promptSkipped={}, took={}ms",
                        hasUpdate,
                        updateCount,
                        promptSkipped,
                        System.currentTimeMillis() - updateAt
                    )
                }

                if (selfUpdateAutoCheckOn && !selfUpdatePrompted) {
                    val selfAt = System.currentTimeMillis()
                    val selfResult = DlcSelfUpdateService.checkForUpdate()
                    selfUpdateResult = selfResult
                    // A self update whose prompt was skipped counts as no update, but
                    // selfUpdateResult is still kept.
                    val promptSkipped = selfResult.hasUpdate && DlcSelfUpdateService.isPromptSkippedForUpdate(selfResult)
                    hasSelfUpdate = selfResult.hasUpdate && !promptSkipped
                    LOGGER.info(
                        "[dlc-manager] self update check done: hasUpdate={}, promptSkipped={}, took={}ms",
                        hasSelfUpdate,
                        promptSkipped,
                        System.currentTimeMillis() - selfAt
                    )
                }
                // Required downloads are checked only when no regular update prompt is pending and
                // no skip marker exists; the list is collected only after the cheaper yes/no test
                // passes.
                if (!hasUpdate && !DlcRequiredManager.hasSkipMarker()) {
                    val requiredAt = System.currentTimeMillis()
                    hasRequired = DlcRequiredManager.hasMissingDownloadsForPrompt()
                    if (hasRequired) {
                        missing = DlcRequiredManager.collectMissingDownloadsForPrompt()
                    }
                    LOGGER.info(
                        "[dlc-manager] required check done: hasRequired={}, missingCount={}, took={}ms",
                        hasRequired,
                        missing.size,
                        System.currentTimeMillis() - requiredAt
                    )
                }

                // Results are copied into vals so the lambda posted to the client thread receives
                // a fixed snapshot of the worker's locals.
                val finalHasUpdate = hasUpdate
                val finalUpdateResult = updateResult
                val finalHasPackUpdate = hasPackUpdate
                val finalPackUpdateResult = packUpdateResult
                val finalHasSelfUpdate = hasSelfUpdate
                val finalSelfUpdateResult = selfUpdateResult
                val finalHasRequired = hasRequired
                val finalMissing = missing
                val finalChangelog = changelogText
                val finalChangelogVersion = changelogVersion
                // Back on the client thread the running flag is cleared first. If the user has
                // left the title screen, the results are dropped, and because
                // startupChecksCompleted stays true they are not fetched again this session.
                Minecraft.m_91087_().execute {
                    startupCheckRunning = false
                    LOGGER.info("[dlc-manager] startup check finished in {}ms", System.currentTimeMillis() - startAt)
                    if (Minecraft.m_91087_().f_91080_ !is TitleScreen) {
                        return@execute
                    }
                    // Prompts are chained so the one wrapped last is shown first.
                    var flow = Runnable { DlcNoticeManager.showFromTitle(screen) }
                    if (finalHasRequired && finalMissing.isNotEmpty()) {
                        flow = wrapRequiredPrompt(screen, finalMissing, flow)
                    }
                    if (finalHasUpdate && finalUpdateResult != null) {
                        flow = wrapUpdatePrompt(screen, finalUpdateResult, flow)
                    }
                    if (!finalChangelog.isNullOrBlank() && !finalChangelogVersion.isNullOrBlank()) {
                        flow = wrapChangelogPrompt(screen, finalChangelog, finalChangelogVersion, flow)
                    }
                    if (finalHasPackUpdate && finalPackUpdateResult != null) {
                        flow = wrapPackUpdatePrompt(screen, finalPackUpdateResult, flow)
                    }
                    // selfUpdatePrompted is read again here because it may have been set on the
                    // client thread while the worker was running.
                    if (finalHasSelfUpdate && finalSelfUpdateResult != null && !selfUpdatePrompted) {
                        flow = wrapSelfUpdatePrompt(screen, finalSelfUpdateResult, flow)
                    }
                    // With every prompt pending, the run order is self update, pack update,
                    // changelog, update prompt, required downloads and finally the notice; any
                    // step with nothing to show runs the next step at once.
                    flow.run()
                }
            },
            "dlc-startup-check"
        ).start()
    }

    /**
     * Shows the self-update screen with a continuation screen as its parent; the rest of the chain
     * starts when that continuation is opened. An absent or non-update result passes straight to
     * the next step.
     */
    private fun wrapSelfUpdatePrompt(
        fallback: Screen?,
        result: DlcSelfUpdateService.SelfUpdateResult?,
        next: Runnable
    ): Runnable {
        return Runnable {
            if (result == null || !result.hasUpdate) {
                next.run()
                return@Runnable
            }
            // The flag is set before the screen opens so neither the worker nor the client-side
            // check queues this prompt a second time.
            selfUpdatePrompted = true
            val continuation = createContinuationScreen(fallback, next)
            Minecraft.m_91087_().m_91152_(DlcSelfUpdateScreen(continuation, result, true))
        }
    }

    private fun wrapPackUpdatePrompt(
        fallback: Screen?,
        result: DlcPackReleaseUpdateService.CheckResult?,
        next: Runnable
    ): Runnable {
        return Runnable {
            if (result == null || !result.hasUpdate()) {
                next.run()
                return@Runnable
            }
            // Same pattern as the self-update step, without a session flag, so this step depends
            // on the startup check running once.
            val continuation = createContinuationScreen(fallback, next)
            Minecraft.m_91087_().m_91152_(DlcModpackUpdateScreen(continuation, result, true))
        }
    }

    private fun wrapChangelogPrompt(
        fallback: Screen?,
        changelog: String?,
        changelogVersion: String?,
        next: Runnable
    ): Runnable {
        return Runnable {
            if (changelog.isNullOrBlank() || changelogVersion.isNullOrBlank()) {
                next.run()
                return@Runnable
            }
            val continuation = createContinuationScreen(fallback, next)
            Minecraft.m_91087_().m_91152_(
                DlcUpdateChangelogScreen(continuation, changelog) {
                    val root = DlcPaths.dlcRoot()
                    val version = DlcUpdateVersion.load(root)
                    version.changelogShown = changelogVersion
                    version.save(root)
                    Minecraft.m_91087_().m_91152_(continuation)
                }
            )
        }
    }

    private fun wrapUpdatePrompt(
        fallback: Screen?,
        result: DlcUpdateService.UpdateCheckResult?,
        next: Runnable
    ): Runnable {
        return Runnable {
            if (result == null || !result.hasUpdates()) {
                next.run()
                return@Runnable
            }
            // Marking the update as prompted makes later startup checks skip DlcUpdateService this
            // session.
            DlcUpdateClient.markPrompted()
            val continuation = createContinuationScreen(fallback, next)
            Minecraft.m_91087_().m_91152_(DlcUpdatePromptScreen(continuation, result, true))
        }
    }

    private fun wrapRequiredPrompt(fallback: Screen?, missing: List<DlcRequiredEntry>, next: Runnable): Runnable {
        return Runnable {
            if (missing.isEmpty()) {
                next.run()
                return@Runnable
            }
            // Marking the required prompt as shown happens before the screen opens, whether or not
            // the user goes on to download anything.
            DlcRequiredManager.markPrompted()
            val continuation = createContinuationScreen(fallback, next)
            Minecraft.m_91087_().m_91152_(DlcRequiredDownloadScreen(continuation, missing))
        }
    }

    // Placeholder screen that runs the next step of the prompt chain once it is opened.
    private fun createContinuationScreen(fallback: Screen?, next: Runnable): Screen {
        // The started flag makes next run only once even if m_7856_ is called again. If next did
        // not replace this placeholder with another screen, the fallback screen is opened so the
        // user is not left on an empty screen.
        return object : Screen(Component.m_237119_()) {
            private var started = false

            override fun m_7856_() {
                if (started) {
                    return
                }
                started = true
                next.run()
                val minecraft = Minecraft.m_91087_()
                if (minecraft.f_91080_ === this) {
                    minecraft.m_91152_(fallback)
                }
            }
        }
    }

    /**
     * Returns the update metadata from the shown marker to the current version, oldest first, or
     * an empty list when that path cannot be proven. Any missing link, cycle or mismatch yields
     * empty, never a partial changelog.
     */
    private fun collectPendingChangelogMeta(
        shownMarker: String?,
        currentMarker: String?,
        currentBaseVersion: String?,
        currentDlcVersion: String?
    ): List<DlcUpdateMeta> {
        if (shownMarker.isNullOrBlank() || currentMarker.isNullOrBlank() || currentBaseVersion.isNullOrBlank() || currentDlcVersion.isNullOrBlank()) {
            return emptyList()
        }

        val shown = shownMarker.trim()
        val currentBase = safeVersion(currentBaseVersion)
        val currentDlc = safeVersion(currentDlcVersion)
        val shownBase = extractBaseFromMarker(shown)
        val shownDlc = extractDlcFromMarker(shown)

        // A legacy DLC-only marker equal to the current DLC version means there is nothing new to
        // show.
        if (!isPairMarker(shown) && shownDlc == currentDlc) {
            return emptyList()
        }

        // When the shown pair names the current version, only a single metadata entry whose from
        // marker equals the shown text and whose to marker equals the current marker is accepted.
        if (isPairMarker(shown) && shownBase == currentBase && shownDlc == currentDlc) {
            val meta = DlcUpdateService.loadMetaForVersion(currentBase, currentDlc) ?: return emptyList()
            val fromMarker = composeChangelogMarker(meta.baseOld, meta.dlcOld)
            val toMarker = composeChangelogMarker(resolveMetaTargetBase(meta), resolveMetaTargetDlc(meta))
            return if (fromMarker == shown && toMarker == currentMarker.trim()) listOf(meta) else emptyList()
        }

        // Walk the update metadata backwards from the current version until the shown marker is reached.
        val reverse = ArrayList<DlcUpdateMeta>()
        val visited = HashSet<String>()
        var cursorBase = currentBase
        var cursorDlc = currentDlc
        var oldBase = ""
        var oldDlc = ""
        val pairShown = isPairMarker(shown)

        // Each step loads the metadata keyed by the cursor, requires its target to equal the
        // cursor, then moves the cursor to its source. Example: current 1.0.0+1.3 and shown
        // 1.0.0+1.1 with metadata 1.2→1.3 and 1.1→1.2 collect both and stop at 1.1.
        while (cursorDlc.isNotBlank()) {
            val reached = if (pairShown) {
                cursorBase == shownBase && cursorDlc == shownDlc
            } else {
                cursorDlc == shownDlc
            }
            if (reached) {
                break
            }
            val cursorKey = composeChangelogMarker(cursorBase, cursorDlc)
            // A version seen twice means the metadata forms a loop, and the whole result is
            // discarded.
            if (!visited.add(cursorKey)) {
                return emptyList()
            }
            val meta = DlcUpdateService.loadMetaForVersion(cursorBase, cursorDlc) ?: break
            oldBase = resolveMetaSourceBase(meta)
            oldDlc = resolveMetaSourceDlc(meta)
            val newBase = resolveMetaTargetBase(meta)
            val newDlc = resolveMetaTargetDlc(meta)
            if (oldBase.isBlank() || oldDlc.isBlank() || newBase.isBlank() || newDlc.isBlank()) {
                break
            }
            // Metadata whose target does not match the cursor it was loaded for breaks the chain
            // instead of being trusted.
            if (cursorBase != newBase || cursorDlc != newDlc) {
                break
            }
            reverse.add(meta)
            cursorBase = oldBase
            cursorDlc = oldDlc
        }

        if (reverse.isEmpty()) {
            return emptyList()
        }
        // The walk may stop early on missing metadata, so the cursor must have reached the shown
        // version; otherwise the result is discarded.
        val reached = if (pairShown) {
            shownBase == cursorBase && shownDlc == cursorDlc
        } else {
            shownDlc == cursorDlc
        }
        if (!reached) {
            return emptyList()
        }

        // The list was built newest first, so reversing it yields the oldest upgrade first for
        // display.
        reverse.reverse()
        return reverse
    }

    /**
     * Each entry gets a header line, from -> to (or just from when both markers match), then its
     * trimmed changelog, with a blank line between entries; entries with blank notes for the
     * language are skipped entirely, headers included.
     */
    private fun buildPendingChangelogText(metas: List<DlcUpdateMeta>, lang: String): String {
        if (metas.isEmpty()) {
            return ""
        }
        val builder = StringBuilder()
        for (meta in metas) {
            val changelog = meta.resolveChangelog(lang)
            if (changelog.isBlank()) {
                continue
            }
            if (builder.isNotEmpty()) {
                builder.append("\n\n")
            }
            val fromMarker = composeChangelogMarker(meta.baseOld, meta.dlcOld)
            val toMarker = composeChangelogMarker(resolveMetaTargetBase(meta), resolveMetaTargetDlc(meta))
            builder.append(fromMarker)
            if (fromMarker != toMarker) {
                builder.append(" -> ").append(toMarker)
            }
            builder.append("\n").append(changelog.trim())
        }
        return builder.toString()
    }

    /**
     * A pair marker must equal the trimmed current marker exactly; a legacy marker is compared
     * only with the DLC version, both through safeVersion.
     */
    private fun isSameChangelogMarker(shown: String?, currentMarker: String?, currentDlc: String?): Boolean {
        if (shown.isNullOrBlank()) {
            return false
        }
        val normalizedShown = shown.trim()
        return if (isPairMarker(normalizedShown)) {
            normalizedShown == (currentMarker ?: "").trim()
        } else {
            safeVersion(normalizedShown) == safeVersion(currentDlc)
        }
    }

    private fun isPairMarker(marker: String?): Boolean {
        // A plus sign counts only after the first character, so +1.2 is treated as a legacy
        // DLC-only marker.
        return marker != null && marker.indexOf('+') > 0
    }

    /**
     * Takes the text after the last plus sign; with none, or with the plus sign last as in 1.0.0+,
     * the whole marker goes through safeVersion.
     */
    private fun extractDlcFromMarker(marker: String): String {
        if (marker.isBlank()) {
            return safeVersion(null)
        }
        val plus = marker.lastIndexOf('+')
        return if (plus >= 0 && plus + 1 < marker.length) {
            safeVersion(marker.substring(plus + 1))
        } else {
            safeVersion(marker)
        }
    }

    /**
     * Takes the text before the first plus sign; a marker with no plus sign, or with it first,
     * yields the 1.0.0 default.
     */
    private fun extractBaseFromMarker(marker: String): String {
        if (marker.isBlank()) {
            return safeVersion(null)
        }
        val plus = marker.indexOf('+')
        return if (plus > 0) {
            safeVersion(marker.substring(0, plus))
        } else {
            safeVersion(null)
        }
    }

    /**
     * Missing parts take the default, so a null base with DLC 1.2 gives 1.0.0+1.2.
     */
    private fun composeChangelogMarker(base: String?, dlc: String?): String {
        return "${safeVersion(base)}+${safeVersion(dlc)}"
    }

    private fun resolveMetaSourceDlc(meta: DlcUpdateMeta?): String {
        return safeVersion(meta?.dlcOld)
    }

    /**
     * A blank target falls back to the source version, so such metadata describes a change that
     * keeps the DLC version.
     */
    private fun resolveMetaTargetDlc(meta: DlcUpdateMeta?): String {
        if (meta == null) {
            return safeVersion(null)
        }
        val target = meta.dlcNew
        return if (target.isNullOrBlank()) resolveMetaSourceDlc(meta) else safeVersion(target)
    }

    private fun resolveMetaSourceBase(meta: DlcUpdateMeta?): String {
        return safeVersion(meta?.baseOld)
    }

    /**
     * Same fallback as for the DLC target: a blank baseNew uses the resolved baseOld.
     */
    private fun resolveMetaTargetBase(meta: DlcUpdateMeta?): String {
        if (meta == null) {
            return safeVersion(null)
        }
        val target = meta.baseNew
        return if (target.isNullOrBlank()) resolveMetaSourceBase(meta) else safeVersion(target)
    }

    /**
     * Null or blank becomes 1.0.0 and anything else is trimmed, so every marker helper gets a
     * non-blank value.
     */
    private fun safeVersion(value: String?): String {
        return if (value.isNullOrBlank()) "1.0.0" else value.trim()
    }

    @JvmStatic
    fun syncEnabledResourcePacks() {
        val minecraft = Minecraft.m_91087_()
        val repo: PackRepository = minecraft.m_91099_()
        try {
            repo.m_10506_()
            // A LinkedHashSet keeps the existing order and drops duplicates; the copy taken before
            // changes detects whether a write-back is needed.
            val selected = LinkedHashSet(repo.m_10523_())
            val originalSelected = LinkedHashSet(selected)
            var modified = false

            val grouped = DlcScanner().scan()
            val items = grouped.getOrDefault(DlcType.RESOURCE_PACK, emptyList()) ?: emptyList()
            for (item in items.filterNotNull()) {
                if (!item.isEnabled) {
                    continue
                }
                val sourcePath = item.sourcePath ?: continue
                val fileName = sourcePath.fileName.toString()
                var packId = resolvePackId(repo, fileName)
                // After copying, m_10506_ is called again before resolvePackId retries, so the new
                // pack can be found; modified is set even if the retry still finds no id.
                if (packId == null) {
                    val target = minecraft.m_245161_().resolve(fileName)
                    copyRecursive(sourcePath, target)
                    repo.m_10506_()
                    packId = resolvePackId(repo, fileName)
                    modified = true
                }
                // A pack already selected under any of its id forms is not added again.
                if (packId != null && !isPackSelected(repo, selected, fileName)) {
                    if (selected.add(packId)) {
                        modified = true
                    }
                }
            }

            // Writing back stores the same selection in the repository and in the options list
            // before m_92169_ and m_91391_ are called.
            if (modified || selected != originalSelected) {
                repo.m_10509_(selected)
                minecraft.f_91066_.f_92117_ = ArrayList(selected)
                minecraft.f_91066_.m_92169_()
                minecraft.m_91391_()
            }
        } catch (ex: Throwable) {
            LOGGER.warn("[dlc-manager] failed to sync enabled resource packs", ex)
        }
    }

    /**
     * The host is taken from the saved address and the port from config. Examples: [a::b]:1 gives
     * a::b; srv:25565 gives srv; an address with several colons and no brackets is kept whole, so
     * a bare IPv6 literal is not split.
     */
    private fun createEntryFromServer(data: ServerData): DlcServerEntry {
        val entry = DlcServerEntry()
        entry.name = data.f_105362_
        val ip = data.f_105363_ ?: ""
        var host = ip
        val port = DlcConfig.getServerPort()
        if (ip.startsWith("[") && ip.contains("]")) {
            val end = ip.indexOf(']')
            if (end > 1) {
                host = ip.substring(1, end)
            }
        } else {
            val index = ip.lastIndexOf(':')
            if (index > 0 && index < ip.length - 1 && ip.indexOf(':') == index) {
                host = ip.substring(0, index)
            }
        }
        entry.host = host
        entry.port = port
        entry.useTcp = true
        return entry
    }

    /**
     * Any exception from the connection becomes null, which the caller treats the same as a failed
     * login and answers with the password screen.
     */
    private fun fetchServerInfo(entry: DlcServerEntry): DlcServerInfo? {
        return try {
            DlcServerConnection.fetchServerInfo(entry, 5000, currentPlayerName(), currentPlayerUuid())
        } catch (_: Exception) {
            null
        }
    }

    /**
     * On a language change, title, subhead and body are re-resolved and scroll and drag are reset;
     * a configured URL starts an async fetch that falls back to the local contents. Every call
     * then polls the future and stores its result once it is done. Title and subhead are not
     * re-read from config until the language changes.
     */
    private fun updateTitleNoticeText(config: DlcNoticeConfig, lang: String?) {
        val langKey = lang ?: ""
        if (langKey != titleNoticeLang) {
            titleNoticeLang = langKey
            titleNoticeTitle = config.title.resolve(langKey)
            titleNoticeSubheadEnabled = config.subhead.enabled
            titleNoticeSubhead = config.subhead.text.resolve(langKey)
            titleNoticeText = ""
            titleNoticeLoading = false
            titleNoticeFuture = null
            titleNoticeScrollOffset = 0
            titleNoticeDraggingScrollbar = false
            val url = config.getContentUrl(langKey)
            if (url.isBlank()) {
                titleNoticeText = config.contents.resolve(langKey)
            } else {
                titleNoticeLoading = true
                val fallback = config.contents.resolve(langKey)
                // supplyAsync without an executor runs the fetch on the common fork-join pool,
                // keeping network work off the render thread.
                titleNoticeFuture = CompletableFuture.supplyAsync {
                    val remote = config.resolveContents(langKey)
                    if (remote.isNullOrBlank()) fallback else remote
                }
            }
        }
        val future = titleNoticeFuture
        // getNow cannot block here because isDone was checked; a failed or blank result becomes
        // the local contents for the language.
        if (titleNoticeLoading && future != null && future.isDone) {
            val fallback = config.contents.resolve(titleNoticeLang)
            titleNoticeText = try {
                val resolved = future.getNow(fallback)
                if (resolved.isNullOrBlank()) fallback else resolved
            } catch (_: Exception) {
                fallback
            }
            titleNoticeLoading = false
            titleNoticeFuture = null
        }
    }

    /**
     * Uses the player's profile name when a player exists and the name is non-blank, otherwise the
     * name from CrossPlatformRuntime.
     */
    private fun currentPlayerName(): String {
        val minecraft = Minecraft.m_91087_()
        if (minecraft.f_91074_?.m_36316_()?.name?.isNotBlank() == true) {
            return minecraft.f_91074_!!.m_36316_().name
        }
        return CrossPlatformRuntime.playerName()
    }

    /**
     * Uses the profile id when one is present, otherwise the UUID string from
     * CrossPlatformRuntime.
     */
    private fun currentPlayerUuid(): String {
        val minecraft = Minecraft.m_91087_()
        if (minecraft.f_91074_?.m_36316_()?.id != null) {
            return minecraft.f_91074_!!.m_36316_().id.toString()
        }
        return CrossPlatformRuntime.playerUuid()
    }

    /**
     * Linear scan of the loaded list; a null key matches nothing.
     */
    private fun findEntryByKey(key: String?): DlcServerEntry? {
        if (key == null) {
            return null
        }
        for (entry in DlcServerList.getEntries()) {
            if (key == entry.key) {
                return entry
            }
        }
        return null
    }

    /**
     * Reloads the list, then updates the password and any non-blank name of the entry with the
     * same key, or appends the entry if none matches; host and port of an existing entry stay as
     * they were. The key also becomes the last selected one before saving.
     */
    private fun saveEntryToList(entry: DlcServerEntry) {
        DlcServerList.load()
        val list = ArrayList(DlcServerList.getEntries())
        var found = false
        for (existing in list) {
            if (entry.key == existing.key) {
                existing.password = entry.password
                if (!entry.name.isNullOrBlank()) {
                    existing.name = entry.name
                }
                found = true
                break
            }
        }
        if (!found) {
            list.add(entry)
        }
        DlcServerList.setEntries(list)
        DlcServerList.setLastSelectedKey(entry.key)
        DlcServerList.save()
    }

    /**
     * Tries the "file/" prefixed id, then the bare name, then any id ending with "/" and the file
     * name, so a pack whose name only ends the same way is not picked.
     */
    private fun resolvePackId(repo: PackRepository, fileName: String): String? {
        val fileId = "file/$fileName"
        if (repo.m_10515_(fileId)) {
            return fileId
        }
        if (repo.m_10515_(fileName)) {
            return fileName
        }
        for (id in repo.m_10514_()) {
            if (id.endsWith("/$fileName")) {
                return id
            }
        }
        return null
    }

    /**
     * Selected ids unknown to the repository are ignored, so a stale selection entry does not make
     * a pack count as selected.
     */
    private fun isPackSelected(repo: PackRepository, selected: Set<String>, fileName: String): Boolean {
        val fileId = "file/$fileName"
        for (id in selected) {
            if (!repo.m_10515_(id)) {
                continue
            }
            if (id == fileId || id == fileName || id.endsWith("/$fileName")) {
                return true
            }
        }
        return false
    }

    /**
     * Creates the pack folder under the DLC root; an IOException is ignored so startup and the
     * first-run flow continue without it.
     */
    private fun ensurePackArchiveRoot(dlcRoot: Path?) {
        if (dlcRoot == null) {
            return
        }
        try {
            Files.createDirectories(dlcRoot.resolve("pack"))
        } catch (_: IOException) {
        }
    }

    @Throws(IOException::class)
    private fun copyRecursive(source: Path, target: Path) {
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, object : SimpleFileVisitor<Path>() {
                @Throws(IOException::class)
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    Files.createDirectories(target.resolve(source.relativize(dir).toString()))
                    return FileVisitResult.CONTINUE
                }

                @Throws(IOException::class)
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING)
                    return FileVisitResult.CONTINUE
                }
            })
        } else {
            Files.createDirectories(target.parent)
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Reports removals by count only, and logs any exception so startup carries on.
     */
    private fun uninstallIncompatiblePacksForCurrentVersion() {
        try {
            val reports = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                .uninstallIncompatibleForCurrentVersion()
            if (reports.isNotEmpty()) {
                LOGGER.info("[dlc-manager] auto uninstalled incompatible DLC packs: count={}", reports.size)
            }
        } catch (ex: Exception) {
            LOGGER.warn("[dlc-manager] failed to auto uninstall incompatible DLC packs", ex)
        }
    }

    /**
     * Set on the first call whatever happens next, so the first-run flow is tried once per session
     * from the title screen.
     */
    @Volatile
    private var firstRunManagerHandled = false

    /**
     * A file with this name in the DLC root records that the first-run manager was shown; once it
     * exists neither first-run method opens anything.
     */
    private const val FIRST_RUN_MARKER_NAME = "ShownOnFirstRun"

    @JvmStatic
    fun findButtonByKey(screen: Screen, key: String?): AbstractWidget? {
        for (child in screen.m_6702_()) {
            if (child is AbstractWidget) {
                val contents = child.m_6035_().m_214077_()
                if (contents is TranslatableContents && key == contents.m_237508_()) {
                    return child
                }
            }
        }
        return null
    }

    @JvmStatic
    fun maybeOpenManagerOnFirstRun(parent: Screen?) {
        if (firstRunManagerHandled) {
            return
        }
        firstRunManagerHandled = true
        if (parent == null || !DlcConfig.isShowOnFirstRun()) {
            return
        }
        val dlcRoot = DlcConfig.getDlcRoot() ?: return
        val markerPath = dlcRoot.resolve(FIRST_RUN_MARKER_NAME)
        if (Files.exists(markerPath)) {
            return
        }
        if (DlcRequiredManager.tryShowFromTitle(parent)) {
            return
        }
        try {
            Files.createDirectories(dlcRoot)
            ensurePackArchiveRoot(dlcRoot)
            Files.createFile(markerPath)
        } catch (_: IOException) {
            return
        }
        val managerScreen = DlcMaLiLibScreen(parent)
        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
            return
        }
        Minecraft.m_91087_().m_91152_(managerScreen)
    }


    @JvmStatic
    fun tryContinueFirstRun(parent: Screen?): Boolean {
        if (parent == null || parent !is TitleScreen) {
            return false
        }
        if (!DlcConfig.isShowOnFirstRun()) {
            return false
        }
        val dlcRoot = DlcConfig.getDlcRoot() ?: return false
        val markerPath = dlcRoot.resolve(FIRST_RUN_MARKER_NAME)
        if (Files.exists(markerPath)) {
            return false
        }
        try {
            Files.createDirectories(dlcRoot)
            ensurePackArchiveRoot(dlcRoot)
            Files.createFile(markerPath)
        } catch (_: IOException) {
            return false
        }
        val managerScreen = DlcMaLiLibScreen(parent)
        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
            return true
        }
        Minecraft.m_91087_().m_91152_(managerScreen)
        return true
    }

    /**
     * Snapshot of one layout build: panel bounds, text area, scroll range and thumb geometry, plus
     * the wrapped lines. All hit tests use inclusive edges.
     */
    private class TitleNoticePanelLayout(
        val x: Int,
        val y: Int,
        val right: Int,
        val bottom: Int,
        val padding: Int,
        val textX: Int,
        val textRight: Int,
        val textTop: Int,
        val textBottom: Int,
        val textWidth: Int,
        val lineStep: Int,
        val visibleHeight: Int,
        val totalContentHeight: Int,
        val maxScroll: Int,
        val scrollbarX: Int,
        val scrollbarTop: Int,
        val scrollbarBottom: Int,
        val scrollbarWidth: Int,
        val scrollbarHeight: Int,
        val title: String,
        val subheadLines: List<FormattedCharSequence>,
        val bodyLines: List<FormattedCharSequence>
    ) {
        fun contains(mouseX: Double, mouseY: Double): Boolean {
            return mouseX >= x && mouseX <= right && mouseY >= y && mouseY <= bottom
        }

        fun isOverContent(mouseX: Double, mouseY: Double): Boolean {
            return mouseX >= textX && mouseX <= textRight && mouseY >= textTop && mouseY <= textBottom
        }

        fun isOverScrollbar(mouseX: Double, mouseY: Double): Boolean {
            if (maxScroll <= 0) {
                return false
            }
            // The hit area reaches 2 px past each side of the bar. Example: scrollbarX 290 with
            // width 4 accepts x from 288 to 296.
            return mouseX >= scrollbarX - 2 && mouseX <= scrollbarX + scrollbarWidth + 2 && mouseY >= scrollbarTop && mouseY <= scrollbarBottom
        }

        /**
         * Maps the offset linearly onto the track. Example: maxScroll 300, offset 150, visible 100
         * and thumb 25 give maxTrack 75, placing the thumb 37 px below the top. Drag handling
         * measures the track from scrollbarBottom instead, which differs only when visibleHeight
         * was raised to its floor of 10.
         */
        fun scrollbarYForScroll(scrollOffset: Int): Int {
            if (maxScroll <= 0) {
                return scrollbarTop
            }
            val maxTrack = max(1, visibleHeight - scrollbarHeight)
            return scrollbarTop + ((scrollOffset.toFloat() / maxScroll.toFloat()) * maxTrack).toInt()
        }
    }
}
