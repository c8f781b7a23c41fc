// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.GuiConfigsBase: a list screen of config rows
// (WidgetListConfigOptions by default) with a title, a browser area and a value column width.
// drawTitle and getBrowserWidth/getBrowserHeight are declared here rather than on GuiBase or
// GuiListBase, because the project's other list screens declare their own methods of those names.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.gui.interfaces.IKeybindConfigGui;
import fi.dy.masa.malilib.gui.widgets.WidgetConfigOption;
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;

public abstract class GuiConfigsBase extends GuiListBase<GuiConfigsBase.ConfigOptionWrapper, WidgetConfigOption, WidgetListConfigOptions>
        implements IKeybindConfigGui {
    private int configWidth = 204;

    protected GuiConfigsBase(int listX, int listY) {
        super(listX, listY);
    }

    /** The rows of the list. */
    public abstract List<ConfigOptionWrapper> getConfigs();

    protected int getBrowserWidth() {
        return f_96543_ - 20;
    }

    protected int getBrowserHeight() {
        return f_96544_ - 80;
    }

    public int getConfigWidth() {
        return configWidth;
    }

    public void setConfigWidth(int configWidth) {
        this.configWidth = configWidth;
    }

    public boolean useKeybindSearch() {
        return false;
    }

    protected void drawTitle(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        drawString(guiGraphics, getTitleString(), 10, 10, 0xFFFFFFFF);
    }

    @Override
    void drawTitleIfAny(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        drawTitle(guiGraphics, mouseX, mouseY, partialTicks);
    }

    @Override
    protected WidgetListConfigOptions createListWidget(int listX, int listY) {
        return new WidgetListConfigOptions(listX, listY, getBrowserWidth(), getBrowserHeight(), getConfigWidth(), 0f,
            useKeybindSearch(), this);
    }

    public static class ConfigOptionWrapper {
        private final IConfigBase config;

        public ConfigOptionWrapper(IConfigBase config) {
            this.config = config;
        }

        public IConfigBase getConfig() {
            return config;
        }

        public static List<ConfigOptionWrapper> createFor(Collection<? extends IConfigBase> configs) {
            List<ConfigOptionWrapper> wrappers = new ArrayList<>();
            for (IConfigBase config : configs) {
                wrappers.add(new ConfigOptionWrapper(config));
            }
            return wrappers;
        }
    }
}
