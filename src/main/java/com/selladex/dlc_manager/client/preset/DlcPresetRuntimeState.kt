package com.selladex.dlc_manager.client.preset

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * The presets and which of them are on.
 *
 * A DLC root declares one preset per `<root>/preset/<file>.dc` (mod's .dc format, file-name order,
 * the first of an id wins), with the keys, at the top or under `[basic]`: `id` (default: the file's
 * base name), `name`, `alarm`, `enable` and `conflicts` (lists of item identifiers or preset
 * references), and the sections `[DisplayName]` and `[tips]` by language. A token is a preset
 * reference when it names a preset id or file name and no item; `preset:` forces that reading. In
 * both lists a reference stands for the referenced preset's (expanded) enable list.
 *
 * The enabled ids and the statuses synced on Apply are kept in
 * `<config>/dlc_manager/presets.json`, read on the first reload. Toggles in between live in
 * memory, so reload keeps them, and restoreEnabledPresets puts back a snapshot.
 *
 * On the local manager's rows (applyOverridesToRuntime): a preset that was just enabled turns its
 * items on; every enabled preset turns off the items its conflicts name, those that conflict with
 * its items that are on, and what depends on them (off wins); what a disabled preset turned on, or
 * what no preset forces off any more, returns to the session baseline. Items named in an enabled
 * preset's conflicts are blocked (cannot be enabled); a preset is blocked while an enabled one
 * conflicts with its items, or its conflicts hit an enabled one's items. The server screen
 * applies presets to its own items and only shares the enabled set and statuses kept here.
 */
object DlcPresetRuntimeState {
    private val LOGGER = LogUtils.getLogger()
    private val GSON = GsonBuilder().setPrettyPrinting().create()
    private const val FOLDER = "preset"
    private const val PRESET_REF_PREFIX = "preset:"

    private class SavedState {
        var enabled: List<String> = emptyList()
        var status: Map<String, DlcPresetStatus> = emptyMap()
    }

    private var presets: List<DlcPresetEntry> = emptyList()
    private val enabled = LinkedHashSet<String>()
    /** The enabled set the manager's rows last got; ids missing from it are not applied yet. */
    private val applied = LinkedHashSet<String>()
    /** Identifiers the last application forced off. */
    private val forcedOff = LinkedHashSet<String>()
    private var savedStatus: Map<String, DlcPresetStatus> = emptyMap()
    private var loaded = false

    @JvmStatic
    fun reload() {
        presets = readPresets()
        // The state file is read only on the first reload after start or clearAll; later reloads
        // keep the toggles made in memory.
        if (!loaded) {
            val saved = readState()
            enabled.clear()
            enabled.addAll(saved.enabled)
            applied.clear()
            // Saved presets count as applied, so the first apply does not turn their items on
            // again over the user's choices.
            applied.addAll(saved.enabled)
            savedStatus = saved.status
            loaded = true
        }
        for (preset in presets) {
            // A preset without a saved status, such as a newly added file, shows OFF.
            preset.status = savedStatus[preset.id] ?: DlcPresetStatus.OFF
        }
    }

    /** The preset feature is off: nothing is loaded, on or forced, until the next reload. */
    @JvmStatic
    fun clearAll() {
        presets = emptyList()
        enabled.clear()
        applied.clear()
        forcedOff.clear()
        savedStatus = emptyMap()
        // loaded is reset so the next reload reads the state file again.
        loaded = false
    }

    @JvmStatic
    fun getPresets(): List<DlcPresetEntry> = presets

    @JvmStatic
    fun getEnabledPresetIds(): Set<String> = LinkedHashSet(enabled)

    @JvmStatic
    fun isPresetEnabled(id: String?): Boolean = id != null && id in enabled

    @JvmStatic
    fun setPresetEnabled(id: String?, enabled: Boolean) {
        if (id == null) return
        // Only the set changes; the rows follow on the next applyOverridesToRuntime.
        if (enabled) this.enabled.add(id) else this.enabled.remove(id)
    }

    /** The runtime is taken to show the snapshot again, as the callers drop their pending changes. */
    @JvmStatic
    fun restoreEnabledPresets(ids: Set<String>) {
        enabled.clear()
        enabled.addAll(ids)
        applied.clear()
        // With applied equal to enabled and forcedOff empty, the next apply sees no newly enabled
        // or removed preset and releases nothing.
        applied.addAll(ids)
        forcedOff.clear()
    }

    @JvmStatic
    fun isPresetBlocked(id: String?): Boolean = findBlockers(id).isNotEmpty()

    @JvmStatic
    fun getPresetBlockerNames(id: String?, lang: String): List<String> = findBlockers(id).map { it.resolveDisplayName(lang) }

    @JvmStatic
    fun isDlcBlocked(identifier: String?): Boolean = findDlcBlockers(identifier).isNotEmpty()

    @JvmStatic
    fun getDlcBlockerNames(identifier: String?, lang: String): List<String> =
        findDlcBlockers(identifier).map { it.resolveDisplayName(lang) }

