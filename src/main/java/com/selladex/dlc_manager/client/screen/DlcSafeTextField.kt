/*
 * A text field that sets its cursor by writing EditBox's int field through reflection, clamped to
 * the text length. It falls back to the inherited setter when no field was found or the write is
 * refused. The field is looked up once, when the companion initializes.
 */
package com.selladex.dlc_manager.client.screen

import fi.dy.masa.malilib.gui.GuiTextFieldGeneric
import java.lang.reflect.Field
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.components.EditBox
import net.minecraft.util.Mth

class DlcSafeTextField(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    textRenderer: Font
) : GuiTextFieldGeneric(x, y, width, height, textRenderer) {
    override fun m_94196_(position: Int) {
        val field = CURSOR_POS_FIELD
        if (field == null) {
            super.m_94196_(position)
            return
        }
        try {
            // With the text "abc", position 7 is stored as 3, and -2 is stored as 0.
            field.setInt(this, Mth.m_14045_(position, 0, m_94155_().length))
        } catch (e: IllegalAccessException) {
            super.m_94196_(position)
        }
    }

    companion object {
        // Cursor position field under the different mapping names
        private val CURSOR_POS_FIELD: Field? = findIntField("cursorPos", "field_2108", "f_94093_", "A")

        private fun findIntField(vararg names: String): Field? {
            for (name in names) {
                try {
                    val field: Field = EditBox::class.java.getDeclaredField(name)
                    // A matching name of another type is skipped, so the next name is tried.
                    if (field.type == Int::class.javaPrimitiveType) {
                        field.isAccessible = true
                        return field
                    }
                } catch (e: NoSuchFieldException) {
                }
            }
            return null
        }
    }
}
