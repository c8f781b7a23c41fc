package com.selladex.dlc_manager.client.pack

import java.io.IOException
import java.nio.file.Path
import java.util.zip.ZipFile

/**
 * The files a pack writes, relative to the game folder with '/' separators: the archive's
 * content folder, then the CurseForge manifest targets. A path that would land outside the game
 * folder, or inside `<dlcRoot>/tmp` where the install records live, makes the pack invalid.
 */
class DlcPackInstallPlan(@JvmField val files: List<File>) {
    /** Written from `entryName` in the archive, or downloaded from `target`. */
    class File(
        @JvmField val relativePath: String,
        @JvmField val entryName: String?,
        @JvmField val target: DlcPackCFResolver.Target?,
    )

    companion object {
        @JvmStatic
        fun build(pack: DlcPackPackage, gameDir: Path, dlcRoot: Path): DlcPackInstallPlan {
            // The slash keeps a root of "overrides" from matching "overrides2/...".
            val prefix = pack.contentRoot + "/"
            val files = LinkedHashMap<String, File>()
            ZipFile(pack.archive.toFile()).use { zip ->
                for (entry in zip.entries()) {
                    if (entry.isDirectory || !entry.name.startsWith(prefix)) continue
                    val relativePath = checkedPath(entry.name.substring(prefix.length), gameDir, dlcRoot)
                    // Keyed by path, so a duplicate entry replaces the earlier file but keeps its
                    // place in the order.
                    files[relativePath] = File(relativePath, entry.name, null)
                }
            }
            return DlcPackInstallPlan(files.values.toList())
        }

        /** A target at the same path as an archive file replaces it. */
        @JvmStatic
        fun merge(plan: DlcPackInstallPlan, targets: List<DlcPackCFResolver.Target>, gameDir: Path, dlcRoot: Path): DlcPackInstallPlan {
            val files = LinkedHashMap<String, File>()
            plan.files.forEach { files[it.relativePath] = it }
            targets.forEach { target ->
                val relativePath = checkedPath(target.relativePath, gameDir, dlcRoot)
                // Likewise here, a target replacing an archive file takes that file's place in the
                // list.
                files[relativePath] = File(relativePath, null, target)
            }
            return DlcPackInstallPlan(files.values.toList())
        }

        private fun checkedPath(raw: String, gameDir: Path, dlcRoot: Path): String {
            val game = gameDir.toAbsolutePath().normalize()
            val target = game.resolve(raw).normalize()
            // These are all rejected: "../x", which normalizes outside the game folder; "." or "",
            // which is the folder itself; an absolute raw path, which resolves as itself; and
            // anything under <dlcRoot>/tmp.
            if (!target.startsWith(game) || target == game || target.startsWith(dlcRoot.toAbsolutePath().normalize().resolve("tmp"))) {
                throw IOException("invalid pack path: $raw")
            }
            // Backslashes become '/', so paths built on Windows compare equal to archive paths.
            return game.relativize(target).toString().replace('\\', '/')
        }
    }
}
