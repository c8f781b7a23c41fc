package com.selladex.dlc_manager.client.update

import java.nio.file.Path

/**
 * The installed DLC version, kept as JSON in `<dlcRoot>/version.json`: `base` and `dlc` are the
 * installed versions (blank means 1.0.0 to every reader), `modpack` names the modpack the DLC
 * belongs to (matched against pack rules; written by whoever ships the modpack), and
 * `changelogShown` is the "base+dlc" marker of the last changelog shown. A missing or unreadable
 * file loads as empty fields.
 */
class DlcUpdateVersion {
    /**
     * Null and blank both load here. Readers turn them into 1.0.0 through safeVersion.
     */
    var base: String? = null
    var dlc: String? = null
    var modpack: String? = null
    var changelogShown: String? = null

    /**
     * A failed write is logged, not thrown, so the caller cannot tell it failed.
     */
    fun save(dlcRoot: Path) {
        DlcUpdateService.writeJson(dlcRoot.resolve(FILE_NAME), this)
    }

    companion object {
        private const val FILE_NAME = "version.json"

        @JvmStatic
        fun load(dlcRoot: Path?): DlcUpdateVersion {
            // A null root gives empty fields, the same as a missing file.
            if (dlcRoot == null) return DlcUpdateVersion()
            return DlcUpdateService.readJson<DlcUpdateVersion>(dlcRoot.resolve(FILE_NAME), DlcUpdateVersion::class.java)
                ?: DlcUpdateVersion()
        }
    }
}
