package com.selladex.dlc_manager.client.update

import java.nio.file.Path

/**
 * What the update manager shows for a DLC root: applied history, installed versions, the rollback
 * marker and the pending updates. The server API can answer with the same data.
 */
object DlcUpdateRuntime {

    class Snapshot(
        val history: List<DlcUpdateMeta>?,
        val baseVersion: String?,
        val currentVersion: String?,
        val rollbackFrom: String?,
        val rolledBackMode: Boolean,
        val updateCheck: DlcUpdateService.UpdateCheckResult?
    )

    @JvmStatic
    fun loadClientSnapshot(dlcRoot: Path): Snapshot {
        val version = DlcUpdateVersion.load(dlcRoot)
        val base = DlcUpdateService.safeVersion(version.base)
        val dlc = DlcUpdateService.safeVersion(version.dlc)
        val rollbackFrom = DlcUpdateService.loadRollbackFrom(dlcRoot)
        /**
         * The versions go through safeVersion first, so a blank version.json compares as
         * 1.0.0+1.0.0 when the rollback marker is tested.
         */
        return Snapshot(
            DlcUpdateService.loadHistory(dlcRoot),
            base,
            dlc,
            rollbackFrom,
            DlcUpdateService.isRollbackMarkerActive(rollbackFrom, base, dlc),
            DlcUpdateService.check(dlcRoot, false)
        )
    }
}
