package com.selladex.dlc_manager.client.update

/**
 * Turns pending updates, the applied history and the mod's own update history into the update
 * manager's rows: pending steps first (UPDATE), then applied steps newest first (ROLLBACK to the
 * version the step started from, or REUPDATE once rolled back), then the mod's own updates, the
 * newest of which can be rolled back. Hidden packages get no row, and a pending step that was
 * rolled back is shown once, as its REUPDATE row.
 */
object DlcUpdateRowPlanner {

    enum class Action { NONE, ROLLBACK, MANAGER_ROLLBACK, REUPDATE, UPDATE }

    enum class Type { UPDATE, MANAGER }

    class Row(
        val meta: DlcUpdateMeta,
        val action: Action,
        val type: Type,
        val rollbackTarget: String?,
        val displayOldVersion: String,
        val displayNewVersion: String
    ) {
        /** The DLC versions of the step, as the server API's apply call takes them. */
        val oldVersion: String? get() = DlcUpdateService.safeVersion(meta.dlcOld)
        /**
         * A blank dlcNew means the DLC part did not change, so the new version is the old one.
         */
        val newVersion: String? get() = DlcUpdateService.safeVersion(meta.dlcNew.ifBlank { meta.dlcOld })
    }

    class Plan(val rows: List<Row>, val hasVisibleUpdates: Boolean)

    @JvmStatic
    fun planClientRows(
        history: List<DlcUpdateMeta?>?,
        selfHistory: List<DlcUpdateMeta?>?,
        updateCheck: DlcUpdateService.UpdateCheckResult?,
        rolledBackMode: Boolean,
        base: String?,
        dlc: String?
    ): Plan = plan(history, updateCheck?.updates?.map { it.toMeta() }, selfHistory, rolledBackMode)

    /**
     * No history of the mod's own updates is passed, so server plans have no MANAGER rows.
     */
    @JvmStatic
    fun planServerRows(
        history: List<DlcUpdateMeta?>?,
        updates: List<DlcUpdateMeta?>?,
        rolledBackMode: Boolean,
        base: String,
        dlc: String
    ): Plan = plan(history, updates, null, rolledBackMode)

    private fun plan(
        history: List<DlcUpdateMeta?>?,
        updates: List<DlcUpdateMeta?>?,
        selfHistory: List<DlcUpdateMeta?>?,
        rolledBackMode: Boolean
    ): Plan {
        val applied = history?.filterNotNull().orEmpty()
        // A pending step matching one of these by sameStep is shown only through its history row.
        val rolledBack = applied.filter { it.rolledBack }
        val rows = ArrayList<Row>()
        for (meta in updates?.filterNotNull().orEmpty()) {
            if (meta.hidden || rolledBack.any { it.sameStep(meta) }) continue
            rows.add(row(meta, Action.UPDATE, Type.UPDATE, null))
        }
        // Reversed so the newest applied step comes first.
        for (meta in applied.asReversed()) {
            val action = when {
                !meta.rolledBack -> Action.ROLLBACK
                // Outside rolledBackMode a rolled-back step is listed with no action.
                rolledBackMode -> Action.REUPDATE
                else -> Action.NONE
            }
            // A rollback returns to the marker the step started from, e.g. 1.0.0+1.0 for a step to
            // 1.0.0+1.1.
            rows.add(row(meta, action, Type.UPDATE, if (action == Action.ROLLBACK) meta.sourceMarker() else null))
        }
        // Taken before the mod's own rows are added, so those rows never make updates visible.
        val visible = rows.any { it.action == Action.UPDATE || it.action == Action.REUPDATE }
        // The mod's own rollback goes to the version before its latest update only.
        for ((index, meta) in selfHistory?.filterNotNull().orEmpty().asReversed().withIndex()) {
            // Index 0 of the reversed list is the newest of the mod's own updates.
            val latest = index == 0
            // Its target is dlcOld alone, not a base+dlc marker like the ROLLBACK rows.
            rows.add(
                row(
                    meta,
                    if (latest) Action.MANAGER_ROLLBACK else Action.NONE,
                    Type.MANAGER,
                    if (latest) meta.dlcOld else null
                )
            )
        }
        return Plan(rows, visible)
    }

    private fun row(meta: DlcUpdateMeta, action: Action, type: Type, rollbackTarget: String?): Row =
        Row(meta, action, type, rollbackTarget, meta.sourceMarker(), meta.targetMarker())
}
