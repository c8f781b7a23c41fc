package com.selladex.dlc_manager.client.config

import com.google.gson.Gson
import com.selladex.dlc_manager.core.DlcConfig
import fi.dy.masa.malilib.config.IConfigBase
import kotlin.reflect.KMutableProperty1

/**
 * A remote server's config on the five tabs of `DlcServerConfigMaLiLibScreen`: the options of
 * DlcConfigClient, as separate single instances, filled from the JSON the server sends
 * ([DlcConfig.Values] keys) and written back into it. The DLC roots are edited as one text,
 * separated by ';'.
 */
object DlcServerConfigClient {
    private val GSON = Gson()
    private val DEFAULTS = DlcConfig.Values()
    private const val ROOT_SEPARATOR = ";"

    /** The last values read from the server, with the edits stored into them by [toJson]. */
    private var values = DlcConfig.Values()

    private class Binding<T>(val option: DlcConfigOption<T>, val property: KMutableProperty1<DlcConfig.Values, T>)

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

    private val allBindings: List<Binding<*>> = serverBindings + uiBindings + modpackBindings + downloadBindings

    @JvmStatic
    fun getPathConfigs(): List<IConfigBase> = listOf(dlcRoots)

    @JvmStatic
    fun getServerConfigs(): List<IConfigBase> = serverBindings.map { it.option }

    @JvmStatic
    fun getUiConfigs(): List<IConfigBase> = uiBindings.map { it.option }

    @JvmStatic
    fun getModpackConfigs(): List<IConfigBase> = modpackBindings.map { it.option }

    @JvmStatic
    fun getDownloadConfigs(): List<IConfigBase> = downloadBindings.map { it.option }

    /** Missing keys take the defaults. */
    @JvmStatic
    fun loadFromJson(json: String) {
        values = GSON.fromJson(json, DlcConfig.Values::class.java) ?: DlcConfig.Values()
        dlcRoots.value = values.dlcRoots.joinToString(ROOT_SEPARATOR)
        allBindings.forEach { load(it) }
    }

    @JvmStatic
    fun toJson(): String {
        values.dlcRoots = dlcRoots.value.split(ROOT_SEPARATOR).map { it.trim() }.filter { it.isNotEmpty() }
        allBindings.forEach { store(it) }
        return GSON.toJson(values)
    }

    private fun <T> load(binding: Binding<T>) {
        binding.option.value = binding.property.get(values)
    }

    private fun <T> store(binding: Binding<T>) {
        binding.property.set(values, binding.option.value)
    }

    private fun key(tab: String, name: String) = "dlc_manager.config.$tab.$name"

    private fun bool(tab: String, property: KMutableProperty1<DlcConfig.Values, Boolean>) =
        Binding(DlcConfigBoolean(property.name, key(tab, property.name), property.get(DEFAULTS)), property)

    private fun int(tab: String, property: KMutableProperty1<DlcConfig.Values, Int>, min: Int, max: Int) =
        Binding(DlcConfigInteger(property.name, key(tab, property.name), property.get(DEFAULTS), min, max), property)

    private fun string(tab: String, property: KMutableProperty1<DlcConfig.Values, String>) =
        Binding(DlcConfigString(property.name, key(tab, property.name), property.get(DEFAULTS)), property)
}
