package com.selladex.dlc_manager.client.remote

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import java.nio.file.Path

/**
 * The link rows a DLC root declares: one `<root>/redirect/<name>.dc` per link, in file-name order,
 * with the sidecar keys (top level or `[basic]`) `redirectUrl`, `name` (default: the file's base
 * name), `hidden` and `languages` (codes it is shown for, default all), and the sections
 * `[DisplayName]`, `[tips]` and `[notice]` (shown before leaving the game) by language.
 */
object DlcRedirectLoader {
    @JvmStatic
    fun load(root: Path): List<DlcRedirectEntry> {
        return DlcDcConfigIO.configFiles(root.resolve("redirect")).mapNotNull { path ->
            val config = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC) ?: return@mapNotNull null
            DlcRedirectEntry(
                DlcDcConfigIO.text(config, "redirectUrl"),
                DlcDcConfigIO.flag(config, "hidden", false),
                DlcDcConfigIO.strings(config, "languages").mapNotNull { DlcDcConfigIO.normalizeLangKey(it) }.toSet(),
                DlcDcConfigIO.text(config, "name") ?: DlcDcFormatUtil.stripConfigExtension(path.fileName.toString()),
                DlcDcConfigIO.localized(config, "DisplayName"),
                DlcDcConfigIO.localized(config, "tips"),
                DlcDcConfigIO.localized(config, "notice")
            )
        }
    }
}
