/*
 * Builds the components and plain strings shown in the DLC manager's confirmation prompts: update
 * apply, rollback and reapply messages, enable or disable-all headers, conflict and dependency
 * prompts, pack precheck summaries and batch alarm tips. Each public builder picks a message key
 * and fills its arguments, passing free text through DlcTextFormatter.parse or DlcMarkdownRenderer
 * and identifiers through DlcDisplayNameUtil. Private helpers shared by the builders join names,
 * cap long lists at six entries, normalize version strings and choose a tooltip by language. The
 * object keeps no state, so its methods may be called in any order.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.pack.DlcPackInstaller
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcRuntimeState
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import kotlin.math.min

object DlcConfirmUtil {

    @JvmStatic
    fun confirmYes(): Component = Component.m_237115_("dlc_manager.confirm_yes")

    @JvmStatic
    fun confirmNo(): Component = Component.m_237115_("dlc_manager.confirm_no")

    @JvmStatic
    fun buildUpdateManagerTitle(): Component = Component.m_237115_("dlc_manager.update.manager_title")

    @JvmStatic
    fun buildUpdateConfirmApplyMessage(): Component = Component.m_237115_("dlc_manager.update.confirm_apply")

    @JvmStatic
    fun buildUpdateConfirmRollbackMessage(targetVersion: String?): Component {
        return Component.m_237110_(
            "dlc_manager.update.confirm_rollback",
            targetVersion,
        )
    }

    @JvmStatic
    fun buildUpdateConfirmReapplyMessage(baseOld: String?, dlcOld: String?, baseNew: String?, dlcNew: String?): Component {
        // compactTransition returns a two-element array of the from and to labels, which become
        // the two arguments of the reapply key.
        val compact = compactTransition(baseOld, dlcOld, baseNew, dlcNew)
        return Component.m_237110_("dlc_manager.update.confirm_reapply", compact[0], compact[1])
    }

    @JvmStatic
    fun buildUpdateConfirmReapplyMessage(
        baseOld: String?,
        dlcOld: String?,
        baseNew: String?,
        dlcNew: String?,
        changelog: String?
    ): Component {
        val base = buildUpdateConfirmReapplyMessage(baseOld, dlcOld, baseNew, dlcNew)
        // A null, empty or whitespace-only changelog yields the plain reapply message with no
        // changelog section.
        if (changelog.isNullOrBlank()) {
            return base
        }
        // The result is the reapply message, a blank line, the changelog title, a line break, then
        // the changelog rendered from markdown.
        return Component.m_237119_()
            .m_7220_(base)
            .m_130946_("\n\n")
            .m_7220_(Component.m_237115_("dlc_manager.update.changelog_tooltip_title"))
            .m_130946_("\n")
            .m_7220_(DlcMarkdownRenderer.renderMarkdownComponent(changelog))
    }

    @JvmStatic
    fun buildHeaderConfirmMessage(enable: Boolean, activeFilterLabel: Component?): Component {
        // A null label means no type filter is active, so the key without the _type suffix is used
        // with no argument; otherwise the label fills the _type key.
        if (activeFilterLabel == null) {
            val key = if (enable) "dlc_manager.confirm.enable_all" else "dlc_manager.confirm.disable_all"
            return Component.m_237115_(key)
        }
        val key = if (enable) "dlc_manager.confirm.enable_all_type" else "dlc_manager.confirm.disable_all_type"
        return Component.m_237110_(key, activeFilterLabel)
    }

    @JvmStatic
    fun buildDependencyLine(item: String, dependency: String): Component {
        return Component.m_237110_(
            "dlc_manager.batch.dependencies_line",
            DlcTextFormatter.parse(item),
            DlcTextFormatter.parse(dependency),
        )
    }

    @JvmStatic
    fun buildConflictPromptMessage(list: String): Component {
        // The conflict word is attached after the prefix with ChatFormatting.DARK_RED so it stands
        // out from the parsed list.
        return Component.m_237110_("dlc_manager.conflict.prompt_prefix", DlcTextFormatter.parse(list))
            .m_7220_(
                Component.m_237115_("dlc_manager.conflict.word")
                    .m_130940_(ChatFormatting.DARK_RED),
            )
    }

    @JvmStatic
    fun buildConflictPromptMessage(names: List<String>?): Component {
        // A null or empty list becomes an empty string, so the prompt is still built with an empty
        // list argument.
        return buildConflictPromptMessage(joinNames(names))
    }

    fun buildPackUpdateIncompatibleConfirmMessage(check: DlcPackUpdateGuard.CheckResult?): Component {
        val lines = mutableListOf<String>()
        // Each incompatible pack becomes one line: its identifier, then its reasons in parentheses
        // joined by "; ". For example, "packA (needs X; needs Y)". A pack with no reasons shows
        // only its identifier, and a null check gives an empty argument.
        check?.incompatiblePacks?.forEach { status ->
            val reason = if (status.reasons.isNullOrEmpty()) "" else " (${status.reasons.joinToString("; ")})"
            lines += "${status.identifier()}$reason"
        }
        return Component.m_237110_("dlc_manager.pack.update_incompatible_confirm", lines.joinToString("\n"))
    }

    @JvmStatic
    fun describePackBlockingPrecheck(precheck: DlcPackInstaller.PrecheckResult): String {
        // Each non-empty category adds one line converted with .string, in a fixed order:
        // incompatible versions, missing dependencies, DLC to enable, presets to enable, DLC to
        // disable, then presets to disable.
        val messages = mutableListOf<String>()
        if (precheck.incompatibleVersions.isNotEmpty()) {
            messages += Component.m_237110_(
                "dlc_manager.pack.incompatible_versions",
                joinLimited(precheck.incompatibleVersions),
            ).string
        }
        if (precheck.missingDependencies.isNotEmpty()) {
            messages += Component.m_237110_(
                "dlc_manager.pack.missing_dependencies",
                joinLimited(precheck.missingDependencies),
            ).string
        }
        if (precheck.dlcToEnable.isNotEmpty()) {
            messages += Component.m_237110_(
                "dlc_manager.pack.enable_dlc",
                joinLimited(precheck.dlcToEnable),
            ).string
        }
        if (precheck.presetsToEnable.isNotEmpty()) {
            messages += Component.m_237110_(
                "dlc_manager.pack.enable_presets",
                joinLimited(precheck.presetsToEnable),
            ).string
        }
        if (precheck.dlcToDisable.isNotEmpty()) {
            messages += Component.m_237110_(
                "dlc_manager.pack.disable_dlc",
                joinLimited(precheck.dlcToDisable),
            ).string
        }
        if (precheck.presetsToDisable.isNotEmpty()) {
            messages += Component.m_237110_(
                "dlc_manager.pack.disable_presets",
                joinLimited(precheck.presetsToDisable),
            ).string
        }
        // When no category has entries, the literal "unknown" is returned instead of an empty
        // string.
        return if (messages.isEmpty()) "unknown" else messages.joinToString("\n")
    }

    @JvmStatic
    fun buildConflictLine(left: String, right: String): Component {
        // This has the same shape as the conflict prompt: both parsed names fill the prefix key,
        // followed by the conflict word in dark red.
        return Component.m_237110_(
            "dlc_manager.batch.conflicts_line_prefix",
            DlcTextFormatter.parse(left),
            DlcTextFormatter.parse(right),
        ).m_7220_(
            Component.m_237115_("dlc_manager.conflict.word")
                .m_130940_(ChatFormatting.DARK_RED),
        )
    }

    @JvmStatic
    fun buildDependencyPromptMessage(list: String): Component {
        return Component.m_237110_("dlc_manager.dependency.prompt", DlcTextFormatter.parse(list))
    }

    @JvmStatic
    fun buildDependencyPromptMessage(names: List<String>?): Component {
        return buildDependencyPromptMessage(joinNames(names))
    }

    @JvmStatic
    fun buildBatchAlarmTip(alarmItems: Collection<DlcItem>?): String {
        if (alarmItems.isNullOrEmpty()) {
            return ""
        }
        val sb = StringBuilder()
        // lang is read once before the loop and reused as the tooltip map key for every item.
        val lang = Minecraft.m_91087_().f_91066_.f_92075_
        for (item in alarmItems) {
            // Item blocks are separated by a blank line, and each block is the display name
            // followed on the next line by a non-blank tip. For example, items A with tip "t" and
            // B with no tip give "A\nt\n\nB".
            if (sb.isNotEmpty()) {
                sb.append("\n\n")
            }
            sb.append(DlcDisplayNameUtil.resolveDisplayName(item))
            val tip = resolveAlarmTip(item, lang!!)
            if (tip.isNotBlank()) {
                sb.append("\n").append(tip)
            }
        }
        return sb.toString()
    }

    @JvmStatic
    fun buildConflictMessage(lines: List<DlcRuntimeState.ConflictLine>): Component {
        // Both identifiers of each line are resolved to display names, or kept as-is when unknown,
        // before formatting; an empty list yields an empty component.
        val components = ArrayList<Component>()
        for (line in lines) {
            components.add(
                buildConflictLine(
                    DlcDisplayNameUtil.resolveDisplayName(line.leftName),
                    DlcDisplayNameUtil.resolveDisplayName(line.rightName),
                ),
            )
        }
        return joinLines(components)
    }

    @JvmStatic
    fun buildDependencyMessage(lines: List<DlcRuntimeState.DependencyLine>): Component {
        // This mirrors buildConflictMessage, resolving the item and dependency identifiers to
        // display names for each line.
        val components = ArrayList<Component>()
        for (line in lines) {
            components.add(
                buildDependencyLine(
                    DlcDisplayNameUtil.resolveDisplayName(line.itemName),
                    DlcDisplayNameUtil.resolveDisplayName(line.dependencyName),
                ),
            )
        }
        return joinLines(components)
    }

    @JvmStatic
    fun joinLines(lines: List<out Component>): MutableComponent {
        // A newline is inserted only between entries, so n lines get n-1 separators and no
        // trailing newline; an empty list returns the empty starting component.
        var result: MutableComponent = Component.m_237119_()
        for (i in lines.indices) {
            if (i > 0) {
                result = result.m_7220_(Component.m_237113_("\n"))
            }
            result = result.m_7220_(lines[i])
        }
        return result
    }

    private fun joinNames(names: List<String>?): String {
        if (names.isNullOrEmpty()) {
            return ""
        }
        // Blank entries are dropped before joining, so no ", ," gaps appear.
        return names.filter { it.isNotBlank() }.joinToString(", ")
    }

    // Joins at most six values, marking the rest with an ellipsis.
    private fun joinLimited(values: List<String>): String {
        val limit = min(values.size, 6)
        var joined = values.subList(0, limit).joinToString(", ")
        // For example, eight values give the first six joined by ", " plus ", ...", while six or
        // fewer are all shown with no ellipsis.
        if (values.size > limit) {
            joined += ", ..."
        }
        return joined
    }

    private fun normalizeVersion(value: String?): String {
        // Null or blank versions default to "1.0.0", and others are trimmed, so " 2.0 " and "2.0"
        // compare equal in compactTransition.
        if (value.isNullOrBlank()) return "1.0.0"
        return value.trim()
    }

    private fun compactTransition(
        oldBase: String?,
        oldDlc: String?,
        newBase: String?,
        newDlc: String?,
    ): Array<String> {
        val fromBase = normalizeVersion(oldBase)
        val fromDlc = normalizeVersion(oldDlc)
        // A missing new version counts as unchanged, falling back to the matching old value that
        // is already normalized.
        val toBase = normalizeVersion(if (newBase.isNullOrBlank()) fromBase else newBase)
        val toDlc = normalizeVersion(if (newDlc.isNullOrBlank()) fromDlc else newDlc)
        val baseChanged = fromBase != toBase
        val dlcChanged = fromDlc != toDlc
        // If only one side changed, only that side is shown: base 1.0.0 to 1.1.0 with DLC 2.0 on
        // both sides gives ["1.0.0", "1.1.0"]. If both or neither changed, both halves show
        // base+dlc, for example ["1.0.0+2.0", "1.0.0+2.0"] when nothing changed.
        if (baseChanged && dlcChanged) {
            return arrayOf("$fromBase+$fromDlc", "$toBase+$toDlc")
        }
        if (baseChanged) {
            return arrayOf(fromBase, toBase)
        }
        if (dlcChanged) {
            return arrayOf(fromDlc, toDlc)
        }
        return arrayOf("$fromBase+$fromDlc", "$toBase+$toDlc")
    }

    private fun resolveAlarmTip(item: DlcItem?, lang: String): String {
        // Lookup order is the given lang, then "en_us", then the first value the map yields. A key
        // present with a null value gives an empty string instead of moving on to the next choice.
        if (item == null || item.tooltips.isEmpty()) {
            return ""
        }
        if (item.tooltips.containsKey(lang)) {
            return item.tooltips[lang].orEmpty()
        }
        if (item.tooltips.containsKey("en_us")) {
            return item.tooltips["en_us"].orEmpty()
        }
        return item.tooltips.values.firstOrNull().orEmpty()
    }
}
