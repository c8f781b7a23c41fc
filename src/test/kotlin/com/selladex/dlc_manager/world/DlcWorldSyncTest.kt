/*
 * Tests that starting a world brings its data packs in line with the DLC state. Each test points
 * dlc.gameDir at a temp folder, loads the platform and both configs, writes DLC files, scans and
 * enables them, and applies them. It then runs MinecraftServer(false).start() and inspects the
 * world folder. Zip packs and folder packs are both covered, including a second start after the
 * DLC files change. DlcWorldSync is registered once for the class.
 */
package com.selladex.dlc_manager.world

import com.selladex.dlc_manager.core.DlcApplier
import com.selladex.dlc_manager.core.DlcApplyMode
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcStateConfig
import com.selladex.dlc_manager.platform.forge.ForgePlatformServices
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DlcWorldSyncTest {
    @TempDir
    lateinit var game: Path

    companion object {
        @JvmStatic
        @BeforeAll
        fun register() = DlcWorldSync.register()
    }

    private fun strings(vararg values: String) = ListTag().apply { values.forEach { add(StringTag.valueOf(it)) } }

    /**
     * Reads Data.DataPacks from the gzip-compressed level.dat and returns the named list's entries
     * as plain strings. It passes the string tag type, so only string entries are read.
     */
    private fun packList(levelDat: Path, key: String) =
        DlcNbtCompat.readCompressed(levelDat).getCompound("Data").getCompound("DataPacks")
            .getList(key, Tag.TAG_STRING.toInt()).map { it.asString }

    @Test
    fun startingAWorldCopiesEnabledDataPacksInAndTakesDisabledOnesOut() {
        // The property is set before the platform and configs are loaded, so setup works inside
        // the temp folder.
        System.setProperty("dlc.gameDir", game.toString())
        ForgePlatformServices.init()
        DlcConfig.loadClient()
        DlcStateConfig.load()
        val dlc = Files.createDirectories(game.resolve("dlc"))
        for (name in listOf("castle", "old")) {
            Files.writeString(dlc.resolve("$name.zip"), "$name v1")
            // Each zip gets a matching .dc file declaring type = data.
            Files.writeString(dlc.resolve("$name.dc"), "type = data\n")
        }
        val items = DlcScanner().scan().values.flatten()
        // Only castle is enabled. old stays disabled, so the sync must take its copy out of the
        // world.
        items.single { it.name == "castle" }.isEnabled = true
        DlcApplier.apply(items, DlcApplyMode.TRY_HOT_RELOAD)

        // A world that had "old" from an earlier session, a pack of its own, and "castle" switched off in game.
        val world = Files.createDirectories(game.resolve("world/datapacks")).parent
        Files.writeString(world.resolve("datapacks/old.zip"), "old v1")
        Files.writeString(world.resolve("datapacks/own.zip"), "own")
        val levelDat = world.resolve("level.dat")
        val packs = CompoundTag().apply {
            // The world's Enabled list [vanilla, file/old.zip, file/own.zip] should become
            // [vanilla, file/own.zip, file/castle.zip]. old is dropped, own keeps its place, and
            // castle is appended, even though it sat in Disabled.
            put("Enabled", strings("vanilla", "file/old.zip", "file/own.zip"))
            put("Disabled", strings("file/castle.zip"))
        }
        DlcNbtCompat.writeCompressed(CompoundTag().apply { put("Data", CompoundTag().apply { put("DataPacks", packs) }) }, levelDat)

        MinecraftServer(false).start()

        assertEquals("castle v1", Files.readString(world.resolve("datapacks/castle.zip")))
        // The disabled DLC's file is deleted from the world, not just left out of the lists.
        assertFalse(Files.exists(world.resolve("datapacks/old.zip")))
        // A pack that came from no DLC is left as it was.
        assertEquals("own", Files.readString(world.resolve("datapacks/own.zip")))
        assertEquals(listOf("vanilla", "file/own.zip", "file/castle.zip"), packList(levelDat, "Enabled"))
        assertEquals(emptyList<String>(), packList(levelDat, "Disabled"))

        // An update replaced the DLC: the next start copies it again.
        Files.writeString(dlc.resolve("castle.zip"), "castle v2")
        // The time is set 5 s ahead so the replaced zip is newer than the copy made by the first
        // start.
        Files.setLastModifiedTime(dlc.resolve("castle.zip"), FileTime.fromMillis(System.currentTimeMillis() + 5000))
        MinecraftServer(false).start()
        assertEquals("castle v2", Files.readString(world.resolve("datapacks/castle.zip")))
    }

    @Test
    fun aFolderPackChangedInsideIsCopiedAgain() {
        System.setProperty("dlc.gameDir", game.toString())
        ForgePlatformServices.init()
        DlcConfig.loadClient()
        DlcStateConfig.load()
        val functions = Files.createDirectories(game.resolve("dlc/datapacks/alpha/data/x/functions"))
        Files.writeString(game.resolve("dlc/datapacks/alpha/pack.mcmeta"), "{}")
        Files.writeString(functions.resolve("hi.mcfunction"), "say alpha")
        // Every scanned item is enabled, here just the alpha folder pack.
        val items = DlcScanner().scan().values.flatten().onEach { it.isEnabled = true }
        DlcApplier.apply(items, DlcApplyMode.TRY_HOT_RELOAD)
        val copy = game.resolve("world/datapacks/alpha/data/x/functions")
        MinecraftServer(false).start()
        assertEquals("say alpha", Files.readString(copy.resolve("hi.mcfunction")))

        // An update writes inside the folder, which leaves the folder's own time as it was.
        Files.writeString(functions.resolve("hi.mcfunction"), "say beta")
        // Only the file's time moves forward. The check therefore has to look inside the folder
        // rather than at alpha's own time.
        Files.setLastModifiedTime(functions.resolve("hi.mcfunction"), FileTime.fromMillis(System.currentTimeMillis() + 5000))
        Files.writeString(functions.resolve("extra.mcfunction"), "say extra")
        MinecraftServer(false).start()
        assertEquals("say beta", Files.readString(copy.resolve("hi.mcfunction")))
        // The newly added file appears too, so the changed folder is copied over again.
        assertEquals("say extra", Files.readString(copy.resolve("extra.mcfunction")))
    }
}
