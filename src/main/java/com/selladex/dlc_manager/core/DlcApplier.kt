package com.selladex.dlc_manager.core

import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/**
 * Writes the manager's toggles to disk: an enabled item is copied into its target folders, a
 * disabled one is removed from them (and from where the state says it was put), and the state
 * file records the result.
 *
 * A file the game still holds open (a loaded mod jar or pack on Windows) cannot be replaced or
 * deleted while it runs. Such steps go to [DlcApplyHelper], a small process that waits for the
 * game to exit and then does them; the result then says a helper was scheduled.
 */
object DlcApplier {
    private val LOGGER = LogUtils.getLogger()
    private const val HELPER_CLASS = "com.selladex.dlc_manager.core.DlcApplyHelper"

    @Volatile
    private var helperStarted = false

    class ApplyResult(
        private val restart: Boolean,
        private val helper: Boolean,
        private val messages: List<String>
    ) {
        /** A mod or config-type item changed on disk. */
        fun requiresRestart(): Boolean = restart

        fun helperScheduled(): Boolean = helper

        /** One line per item; failures start with "Failed to ". */
        fun messages(): List<String> = messages
    }

    /**
     * Applies every item whose wanted state differs from the stored state or from its files. The
     * mode does not change the file work: both modes put the files in place now.
     */
    @JvmStatic
    @Synchronized
    fun apply(items: List<DlcItem>, @Suppress("UNUSED_PARAMETER") mode: DlcApplyMode): ApplyResult {
        val messages = ArrayList<String>()
        val deferred = ArrayList<String>()
        var restart = false
        var stateChanged = false
        for (item in items) {
            val id = item.id
            if (id.isNullOrBlank()) continue
            val state = DlcStateConfig.getState(id)
            val targets = item.targetPaths
            val onDisk = targets.isNotEmpty() && targets.all { Files.exists(it) }
            val wanted = item.isEnabled
            // Skipped only when the stored state and the disk both match the wanted state. An item
            // with no targets never counts as on disk, so enabling it is retried each time.
            if (wanted == (state?.enabled == true) && wanted == onDisk) continue

            val label = item.name ?: id
            val failure = if (wanted) install(item, targets, deferred) else uninstall(targets, state, deferred)
            // A failed item keeps its old state and is tried again on the next apply.
            if (failure != null) {
                messages.add("Failed to ${if (wanted) "enable" else "disable"} $label: $failure")
                continue
            }
            DlcStateConfig.setState(id, DlcStateConfig.DlcState().apply {
                enabled = wanted
                // Stored so that disabling removes these copies even after the item's target
                // folders change.
                appliedTargets = if (wanted) targets.map { DlcPaths.toStoredPath(it) } else emptyList()
            })
            stateChanged = true
            if (item.type == DlcType.MOD || DlcConfigTypeSupport.isConfigType(item)) restart = true
            messages.add("${if (wanted) "Enabled" else "Disabled"} $label")
        }
        if (stateChanged) DlcStateConfig.save()
        val helper = deferred.isNotEmpty() && scheduleHelper(deferred, messages)
        return ApplyResult(restart, helper, messages)
    }

    /** Null when done, or the reason it failed. */
    private fun install(item: DlcItem, targets: List<Path>, deferred: MutableList<String>): String? {
        val source = item.sourcePath
        if (source == null || !Files.exists(source)) return "source $source is missing"
        if (targets.isEmpty()) return "no target folder is set"
        for (target in targets) {
            try {
                DlcApplyHelper.copy(source, target)
            } catch (e: FileSystemException) {
                // A NoSuchFileException means something is absent, which waiting for the game to
                // exit will not fix. Other FileSystemExceptions are taken as a locked target.
                if (e is NoSuchFileException) return e.toString()
                // One tab-separated step per line, appended to the helper's list.
                deferred.add("copy\t$source\t$target")
            } catch (e: IOException) {
                return e.toString()
            }
        }
        return null
    }

    private fun uninstall(targets: List<Path>, state: DlcStateConfig.DlcState?, deferred: MutableList<String>): String? {
        val stored = state?.appliedTargets.orEmpty().mapNotNull { DlcPaths.fromStoredPath(it) }
        // Both the current targets and the places the state recorded are cleared, each path once.
        for (target in (targets + stored).distinct()) {
            try {
                DlcApplyHelper.delete(target)
            } catch (e: FileSystemException) {
                deferred.add("delete\t$target")
            } catch (e: IOException) {
                return e.toString()
            }
        }
        return null
    }

    /**
     * Appends the steps to the helper's list and starts the helper once per session; a helper
     * already waiting reads the list only after the game has exited.
     */
    private fun scheduleHelper(steps: List<String>, messages: MutableList<String>): Boolean {
        val dir = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("helper")
        val list = dir.resolve("pending.txt")
        return try {
            Files.createDirectories(dir)
            Files.write(list, steps, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
            // Marked started only after the launch succeeds. A failed launch returns false, and
            // the next apply tries again.
            if (!helperStarted) {
                startHelper(dir, list)
                helperStarted = true
            }
            true
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] could not schedule the apply helper", e)
            messages.add("Failed to schedule the restart helper: $e")
            false
        }
    }

    /**
     * The helper runs in a plain JVM without the game's class path, so its one class is copied out
     * of the mod and started from there.
     */
    private fun startHelper(dir: Path, list: Path) {
        val classFile = dir.resolve(HELPER_CLASS.replace('.', '/') + ".class")
        Files.createDirectories(classFile.parent)
        val input = DlcApplier::class.java.getResourceAsStream("/" + HELPER_CLASS.replace('.', '/') + ".class")
            ?: throw IOException("helper class not found")
        input.use { Files.copy(it, classFile, StandardCopyOption.REPLACE_EXISTING) }
        // Runs the same java executable as the game when the process reports it.
        val java = ProcessHandle.current().info().command()
            .orElse(Path.of(System.getProperty("java.home"), "bin", "java").toString())
        // The helper gets this process's pid to wait on and the list to work through. Its output
        // goes to helper.log.
        ProcessBuilder(java, "-cp", dir.toString(), HELPER_CLASS, ProcessHandle.current().pid().toString(), list.toString())
            .redirectErrorStream(true)
            .redirectOutput(dir.resolve("helper.log").toFile())
            .start()
    }
}
