/*
 * Feeds a fixed list of rows into a malilib list widget and builds one entry widget per row, sized
 * by the row's kind. Sorting and multi-selection are switched off, so rows keep the given order
 * and only one can be selected. Only item rows supply text for the filter.
 */
package com.selladex.dlc_manager.client.screen

import fi.dy.masa.malilib.gui.widgets.WidgetListBase

/**
 * Height of an item row. Both header kinds use the shorter 16 below.
 */
private const val ROW_HEIGHT = 22
private const val HEADER_ROW_HEIGHT = 16

open class DlcServerListWidget (
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    rows: List<DlcServerListRow>,
    private val screen: DlcServerMaLiLibScreen?
) : WidgetListBase<DlcServerListRow, DlcServerListEntry>(
    x,
    y,
    width,
    height,
    null
) {
    private val rows: List<DlcServerListRow> = rows

    init {
        this.browserEntryHeight = ROW_HEIGHT
        this.allowMultiSelection = false
        this.shouldSortList = false
        this.browserPaddingX = 4
        this.browserPaddingY = 0
    }

    override fun getAllEntries(): Collection<DlcServerListRow> {
        return rows
    }

    override fun createListEntryWidget(
        x: Int,
        y: Int,
        listIndex: Int,
        isOdd: Boolean,
        entry: DlcServerListRow
    ): DlcServerListEntry {
        // Passes each entry the screen, which may be null in this class.
        return DlcServerListEntry(x, y, this.browserEntryWidth, getBrowserEntryHeightFor(entry), isOdd, entry, listIndex, this.screen)
    }

    override fun getBrowserEntryHeightFor(entry: DlcServerListRow?): Int {
        // Group and path headers use a shorter row than items.
        if (entry == null) {
            // A null entry gets the item height of 22.
            return ROW_HEIGHT
        }
        if (entry.type == DlcServerListRow.RowType.GROUP_HEADER || entry.type == DlcServerListRow.RowType.PATH_HEADER) {
            return HEADER_ROW_HEIGHT
        }
        return ROW_HEIGHT
    }

    override fun getEntryStringsForFilter(entry: DlcServerListRow): List<String?> {
        // Header rows, and item rows without an item, give no strings to match the filter text
        // against.
        if (entry.type == DlcServerListRow.RowType.ITEM && entry.item != null) {
            return DlcServerListEntry.Companion.getFilterStrings(entry.item)
        }
        return emptyList()
    }
}
