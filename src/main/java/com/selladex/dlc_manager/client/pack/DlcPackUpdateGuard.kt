/*
 * Checks each installed pack under the DLC root's tmp/pack folder against the current modpack,
 * game version, mod loader and the target base and DLC versions, and collects a status for each
 * pack. check lists the pack directories in case-insensitive name order and hands each one to
 * checkPack. checkPack loads meta.dc and then metadata/pack.dc, and stops with a single reason at
 * the first file that is missing or invalid. Otherwise it tests every rule and adds a reason for
 * each failure, so a pack is compatible only when no reason is recorded. CheckResult then splits
 * the statuses into compatible and incompatible lists.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

object DlcPackUpdateGuard {
    @JvmStatic
    fun check(dlcRoot: Path?, targetBase: String?, targetDlc: String?): CheckResult {
        val packs = ArrayList<PackStatus>()
        val packRoot = packRoot(dlcRoot)
        // A null root or a missing pack folder gives an empty result, so hasInstalledPacks returns
        // false.
        if (packRoot == null || !Files.isDirectory(packRoot)) {
            return CheckResult(packs)
        }

        try {
            // Any exception while listing silently drops the remaining packs, but statuses already
            // added stay in the result.
            Files.list(packRoot).use { stream ->
                stream
                    .filter { Files.isDirectory(it) }
                    .sorted { left, right -> left.fileName.toString().lowercase(Locale.ROOT).compareTo(right.fileName.toString().lowercase(Locale.ROOT)) }
                    .forEach { packs.add(checkPack(dlcRoot, it, targetBase, targetDlc)) }
            }
        } catch (ignored: Exception) {
        }
        return CheckResult(packs)
    }

    private fun packRoot(dlcRoot: Path?): Path? {
        return dlcRoot?.resolve("tmp")?.resolve("pack")
    }

    private fun checkPack(dlcRoot: Path?, packDir: Path, targetBase: String?, targetDlc: String?): PackStatus {
        // Failures at this stage carry no metadata, so callers must handle a null meta and a null
        // metadata.
        val meta = DlcPackMeta.load(packDir.resolve("meta.dc")) ?: return PackStatus(packDir, null, null, false, listOf("missing meta.dc"))
        val metadataPath = packDir.resolve("metadata").resolve("pack.dc")
        if (!Files.isRegularFile(metadataPath)) {
            return PackStatus(packDir, meta, null, false, listOf("missing metadata/pack.dc"))
        }
        val parseResult = DlcPackMetadata.read(metadataPath)
        val metadata = parseResult.metadata
        if (!parseResult.valid || metadata == null) {
            val error = parseResult.error ?: "invalid metadata/pack.dc"
            return PackStatus(packDir, meta, null, false, listOf(error))
        }

        // Unlike the file checks above, all five rules are evaluated here, so the reasons list
        // every mismatch rather than only the first.
        val reasons = ArrayList<String>()
        val modpack = DlcUpdateVersion.load(dlcRoot).modpack
        val gameVersion = CrossPlatformRuntime.mcVersion()
        val modLoader = CrossPlatformRuntime.loaderName()
        if (!DlcPackMetadata.anyStringMatches(metadata.modpacks, modpack, metadata.modpackAnyWildcard)) {
            reasons.add("modpack ${safeText(modpack)} not in ${metadata.modpacks.joinToString(", ")}")
        }
        if (!DlcPackMetadata.stringRuleMatches(metadata.gameVersion, gameVersion)) {
            reasons.add("gameVersion ${safeText(gameVersion)} not in ${metadata.gameVersion}")
        }
        if (!DlcPackMetadata.stringRuleMatches(metadata.modLoader, modLoader)) {
            reasons.add("modLoader ${safeText(modLoader)} not in ${metadata.modLoader}")
        }
        if (!DlcPackMetadata.anyVersionMatches(metadata.baseVersions, targetBase)) {
            reasons.add("base ${safe(targetBase)} not in ${metadata.baseVersions.joinToString(", ")}")
        }
        if (!DlcPackMetadata.anyVersionMatches(metadata.dlcVersions, targetDlc)) {
            reasons.add("dlc ${safe(targetDlc)} not in ${metadata.dlcVersions.joinToString(", ")}")
        }

        return PackStatus(packDir, meta, metadata, reasons.isEmpty(), reasons)
    }

    private fun safe(value: String?): String {
        // A null or blank target version appears as "1.0.0" only in the reason text, while the
        // match itself was given the raw value.
        return if (value == null || value.isNullOrBlank()) "1.0.0" else value.trim()
    }

    private fun safeText(value: String?): String {
        return if (value == null || value.isNullOrBlank()) "<empty>" else value.trim()
    }

    /**
     * The given list is copied with toList, so later changes by the caller do not alter the
     * result, and null becomes an empty list.
     */
    class CheckResult(packs: List<PackStatus>?) {
        @JvmField
        val packs: List<PackStatus> = packs?.toList() ?: emptyList()
        @JvmField
        val compatiblePacks: List<PackStatus> = this.packs.filter { it.compatible }
        @JvmField
        val incompatiblePacks: List<PackStatus> = this.packs.filter { !it.compatible }

        fun hasInstalledPacks(): Boolean = packs.isNotEmpty()
        fun hasIncompatiblePacks(): Boolean = incompatiblePacks.isNotEmpty()
    }

    class PackStatus(
        @JvmField val packDir: Path?,
        @JvmField val meta: DlcPackMeta?,
        @JvmField val metadata: DlcPackMetadata?,
        @JvmField val compatible: Boolean,
        reasons: List<String>?
    ) {
        @JvmField
        val reasons: List<String> = reasons?.toList() ?: emptyList()

        /**
         * Falls back from the meta identifier to the folder name, and then to an empty string.
         */
        fun identifier(): String = meta?.identifier ?: packDir?.fileName?.toString() ?: ""
    }
}
