package com.selladex.dlc_manager.client.screen

/**
 * Adds only the entry factory; rows, heights and the screen come from DlcServerListWidget.
 */
internal class DlcServerItemListWidget(
    x: Int,
    y: Int,
    private val screen: DlcServerMaLiLibScreen,
    width: Int,
    height: Int,
    rows: List<DlcServerListRow>
) : DlcServerListWidget(x, y, width, height, rows, screen) {
    override fun createListEntryWidget(
        x: Int,
        y: Int,
        listIndex: Int,
        isOdd: Boolean,
        entry: DlcServerListRow
    ): DlcServerListEntry {
        // Uses the per-row height so headers are built shorter than items.
        // Passes the non-null screen held here to each entry.
        return DlcServerListEntry(x, y, this.browserEntryWidth, getBrowserEntryHeightFor(entry), isOdd, entry, listIndex, this.screen)
    }
}
