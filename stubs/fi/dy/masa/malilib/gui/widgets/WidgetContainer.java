// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetContainer: a widget holding child
// buttons (with their listeners), widgets and text fields. A click goes to the first enabled button
// under the pointer, then to a child widget, then focuses the text field under the pointer; typed
// keys go to the focused text field and its listener.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.interfaces.ITextFieldListener;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;

public abstract class WidgetContainer extends WidgetBase {
    private final List<ButtonBase> buttons = new ArrayList<>();
    private final List<IButtonActionListener> buttonListeners = new ArrayList<>();
    private final List<WidgetBase> subWidgets = new ArrayList<>();
    final List<GuiTextFieldGeneric> textFields = new ArrayList<>();
    private final List<ITextFieldListener<GuiTextFieldGeneric>> textFieldListeners = new ArrayList<>();
    private GuiTextFieldGeneric focusedField;

    public WidgetContainer(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public <T extends ButtonBase> T addButton(T button, IButtonActionListener listener) {
        buttons.add(button);
        buttonListeners.add(listener);
        return button;
    }

    public <T extends WidgetBase> T addWidget(T widget) {
        subWidgets.add(widget);
        return widget;
    }

    public void addTextField(GuiTextFieldGeneric field, ITextFieldListener<GuiTextFieldGeneric> listener) {
        textFields.add(field);
        textFieldListeners.add(listener);
    }

    /** Drops the text focus, for a click that went to another row. */
    void unfocusTextFields() {
        if (focusedField != null) {
            focusedField.m_93692_(false);
            focusedField = null;
        }
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        for (int i = 0; i < buttons.size(); i++) {
            ButtonBase button = buttons.get(i);
            if (button.isEnabled() && button.isMouseOver(mouseX, mouseY)
                    && button.onMouseClicked(mouseX, mouseY, mouseButton)) {
                unfocusTextFields();
                IButtonActionListener listener = buttonListeners.get(i);
                if (listener != null) {
                    listener.actionPerformedWithButton(button, mouseButton);
                }
                return true;
            }
        }
        for (WidgetBase widget : subWidgets) {
            if (widget.isMouseOver(mouseX, mouseY) && widget.onMouseClicked(mouseX, mouseY, mouseButton)) {
                unfocusTextFields();
                return true;
            }
        }
        unfocusTextFields();
        for (GuiTextFieldGeneric field : textFields) {
            if (mouseX >= field.m_252754_() && mouseX < field.m_252754_() + field.m_5711_()
                    && mouseY >= field.m_252907_() && mouseY < field.m_252907_() + field.m_93694_()) {
                field.m_93692_(true);
                focusedField = field;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        GuiTextFieldGeneric field = focusedField;
        if (field == null) {
            return false;
        }
        String before = field.m_94155_();
        boolean used = field.m_7933_(keyCode, scanCode, modifiers);
        notifyIfChanged(field, before);
        return used;
    }

    @Override
    public boolean onCharTyped(char c, int modifiers) {
        GuiTextFieldGeneric field = focusedField;
        if (field == null) {
            return false;
        }
        String before = field.m_94155_();
        boolean used = field.m_5534_(c, modifiers);
        notifyIfChanged(field, before);
        return used;
    }

    private void notifyIfChanged(GuiTextFieldGeneric field, String before) {
        if (!before.equals(field.m_94155_())) {
            ITextFieldListener<GuiTextFieldGeneric> listener = textFieldListeners.get(textFields.indexOf(field));
            if (listener != null) {
                listener.onTextChange(field);
            }
        }
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics guiGraphics) {
        for (WidgetBase widget : subWidgets) {
            widget.render(mouseX, mouseY, false, guiGraphics);
        }
        for (GuiTextFieldGeneric field : textFields) {
            field.m_88315_(guiGraphics, mouseX, mouseY, 0f);
        }
        for (ButtonBase button : buttons) {
            button.render(mouseX, mouseY, false, guiGraphics);
        }
    }
}
