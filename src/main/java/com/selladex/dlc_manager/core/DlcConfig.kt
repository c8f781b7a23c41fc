/*
 * Holds the mod's settings as one Values object that Gson reads from and writes to a JSON file,
 * and derives paths, modes and screen positions from it. loadClient or loadServer first picks the
 * file, then load swaps in a freshly read Values object. Getters read fields of whatever object is
 * current, so edits made through values() show up at once and last across restarts only after
 * save. Until either loader runs, fileName stays on the client file, so load and save go there.
 */
package com.selladex.dlc_manager.core

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * The mod's settings. The client keeps them in `<config>/dlc_manager/client.json`, a dedicated
 * server in `<config>/dlc_manager/server.json`; both files hold the same [Values]. Until a load
 * runs, the defaults apply.
 */
object DlcConfig {
    private val LOGGER = LogUtils.getLogger()
    private val GSON = GsonBuilder().setPrettyPrinting().create()
    private const val CLIENT_FILE = "client.json"
    private const val SERVER_FILE = "server.json"
    /**
     * Used both as the default of dlcRoots and as the fallback root when no configured root
     * survives parsing.
     */
    private const val DEFAULT_DLC_ROOT = "dlc"
    /** Distance from the screen edge of a button or panel placed at an anchor. */
    private const val ANCHOR_MARGIN = 8
    /**
     * Order matters: the first entry is the fallback for a blank or unknown notice display mode.
     */
    private val NOTICE_DISPLAY_MODES = listOf("manager_button", "main_menu_button", "main_menu_panel")
    /**
     * Only normalizeDownloadMirrorMode checks against this set; getDownloadMirrorMode returns the
     * stored text unchanged.
     */
    private val MIRROR_MODES = setOf(
        "smart_official", "smart_mirror", "smart_precheck", "official_only", "mirror_only", "official_first", "mirror_first"
    )

    /** Field names are the keys of the file and the names of the config screen's options. */
    class Values {
        /** Folders relative to the game dir (or absolute); the first one is the primary root. */
        var dlcRoots: List<String> = listOf(DEFAULT_DLC_ROOT)
        var serverSupport: Boolean = true
        var serverPort: Int = 25580
        var showOnFirstRun: Boolean = true
        var showEnableAllButton: Boolean = true
        var showConfigButton: Boolean = true
        var showUButton: Boolean = true
        var showPButton: Boolean = true
        var titleUpdateButtonLeft: Boolean = false
        var titleAnchor: String = "auto"
        var titleUpdateAnchor: String = "auto"
        var noticeDisplayMode: String = "manager_button"
        var noticeButtonAnchor: String = "bottom_right"
        var noticePanelAnchor: String = "left"
        var noticePanelWidth: Int = 220
        var noticePanelHeight: Int = 140
        var alarmWaitingTime: Int = 5
        var updateManager: Boolean = true
        var updateGitRepoUrl: String = ""
        var modpackUrl: String = ""
        var presetFunc: Boolean = true
        var packFunc: Boolean = true
        var selfUpdateAutoCheck: Boolean = false
        var maxConcurrentDownloads: Int = 3
        var maxRetryCount: Int = 3
        var connectTimeoutMs: Int = 10000
        var taskTimeoutMs: Int = 60000
        var maxSegmentsPerFile: Int = 4
        // 4 * 1024 * 1024 = 4194304 bytes, i.e. 4 MiB.
        var minSegmentBytes: Long = 4L * 1024 * 1024
        var downloadMirrorMode: String = "smart_official"
        var downloadMirrorProbeCount: Int = 3
        var downloadMirrorProbeStrategy: String = "majority"
    }

    /**
     * load replaces the whole object rather than mutating it, so a reader on another thread sees
     * either the old or the new Values, never a mix of the two.
     */
    @Volatile
    private var values = Values()

    @Volatile
    private var fileName = CLIENT_FILE

    /** The live values; the config screen edits them and then calls [save]. */
    @JvmStatic
    fun values(): Values = values

    @JvmStatic
    fun loadClient() {
        // file() reads fileName, so it must be set before load runs.
        fileName = CLIENT_FILE
        load()
    }

    @JvmStatic
    fun loadServer() {
        fileName = SERVER_FILE
        load()
    }

    /** Re-reads the file of the side loaded last. A missing file is written with the defaults. */
    @JvmStatic
    fun load() {
        val file = file()
        // With no file yet, the defaults are written out straight away, so the user gets a
        // complete file to edit.
        if (!Files.exists(file)) {
            values = Values()
            save()
            return
        }
        values = try {
            // Gson builds Values through its no-argument constructor, so keys missing from the
            // file keep their initial defaults; an empty file parses to null and falls back to the
            // defaults.
            GSON.fromJson(Files.readString(file), Values::class.java) ?: Values()
        } catch (e: Exception) {
            // Only read and parse failures fall back to defaults, and the bad file is left in
            // place rather than overwritten; any other exception propagates to the caller.
            when (e) {
                is IOException, is JsonParseException -> {
                    LOGGER.warn("[dlc-manager] unreadable config {}, using defaults", file, e)
                    Values()
                }
                else -> throw e
            }
        }
    }

