// Stand-in for Minecraft's net.minecraft.nbt.Tag: the common type of NBT values put into a
// CompoundTag or a ListTag, with the type ids the callers pass.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_STRING = 8;

    String getAsString();
}
