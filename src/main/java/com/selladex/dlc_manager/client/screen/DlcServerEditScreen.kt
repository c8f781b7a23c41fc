/*
 * Provides a form for creating or editing a server entry, with name, host, port and password
 * fields stacked above Save and Cancel buttons. When editing, the same DlcServerEntry object is
 * changed in place; otherwise a new one is created. Either way it is passed to onSave and the
 * parent screen is restored. Key and character events are offered to each field in turn before the
 * base screen sees them. The Save button's state is recomputed on every frame so it tracks whether
 * the host is blank.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.core.DlcConfig

import java.util.function.Consumer

import kotlin.math.min

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class DlcServerEditScreen(
    private val parent: Screen?,
    private val editing: DlcServerEntry?,
    private val onSave: Consumer<DlcServerEntry>?
) : Screen(Component.m_237115_("dlc_manager.server.edit_title")) {

    private var nameField: EditBox? = null
    private var hostField: EditBox? = null
    private var portField: EditBox? = null
    private var passwordField: EditBox? = null
    private var saveButton: Button? = null
    private var cancelButton: Button? = null

    override fun m_7856_() {
        // Keeps a 20-pixel margin on each side of narrow windows. For example, a width of 200
        // gives 160-wide fields.
        val fieldWidth = min(260, f_96543_ - 40)
        val fieldHeight = 18
        val centerX = f_96543_ / 2
        val startY = f_96544_ / 2 - 60
        val gap = 22

        nameField = EditBox(f_96547_, centerX - fieldWidth / 2, startY, fieldWidth, fieldHeight, Component.m_237119_())
        hostField = EditBox(f_96547_, centerX - fieldWidth / 2, startY + gap, fieldWidth, fieldHeight, Component.m_237119_())
        portField = EditBox(f_96547_, centerX - fieldWidth / 2, startY + gap * 2, fieldWidth, fieldHeight, Component.m_237119_())
        passwordField = EditBox(f_96547_, centerX - fieldWidth / 2, startY + gap * 3, fieldWidth, fieldHeight, Component.m_237119_())

        hostField!!.m_94199_(255)

        // Only present values are copied, and a port of 0 or below leaves the port field empty. A
        // new entry is pre-filled with the configured default port instead.
        if (editing != null) {
            if (editing.name != null) nameField!!.m_94144_(editing.name)
            if (editing.host != null) hostField!!.m_94144_(editing.host)
            if (editing.port > 0) portField!!.m_94144_(editing.port.toString())
            if (editing.password != null) passwordField!!.m_94144_(editing.password)
        } else {
            portField!!.m_94144_(DlcConfig.getServerPort().toString())
        }

        m_142416_(nameField!!)
        m_142416_(hostField!!)
        m_142416_(portField!!)
        m_142416_(passwordField!!)

        val btnW = 90
        val btnH = 20
        val btnY = f_96544_ / 2 + 40
        saveButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.save")) { handleSave() }
            .m_252987_(centerX - btnW - 6, btnY, btnW, btnH).m_253136_()
        cancelButton = Button.m_253074_(Component.m_237115_("gui.cancel")) {
            Minecraft.m_91087_().m_91152_(parent)
        }.m_252987_(centerX + 6, btnY, btnW, btnH).m_253136_()

        m_142416_(saveButton!!)
        m_142416_(cancelButton!!)

        updateSaveButtonState()
    }

    override fun m_88315_(graphics: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        DlcScreenCompat.renderModalBackground(this, graphics, mouseX, mouseY, delta)
        val centerX = f_96543_ / 2
        graphics.m_280653_(f_96547_, f_96539_, centerX, f_96544_ / 2 - 90, 0xFFFFFF)

        drawFieldLabel(graphics, "dlc_manager.server.name", nameField)
        drawFieldLabel(graphics, "dlc_manager.server.host", hostField)
        drawFieldLabel(graphics, "dlc_manager.server.port", portField)
        drawFieldLabel(graphics, "dlc_manager.server.password", passwordField)

        // Recomputed per frame rather than on text change, so typing in the host field enables
        // Save immediately.
        updateSaveButtonState()
        DlcScreenCompat.renderWidgets(this, graphics, mouseX, mouseY, delta)
    }

    override fun m_7933_(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Fields are tried in a fixed order, and the first one that reports the key as handled
        // stops the chain.
        if (nameField!!.m_7933_(keyCode, scanCode, modifiers)) return true
        if (hostField!!.m_7933_(keyCode, scanCode, modifiers)) return true
        if (portField!!.m_7933_(keyCode, scanCode, modifiers)) return true
        if (passwordField!!.m_7933_(keyCode, scanCode, modifiers)) return true
        return super.m_7933_(keyCode, scanCode, modifiers)
    }

    override fun m_5534_(codePoint: Char, modifiers: Int): Boolean {
        if (nameField!!.m_5534_(codePoint, modifiers)) return true
        if (hostField!!.m_5534_(codePoint, modifiers)) return true
        if (portField!!.m_5534_(codePoint, modifiers)) return true
        if (passwordField!!.m_5534_(codePoint, modifiers)) return true
        return super.m_5534_(codePoint, modifiers)
    }

    private fun drawFieldLabel(graphics: GuiGraphics, key: String, field: EditBox?) {
        if (field == null) return
        val textWidth = f_96547_.m_92852_(Component.m_237115_(key))
        // The label ends 8 pixels left of its field but is clamped to x=8, so on narrow screens it
        // can overlap the field.
        var x = field.m_252754_() - textWidth - 8
        if (x < 8) x = 8
        // Centres the text vertically. For example, an 18-high field with a 9-pixel line gives a
        // 4-pixel offset (integer division).
        val y = field.m_252907_() + (field.m_93694_() - f_96547_.f_92710_) / 2
        graphics.m_280614_(f_96547_, Component.m_237115_(key), x, y, 0xC8C8C8, false)
    }

    private fun updateSaveButtonState() {
        val host = hostField
        // Save requires a host that is not blank after trimming; the other fields may be empty.
        saveButton?.f_93623_ = host != null && !host.m_94155_().trim().isEmpty()
    }

    private fun handleSave() {
        // Editing mutates the caller's entry directly, so the change is visible even if onSave is
        // null.
        val entry = editing ?: DlcServerEntry()
        entry.name = nameField!!.m_94155_().trim()
        entry.host = hostField!!.m_94155_().trim()
        entry.password = passwordField!!.m_94155_().trim()
        // Every saved entry is forced to TCP regardless of its earlier value.
        entry.useTcp = true

        // Any text that is not a plain integer, such as "" or "25565x", falls back to the
        // configured port. A parsed value of 0 or a negative number is stored as is.
        var port = DlcConfig.getServerPort()
        try {
            port = portField!!.m_94155_().trim().toInt()
        } catch (_: NumberFormatException) {
        }
        entry.port = port

        // The callback runs before the parent screen is restored.
        onSave?.accept(entry)
        Minecraft.m_91087_().m_91152_(parent)
    }
}
