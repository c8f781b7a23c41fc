// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions: lists the config
// wrappers of its parent screen, one WidgetConfigOption each, with the label column as wide as the
// widest label.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.gui.GuiConfigsBase.ConfigOptionWrapper;
import fi.dy.masa.malilib.util.StringUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WidgetListConfigOptions extends WidgetListConfigOptionsBase<ConfigOptionWrapper, WidgetConfigOption> {
    protected final GuiConfigsBase parent;

    /** zLevel and useKeybindSearch change nothing here. */
    public WidgetListConfigOptions(int x, int y, int width, int height, int configWidth, float zLevel,
            boolean useKeybindSearch, GuiConfigsBase parent) {
        // MaLiLib's list also builds a search bar here, a keybind one when useKeybindSearch is
        // set; this stub builds none.
        super(x, y, width, height, configWidth);
        this.parent = parent;
    }

    @Override
    protected Collection<ConfigOptionWrapper> getAllEntries() {
        return parent.getConfigs();
    }

    @Override
    public void initGui() {
        maxLabelWidth = getMaxNameLengthWrapped(new ArrayList<>(getAllEntries()));
        super.initGui();
    }

    protected int getMaxNameLengthWrapped(List<ConfigOptionWrapper> wrappers) {
        int width = 0;
        for (ConfigOptionWrapper wrapper : wrappers) {
            width = Math.max(width, StringUtils.getStringWidth(WidgetConfigOption.getLabel(wrapper.getConfig())));
        }
        return width;
    }

    @Override
    protected WidgetConfigOption createListEntryWidget(int x, int y, int listIndex, boolean isOdd, ConfigOptionWrapper entry) {
        return new WidgetConfigOption(x, y, browserEntryWidth, browserEntryHeight, maxLabelWidth, configWidth, entry,
            listIndex, parent, this);
    }
}
