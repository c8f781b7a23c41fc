// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a value with a cursor, a
// max length and a filter; typing and backspace (the keys the host sends) work while it is focused.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue: ignored when the filter rejects it; cut to the max length. */
    public void m_94144_(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    public void setValue(String text) {
        m_94144_(text);
    }

    public String getValue() {
        return value;
    }

    /** setMaxLength */
    public void m_94199_(int max) {
        maxLength = max;
        if (value.length() > max) {
            value = value.substring(0, max);
            m_94196_(cursorPos);
        }
    }

    public void setMaxLength(int max) {
        m_94199_(max);
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    /** setCursorPosition */
    public void m_94196_(int pos) {
        cursorPos = Mth.m_14045_(pos, 0, value.length());
    }

    private boolean editable() {
        return f_93624_ && f_93623_ && isFocused();
    }

    /** keyPressed: backspace deletes the character before the cursor. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only backspace (259) is handled, whereas the game's EditBox also takes Delete, the arrow
        // keys, Home, End and clipboard shortcuts.
        if (!editable() || keyCode != 259) {
            return false;
        }
        String next = cursorPos == 0 ? value : value.substring(0, cursorPos - 1) + value.substring(cursorPos);
        if (filter.test(next)) {
            value = next;
            m_94196_(cursorPos - 1);
        }
        return true;
    }

    /** charTyped: inserts printable characters (not §) at the cursor. */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!editable()) {
            return false;
        }
        if (codePoint < ' ' || codePoint == 127 || codePoint == '§') {
            return false;
        }
        String next = value.substring(0, cursorPos) + codePoint + value.substring(cursorPos);
        if (next.length() <= maxLength && filter.test(next)) {
            value = next;
            m_94196_(cursorPos + 1);
        }
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        guiGraphics.m_280509_(x, y, x + f_93618_, y + f_93619_, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        // No cursor or selection highlight is drawn, unlike in the game.
        guiGraphics.m_280056_(font, value, x + 4, y + (f_93619_ - 8) / 2, 0xE0E0E0, true);
    }
}
