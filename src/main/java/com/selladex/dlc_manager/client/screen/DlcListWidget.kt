package com.selladex.dlc_manager.client.screen

import fi.dy.masa.malilib.gui.widgets.WidgetListBase

/**
 * 22 leaves 4 px beside the 18 px buttons of item and redirect rows.
 */
private const val ROW_HEIGHT = 22
/**
 * Used by all three header types.
 */
private const val HEADER_ROW_HEIGHT = 16

/**
 * The local manager's list, built over the screen's own rows list, which the screen refills before
 * each initGui.
 */
class DlcListWidget(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val rows: List<DlcListRow>
) : WidgetListBase<DlcListRow, DlcListEntry>(x, y, width, height, null) {

    init {
        this.browserEntryHeight = ROW_HEIGHT
        this.allowMultiSelection = false
        // Rows are already ordered with headers above their items.
        this.shouldSortList = false
        this.browserPaddingX = 4
        this.browserPaddingY = 0
    }

    /**
     * No copy is taken, so rows the screen refills before initGui appear without a new widget.
     */
    override fun getAllEntries(): Collection<DlcListRow> = rows

    override fun createListEntryWidget(x: Int, y: Int, listIndex: Int, isOdd: Boolean, entry: DlcListRow): DlcListEntry =
        DlcListEntry(x, y, this.browserEntryWidth, getBrowserEntryHeightFor(entry), isOdd, entry, listIndex)

    /**
     * A null entry gets the item height.
     */
    override fun getBrowserEntryHeightFor(entry: DlcListRow?): Int {
        // Item and redirect rows hold 18 px buttons; the three header types are shorter.
        return when (entry?.type) {
            DlcListRow.RowType.GROUP_HEADER, DlcListRow.RowType.PATH_HEADER, DlcListRow.RowType.REDIRECT_HEADER -> HEADER_ROW_HEIGHT
            else -> ROW_HEIGHT
        }
    }
}
