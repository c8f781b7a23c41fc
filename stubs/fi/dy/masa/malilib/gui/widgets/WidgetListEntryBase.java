// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase: one row of a
// WidgetListBase, showing one entry.
package fi.dy.masa.malilib.gui.widgets;

public abstract class WidgetListEntryBase<TYPE> extends WidgetContainer {
    protected final TYPE entry;
    protected final int listIndex;

    public WidgetListEntryBase(int x, int y, int width, int height, TYPE entry, int listIndex) {
        super(x, y, width, height);
        this.entry = entry;
        this.listIndex = listIndex;
    }
}
