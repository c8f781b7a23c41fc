package com.selladex.dlc_manager.core

/** How the manager makes applied changes take effect: a restart, or a resource reload where one is enough. */
enum class DlcApplyMode(val labelKey: String) {
    /**
     * Each constant's labelKey is the translation key of its label.
     */
    RESTART_ONLY("dlc_manager.apply_mode.restart_only"),
    TRY_HOT_RELOAD("dlc_manager.apply_mode.try_hot_reload")
}
