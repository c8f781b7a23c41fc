package com.selladex.dlc_manager.client.config

import fi.dy.masa.malilib.config.IConfigBoolean
import fi.dy.masa.malilib.config.IConfigInteger
import fi.dy.masa.malilib.config.IConfigSlider
import fi.dy.masa.malilib.config.IConfigValue
import fi.dy.masa.malilib.util.StringUtils

/**
 * A config option as the MaLiLib config screen edits it: a working value, its default, and a
 * translated label (`<displayKey>`). Text that does not parse leaves the value as it was.
 */
abstract class DlcConfigOption<T>(private val name: String, private val displayKey: String, private val defaultValue: T) : IConfigValue {
    /**
     * Starts at the default; isModified compares against it, so a value set back to the default
     * counts as unmodified.
     */
    var value: T = defaultValue

    override fun getName(): String = name

    override fun getConfigGuiDisplayName(): String = StringUtils.translate(displayKey)

    override fun isModified(): Boolean = value != defaultValue

    override fun resetToDefault() {
        value = defaultValue
    }

    override fun getStringValue(): String = value.toString()
}

class DlcConfigString(name: String, displayKey: String, defaultValue: String) :
    DlcConfigOption<String>(name, displayKey, defaultValue) {
    override fun setValueFromString(value: String) {
        // Any text is taken as it is, an empty one included.
        this.value = value
    }
}

/** Shown as an on/off button. */
class DlcConfigBoolean(name: String, displayKey: String, defaultValue: Boolean) :
    DlcConfigOption<Boolean>(name, displayKey, defaultValue), IConfigBoolean {
    override fun getBooleanValue(): Boolean = value

    override fun setBooleanValue(value: Boolean) {
        this.value = value
    }

    override fun setValueFromString(value: String) {
        // Only "true" or "false", in any case and with spaces around; any other text leaves the
        // value.
        when (value.trim().lowercase()) {
            "true" -> this.value = true
            "false" -> this.value = false
        }
    }
}

/** A whole number kept within [min]..[max]; edited as text. */
open class DlcConfigInteger(name: String, displayKey: String, defaultValue: Int, private val min: Int, private val max: Int) :
    DlcConfigOption<Int>(name, displayKey, defaultValue), IConfigInteger {
    override fun getIntegerValue(): Int = value

    override fun setIntegerValue(value: Int) {
        // Out-of-range values are clamped, not rejected: with 1..16, 40 becomes 16 and 0 becomes
        // 1.
        this.value = value.coerceIn(min, max)
    }

    override fun getMinIntegerValue(): Int = min

    override fun getMaxIntegerValue(): Int = max

    override fun setValueFromString(value: String) {
        value.trim().toIntOrNull()?.let { setIntegerValue(it) }
    }
}

/** A whole number over a small range, shown as a slider. */
class DlcConfigIntegerSlider(name: String, displayKey: String, defaultValue: Int, min: Int, max: Int) :
    DlcConfigInteger(name, displayKey, defaultValue, min, max), IConfigSlider

/** A count of bytes, at least 1; edited as text. */
class DlcConfigLong(name: String, displayKey: String, defaultValue: Long) :
    DlcConfigOption<Long>(name, displayKey, defaultValue) {
    override fun setValueFromString(value: String) {
        // Zero or less becomes 1; text that is not a whole number leaves the value.
        value.trim().toLongOrNull()?.let { this.value = it.coerceAtLeast(1L) }
    }
}
