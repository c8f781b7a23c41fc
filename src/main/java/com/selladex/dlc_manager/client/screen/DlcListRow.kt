package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.remote.DlcRedirectEntry
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcType

/**
 * A row of the local manager list, built only through the factories below, so each type fills
 * just its own fields; the rest stay null or false.
 */
class DlcListRow private constructor(
    val type: RowType,
    val label: String?,
    val groupType: DlcType?,
    val item: DlcItem?,
    val items: List<DlcItem>?,
    val redirectEntry: DlcRedirectEntry?,
    private val rootPath: Boolean,
    private val hideTopSeparator: Boolean
) {
    /**
     * GROUP_HEADER carries groupType, PATH_HEADER label and items, ITEM item, REDIRECT_HEADER
     * label, REDIRECT_ITEM redirectEntry.
     */
    enum class RowType {
        GROUP_HEADER,
        PATH_HEADER,
        ITEM,
        REDIRECT_HEADER,
        REDIRECT_ITEM
    }

    fun isRootPath(): Boolean = rootPath

    fun shouldHideTopSeparator(): Boolean = hideTopSeparator

    companion object {
        @JvmStatic
        fun groupHeader(type: DlcType?): DlcListRow =
            DlcListRow(RowType.GROUP_HEADER, null, type, null, null, null, false, false)

        /**
         * The only factory that sets the two flags; every other row type passes false, so
         * isRootPath and shouldHideTopSeparator are false outside path headers.
         */
        @JvmStatic
        fun pathHeader(label: String?, items: List<DlcItem>?, rootPath: Boolean, hideTopSeparator: Boolean): DlcListRow =
            DlcListRow(RowType.PATH_HEADER, label, null, null, items, null, rootPath, hideTopSeparator)

        @JvmStatic
        fun item(item: DlcItem?): DlcListRow =
            DlcListRow(RowType.ITEM, null, null, item, null, null, false, false)

        @JvmStatic
        fun redirectHeader(label: String?): DlcListRow =
            DlcListRow(RowType.REDIRECT_HEADER, label, null, null, null, null, false, false)

        /**
         * Redirect rows carry only the entry; label, item and items stay null, so readers must
         * check type first.
         */
        @JvmStatic
        fun redirectItem(entry: DlcRedirectEntry?): DlcListRow =
            DlcListRow(RowType.REDIRECT_ITEM, null, null, null, null, entry, false, false)
    }
}
