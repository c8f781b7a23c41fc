package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.core.DlcDcConfigIO
import java.util.Locale

/**
 * One update step from baseOld+dlcOld to baseNew+dlcNew (a blank new part means that part did not
 * change), with its Markdown changelog by language code. History rows also carry what the apply
 * changed, so the step can be rolled back. Plain fields, so Gson can store it in the history file
 * and carry it over the server API.
 */
class DlcUpdateMeta {
    var baseOld: String = ""
    var dlcOld: String = ""
    var baseNew: String = ""
    var dlcNew: String = ""
    var changelog: Map<String, String>? = null
    var hidden: Boolean = false

    var packageName: String? = null
    var backupId: String? = null
    var added: List<String>? = null
    var rolledBack: Boolean = false

    fun resolveChangelog(lang: String): String = resolveLocalized(changelog, lang)

    internal fun sourceMarker(): String = DlcUpdateService.marker(baseOld, dlcOld)

    /**
     * A blank new part keeps the old one. Example: baseOld 1.0.0, dlcOld 1.0, dlcNew 1.1 and a
     * blank baseNew give 1.0.0+1.1.
     */
    internal fun targetMarker(): String =
        DlcUpdateService.marker(baseNew.ifBlank { baseOld }, dlcNew.ifBlank { dlcOld })

    /**
     * Only the two ends count; changelog, package and rollback fields are ignored.
     */
    internal fun sameStep(other: DlcUpdateMeta): Boolean =
        sourceMarker() == other.sourceMarker() && targetMarker() == other.targetMarker()

    companion object {
        /**
         * The requested language first, then en_us, then the first non-blank text, so a changelog
         * written in one language still shows everywhere.
         */
        @JvmStatic
        fun resolveLocalized(values: Map<String, String>?, lang: String?): String {
            // Never returns null: no texts gives the empty string.
            if (values.isNullOrEmpty()) return ""
            val key = DlcDcConfigIO.normalizeLangKey(lang)
            if (!key.isNullOrBlank()) {
                // Map keys are lower-cased before comparing. A blank text for the language falls
                // through to en_us.
                values.entries.firstOrNull { it.key.lowercase(Locale.ROOT) == key && !it.value.isNullOrBlank() }
                    ?.let { return it.value }
            }
            values["en_us"]?.let { if (it.isNotBlank()) return it }
            return values.values.firstOrNull { !it.isNullOrBlank() } ?: ""
        }
    }
}
