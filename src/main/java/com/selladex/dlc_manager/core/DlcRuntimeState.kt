package com.selladex.dlc_manager.core

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Session state of the local manager: the on/off state each item had when first seen this
 * session (baseline), the pending toggles (overrides), and the dependency and conflict graph
 * over the last scanned items. Identifiers compare trimmed and lower-cased, as on the server
 * manager screen, whose graph rules these follow.
 */
object DlcRuntimeState {
    private val baselines = ConcurrentHashMap<String, Boolean>()
    private val overrides = ConcurrentHashMap<String, Boolean>()

    @Volatile
    private var items: List<DlcItem> = emptyList()

    @Volatile
    private var itemsByIdentifier: Map<String, DlcItem> = emptyMap()

    class ConflictLine(val leftName: String, val rightName: String)

    class ConflictBatchResult(val lines: List<ConflictLine>)

    class DependencyLine(val itemName: String, val dependencyName: String)

    /** [itemsToEnable]: the known, disabled dependencies to switch on with the targets. */
    class DependencyBatchResult(val lines: List<DependencyLine>, val itemsToEnable: List<DlcItem>)

    @JvmStatic
    fun ensureBaseline(id: String, enabled: Boolean) {
        // Only the first report per id counts, so rescans within a session keep the state the item
        // had when first seen.
        baselines.putIfAbsent(id, enabled)
    }

    @JvmStatic
    fun updateBaseline(id: String, enabled: Boolean) {
        baselines[id] = enabled
    }

    /** An id without a baseline is compared against "off"; a null id never differs. */
    @JvmStatic
    fun isBaselineDifferent(id: String?, enabled: Boolean): Boolean {
        if (id == null) return false
        return (baselines[id] ?: false) != enabled
    }

    @JvmStatic
    fun setOverride(id: String, enabled: Boolean) {
        overrides[id] = enabled
    }

    @JvmStatic
    fun getOverride(id: String): Boolean? = overrides[id]

    @JvmStatic
    fun clearOverrides() {
        overrides.clear()
    }

    /** A later item with the same identifier replaces an earlier one in the index. */
    @JvmStatic
    fun updateItemIndex(items: List<DlcItem>) {
        val index = HashMap<String, DlcItem>()
        for (item in items) {
            val key = normalize(item.identifier)
            // Items without identifier stay out of the index but remain in the list, where they
            // can still be dependents.
            if (key.isNotEmpty()) index[key] = item
        }
        // Copied so that later changes to the caller's list do not reach the graph.
        this.items = ArrayList(items)
        itemsByIdentifier = index
    }

    @JvmStatic
    fun getItemByIdentifier(identifier: String): DlcItem? = resolve(identifier)

    /** Whether a direct dependency names no known item, which blocks enabling. Disabled ones do not count. */
    @JvmStatic
    fun hasMissingDependencies(item: DlcItem): Boolean = collectMissingDependencyIdentifiers(item).isNotEmpty()

    @JvmStatic
    fun collectMissingDependencyIdentifiers(item: DlcItem?): Collection<String> {
        val deps = item?.dependencies ?: return emptySet()
        val missing = LinkedHashSet<String>()
        for (dep in deps) {
            // The set keeps sidecar order and lists a repeated dependency once.
            if (!dep.isNullOrBlank() && resolve(dep) == null) missing.add(dep)
        }
        return missing
    }

