package com.selladex.dlc_manager.client.update

import java.nio.file.Path

/**
 * One update package (.zip) in the update folder: its manifest (`update.json` at the zip root, see
 * DlcUpdateService) and the paths it carries under `files/`. A null manifest marks a package that
 * could not be read.
 */
class DlcUpdatePackage(val file: Path, val manifest: Manifest?, val files: List<String>) {

    class Manifest {
        var version: Version? = null
        var changelog: Map<String, String>? = null
        var hidden: Boolean = false
        var replace: List<String>? = null
        var delete: List<String>? = null
        var requiredAdd: Boolean = false
        var remoteAdd: Boolean = false

        fun resolveChangelog(lang: String): String = DlcUpdateMeta.resolveLocalized(changelog, lang)

        /** A hidden package makes the whole update mandatory and keeps it out of the manager list. */
        fun isHidden(): Boolean = hidden
    }

    /**
     * base and dlcOld name the starting version. The new fields are optional, and a blank one
     * keeps the old part.
     */
    class Version {
        var base: String? = null
        var dlcOld: String? = null
        var baseNew: String? = null
        var dlcNew: String? = null
    }

    val name: String get() = file.fileName.toString()

    internal val sourceBase: String get() = DlcUpdateService.safeVersion(manifest?.version?.base)
    internal val sourceDlc: String get() = DlcUpdateService.safeVersion(manifest?.version?.dlcOld)
    internal val targetBase: String
        get() = manifest?.version?.baseNew?.takeIf { it.isNotBlank() }?.trim() ?: sourceBase
    internal val targetDlc: String
        get() = manifest?.version?.dlcNew?.takeIf { it.isNotBlank() }?.trim() ?: sourceDlc

    internal fun sourceMarker(): String = DlcUpdateService.marker(sourceBase, sourceDlc)

    internal fun targetMarker(): String = DlcUpdateService.marker(targetBase, targetDlc)

    /** A patch package keeps the version it starts from. */
    internal fun isPatch(): Boolean = sourceMarker() == targetMarker()

    fun toMeta(): DlcUpdateMeta = DlcUpdateMeta().also {
        it.baseOld = sourceBase
        it.dlcOld = sourceDlc
        it.baseNew = targetBase
        it.dlcNew = targetDlc
        it.changelog = manifest?.changelog
        // Without a manifest the meta is not hidden and has no changelog.
        it.hidden = manifest?.hidden ?: false
        it.packageName = name
    }
}
