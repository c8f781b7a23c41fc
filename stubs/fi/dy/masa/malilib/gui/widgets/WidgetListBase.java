// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetListBase: a scrolling list of row
// widgets. initGui takes getAllEntries() in their order (the project sets no filter and turns
// sorting off) and stacks the rows with the heights from getBrowserEntryHeightFor. The
// scrollbar's value is a pixel offset; only rows that fit wholly in the view get a widget, and the
// widgets are rebuilt whenever that offset changes.
// Nothing is ever selected (every caller passes no selection listener), so rows render with
// selected = false.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.GuiScrollBar;
import fi.dy.masa.malilib.gui.interfaces.ISelectionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;

public abstract class WidgetListBase<TYPE, WIDGET extends WidgetListEntryBase<TYPE>> extends WidgetBase {
    private static final int SCROLLBAR_WIDTH = 4;

    protected final List<TYPE> listContents = new ArrayList<>();
    protected final List<WIDGET> listWidgets = new ArrayList<>();
    protected int browserEntryHeight = 22;
    protected int browserEntryWidth;
    protected int browserPaddingX = 2;
    protected int browserPaddingY = 4;
    protected boolean allowMultiSelection;
    protected boolean shouldSortList;
    private final GuiScrollBar scrollBar = new GuiScrollBar();
    private int contentHeight;
    private int layoutScroll = -1;

    public WidgetListBase(int x, int y, int width, int height, ISelectionListener<TYPE> selectionListener) {
        // The selection listener is dropped here; MaLiLib's list keeps it and tells it when an
        // entry is selected.
        super(x, y, width, height);
    }

    protected abstract Collection<TYPE> getAllEntries();

    protected abstract WIDGET createListEntryWidget(int x, int y, int listIndex, boolean isOdd, TYPE entry);

    protected int getBrowserEntryHeightFor(TYPE entry) {
        return browserEntryHeight;
    }

    /** Search strings of a row; no filter is ever set, so nothing here asks for them. */
    protected List<String> getEntryStringsForFilter(TYPE entry) {
        return List.of();
    }

    public void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public GuiScrollBar getScrollbar() {
        return scrollBar;
    }

    public void initGui() {
        listContents.clear();
        listContents.addAll(getAllEntries());
        contentHeight = 0;
        for (TYPE entry : listContents) {
            contentHeight += getBrowserEntryHeightFor(entry);
        }
        scrollBar.setMaxValue(contentHeight - getViewHeight());
        reCreateListEntryWidgets();
    }

    private int getViewHeight() {
        return getHeight() - browserPaddingY * 2;
    }

    /** Builds the widgets of the rows that fit wholly in the view at the current scroll offset. */
    protected void reCreateListEntryWidgets() {
        listWidgets.clear();
        browserEntryWidth = getWidth() - browserPaddingX * 2;
        int scroll = scrollBar.getValue();
        int viewTop = getY() + browserPaddingY;
        int viewHeight = getViewHeight();
        int offset = 0;
        for (int i = 0; i < listContents.size(); i++) {
            TYPE entry = listContents.get(i);
            int h = getBrowserEntryHeightFor(entry);
            if (offset >= scroll && offset + h <= scroll + viewHeight) {
                listWidgets.add(createListEntryWidget(getX() + browserPaddingX, viewTop + offset - scroll, i, i % 2 == 1, entry));
            }
            offset += h;
        }
        layoutScroll = scroll;
    }

    private void syncWithScrollbar() {
        if (layoutScroll != scrollBar.getValue()) {
            reCreateListEntryWidgets();
        }
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        syncWithScrollbar();
        WIDGET target = null;
        for (WIDGET widget : listWidgets) {
            if (widget.isMouseOver(mouseX, mouseY)) {
                target = widget;
            } else {
                widget.unfocusTextFields();
            }
        }
        return target != null && target.onMouseClicked(mouseX, mouseY, mouseButton);
    }

    /** Scrolls by one default row height per wheel step while the pointer is over the list. */
    public boolean onMouseScrolled(int mouseX, int mouseY, double delta) {
        if (!isMouseOver(mouseX, mouseY) || scrollBar.getMaxValue() <= 0) {
            return false;
        }
        // One default row height in pixels per wheel step, while MaLiLib's scrollbar moves by
        // whole entries.
        scrollBar.offsetValue((int) Math.round(-delta * browserEntryHeight));
        syncWithScrollbar();
        return true;
    }

    @Override
    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        for (WIDGET widget : listWidgets) {
            if (widget.onKeyTyped(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCharTyped(char c, int modifiers) {
        for (WIDGET widget : listWidgets) {
            if (widget.onCharTyped(c, modifiers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics guiGraphics) {
        syncWithScrollbar();
        for (WIDGET widget : listWidgets) {
            widget.render(mouseX, mouseY, false, guiGraphics);
        }
        scrollBar.render(getX() + getWidth() - SCROLLBAR_WIDTH, getY() + browserPaddingY, SCROLLBAR_WIDTH,
            getViewHeight(), contentHeight, guiGraphics);
    }
}
