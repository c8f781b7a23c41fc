package com.selladex.dlc_manager.client.server

/** One row of a server folder listing; [size] is 0 for folders. */
class DlcServerFileEntry(val name: String? = null, val dir: Boolean = false, val size: Long = 0L)
