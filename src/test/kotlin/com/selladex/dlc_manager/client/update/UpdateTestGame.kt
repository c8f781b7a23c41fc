/*
 * Sets up a temporary game folder for update tests. It points the dlc.gameDir property at tmp/game
 * and switches to the dedicated server dist before platform services start. It then offers helpers
 * to write and read game files, save a DlcUpdateVersion and build update zips, and close puts the
 * property back.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.loading.FMLEnvironment

/** A game folder for update tests, run as a dedicated server so no client class is needed. */
class UpdateTestGame(tmp: Path) {
    /**
     * Read before init changes the property, so close can restore the old value, or clear a
     * property that was unset.
     */
    private val previousGameDir: String? = System.getProperty("dlc.gameDir")

    init {
        System.setProperty("dlc.gameDir", tmp.resolve("game").toString())
        FMLEnvironment.dist = Dist.DEDICATED_SERVER
        ForgePlatformServices.init()
    }

    /**
     * Declared after the init block, so DlcPaths resolves these only once the property already
     * points at tmp/game.
     */
    val game: Path = DlcPaths.gameDir()
    val root: Path = DlcPaths.dlcRoot()

    fun write(rel: String, text: String): Path =
        game.resolve(rel).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    fun read(rel: String): String? = game.resolve(rel).takeIf { Files.exists(it) }?.let { Files.readString(it) }

    fun setVersion(base: String, dlc: String) {
        DlcUpdateVersion().also { it.base = base; it.dlc = dlc }.save(root)
    }

    /** An update package in `<dlcRoot>/update` moving dlc `from` to `to` on base 1.0.0. */
    fun makePackage(
        name: String,
        from: String,
        to: String,
        files: Map<String, String> = emptyMap(),
        replace: List<String> = emptyList(),
        delete: List<String> = emptyList()
    ): Path {
        val zip = root.resolve("update").resolve(name)
        Files.createDirectories(zip.parent)
        fun list(values: List<String>) = values.joinToString(",") { "\"$it\"" }
        // Each zip holds update.json, with base 1.0.0, dlcOld, dlcNew, an en_us changelog "changes
        // for <to>" and the replace and delete lists; every file goes under files/ at its
        // game-relative path.
        ZipOutputStream(Files.newOutputStream(zip)).use { out ->
            out.putNextEntry(ZipEntry("update.json"))
            out.write(
                """{"version": {"base": "1.0.0", "dlcOld": "$from", "dlcNew": "$to"},
                   "changelog": {"en_us": "changes for $to"},
                   "replace": [${list(replace)}], "delete": [${list(delete)}]}""".toByteArray()
            )
            files.forEach { (path, text) ->
                out.putNextEntry(ZipEntry("files/$path"))
                out.write(text.toByteArray())
            }
        }
        return zip
    }

    fun close() {
        // dist is reset to CLIENT, not to the value it had before init.
        FMLEnvironment.dist = Dist.CLIENT
        if (previousGameDir == null) System.clearProperty("dlc.gameDir") else System.setProperty("dlc.gameDir", previousGameDir)
    }
}
