package com.selladex.dlc_manager.client.required

import java.util.concurrent.ConcurrentHashMap

/**
 * Session state of the required downloads, as DlcRuntimeState is for DLC items: whether each entry
 * was applied when first seen this session (baseline) and what this session changed (overrides).
 * A change is pending, and needs a restart, while its override differs from the baseline.
 */
object DlcRequiredRuntimeState {
    private val baselines = ConcurrentHashMap<String, Boolean>()
    private val overrides = ConcurrentHashMap<String, Boolean>()

    /** Records [current] as the baseline the first time [id] is seen and returns the stored baseline. */
    @JvmStatic
    fun getBaseline(id: String, current: Boolean): Boolean = baselines.putIfAbsent(id, current) ?: current

    @JvmStatic
    fun setOverride(id: String, desired: Boolean) {
        // Setting an override back to its baseline ends the pending state without removing the
        // override.
        overrides[id] = desired
    }

    /** The state this session asked for, or [applied] when it asked for nothing. */
    @JvmStatic
    fun getDesired(id: String, applied: Boolean): Boolean = overrides[id] ?: applied

    @JvmStatic
    fun isPending(id: String, baseline: Boolean): Boolean = overrides[id]?.let { it != baseline } ?: false

    @JvmStatic
    fun hasPendingChanges(): Boolean = overrides.any { (id, desired) -> baselines[id]?.let { it != desired } ?: true }
}
