package com.selladex.dlc_manager.core

import java.util.Locale

/** Names of the mod's `.dc` config files, which sit beside the files they describe. */
object DlcDcFormatUtil {
    private const val DC_EXTENSION = ".dc"

    @JvmStatic
    fun isDcName(name: String): Boolean = name.lowercase(Locale.ROOT).endsWith(DC_EXTENSION)

    /** `foo.dc` gives `foo`; other names are returned as they are, null as "". */
    @JvmStatic
    fun stripConfigExtension(name: String?): String {
        if (name == null) return ""
        // Strips by length, so `Castle.DC` gives `Castle` with its case kept.
        return if (isDcName(name)) name.substring(0, name.length - DC_EXTENSION.length) else name
    }
}
