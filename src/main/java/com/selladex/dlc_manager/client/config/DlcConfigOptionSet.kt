/*
 * Ties each editable option to the DlcConfig.Values property of the same name through a reflective
 * Binding, so filling from a Values and writing back are each one loop over the bindings. Options
 * sit in per-tab lists whose order is what the getters hand the screen. Each option's label key is
 * dlc_manager.config.<tab>.<name>, and its default is the property's value on a fresh Values. The
 * DLC roots list is kept apart as one semicolon-joined string and split again on store. store
 * copies every option, edited or not, onto the given Values.
 */
package com.selladex.dlc_manager.client.config

import com.selladex.dlc_manager.core.DlcConfig
import fi.dy.masa.malilib.config.IConfigBase
import kotlin.reflect.KMutableProperty1

/**
 * The options of the five config tabs, one per [DlcConfig.Values] field of the same name. The
 * local config (DlcConfigClient) and a remote server's (DlcServerConfigClient) are each one set,
 * so edits survive tab switches. The DLC roots are edited as one text, separated by ';'.
 */
abstract class DlcConfigOptionSet {
    /**
     * load assigns the option's value directly, so a value outside an integer option's range shows
     * as is until edited; store copies back with no further checks.
     */
    private class Binding<T>(val option: DlcConfigOption<T>, val property: KMutableProperty1<DlcConfig.Values, T>) {
        fun load(values: DlcConfig.Values) {
            option.value = property.get(values)
        }

        fun store(values: DlcConfig.Values) {
            property.set(values, option.value)
        }
    }

    /**
     * Defaults to the default roots joined by ';'; e.g. roots a and b give 'a;b'.
     */
    private val dlcRoots = DlcConfigString("dlcRoots", key("paths", "dlcRoots"), DEFAULTS.dlcRoots.joinToString(ROOT_SEPARATOR))

    private val serverBindings = listOf(
        bool("server", DlcConfig.Values::serverSupport),
        int("server", DlcConfig.Values::serverPort, 1, 65535)
    )

    private val uiBindings = listOf(
        bool("ui", DlcConfig.Values::showOnFirstRun),
        bool("ui", DlcConfig.Values::showEnableAllButton),
        bool("ui", DlcConfig.Values::showConfigButton),
        bool("ui", DlcConfig.Values::showUButton),
        bool("ui", DlcConfig.Values::showPButton),
        bool("ui", DlcConfig.Values::titleUpdateButtonLeft),
        string("ui", DlcConfig.Values::titleAnchor),
        string("ui", DlcConfig.Values::titleUpdateAnchor),
        string("ui", DlcConfig.Values::noticeDisplayMode),
        string("ui", DlcConfig.Values::noticeButtonAnchor),
        string("ui", DlcConfig.Values::noticePanelAnchor),
        int("ui", DlcConfig.Values::noticePanelWidth, 0, 4096),
        int("ui", DlcConfig.Values::noticePanelHeight, 0, 4096),
        Binding(
            DlcConfigIntegerSlider("alarmWaitingTime", key("ui", "alarmWaitingTime"), DEFAULTS.alarmWaitingTime, 0, 10),
            DlcConfig.Values::alarmWaitingTime
        )
    )

    private val modpackBindings = listOf(
        bool("modpack", DlcConfig.Values::updateManager),
        string("modpack", DlcConfig.Values::updateGitRepoUrl),
        string("modpack", DlcConfig.Values::modpackUrl),
        bool("modpack", DlcConfig.Values::presetFunc),
        bool("modpack", DlcConfig.Values::packFunc),
        bool("modpack", DlcConfig.Values::selfUpdateAutoCheck)
    )

    private val downloadBindings = listOf(
        int("download", DlcConfig.Values::maxConcurrentDownloads, 1, 16),
        int("download", DlcConfig.Values::maxRetryCount, 1, 20),
        int("download", DlcConfig.Values::connectTimeoutMs, 1000, 600000),
        int("download", DlcConfig.Values::taskTimeoutMs, 1000, 3600000),
        int("download", DlcConfig.Values::maxSegmentsPerFile, 1, 32),
        Binding(
            DlcConfigLong("minSegmentBytes", key("download", "minSegmentBytes"), DEFAULTS.minSegmentBytes),
            DlcConfig.Values::minSegmentBytes
        ),
        string("download", DlcConfig.Values::downloadMirrorMode),
        int("download", DlcConfig.Values::downloadMirrorProbeCount, 1, 15),
        string("download", DlcConfig.Values::downloadMirrorProbeStrategy)
    )

    /**
     * Concatenation order is only the order load and store visit; dlcRoots is not in it and is
     * handled on its own.
     */
    private val allBindings = serverBindings + uiBindings + modpackBindings + downloadBindings

    fun getPathConfigs(): List<IConfigBase> = listOf(dlcRoots)

    fun getServerConfigs(): List<IConfigBase> = serverBindings.map { it.option }

    fun getUiConfigs(): List<IConfigBase> = uiBindings.map { it.option }

    fun getModpackConfigs(): List<IConfigBase> = modpackBindings.map { it.option }

    fun getDownloadConfigs(): List<IConfigBase> = downloadBindings.map { it.option }

    protected fun load(values: DlcConfig.Values) {
        dlcRoots.value = values.dlcRoots.joinToString(ROOT_SEPARATOR)
        allBindings.forEach { it.load(values) }
    }

    protected fun store(values: DlcConfig.Values) {
        // Each part is trimmed and empty ones dropped, so 'a; ;b;' stores [a, b] and empty text
        // stores an empty list.
        values.dlcRoots = dlcRoots.value.split(ROOT_SEPARATOR).map { it.trim() }.filter { it.isNotEmpty() }
        allBindings.forEach { it.store(values) }
    }

    private fun key(tab: String, name: String) = "dlc_manager.config.$tab.$name"

    /**
     * Name, label key and default all come from the property; e.g. serverPort on the server tab
     * gets key dlc_manager.config.server.serverPort.
     */
    private fun bool(tab: String, property: KMutableProperty1<DlcConfig.Values, Boolean>) =
        Binding(DlcConfigBoolean(property.name, key(tab, property.name), property.get(DEFAULTS)), property)

    private fun int(tab: String, property: KMutableProperty1<DlcConfig.Values, Int>, min: Int, max: Int) =
        Binding(DlcConfigInteger(property.name, key(tab, property.name), property.get(DEFAULTS), min, max), property)

    private fun string(tab: String, property: KMutableProperty1<DlcConfig.Values, String>) =
        Binding(DlcConfigString(property.name, key(tab, property.name), property.get(DEFAULTS)), property)

    private companion object {
        // One Values read for every option's default; being in the companion, it is shared by all
        // sets.
        val DEFAULTS = DlcConfig.Values()
        const val ROOT_SEPARATOR = ";"
    }
}