    /**
     * Walks the dependencies of [targets] breadth-first and reports each one that is unknown or
     * off, once. Only known ones go into itemsToEnable; dependencies that are targets themselves
     * are being switched on already and are not reported.
     */
    @JvmStatic
    fun collectMissingDependencies(targets: List<DlcItem>): DependencyBatchResult {
        // Targets are left out of the report by identifier, so a dependency on a target is never
        // listed, even while that target is off.
        val planned = targets.map { normalize(it.identifier) }.filter { it.isNotEmpty() }.toSet()
        val lines = ArrayList<DependencyLine>()
        val toEnable = LinkedHashSet<DlcItem>()
        val reported = HashSet<String>()
        val visited = HashSet<String>()
        val queue = ArrayDeque(targets)
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            val currentId = normalize(current.identifier)
            // Each identifier is expanded once, which ends dependency cycles; a target without
            // identifier adds nothing.
            if (currentId.isEmpty() || !visited.add(currentId)) continue
            for (depId in current.dependencies ?: continue) {
                if (depId.isNullOrBlank()) continue
                val depKey = normalize(depId)
                val dep = resolve(depId)
                // The reported check comes last, so only a dependency that actually gets a line is
                // marked as reported.
                if ((dep == null || !dep.isEnabled) && depKey !in planned && reported.add(depKey)) {
                    // The line names the first item reached that needs it: with A and C both
                    // needing the disabled B, only A to B is listed when A comes first.
                    lines.add(DependencyLine(current.identifier, depId))
                    if (dep != null) toEnable.add(dep)
                }
                // Enabled and planned dependencies are still walked, since their own dependencies
                // may be off.
                if (dep != null) queue.add(dep)
            }
        }
        return DependencyBatchResult(lines, ArrayList(toEnable))
    }

    /**
     * Conflicts that switching on all of [targets] would cause: a target naming an enabled item or
     * another target, or an enabled item naming a target. Dependencies are not followed; callers
     * ask again with the dependencies included. Each pair is reported once, the target first.
     */
    @JvmStatic
    fun collectConflicts(targets: List<DlcItem>): ConflictBatchResult {
        val planned = LinkedHashMap<String, DlcItem>()
        for (target in targets) {
            val key = normalize(target.identifier)
            // Targets sharing an identifier collapse to the first one.
            if (key.isNotEmpty()) planned.putIfAbsent(key, target)
        }
        val lines = ArrayList<ConflictLine>()
        // Pairs are unordered, so A naming B and B naming A give one line.
        val pairs = HashSet<Set<String>>()
        fun report(left: DlcItem, right: DlcItem) {
            if (pairs.add(setOf(normalize(left.identifier), normalize(right.identifier)))) {
                lines.add(ConflictLine(left.identifier, right.identifier))
            }
        }
        for ((key, target) in planned) {
            for (conflictId in target.conflicts ?: emptyList()) {
                if (conflictId.isNullOrBlank()) continue
                val conflictKey = normalize(conflictId)
                // An item naming itself is not a conflict.
                if (conflictKey == key) continue
                // A planned item is used before the index, so a target that is still off counts;
                // an unknown or disabled non-target causes no conflict.
                val other = planned[conflictKey] ?: resolve(conflictId)?.takeIf { it.isEnabled } ?: continue
                report(target, other)
            }
        }
        for (existing in items) {
            val key = normalize(existing.identifier)
            // Enabled items that are also targets were handled by the first loop.
            if (!existing.isEnabled || key.isEmpty() || key in planned) continue
            for (conflictId in existing.conflicts ?: emptyList()) {
                val target = if (conflictId.isNullOrBlank()) null else planned[normalize(conflictId)]
                if (target != null) report(target, existing)
            }
        }
        return ConflictBatchResult(lines)
    }

    /**
     * The item plus every item that depends on it, directly or through others. Cycles end at items
     * already collected; an item without identifier gives only itself.
     */
    @JvmStatic
    fun collectDependentsRecursive(item: DlcItem): Collection<DlcItem> {
        val result = LinkedHashSet<DlcItem>()
        val stack = ArrayDeque(listOf(item))
        while (stack.isNotEmpty()) {
            val current = stack.removeFirst()
            // An item's dependents are added only the first time the item itself is added, which
            // ends cycles.
            if (result.add(current)) items.filterTo(stack) { dependsOn(it, current) }
        }
        return result
    }

    /**
     * Hidden, enabled items that [disabling] depend on (directly or through other such items) and
     * that no item staying on still needs.
     */
    @JvmStatic
    fun collectHiddenDependenciesToDisable(disabling: Collection<DlcItem>): Collection<DlcItem> {
        val leaving = LinkedHashSet(disabling)
        val result = LinkedHashSet<DlcItem>()
        var changed = true
        // Repeated until nothing changes, because dropping one hidden item can free its own hidden
        // dependencies. Example: disabling A, which needs hidden H1, which needs hidden H2, takes
        // a second pass when H2 comes before H1 in the list.
        while (changed) {
            changed = false
            for (candidate in items) {
                if (!candidate.isHidden || !candidate.isEnabled || candidate in leaving) continue
                if (leaving.none { dependsOn(it, candidate) }) continue
                // An item keeps the candidate only while it is enabled and not leaving itself.
                val stillNeeded = items.any { it.isEnabled && it !in leaving && dependsOn(it, candidate) }
                if (!stillNeeded) {
                    leaving.add(candidate)
                    result.add(candidate)
                    changed = true
                }
            }
        }
        return result
    }

    private fun dependsOn(item: DlcItem, dependency: DlcItem): Boolean {
        val key = normalize(dependency.identifier)
        return key.isNotEmpty() && item.dependencies?.any { !it.isNullOrBlank() && normalize(it) == key } == true
    }

    private fun resolve(identifier: String?): DlcItem? {
        val key = normalize(identifier)
        return if (key.isEmpty()) null else itemsByIdentifier[key]
    }

    /**
     * Trimmed and lower-cased in the root locale; null gives "", which every lookup treats as no
     * identifier.
     */
    private fun normalize(identifier: String?): String = identifier?.trim()?.lowercase(Locale.ROOT) ?: ""
}
