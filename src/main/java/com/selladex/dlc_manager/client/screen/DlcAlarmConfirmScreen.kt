/*
 * Shows a warning screen that lets the player confirm only after ticking an acknowledgement box
 * and waiting out an optional countdown. m_7856_ lays out the wrapped tip text, the Confirm and
 * Cancel buttons and the hand-drawn checkbox, and starts the countdown from DlcConfig. Clicks on
 * the checkbox toggle acknowledged, and updateConfirmButtonState keeps the Confirm button's
 * enabled flag equal to "acknowledged and not waiting". Cancel, m_7379_ and a successful confirm
 * all return to parent, and only a confirm also runs onConfirm.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.core.DlcConfig
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.util.FormattedCharSequence
import kotlin.math.roundToInt

/**
 * 高风险警告二次确认弹窗（强制勾选确认）。
 */
class DlcAlarmConfirmScreen(
    private val parent: Screen?,
    tip: String?,
    private val onConfirm: Runnable?
) : Screen(
    Component.m_237115_("dlc_manager.alarm.title")
) {
    /**
     * A null tip becomes an empty string, so wrapTip always has text to split.
     */
    private val tip: String = tip ?: ""
    private var confirmButton: Button? = null
    private var tipLines: List<FormattedCharSequence> = emptyList()

    /**
     * The checkbox position is computed in m_7856_ and shared by isInsideCheckbox and the drawing
     * code.
     */
    private var checkboxX = 0
    private var checkboxY = 0
    private val checkboxSize = 12
    private var checkboxTextWidth = 0
    private var acknowledged = false
    /**
     * A value of 0 means no countdown, and getRemainingSeconds then reports 0.
     */
    private var waitEndMillis = 0L

    override fun m_7856_() {
        // The tip panel is the screen width minus 80, kept between 180 and 420. For example, width
        // 300 gives 220, and width 200 gives 180.
        val panelWidth = Math.min(420, Math.max(180, f_96543_ - 80))
        tipLines = wrapTip(panelWidth)

        val buttonWidth = 120
        val buttonHeight = 20
        val gap = 10
        val totalWidth = buttonWidth * 2 + gap
        // Both buttons are 250 px wide in total with the gap, and they are centred. For example,
        // width 400 puts Confirm at x=75 and Cancel at x=205.
        val startX = (f_96543_ - totalWidth) / 2
        val confirmY = f_96544_ - buttonHeight - 16

        confirmButton = Button.m_253074_(
            Component.m_237115_("dlc_manager.alarm.confirm")
        ) { handleConfirm() }.m_252987_(startX, confirmY, buttonWidth, buttonHeight).m_253136_()
        // The button starts disabled; updateConfirmButtonState at the end of this method sets its
        // real state.
        confirmButton!!.f_93623_ = false
        m_142416_(confirmButton!!)

        m_142416_(
            Button.m_253074_(
                Component.m_237115_("dlc_manager.alarm.cancel")
            ) {
                val mc = Minecraft.m_91087_()
                mc.m_91152_(parent)
            }.m_252987_(startX + buttonWidth + gap, confirmY, buttonWidth, buttonHeight).m_253136_()
        )

        val label: MutableComponent = Component.m_237115_("dlc_manager.alarm.read_ack")
        checkboxTextWidth = f_96547_.m_92852_(label)
        // The checkbox box, the 6 px spacing and the label are centred together as one unit.
        checkboxX = (f_96543_ - (checkboxSize + 6 + checkboxTextWidth)) / 2
        checkboxY = confirmY - 24

        val waiting = DlcConfig.getAlarmWaitingTime()
        // The configured wait is clamped to 0–10 s. A value of 15 becomes 10, and -3 becomes 0,
        // which means no countdown. Re-running this method restarts the countdown but keeps
        // acknowledged.
        val configuredWaiting = Math.max(0, Math.min(10, waiting))
        this.waitEndMillis = if (configuredWaiting > 0) {
            System.currentTimeMillis() + configuredWaiting * 1000L
        } else {
            0L
        }
        updateConfirmButtonState()
    }

    private fun handleConfirm() {
        // This check is repeated here because the button state is only refreshed on clicks and in
        // m_86600_.
        if (!acknowledged || isWaiting()) {
            return
        }
        val mc = Minecraft.m_91087_()
        // The screen returns to parent first, and only then is onConfirm passed to mc.execute.
        mc.m_91152_(parent)
        if (onConfirm != null) {
            mc.execute(onConfirm)
        }
    }

    override fun m_6375_(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && isInsideCheckbox(mouseX, mouseY)) {
            // While the countdown runs, clicks on the box are consumed but do not toggle it.
            if (isWaiting()) {
                return true
            }
            acknowledged = !acknowledged
            updateConfirmButtonState()
            return true
        }
        return super.m_6375_(mouseX, mouseY, button)
    }

    override fun m_86600_() {
        super.m_86600_()
        // The button state is re-evaluated on every call, so Confirm can switch on as soon as the
        // wait ends with the box already ticked.
        updateConfirmButtonState()
    }

    private fun isInsideCheckbox(mouseX: Double, mouseY: Double): Boolean {
        val totalWidth = checkboxSize + 6 + checkboxTextWidth
        // The hit area is the box plus the label, and it is as tall as the larger of the box and
        // one text line plus 2.
        val height = Math.max(checkboxSize, f_96547_.f_92710_ + 2)
        return mouseX >= checkboxX && mouseX < checkboxX + totalWidth
            && mouseY >= checkboxY && mouseY < checkboxY + height
    }

    private fun wrapTip(maxWidth: Int): List<FormattedCharSequence> {
        return DlcTextFormatter.splitMultiline(f_96547_, tip, maxWidth)
    }

    override fun m_88315_(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, -1072689136)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)

        // The countdown is drawn at the top right, 10 px from the edge, only while seconds remain.
        val remaining = getRemainingSeconds()
        if (remaining > 0) {
            val countdown = Component.m_237110_("dlc_manager.alarm.remaining", remaining)
            val right = f_96543_ - f_96547_.m_92852_(countdown) - 10
            guiGraphics.m_280614_(f_96547_, countdown, right, 10, 15132390, false)
        }

        val centerX = f_96543_ / 2
        val titleY = 36
        val title: MutableComponent = Component.m_237115_("dlc_manager.alarm.title")
            .m_130938_({ s -> s.m_131136_(true).m_178520_(16733525) })
        val titleScale = 1.25f
        // The position is divided by titleScale so that, after scaling by the same factor, the
        // title lands near (centerX, 36). The surrounding calls keep the scale from affecting
        // later drawing.
        guiGraphics.m_280168_().m_85836_()
        guiGraphics.m_280168_().m_85841_(titleScale, titleScale, 1.0f)
        guiGraphics.m_280653_(
            f_96547_, title,
            (centerX / titleScale).roundToInt(),
            (titleY / titleScale).roundToInt(),
            16733525
        )
        guiGraphics.m_280168_().m_85849_()

        val lineHeight = f_96547_.f_92710_ + 2
        val textTopY = 72
        val textBottomY = checkboxY - 12
        var contentHeight = 0
        if (!tipLines.isEmpty()) {
            // The count subtracts 2 because the last line has no gap below it. For example, with a
            // font height of 9, three lines take 3×11−2 = 31 px.
            contentHeight = tipLines.size * lineHeight - 2
        }
        // 若内容不足以占满上下留白，则将内容居中于可用区域；否则从顶部开始，超出部分被裁剪避免占用按钮区域。
        val availableHeight = textBottomY - textTopY
        val start = if (contentHeight < availableHeight) {
            val center = (textTopY + textBottomY) / 2
            Math.max(textTopY, center - contentHeight / 2)
        } else {
            textTopY
        }
        var drawY = start
        for (line in tipLines) {
            // Any line whose bottom would pass textBottomY is dropped, along with every line after
            // it.
            if (drawY + f_96547_.f_92710_ > textBottomY) {
                break
            }
            guiGraphics.m_280364_(f_96547_, line, centerX, drawY, 15132390)
            drawY += lineHeight
        }

        val disabled = remaining > 0
        // The border colour shows the state: one colour while the countdown runs, one when ticked,
        // and one when unticked.
        val border = if (disabled) -8947849 else if (acknowledged) -10027162 else -5197648
        guiGraphics.m_280509_(
            checkboxX,
            checkboxY,
            checkboxX + checkboxSize,
            checkboxY + checkboxSize,
            -15658735
        )
        // These four one-pixel strips outline the filled 12×12 box.
        guiGraphics.m_280509_(checkboxX, checkboxY, checkboxX + checkboxSize, checkboxY + 1, border)
        guiGraphics.m_280509_(
            checkboxX,
            checkboxY + checkboxSize - 1,
            checkboxX + checkboxSize,
            checkboxY + checkboxSize,
            border
        )
        guiGraphics.m_280509_(checkboxX, checkboxY, checkboxX + 1, checkboxY + checkboxSize, border)
        guiGraphics.m_280509_(
            checkboxX + checkboxSize - 1,
            checkboxY,
            checkboxX + checkboxSize,
            checkboxY + checkboxSize,
            border
        )

        if (acknowledged) {
            val inset = 3
            // The tick mark is the 6×6 square inside a 3 px inset.
            guiGraphics.m_280509_(
                checkboxX + inset,
                checkboxY + inset,
                checkboxX + checkboxSize - inset,
                checkboxY + checkboxSize - inset,
                -10027162
            )
        }

        val hint = Component.m_237115_("dlc_manager.alarm.read_ack")
        guiGraphics.m_280614_(
            f_96547_,
            hint,
            checkboxX + checkboxSize + 6,
            checkboxY + (checkboxSize - f_96547_.f_92710_) / 2,
            if (disabled) 10526880 else 15132390,
            false
        )
    }

    private fun getRemainingSeconds(): Int {
        if (waitEndMillis <= 0) {
            return 0
        }
        val remaining = waitEndMillis - System.currentTimeMillis()
        if (remaining <= 0) {
            return 0
        }
        // The remaining time is rounded up, so 1500 ms shows as 2 and the display never reads 0
        // while waiting.
        return Math.ceil(remaining / 1000.0).toInt()
    }

    private fun isWaiting(): Boolean = getRemainingSeconds() > 0

    private fun updateConfirmButtonState() {
        if (confirmButton != null) {
            confirmButton!!.f_93623_ = acknowledged && !isWaiting()
        }
    }

    override fun m_7379_() {
        // Closing the screen returns to parent, just like Cancel, and does not run onConfirm.
        val mc = Minecraft.m_91087_()
        mc.m_91152_(parent)
    }
}
