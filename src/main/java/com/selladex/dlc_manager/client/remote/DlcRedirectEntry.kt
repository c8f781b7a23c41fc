package com.selladex.dlc_manager.client.remote

import com.selladex.dlc_manager.core.DlcDcConfigIO

/**
 * A link row of the DLC manager (see DlcRedirectLoader). [languages] holds the language codes it
 * is shown for; empty means every language.
 */
class DlcRedirectEntry(
    val redirectUrl: String?,
    val isHidden: Boolean,
    private val languages: Set<String>,
    private val name: String,
    private val displayNames: Map<String, String>,
    private val tips: Map<String, String>,
    private val notices: Map<String, String>
) {
    /**
     * The set holds normalized codes, so the requested code is normalized the same way before the
     * lookup.
     */
    fun isAvailableFor(lang: String): Boolean = languages.isEmpty() || DlcDcConfigIO.normalizeLangKey(lang) in languages

    /**
     * A blank localized name falls back to name, which is never null.
     */
    fun resolveDisplayName(lang: String): String = DlcDcConfigIO.localize(displayNames, lang)?.takeIf { it.isNotBlank() } ?: name

    fun resolveTip(lang: String): String? = DlcDcConfigIO.localize(tips, lang)

    fun resolveNotice(lang: String): String? = DlcDcConfigIO.localize(notices, lang)
}
