// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen: the main-menu buttons,
// labelled by their vanilla translation keys so mods can find them; Quit stops the client.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.m_237113_("Minecraft"));
    }

    @Override
    protected void init() {
        int x = f_96543_ / 2 - 100;
        int y = f_96544_ / 4 + 48;
        // Singleplayer, Multiplayer, Realms and Options do nothing when pressed in this stub,
        // unlike the game, where each of them opens its own screen.
        m_142416_(Button.m_253074_(Component.m_237115_("menu.singleplayer"), b -> { })
            .m_252987_(x, y, 200, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.multiplayer"), b -> { })
            .m_252987_(x, y + 24, 200, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.online"), b -> { })
            .m_252987_(x, y + 48, 200, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.options"), b -> { })
            .m_252987_(x, y + 84, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.quit"), b -> Minecraft.m_91087_().m_91395_())
            .m_252987_(x + 102, y + 84, 98, 20).m_253136_());
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
