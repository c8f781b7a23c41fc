package com.selladex.dlc_manager.client.remote

import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.client.required.DlcRequiredLoader
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The link rows a DLC root declares: one `<root>/redirect/<name>.dc` per link, in file-name order,
 * with the sidecar keys (top level or `[basic]`) `redirectUrl`, `name` (default: the file's base
 * name), `hidden` and `languages` (codes it is shown for, default all), and the sections
 * `[DisplayName]`, `[tips]` and `[notice]` (shown before leaving the game) by language.
 */
object DlcRedirectLoader {
    private val LOGGER = LogUtils.getLogger()

    @JvmStatic
    fun load(root: Path): List<DlcRedirectEntry> {
        val dir = root.resolve("redirect")
        if (!Files.isDirectory(dir)) return emptyList()
        val configs = try {
            Files.list(dir).use { stream ->
                stream.filter { Files.isRegularFile(it) && DlcDcFormatUtil.isDcName(it.fileName.toString()) }.sorted().toList()
            }
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] cannot list redirect folder {}", dir, e)
            return emptyList()
        }
        return configs.mapNotNull { path ->
            val config = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC) ?: return@mapNotNull null
            DlcRedirectEntry(
                DlcRequiredLoader.text(config, "redirectUrl"),
                DlcRequiredLoader.flag(config, "hidden", false),
                DlcRequiredLoader.strings(config, "languages").mapNotNull { DlcDcConfigIO.normalizeLangKey(it) }.toSet(),
                DlcRequiredLoader.text(config, "name") ?: DlcDcFormatUtil.stripConfigExtension(path.fileName.toString()),
                DlcRequiredLoader.localized(config, "DisplayName"),
                DlcRequiredLoader.localized(config, "tips"),
                DlcRequiredLoader.localized(config, "notice")
            )
        }
    }
}
