package com.selladex.dlc_manager.client.screen

import fi.dy.masa.malilib.gui.GuiListBase
import fi.dy.masa.malilib.gui.widgets.WidgetListBase
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase

/**
 * The MaLiLib list screen base of the local manager. Like DlcScreenCompat.MouseScroll for plain
 * screens, it routes the game's scroll callback to one hook with a horizontal and a vertical
 * amount; the game here reports only the vertical one.
 */
abstract class DlcMaLiLibCompat<TYPE, WIDGET : WidgetListEntryBase<TYPE>, WIDGETLIST : WidgetListBase<TYPE, WIDGET>>(
    listX: Int,
    listY: Int
) : GuiListBase<TYPE, WIDGET, WIDGETLIST>(listX, listY) {

    /**
     * Each subclass supplies the size of its list area.
     */
    protected abstract fun getBrowserWidth(): Int

    protected abstract fun getBrowserHeight(): Int

    // Not onMouseScrolled: subclasses call back into that through DlcScreenCompat.
    override fun m_6050_(mouseX: Double, mouseY: Double, delta: Double): Boolean =
        handleCompatibleMouseScrolled(mouseX, mouseY, 0.0, delta)

    /**
     * Positions are truncated to whole pixels before the hook; the default goes through
     * DlcScreenCompat, so plain and list screens share one scroll path.
     */
    protected open fun handleCompatibleMouseScrolled(
        mouseX: Double,
        mouseY: Double,
        horizontalAmount: Double,
        verticalAmount: Double
    ): Boolean = DlcScreenCompat.invokeCompatibleMouseScroll(this, mouseX.toInt(), mouseY.toInt(), horizontalAmount, verticalAmount)
}
