package com.selladex.dlc_manager.world

import com.mojang.logging.LogUtils
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.server.DlcServerApi
import com.selladex.dlc_manager.server.DlcServerUpdateNotifier
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.isDirectory
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.storage.LevelResource
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.entity.player.PlayerEvent
import net.minecraftforge.event.server.ServerStartedEvent
import net.minecraftforge.event.server.ServerStartingEvent

/**
 * Keeps each world's data packs in line with the data-pack DLC. Applying a data pack only puts it
 * into the game folder's `datapacks`, while a world reads its own `datapacks` folder and the
 * enabled list in its `level.dat`. So every time a world or server starts the enabled DLC are
 * copied into that world and listed as enabled, and disabled ones are deleted from it and
 * unlisted. That is why the manager asks to reopen the world after a data-pack change.
 *
 * It also holds the other server hooks nothing else registers: a dedicated server starts the DLC
 * server API, and a player joining may hear of a self-update.
 */
object DlcWorldSync {
    private val LOGGER = LogUtils.getLogger()

    /** The id the game gives a pack found in a world's `datapacks` folder. */
    private const val PACK_ID_PREFIX = "file/"

    /** Called once, from the mod constructor. */
    @JvmStatic
    fun register() {
        MinecraftForge.EVENT_BUS.addListener { event: ServerStartingEvent ->
            syncWorld(event.server.getWorldPath(LevelResource.ROOT))
        }
        // An integrated server needs no start here: the client starts the API itself.
        MinecraftForge.EVENT_BUS.addListener { event: ServerStartedEvent ->
            if (event.server.isDedicatedServer) DlcServerApi.start(event.server)
        }
        MinecraftForge.EVENT_BUS.addListener { event: PlayerEvent.PlayerLoggedInEvent ->
            DlcServerUpdateNotifier.onPlayerJoin(event.entity as? ServerPlayer)
        }
    }

    @JvmStatic
    fun syncWorld(worldDir: Path) {
        val items = DlcScanner().scan()[DlcType.DATA_PACK].orEmpty()
        // With no data-pack DLC at all, the world and its `level.dat` are not touched.
        if (items.isEmpty()) return
        val packDir = worldDir.resolve("datapacks")
        val enabled = LinkedHashSet<String>()
        val disabled = HashSet<String>()
        for (item in items) {
            // Items without a source are neither enabled nor disabled here.
            val source = item.sourcePath ?: continue
            val name = source.fileName.toString()
            val copy = packDir.resolve(name)
            try {
                if (item.isEnabled) {
                    if (!isSameCopy(source, copy)) {
                        deleteRecursive(copy)
                        copyRecursive(source, copy)
                    }
                    // The id is "file/" plus the file or folder name, such as "file/extra.zip".
                    enabled.add(PACK_ID_PREFIX + name)
                } else {
                    deleteRecursive(copy)
                    disabled.add(PACK_ID_PREFIX + name)
                }
            } catch (e: IOException) {
                LOGGER.warn("[dlc-manager] could not sync data pack {} into {}", name, worldDir, e)
            }
        }
        try {
            updateLevelData(worldDir.resolve("level.dat"), enabled, disabled)
        } catch (e: IOException) {
            LOGGER.warn("[dlc-manager] could not update the data packs in {}", worldDir, e)
        }
    }

    /**
     * Copies keep each file's modification time, so a DLC replaced by an update, or a folder pack
     * with a file changed, added or removed inside, is copied again while an unchanged one is left
     * alone (the game may hold it open).
     */
    private fun isSameCopy(source: Path, copy: Path): Boolean =
        Files.exists(copy) && Files.walk(copy).use { it.count() } == Files.walk(source).use { it.count() } &&
            Files.walk(source).use { paths ->
                paths.allMatch { path ->
                    val target = copy.resolve(source.relativize(path).toString())
                    // Files are compared by modification time, not content. Folders only have to
                    // exist.
                    Files.exists(target) && (path.isDirectory() || Files.getLastModifiedTime(target) == Files.getLastModifiedTime(path))
                }
            }

    /** A world without a `level.dat` is new and takes every pack in its folder when created. */
    private fun updateLevelData(levelDat: Path, enabled: Set<String>, disabled: Set<String>) {
        if (!Files.isRegularFile(levelDat)) return
        val root = DlcNbtCompat.readCompressed(levelDat)
        val data = root.getCompound("Data")
        val packs = data.getCompound("DataPacks")
        val enabledList = packs.getList("Enabled", Tag.TAG_STRING.toInt())
        val disabledList = packs.getList("Disabled", Tag.TAG_STRING.toInt())
        // Both lists are checked, and `||` keeps an earlier change from being lost.
        var changed = enabledList.removeIf { it.asString in disabled }
        // A DLC pack the player switched off in the world is switched on again: the DLC decides.
        changed = disabledList.removeIf { it.asString in enabled } || changed
        for (id in enabled) {
            if (enabledList.none { it.asString == id }) {
                enabledList.add(StringTag.valueOf(id))
                changed = true
            }
        }
        // An unchanged list leaves `level.dat` unwritten.
        if (!changed) return
        // The NBT getters return a new empty tag when a key is missing, so each level is put back
        // before writing.
        packs.put("Enabled", enabledList)
        packs.put("Disabled", disabledList)
        data.put("DataPacks", packs)
        root.put("Data", data)
        DlcNbtCompat.writeCompressed(root, levelDat)
    }

    private fun copyRecursive(source: Path, target: Path) {
        Files.createDirectories(target.parent)
        Files.walk(source).use { paths ->
            for (path in paths) {
                val destination = target.resolve(source.relativize(path).toString())
                if (path.isDirectory()) {
                    Files.createDirectories(destination)
                } else {
                    // The walk visits folders before their contents, so each destination folder
                    // exists first. Copied attributes keep the times `isSameCopy` compares.
                    Files.copy(path, destination, StandardCopyOption.COPY_ATTRIBUTES)
                }
            }
        }
        // The top folder's time is set last because creating its contents changes it.
        Files.setLastModifiedTime(target, Files.getLastModifiedTime(source))
    }

    private fun deleteRecursive(path: Path) {
        if (!Files.exists(path)) return
        // Reverse order deletes contents before the folders holding them.
        Files.walk(path).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { Files.delete(it) } }
    }
}
