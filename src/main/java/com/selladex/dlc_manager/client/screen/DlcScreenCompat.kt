/*
 * Static helpers that screens in this package use to draw backgrounds and widgets, post toasts,
 * build checkboxes and route mouse scrolls. The modal background draws the normal background and
 * then fills the whole screen with one fixed colour. It has to run before text and widgets, and
 * renderWidgets then draws each Renderable child.
 */
package com.selladex.dlc_manager.client.screen

import fi.dy.masa.malilib.gui.GuiListBase
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Checkbox
import net.minecraft.client.gui.components.Renderable
import net.minecraft.client.gui.components.toasts.SystemToast
import net.minecraft.client.gui.components.toasts.ToastComponent
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

object DlcScreenCompat {
    @JvmStatic
    fun renderBackground(screen: Screen, guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        screen.m_280273_(guiGraphics)
    }

    @JvmStatic
    fun renderModalBackground(screen: Screen, guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderBackground(screen, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.m_280509_(0, 0, screen.f_96543_, screen.f_96544_, -1072689136)
    }

    @JvmStatic
    fun addOrUpdatePeriodicNotification(toasts: Any?, title: Component, description: Component) {
        // The parameter is typed Any?, but anything other than a ToastComponent, including null,
        // throws instead of silently dropping the toast.
        if (toasts !is ToastComponent) {
            throw IllegalStateException("Failed to resolve ToastComponent for periodic notification")
        }
        SystemToast.m_94869_(toasts, SystemToast.SystemToastIds.PERIODIC_NOTIFICATION, title, description)
    }

    @JvmStatic
    fun createCheckbox(font: Font, x: Int, y: Int, width: Int, height: Int, label: Component, selected: Boolean): Checkbox =
        Checkbox(x, y, width, height, label, selected)

    @JvmStatic
    fun renderWidgets(screen: Screen, guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Children that are not Renderable are skipped; the rest are drawn in the order the screen
        // lists them.
        for (child in screen.m_6702_()) {
            if (child is Renderable) {
                child.m_88315_(guiGraphics, mouseX, mouseY, partialTick)
            }
        }
    }

    @JvmStatic
    fun invokeCompatibleMouseScroll(target: GuiListBase<*, *, *>, mouseX: Int, mouseY: Int, deltaX: Double, deltaY: Double): Boolean =
        target.onMouseScrolled(mouseX, mouseY, deltaY)

    /**
     * Subclasses take scroll events through handleCompatibleMouseScrolled instead of overriding
     * the Screen method; the single delta arrives as deltaY.
     */
    abstract class MouseScroll(title: Component) : Screen(title) {
        override fun m_6050_(mouseX: Double, mouseY: Double, delta: Double): Boolean =
            handleCompatibleMouseScrolled(mouseX, mouseY, delta)

        protected abstract fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean
    }
}
