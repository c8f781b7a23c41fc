// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptionsBase: a list of
// config rows that tracks edits. Text field edits stay in the rows until applyPendingModifications
// writes them through setValueFromString (also done before rows are rebuilt, so scrolling or a
// re-init keeps them). The configs are "modified" while a row holds pending text or a config's value
// differs from the one it had when its row was first shown (buttons, sliders and resets write to
// the config at once); clearConfigsModifiedFlag takes the current values as the new start.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.config.IStringRepresentable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

public abstract class WidgetListConfigOptionsBase<TYPE, WIDGET extends WidgetConfigOptionBase<TYPE>> extends WidgetListBase<TYPE, WIDGET> {
    protected int maxLabelWidth;
    protected int configWidth;
    private final Map<IStringRepresentable, String> initialValues = new IdentityHashMap<>();

    public WidgetListConfigOptionsBase(int x, int y, int width, int height, int configWidth) {
        super(x, y, width, height, null);
        this.configWidth = configWidth;
    }

    void rememberInitialValue(IStringRepresentable config) {
        initialValues.putIfAbsent(config, config.getStringValue());
    }

    public boolean wereConfigsModified() {
        for (WIDGET widget : listWidgets) {
            if (widget.hasPendingModifications()) {
                return true;
            }
        }
        for (Map.Entry<IStringRepresentable, String> e : initialValues.entrySet()) {
            if (!Objects.equals(e.getKey().getStringValue(), e.getValue())) {
                return true;
            }
        }
        return false;
    }

    public void applyPendingModifications() {
        for (WIDGET widget : listWidgets) {
            widget.applyNewValueToConfig();
        }
    }

    public void clearConfigsModifiedFlag() {
        initialValues.replaceAll((config, old) -> config.getStringValue());
    }

    @Override
    protected void reCreateListEntryWidgets() {
        applyPendingModifications();
        super.reCreateListEntryWidgets();
    }
}
