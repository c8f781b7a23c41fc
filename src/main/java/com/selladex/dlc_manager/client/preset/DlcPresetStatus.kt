package com.selladex.dlc_manager.client.preset

/** OFF: not enabled; ON: enabled with all its items on; PART: enabled, but some of its items are off. */
enum class DlcPresetStatus {
    /**
     * The declared order fixes ordinal() and values(), so reordering changes both.
     */
    ON,
    PART,
    OFF
}
