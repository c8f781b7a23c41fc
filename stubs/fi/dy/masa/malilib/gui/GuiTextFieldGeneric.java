// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.GuiTextFieldGeneric: Minecraft's EditBox with
// MaLiLib's argument order and no label.
package fi.dy.masa.malilib.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class GuiTextFieldGeneric extends EditBox {
    public GuiTextFieldGeneric(int x, int y, int width, int height, Font font) {
        super(font, x, y, width, height, Component.m_237119_());
    }
}
