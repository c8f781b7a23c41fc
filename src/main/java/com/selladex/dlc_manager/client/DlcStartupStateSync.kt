/*
 * Brings the stored per-DLC state in line with what the scanner finds installed, at most once per
 * process. Each scanned item is compared with its stored state: enabled items record their applied
 * targets, stored relative to the game directory where possible, and items found disabled clear a
 * stored enabled state. Stored and found target lists are compared after resolving both against
 * the game directory, and the state is saved only when some entry changed.
 */
package com.selladex.dlc_manager.client

import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcStateConfig
import java.nio.file.Path

/**
 * Once per launch, reconciles `DlcState` with the currently installed DLC targets.
 */
object DlcStartupStateSync {
    /**
     * Set before scanning, so a later call does nothing even if the first scan threw.
     */
    private var syncedThisLaunch = false

    @JvmStatic
    @Synchronized
    fun syncOnStartup() {
        if (syncedThisLaunch) return
        syncedThisLaunch = true

        var changed = false
        val groupedDiscovered = DlcScanner().scan(true)

        for (entries in groupedDiscovered.values) {
            if (entries.isNullOrEmpty()) continue
            for (item in entries) {
                if (item == null) continue

                val existing = DlcStateConfig.getState(item.id)
                if (item.isEnabled) {
                    // Targets inside the game directory are stored relative, e.g.
                    // <gameDir>/mods/a.jar becomes "mods/a.jar"; paths outside it stay absolute.
                    val installedTargets = item.appliedTargets.mapNotNull { it.toStoredPath() }
                        .filter { it.isNotBlank() }
                    val unchanged = existing != null &&
                        existing.enabled &&
                        sameTargets(existing.appliedTargets, installedTargets)
                    if (!unchanged) {
                        DlcStateConfig.setState(
                            item.id,
                            DlcStateConfig.DlcState().apply {
                                enabled = true
                                appliedTargets = installedTargets
                            }
                        )
                        changed = true
                    }
                } else if (existing != null && existing.enabled) {
                    DlcStateConfig.setState(
                        item.id,
                        DlcStateConfig.DlcState().apply {
                            enabled = false
                            appliedTargets = emptyList()
                        }
                    )
                    changed = true
                }
            }
        }

        if (changed) {
            DlcStateConfig.save()
        }
    }

    /**
     * Order matters: the same targets in a different order count as changed and get rewritten. A
     * null list counts as empty.
     */
    private fun sameTargets(left: List<String>?, right: List<String>?): Boolean {
        val l = left ?: emptyList()
        val r = right ?: emptyList()
        if (l.size != r.size) return false
        for (i in l.indices) {
            if (normalize(l[i]) != normalize(r[i])) return false
        }
        return true
    }

    /**
     * Resolves relative entries against the game directory, so "mods/a.jar" and the absolute path
     * to the same file compare equal. Text that cannot be parsed as a path is compared as written.
     */
    private fun normalize(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        val parsed = DlcPaths.parsePathLenient(raw) ?: return raw
        return if (parsed.isAbsolute) parsed.normalize().toString()
        else DlcPaths.gameDir().resolve(parsed).normalize().toString()
    }

    private fun Path?.toStoredPath(): String? {
        if (this == null) return null
        val gameDir = DlcPaths.gameDir().toAbsolutePath().normalize()
        val normalized = toAbsolutePath().normalize()
        return if (normalized.startsWith(gameDir)) gameDir.relativize(normalized).toString() else normalized.toString()
    }
}
