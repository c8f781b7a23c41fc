// Stand-in for MaLiLib's fi.dy.masa.malilib.config.gui.GuiModConfigs: a config screen over a fixed
// list of config wrappers, titled with the translated title key. The mod id and the title
// hierarchy flag change nothing here.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.util.StringUtils;
import java.util.List;

public class GuiModConfigs extends GuiConfigsBase {
    private final List<ConfigOptionWrapper> configs;

    public GuiModConfigs(String modId, List<ConfigOptionWrapper> configs, boolean useTitleHierarchy, String titleKey) {
        super(10, 50);
        this.configs = configs;
        setTitle(StringUtils.translate(titleKey));
    }

    @Override
    public List<ConfigOptionWrapper> getConfigs() {
        return configs;
    }
}
