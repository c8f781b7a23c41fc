// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmScreen: a title, a wrapped
// message and two buttons that call the callback with true (yes) or false (no); Esc means no.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ConfirmScreen extends Screen {
    private final BooleanConsumer callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;
    private List<FormattedCharSequence> lines = List.of();

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        this(callback, title, message, Component.m_237115_("gui.yes"), Component.m_237115_("gui.no"));
    }

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yes;
        this.noButton = no;
    }

    @Override
    protected void init() {
        lines = f_96547_.m_92923_(message, f_96543_ - 50);
        int y = Math.min(f_96544_ / 6 + 96, f_96544_ - 24);
        m_142416_(Button.m_253074_(yesButton, b -> callback.accept(true))
            .m_252987_(f_96543_ / 2 - 155, y, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(noButton, b -> callback.accept(false))
            .m_252987_(f_96543_ / 2 + 5, y, 150, 20).m_253136_());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 70, 0xFFFFFF);
        int y = 90;
        for (FormattedCharSequence line : lines) {
            guiGraphics.m_280364_(f_96547_, line, f_96543_ / 2, y, 0xFFFFFF);
            y += f_96547_.f_92710_;
        }
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /** Esc answers no. */
    @Override
    public void onClose() {
        callback.accept(false);
    }
}