    /**
     * OFF when not enabled; ON while enabled but not yet applied to the rows (applying turns its
     * items on); otherwise ON when every item it enables is known and on, PART if not.
     */
    @JvmStatic
    fun getPresetStatus(id: String): DlcPresetStatus {
        val preset = presets.firstOrNull { it.id == id }
        if (preset == null || id !in enabled) return DlcPresetStatus.OFF
        if (id !in applied) return DlcPresetStatus.ON
        // An item that is not known counts as off, giving PART; an empty enable list gives ON.
        val allOn = resolveEnables(preset).all { DlcRuntimeState.getItemByIdentifier(it)?.isEnabled == true }
        return if (allOn) DlcPresetStatus.ON else DlcPresetStatus.PART
    }

    @JvmStatic
    fun applyOverridesToRuntime() {
        val active = activePresets()
        // Presets applied last time but disabled now; an id whose preset file is gone is dropped
        // here.
        val removed = applied.filter { it !in enabled }.mapNotNull { id -> presets.firstOrNull { it.id == id } }
        val wanted = LinkedHashSet<String>()
        val disableKeys = LinkedHashSet<String>()
        for (preset in active) {
            wanted.addAll(resolveEnables(preset))
            disableKeys.addAll(resolveConflicts(preset))
        }
        // Computed before anything is turned on, so a newly enabled preset never turns on an item
        // another enabled preset forbids.
        val conflictItems = withDependents(disableKeys)
        for (preset in active) {
            // Already applied presets do not turn items on again, so the user's later toggles
            // stay.
            if (preset.id in applied) continue
            for (key in resolveEnables(preset)) {
                val item = DlcRuntimeState.getItemByIdentifier(key) ?: continue
                if (key !in disableKeys && item !in conflictItems) set(item, true)
            }
        }
        // Items the presets keep on push out what conflicts with them; an item the user turned
        // off again pushes out nothing.
        for (key in wanted) {
            val item = DlcRuntimeState.getItemByIdentifier(key) ?: continue
            if (!item.isEnabled) continue
            for (conflict in item.conflicts ?: emptyList()) {
                val conflictKey = normalize(conflict)
                // A conflict that some enabled preset wants is not pushed out.
                if (conflictKey.isNotEmpty() && conflictKey !in wanted) disableKeys.add(conflictKey)
            }
        }
        val disableItems = withDependents(disableKeys)
        // Dependents are added by identifier so they land in forcedOff and are kept out of
        // release.
        disableKeys.addAll(disableItems.map { normalize(it.identifier) })

        val release = LinkedHashSet<String>(forcedOff)
        removed.forEach { release.addAll(resolveEnables(it)) }
        // Example: preset A turned x on and was disabled; unless x is still wanted or forced off,
        // it returns to its baseline.
        release.removeAll(wanted)
        release.removeAll(disableKeys)
        for (key in release) {
            val item = DlcRuntimeState.getItemByIdentifier(key) ?: continue
            // isBaselineDifferent(id, true) is false exactly when the baseline is "on".
            set(item, !DlcRuntimeState.isBaselineDifferent(item.id, true))
        }
        disableItems.forEach { set(it, false) }

        forcedOff.clear()
        forcedOff.addAll(disableKeys)
        applied.clear()
        // From now on only presets enabled or disabled after this call count as changes.
        applied.addAll(enabled)
    }

    /** Whether presets switched off items that were on when the session began, which Apply removes. */
    @JvmStatic
    fun hasPendingFileConflictChanges(): Boolean = forcedOff.any { key ->
        val item = DlcRuntimeState.getItemByIdentifier(key)
        item != null && !item.isEnabled && DlcRuntimeState.isBaselineDifferent(item.id, false)
    }

    @JvmStatic
    fun syncStatusFromRuntime() {
        syncStatus(presets.associate { it.id to getPresetStatus(it.id) })
    }

    @JvmStatic
    fun syncStatusFromExternal(statuses: Map<String, DlcPresetStatus>) {
        syncStatus(statuses)
    }

