package com.selladex.dlc_manager.client.required

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

/**
 * The pack author's texts under the titles of the required screens, from `<dlcRoot>/required.dc`
 * (the sidecar of the required folder): section `[download]` for the download prompt and
 * `[manage]` for the required manager, each by language (`en_us = "..."`, `\n` for line breaks).
 * Both resolve in the game's language, then English, then any.
 */
class DlcRequiredNotice private constructor(
    private val download: Map<String, String>,
    private val manage: Map<String, String>
) {
    /**
     * Reads the game's language on each call, so a language switch after load still picks the
     * matching text.
     */
    fun resolveDownloadDesc(): String? = DlcDcConfigIO.localize(download, CrossPlatformRuntime.languageCode())

    fun resolveManageDesc(): String? = DlcDcConfigIO.localize(manage, CrossPlatformRuntime.languageCode())

    companion object {
        @JvmStatic
        fun load(): DlcRequiredNotice {
            // The file name is the required folder's name plus ".dc", so renaming
            // DlcRequiredLoader.FOLDER moves the sidecar with it.
            val file = DlcPaths.dlcRoot().resolve(DlcRequiredLoader.FOLDER + ".dc")
            val config = DlcDcConfigIO.read(file, DlcDcConfigIO.Layout.GENERIC)
            return DlcRequiredNotice(DlcDcConfigIO.localized(config, "download"), DlcDcConfigIO.localized(config, "manage"))
        }
    }
}