    @JvmStatic
    fun save() {
        val file = file()
        try {
            Files.createDirectories(file.parent)
            // Writes the current live values; a failure is only logged, so callers never see an
            // exception.
            Files.writeString(file, GSON.toJson(values))
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] failed to save config {}", file, e)
        }
    }

    private fun file(): Path = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve(fileName)

    @JvmStatic
    fun getDlcRoots(): List<Path> {
        // Blank entries and entries that parsePathLenient rejects are dropped. Relative entries
        // resolve against the game dir, while absolute ones stay as they are. Results are
        // normalized and deduplicated in first-seen order, e.g. ["dlc", "./dlc", "extra"] gives
        // [gameDir/dlc, gameDir/extra].
        val gameDir = DlcPaths.gameDir()
        val roots = values.dlcRoots
            .filter { it.isNotBlank() }
            .mapNotNull { DlcPaths.parsePathLenient(it.trim()) }
            .map { gameDir.resolve(it).normalize() }
            .distinct()
        // An empty result falls back to gameDir/dlc, so the list always has at least one entry.
        return roots.ifEmpty { listOf(gameDir.resolve(DEFAULT_DLC_ROOT)) }
    }

    /**
     * Index 0 always exists because getDlcRoots never returns an empty list; it is the primary
     * root.
     */
    @JvmStatic
    fun getDlcRoot(): Path = getDlcRoots()[0]

    @JvmStatic
    fun isServerSupportOn(): Boolean = values.serverSupport

    /** The same switch, read on a dedicated server from its own file. */
    @JvmStatic
    fun isServerSupportOnServer(): Boolean = values.serverSupport

    @JvmStatic
    fun getServerPort(): Int = values.serverPort

    @JvmStatic
    fun isShowOnFirstRun(): Boolean = values.showOnFirstRun

    @JvmStatic
    fun isEnableAllButtonShown(): Boolean = values.showEnableAllButton

    @JvmStatic
    fun isConfigButtonShown(): Boolean = values.showConfigButton

    @JvmStatic
    fun isUButtonShown(): Boolean = values.showUButton

    @JvmStatic
    fun isPButtonShown(): Boolean = values.showPButton

    @JvmStatic
    fun shouldPlaceTitleUpdateButtonLeftOfTitle(): Boolean = values.titleUpdateButtonLeft

    @JvmStatic
    fun isNoticeDisplayModeManagerButton(): Boolean = noticeDisplayMode() == "manager_button"

    @JvmStatic
    fun isNoticeDisplayModeMainMenuButton(): Boolean = noticeDisplayMode() == "main_menu_button"

    @JvmStatic
    fun isNoticeDisplayModeMainMenuPanel(): Boolean = noticeDisplayMode() == "main_menu_panel"

    /** Blank or unknown modes count as manager_button, as on the config screen. */
    private fun noticeDisplayMode(): String {
        // Case, spaces and hyphens are folded before the lookup, e.g. " Main-Menu Panel " becomes
        // "main_menu_panel".
        val mode = values.noticeDisplayMode.trim().lowercase(Locale.ROOT).replace(' ', '_').replace('-', '_')
        return if (mode in NOTICE_DISPLAY_MODES) mode else NOTICE_DISPLAY_MODES[0]
    }

    @JvmStatic
    fun getNoticePanelWidth(): Int = values.noticePanelWidth

    @JvmStatic
    fun getNoticePanelHeight(): Int = values.noticePanelHeight

    @JvmStatic
    fun getAlarmWaitingTime(): Int = values.alarmWaitingTime

    @JvmStatic
    fun isPresetFuncOn(): Boolean = values.presetFunc

    @JvmStatic
    fun isPackFuncOn(): Boolean = values.packFunc

    @JvmStatic
    fun isUpdateManagerOn(): Boolean = values.updateManager

    @JvmStatic
    fun isSelfUpdateAutoCheckOn(): Boolean = values.selfUpdateAutoCheck

    @JvmStatic
    fun getUpdateGitRepoUrl(): String? = values.updateGitRepoUrl

    @JvmStatic
    fun getModpackUrl(): String? = values.modpackUrl

    @JvmStatic
    fun getMaxConcurrentDownloads(): Int = values.maxConcurrentDownloads

    @JvmStatic
    fun getMaxRetryCount(): Int = values.maxRetryCount

    @JvmStatic
    fun getConnectTimeoutMs(): Int = values.connectTimeoutMs

    @JvmStatic
    fun getTaskTimeoutMs(): Int = values.taskTimeoutMs

    @JvmStatic
    fun getMaxSegmentsPerFile(): Int = values.maxSegmentsPerFile

    @JvmStatic
    fun getMinSegmentBytes(): Long = values.minSegmentBytes

    @JvmStatic
    fun getDownloadMirrorMode(): String? = values.downloadMirrorMode

    @JvmStatic
    fun getDownloadMirrorProbeCount(): Int = values.downloadMirrorProbeCount

    /** `single` lets one probe decide; anything else asks for a majority. */
    @JvmStatic
    fun getDownloadMirrorProbeStrategy(): String? = values.downloadMirrorProbeStrategy

    /** One of the seven mirror modes; `Official-Only` gives `official_only`, anything unknown `smart_official`. */
    @JvmStatic
    fun normalizeDownloadMirrorMode(value: String?): String {
        // A null value gives smart_official; otherwise case is folded and spaces and hyphens
        // become underscores, e.g. "Mirror First" becomes "mirror_first".
        val mode = value?.trim()?.lowercase(Locale.ROOT)?.replace(' ', '_')?.replace('-', '_') ?: return "smart_official"
        return if (mode in MIRROR_MODES) mode else "smart_official"
    }

    /**
     * Returns [x, y]; the notice and title variants differ only in which stored anchor they pass.
     */
    @JvmStatic
    fun computeTitleButtonPosition(screenWidth: Int, screenHeight: Int, width: Int, height: Int, defaultX: Int, defaultY: Int): IntArray =
        anchorPosition(values.titleAnchor, screenWidth, screenHeight, width, height, defaultX, defaultY)

    @JvmStatic
    fun computeTitleUpdateButtonPosition(screenWidth: Int, screenHeight: Int, width: Int, height: Int, defaultX: Int, defaultY: Int): IntArray =
        anchorPosition(values.titleUpdateAnchor, screenWidth, screenHeight, width, height, defaultX, defaultY)

    @JvmStatic
    fun computeNoticeButtonPosition(screenWidth: Int, screenHeight: Int, width: Int, height: Int, defaultX: Int, defaultY: Int): IntArray =
        anchorPosition(values.noticeButtonAnchor, screenWidth, screenHeight, width, height, defaultX, defaultY)

    @JvmStatic
    fun computeNoticePanelPosition(screenWidth: Int, screenHeight: Int, width: Int, height: Int, defaultX: Int, defaultY: Int): IntArray =
        anchorPosition(values.noticePanelAnchor, screenWidth, screenHeight, width, height, defaultX, defaultY)

    /**
     * Places a box of width x height at one of nine screen anchors, [ANCHOR_MARGIN] px in from the
     * edges it touches. `auto` and unknown values keep the caller's default spot. Anchor spellings
     * are read as the config screen reads them (`top-left`, `topleft`, `center_left`, ...).
     */
    private fun anchorPosition(anchor: String?, sw: Int, sh: Int, w: Int, h: Int, defaultX: Int, defaultY: Int): IntArray {
        // For example, with screen 320x240 and box 100x20: left 8, centerX 110, right 212, top 8,
        // middle 110, bottom 212, so bottom_right gives [212, 212].
        val left = ANCHOR_MARGIN
        val centerX = (sw - w) / 2
        val right = sw - w - ANCHOR_MARGIN
        val top = ANCHOR_MARGIN
        val middle = (sh - h) / 2
        val bottom = sh - h - ANCHOR_MARGIN
        // Any anchor name not listed here, including auto, returns the caller's default position
        // unchanged.
        return when (normalizeAnchor(anchor)) {
            "top_left" -> intArrayOf(left, top)
            "top" -> intArrayOf(centerX, top)
            "top_right" -> intArrayOf(right, top)
            "left" -> intArrayOf(left, middle)
            "center" -> intArrayOf(centerX, middle)
            "right" -> intArrayOf(right, middle)
            "bottom_left" -> intArrayOf(left, bottom)
            "bottom" -> intArrayOf(centerX, bottom)
            "bottom_right" -> intArrayOf(right, bottom)
            else -> intArrayOf(defaultX, defaultY)
        }
    }

    private fun normalizeAnchor(value: String?): String {
        // Null or blank maps to auto, which anchorPosition treats as the caller's default spot.
        if (value.isNullOrBlank()) return "auto"
        // Only spaces become underscores here, so hyphenated and joined spellings are listed one
        // by one, e.g. "TopRight" becomes "topright" and then "top_right". Names already in
        // canonical form, such as "top_left", pass through the else branch.
        return when (val normalized = value.trim().lowercase(Locale.ROOT).replace(' ', '_')) {
            "top-left", "topleft" -> "top_left"
            "topcenter", "top_center" -> "top"
            "top-right", "topright" -> "top_right"
            "centerleft", "center_left" -> "left"
            "centerright", "center_right" -> "right"
            "bottom-left", "bottomleft" -> "bottom_left"
            "bottomcenter", "bottom_center" -> "bottom"
            "bottom-right", "bottomright" -> "bottom_right"
            else -> normalized
        }
    }
}