    private fun syncStatus(statuses: Map<String, DlcPresetStatus>) {
        for (preset in presets) {
            preset.status = statuses[preset.id] ?: DlcPresetStatus.OFF
        }
        // The statuses are copied and written with the enabled ids; status survives a restart,
        // toggles only after a sync.
        savedStatus = LinkedHashMap(statuses)
        val state = SavedState()
        state.enabled = ArrayList(enabled)
        state.status = savedStatus
        val file = stateFile()
        try {
            Files.createDirectories(file.parent)
            // A failed write is only logged; the state in memory stays as set.
            Files.writeString(file, GSON.toJson(state))
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] failed to save preset state {}", file, e)
        }
    }

    private fun set(item: DlcItem, on: Boolean) {
        item.isEnabled = on
        // The item and the runtime override are set together so the row and the runtime agree.
        DlcRuntimeState.setOverride(item.id, on)
    }

    private fun activePresets(): List<DlcPresetEntry> = presets.filter { it.id in enabled }

    private fun withDependents(keys: Collection<String>): Set<DlcItem> {
        val result = LinkedHashSet<DlcItem>()
        for (key in keys) {
            val item = DlcRuntimeState.getItemByIdentifier(key) ?: continue
            result.addAll(DlcRuntimeState.collectDependentsRecursive(item))
        }
        return result
    }

    /** An enabled preset is never blocked, so it can always be turned off again. */
    private fun findBlockers(id: String?): List<DlcPresetEntry> {
        val preset = presets.firstOrNull { it.id == id } ?: return emptyList()
        if (preset.id in enabled) return emptyList()
        val enables = resolveEnables(preset)
        val conflicts = resolveConflicts(preset)
        return activePresets().filter { other ->
            other.id != preset.id && (resolveConflicts(other).any { it in enables } || resolveEnables(other).any { it in conflicts })
        }
    }

    private fun findDlcBlockers(identifier: String?): List<DlcPresetEntry> {
        val key = normalize(identifier)
        if (key.isEmpty()) return emptyList()
        return activePresets().filter { key in resolveConflicts(it) }
    }

    /** Normalized item identifiers; a preset met again on the way (a cycle) adds nothing. */
    private fun resolveEnables(preset: DlcPresetEntry, stack: MutableSet<String> = HashSet()): Set<String> {
        // stack holds only the current path and is unwound below, so a preset reached along two
        // branches still adds its items; only a cycle is cut.
        if (!stack.add(preset.id)) return emptySet()
        val result = LinkedHashSet<String>()
        for (token in preset.enable) {
            val ref = findReference(token)
            if (ref != null) result.addAll(resolveEnables(ref, stack)) else normalize(token).takeIf { it.isNotEmpty() }?.let(result::add)
        }
        stack.remove(preset.id)
        return result
    }

    private fun resolveConflicts(preset: DlcPresetEntry): Set<String> {
        val result = LinkedHashSet<String>()
        for (token in preset.conflicts) {
            val ref = findReference(token)
            // A reference in conflicts stands for the referenced preset's enable list, not its
            // conflicts.
            if (ref != null) result.addAll(resolveEnables(ref)) else normalize(token).takeIf { it.isNotEmpty() }?.let(result::add)
        }
        return result
    }

    private fun findReference(token: String?): DlcPresetEntry? {
        var value = token?.trim() ?: return null
        val forced = value.startsWith(PRESET_REF_PREFIX, ignoreCase = true)
        if (forced) value = value.substring(PRESET_REF_PREFIX.length).trim()
        if (value.isEmpty()) return null
        // An exact id match wins over a case-insensitive id or file name match.
        val preset = presets.firstOrNull { it.id == value }
            ?: presets.firstOrNull { it.id.equals(value, ignoreCase = true) || it.fileName.equals(value, ignoreCase = true) }
            ?: return null
        // Without the prefix, a token that also names an item is read as the item.
        if (!forced && DlcRuntimeState.getItemByIdentifier(value) != null) return null
        return preset
    }

    /**
     * Null becomes "", which every caller skips.
     */
    private fun normalize(identifier: String?): String = identifier?.trim()?.lowercase(Locale.ROOT) ?: ""

    private fun readPresets(): List<DlcPresetEntry> {
        val result = ArrayList<DlcPresetEntry>()
        val ids = HashSet<String>()
        for (root in DlcConfig.getDlcRoots()) {
            for (file in DlcDcConfigIO.configFiles(root.resolve(FOLDER))) {
                // A file that cannot be read is skipped.
                val config = DlcDcConfigIO.read(file, DlcDcConfigIO.Layout.GENERIC) ?: continue
                val base = DlcDcFormatUtil.stripConfigExtension(file.fileName.toString())
                val id = DlcDcConfigIO.text(config, "id") ?: base
                // Roots are read in getDlcRoots order, so of two files with one id the earlier one
                // wins and the later is dropped.
                if (!ids.add(id)) continue
                result.add(
                    DlcPresetEntry(
                        id, base, DlcDcConfigIO.text(config, "name") ?: base, DlcDcConfigIO.flag(config, "alarm", false),
                        DlcDcConfigIO.strings(config, "enable"), DlcDcConfigIO.strings(config, "conflicts"),
                        DlcDcConfigIO.localized(config, "DisplayName"), DlcDcConfigIO.localized(config, "tips")
                    )
                )
            }
        }
        return result
    }

    private fun readState(): SavedState {
        val file = stateFile()
        if (!Files.exists(file)) return SavedState()
        return try {
            // An empty file parses to null and so to the empty state.
            GSON.fromJson(Files.readString(file), SavedState::class.java) ?: SavedState()
        } catch (e: Exception) {
            // Only read and parse failures fall back to the empty state; anything else propagates.
            if (e !is IOException && e !is JsonParseException) throw e
            LOGGER.warn("[dlc-manager] unreadable preset state {}, starting with none on", file, e)
            SavedState()
        }
    }

    private fun stateFile(): Path = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("presets.json")
}
