/*
 * Checks installed packs against the version an update will reach and asks the user before
 * continuing if any are incompatible. confirmBeforeUpdate derives the target from
 * resolveTargetVersion and passes it to DlcPackUpdateGuard.check. With nothing installed or
 * nothing incompatible, it calls the handler at once with uninstallIncompatible false. Otherwise a
 * ConfirmScreen is opened. Confirming restores returnScreen and proceeds with true; declining only
 * restores returnScreen, and the handler is never called.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.core.DlcPaths

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

object DlcUpdatePackGuard {
    fun confirmBeforeUpdate(returnScreen: Screen, packages: List<DlcUpdatePackage>?, handler: DecisionHandler) {
        val target = resolveTargetVersion(packages)
        val packCheck: DlcPackUpdateGuard.CheckResult =
            DlcPackUpdateGuard.check(DlcPaths.dlcRoot(), target.base, target.dlc)
        // In this branch proceed runs synchronously, before confirmBeforeUpdate returns.
        if (!packCheck.hasInstalledPacks() || !packCheck.hasIncompatiblePacks()) {
            handler.proceed(packCheck, false)
            return
        }

        val title: MutableComponent = Component.m_237115_("dlc_manager.pack.manager_title")
        val message = DlcConfirmUtil.buildPackUpdateIncompatibleConfirmMessage(packCheck)

        Minecraft.m_91087_().m_91152_(
            ConfirmScreen(
                { confirmed: Boolean ->
                    if (confirmed) {
                        // returnScreen is shown before proceed, so the handler runs with the
                        // caller's screen active.
                        Minecraft.m_91087_().m_91152_(returnScreen)
                        handler.proceed(packCheck, true)
                    } else {
                        Minecraft.m_91087_().m_91152_(returnScreen)
                    }
                },
                title,
                message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    /**
     * Each usable package overwrites both targets, so the last package with a version wins. The
     * new value is preferred over the old. Example: base "1.2 " with a blank baseNew gives target
     * base "1.2".
     */
    fun resolveTargetVersion(packages: List<DlcUpdatePackage>?): TargetVersion {
        var targetBase: String? = null
        var targetDlc: String? = null
        if (packages != null) {
            for (pkg in packages) {
                // Null packages, manifests and versions are skipped instead of ending the loop.
                if (pkg == null) continue
                val manifest = pkg.manifest
                if (manifest == null) continue
                val version = manifest.version
                if (version == null) continue
                val oldBase = normalize(version.base)
                val oldDlc = normalize(version.dlcOld)
                val newBase = normalize(version.baseNew)
                val newDlc = normalize(version.dlcNew)
                targetBase = if (newBase != null) newBase else oldBase
                targetDlc = if (newDlc != null) newDlc else oldDlc
            }
        }
        // Any target still unset becomes "1.0.0".
        return TargetVersion(safeVersion(targetBase), safeVersion(targetDlc))
    }

    /**
     * Trims whitespace and turns blank text into null so the old value is used instead.
     */
    private fun normalize(value: String?): String? {
        if (value == null) return null
        val trimmed = value.trim()
        return if (trimmed.isBlank()) null else trimmed
    }

    /**
     * Null or blank input becomes "1.0.0"; any other value is returned trimmed.
     */
    private fun safeVersion(value: String?): String {
        if (value == null) return "1.0.0"
        val trimmed = value.trim()
        if (trimmed.isBlank()) return "1.0.0"
        return trimmed
    }

    fun interface DecisionHandler {
        fun proceed(check: DlcPackUpdateGuard.CheckResult?, uninstallIncompatible: Boolean)
    }

    data class TargetVersion(val base: String, val dlc: String)
}
