package com.selladex.dlc_manager.client.screen

internal class DlcServerMaLiLibScreenCreateListWidget1(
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
        val h: Int = getBrowserEntryHeightFor(entry)
        // Passes the non-null screen held here to each entry.
        return DlcServerListEntry(x, y, this.browserEntryWidth, h, isOdd, entry, listIndex, this.screen)
    }
}
