// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.GuiBase: a Minecraft screen with MaLiLib buttons.
// Each init calls initGui, which clears the buttons (callers rebuild a screen through initGui); a click on an enabled button under the pointer
// calls its listener; rendering draws the contents, the title (config screens only) and the
// buttons; closing goes back to the parent screen.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class GuiBase extends Screen {
    protected Minecraft mc = Minecraft.m_91087_();
    protected Font textRenderer = mc.f_91062_;
    private final List<ButtonBase> buttons = new ArrayList<>();
    private final List<IButtonActionListener> buttonListeners = new ArrayList<>();
    private Screen parentScreen;
    private String titleString = "";

    protected GuiBase() {
        super(Component.m_237119_());
    }

    public void setParent(Screen parent) {
        this.parentScreen = parent;
    }

    public Screen getParent() {
        return parentScreen;
    }

    public void setTitle(String title) {
        this.titleString = title == null ? "" : title;
    }

    public String getTitleString() {
        return titleString;
    }

    /** Builds the screen's widgets; runs on every init. */
    public void initGui() {
        clearButtons();
    }

    public void closeGui(boolean showParent) {
        mc.m_91152_(showParent ? parentScreen : null);
    }

    protected void drawContents(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
    }

    /** Title hook of the config screens (GuiConfigsBase.drawTitle); other screens draw their own. */
    void drawTitleIfAny(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
    }

    public <T extends ButtonBase> T addButton(T button, IButtonActionListener listener) {
        buttons.add(button);
        buttonListeners.add(listener);
        return button;
    }

    public void clearButtons() {
        buttons.clear();
        buttonListeners.clear();
    }

    public int getStringWidth(String text) {
        return textRenderer.m_92895_(text);
    }

    public void drawString(GuiGraphics guiGraphics, String text, int x, int y, int color) {
        guiGraphics.m_280056_(textRenderer, text, x, y, color, false);
    }

    @Override
    protected void init() {
        initGui();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        drawContents(guiGraphics, mouseX, mouseY, partialTick);
        drawTitleIfAny(guiGraphics, mouseX, mouseY, partialTick);
        for (ButtonBase button : new ArrayList<>(buttons)) {
            button.render(mouseX, mouseY, false, guiGraphics);
        }
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
        int x = (int) mouseX;
        int y = (int) mouseY;
        // A listener may rebuild the buttons, so the click works on a copy.
        List<ButtonBase> current = new ArrayList<>(buttons);
        List<IButtonActionListener> listeners = new ArrayList<>(buttonListeners);
        for (int i = 0; i < current.size(); i++) {
            ButtonBase button = current.get(i);
            if (button.isEnabled() && button.isMouseOver(x, y) && button.onMouseClicked(x, y, mouseButton)) {
                if (listeners.get(i) != null) {
                    listeners.get(i).actionPerformedWithButton(button, mouseButton);
                }
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, mouseButton);
    }

    @Override
    public void onClose() {
        closeGui(true);
    }
}
