package com.selladex.dlc_manager.client.server

import com.selladex.dlc_manager.client.update.DlcUpdateMeta

/** The server's update manager data: what its own update manager would show, plus its release sources. */
class DlcServerUpdateState(
    val baseVersion: String? = null,
    val dlcVersion: String? = null,
    val updateGitRepo: String? = null,
    val modpackUrl: String? = null,
    /** The "base+dlc" marker of the version a rollback started from. */
    val rollbackFrom: String? = null,
    val history: List<DlcUpdateMeta?>? = null,
    /** The pending update steps, in apply order. */
    val updates: List<DlcUpdateMeta?>? = null
)
