// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a value with a cursor, a
// max length and a filter; typing and editing keys work while it is focused.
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

    private void insert(String text) {
        int at = Mth.m_14045_(cursorPos, 0, value.length());
        String next = value.substring(0, at) + text + value.substring(at);
        if (next.length() > maxLength || !filter.test(next)) {
            return;
        }
        value = next;
        m_94196_(at + text.length());
    }

    private void delete(int from, int to) {
        if (from < 0 || to > value.length() || from >= to) {
            return;
        }
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) {
            return;
        }
        value = next;
        m_94196_(from);
    }

    /** keyPressed: backspace, delete, left, right, home, end. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!editable()) {
            return false;
        }
        int at = Mth.m_14045_(cursorPos, 0, value.length());
        switch (keyCode) {
            case 259 -> delete(at - 1, at);
            case 261 -> delete(at, at + 1);
            case 263 -> m_94196_(at - 1);
            case 262 -> m_94196_(at + 1);
            case 268 -> m_94196_(0);
            case 269 -> m_94196_(value.length());
            default -> {
                return false;
            }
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
        insert(String.valueOf(codePoint));
        return true;
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        int offset = (int) ((mouseX - m_252754_() - 4) / Math.max(1, font.m_92895_("a")));
        m_94196_(offset);
    }

    @Override
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        guiGraphics.m_280509_(x, y, x + f_93618_, y + f_93619_, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        guiGraphics.m_280056_(font, value, x + 4, y + (f_93619_ - 8) / 2, 0xE0E0E0, true);
    }
}
