package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.core.DlcDcConfigIO
import java.nio.file.Files
import java.nio.file.Path

/**
 * The pack order, `<configDir>/dlc_manager/order.dc`, top of the list first:
 *
 *     [pack]
 *     order = [
 *       "example.zip#example@1.2.0",
 *       ...
 *     ]
 *
 * The pack manager installs from the bottom up, so where packs share a file the higher one wins.
 */
object DlcPackOrder {
    /** Null when the file is missing or unreadable, so the caller keeps its scan order. */
    @JvmStatic
    fun load(path: Path): List<String>? {
        if (!Files.isRegularFile(path)) return null
        return try {
            // A file without a [pack] section counts as unreadable; one without an order list
            // gives an empty list, not null.
            val section = DlcDcConfigIO.getObjectIgnoreCase(DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC), "pack") ?: return null
            DlcPackMeta.readStrings(DlcDcConfigIO.getIgnoreCase(section, "order"))
        } catch (_: Exception) {
            null
        }
    }

    @JvmStatic
    fun save(path: Path, order: List<String>) {
        // The whole file is replaced, atomically, through writeDc.
        DlcPackMeta.writeDc(path, "pack", mapOf("order" to order))
    }
}
