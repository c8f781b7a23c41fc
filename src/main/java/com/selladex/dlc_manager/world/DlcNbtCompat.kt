package com.selladex.dlc_manager.world

import java.io.IOException
import java.nio.file.Path

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtIo

/**
 * Thin wrappers around NbtIo for reading and writing compressed NBT files.
 */
object DlcNbtCompat {
    /**
     * JvmStatic exposes these as plain static methods, so Java callers need no INSTANCE reference.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readCompressed(path: Path): CompoundTag {
        // Converts the Path to a File because this NbtIo call takes a File; read failures surface
        // as IOException.
        return NbtIo.m_128937_(path.toFile())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun writeCompressed(root: CompoundTag, path: Path) {
        NbtIo.m_128944_(root, path.toFile())
    }
}
