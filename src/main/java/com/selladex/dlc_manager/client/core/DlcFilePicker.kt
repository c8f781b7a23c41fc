package com.selladex.dlc_manager.client.core

import java.nio.file.Path
import java.nio.file.Paths
import org.lwjgl.system.MemoryStack
import org.lwjgl.util.tinyfd.TinyFileDialogs

/**
 * Native file dialogs through LWJGL's tinyfiledialogs, which the game ships. Each pick blocks the
 * calling (client) thread until the dialog closes; a cancelled pick gives null.
 */
object DlcFilePicker {

    @JvmStatic
    fun pickUpdateZip(title: String): Path? = MemoryStack.stackPush().use { stack ->
        val filters = stack.mallocPointer(1).put(stack.UTF8("*.zip")).flip()
        toPath(TinyFileDialogs.tinyfd_openFileDialog(title, null, filters, "ZIP", false))
    }

    @JvmStatic
    fun pickAnyFile(title: String): Path? = toPath(TinyFileDialogs.tinyfd_openFileDialog(title, null, null, null, false))

    /** The chosen file, or a folder when the user picked one. */
    @JvmStatic
    fun pickSaveFile(title: String, suggestedName: String): Path? =
        toPath(TinyFileDialogs.tinyfd_saveFileDialog(title, suggestedName, null, null))

    /**
     * A null or blank result, as a cancelled dialog gives, means no pick.
     */
    private fun toPath(picked: String?): Path? = if (picked.isNullOrBlank()) null else Paths.get(picked)
}
