/*
 * Holds read-only progress values: overall byte and count totals, plus one Item per entry with its
 * own byte totals and its done and success flags.
 */
package com.selladex.dlc_manager.client.server

/** A snapshot of the server's remote-download job. */
class DlcServerRemoteStatus(
    val finished: Boolean = false,
    val success: Boolean = false,
    val items: List<Item?> = emptyList(),
    val totalBytes: Long = 0L,
    val downloadedBytes: Long = 0L,
    val totalCount: Int = 0,
    val completedCount: Int = 0
) {
    class Item(
        val key: String? = null,
        val done: Boolean = false,
        val success: Boolean = false,
        val totalBytes: Long = 0L,
        val downloadedBytes: Long = 0L
    )
}
