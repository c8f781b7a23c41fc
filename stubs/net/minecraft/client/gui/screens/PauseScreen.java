// Stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen: the in-game menu buttons,
// labelled by their vanilla translation keys; Disconnect leaves the world for the title screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    /** The host always opens the full menu. */
    public PauseScreen(boolean showPauseMenu) {
        // The flag is ignored, whereas the game's PauseScreen builds no buttons when it is false.
        super(Component.m_237113_("Game Menu"));
    }

    @Override
    protected void init() {
        int x = f_96543_ / 2 - 102;
        int y = f_96544_ / 4 + 8;
        m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToGame"), b -> Minecraft.m_91087_().m_91152_(null))
            .m_252987_(x, y, 204, 20).m_253136_());
        // These four do nothing here, unlike in the game.
        m_142416_(Button.m_253074_(Component.m_237115_("menu.sendFeedback"), b -> { })
            .m_252987_(x, y + 24, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.reportBugs"), b -> { })
            .m_252987_(x + 106, y + 24, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.options"), b -> { })
            .m_252987_(x, y + 48, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.mods"), b -> { })
            .m_252987_(x + 106, y + 48, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.disconnect"), b -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.setPlayer(null, null);
            mc.m_91152_(new TitleScreen());
        }).m_252987_(x, y + 96, 204, 20).m_253136_());
    }
}
