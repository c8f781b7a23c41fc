/*
 * Describes one row of the server browser list: a group header, a path header or an item row. Rows
 * are made only through the three factory methods, and each method fills the fields its kind uses
 * and leaves the rest null or false.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerItem
import com.selladex.dlc_manager.core.DlcType

class DlcServerListRow private constructor(
    val type: RowType,
    val label: String?,
    val groupType: DlcType?,
    val item: DlcServerItem?,
    val items: List<DlcServerItem>?,
    @get:JvmName("isRootPath")
    val rootPath: Boolean,
    @get:JvmName("shouldHideTopSeparator")
    val hideTopSeparator: Boolean
) {
    enum class RowType {
        GROUP_HEADER,
        PATH_HEADER,
        ITEM
    }

    companion object {
        @JvmStatic
        fun groupHeader(type: DlcType?): DlcServerListRow {
            return DlcServerListRow(RowType.GROUP_HEADER, null, type, null, null, false, false)
        }

        /**
         * Only path headers carry a label, an item list and the two flags. Java sees those two
         * flags through the getter names isRootPath and shouldHideTopSeparator.
         */
        @JvmStatic
        fun pathHeader(
            label: String?,
            items: List<DlcServerItem>?,
            rootPath: Boolean,
            hideTopSeparator: Boolean
        ): DlcServerListRow {
            return DlcServerListRow(RowType.PATH_HEADER, label, null, null, items, rootPath, hideTopSeparator)
        }

        @JvmStatic
        fun item(item: DlcServerItem?): DlcServerListRow {
            return DlcServerListRow(RowType.ITEM, null, null, item, null, false, false)
        }
    }
}
