// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetConfigOptionBase: a config row whose
// text field edits stay pending until the list applies them.
package fi.dy.masa.malilib.gui.widgets;

public abstract class WidgetConfigOptionBase<TYPE> extends WidgetListEntryBase<TYPE> {
    protected int maxTextfieldTextLength = 256;

    public WidgetConfigOptionBase(int x, int y, int width, int height, TYPE entry, int listIndex) {
        super(x, y, width, height, entry, listIndex);
    }

    /** True while the row's text field holds text not yet written to its config. */
    abstract boolean hasPendingModifications();

    /** Writes the text field's pending text to the config. */
    abstract void applyNewValueToConfig();
}
